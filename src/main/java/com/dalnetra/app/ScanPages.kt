package com.dalnetra.app

/** Choosing between two drafts made from the same source. */
object ScanPages {
    /** When the first draft had no steps: [second] if it has steps, else null (the caller keeps [first]). */
    fun preferSteps(first: RecipeDraft, second: RecipeDraft): RecipeDraft? =
        if (first.steps.isEmpty() && second.steps.isNotEmpty()) second else null
}
