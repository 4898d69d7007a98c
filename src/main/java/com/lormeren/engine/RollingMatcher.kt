package com.lormeren.engine

/**
 * Wraps PatternMatcher: keep a short window of recent notes, try to match it,
 * and on success clear it.
 *
 * The window is capped at 32 notes and at twice the pattern length plus 2 s.
 */
class RollingMatcher(
    @Volatile var pattern: WhistlePattern,
    @Volatile var strictness: Strictness,
) {
    private val recent = ArrayDeque<Note>()

    fun add(note: Note): MatchResult {
        recent.addLast(note)
        val windowMs = (2.0 * pattern.totalMs + 2000.0).toLong()
        // size > 1 keeps the newest note even if it alone spans the window. A 1 s pattern gives a
        // 4 s window.
        while (recent.size > 32 || (recent.size > 1 && note.endMs - recent.first().startMs > windowMs)) {
            recent.removeFirst()
        }
        val result = PatternMatcher.match(recent.toList(), pattern, strictness)
        // Clearing stops the same notes from matching again on the next add.
        if (result.matched) recent.clear()
        return result
    }

    fun reset() = recent.clear()
}
