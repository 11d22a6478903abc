package com.dalnetra.app

/**
 * Decides which field a full dictation transcript goes into (see [fullTranscriptTarget]):
 * only Steps or Notes, and existing Steps are never replaced.
 */
object DictationPlacement {
    /**
     * Only two destinations exist. Once Steps has text, transcripts always go to Notes.
     */
    enum class Field { STEPS, NOTES }

    /** Steps when it's still blank, Notes otherwise (never replaces existing work). */
    fun fullTranscriptTarget(stepsBlank: Boolean): Field =
        if (stepsBlank) Field.STEPS else Field.NOTES
}
