package com.lormeren.engine

data class MatchResult(val matched: Boolean, val reason: String)

object PatternMatcher {
    fun match(notes: List<Note>, pattern: WhistlePattern, strictness: Strictness): MatchResult = TODO()
}
