package com.lormeren

import android.content.Context
import com.lormeren.engine.Strictness
import com.lormeren.engine.WhistlePattern

/** The app's settings, over SharedPreferences. */
object Prefs {
    private fun sp(ctx: Context) = ctx.getSharedPreferences("lormeren", Context.MODE_PRIVATE)
    private fun edit(ctx: Context, block: android.content.SharedPreferences.Editor.() -> Unit) = sp(ctx).edit().apply(block).apply()

    fun pattern(ctx: Context): WhistlePattern? = WhistlePattern.parse(sp(ctx).getString("pattern", null))
    fun setPattern(ctx: Context, pattern: WhistlePattern) = edit(ctx) { putString("pattern", pattern.serialize()) }

    fun strictness(ctx: Context): Strictness = Strictness.valueOf(sp(ctx).getString("strictness", Strictness.NORMAL.name)!!)
    fun setStrictness(ctx: Context, strictness: Strictness) = edit(ctx) { putString("strictness", strictness.name) }

    fun minLevelDb(ctx: Context): Double = sp(ctx).getFloat("minLevelDb", -56f).toDouble()
    fun setMinLevelDb(ctx: Context, db: Double) = edit(ctx) { putFloat("minLevelDb", db.toFloat()) }

    fun flash(ctx: Context): Boolean = sp(ctx).getBoolean("flash", false)
    fun setFlash(ctx: Context, on: Boolean) = edit(ctx) { putBoolean("flash", on) }

    fun remoteToken(ctx: Context): String? = sp(ctx).getString("remoteToken", null)
    fun remoteEmail(ctx: Context): String? = sp(ctx).getString("remoteEmail", null)
    /** Links (email and token) or, with nulls, unlinks remote ring. */
    fun setRemote(ctx: Context, email: String?, token: String?) = edit(ctx) { putString("remoteEmail", email); putString("remoteToken", token) }
}
