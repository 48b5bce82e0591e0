/*
 * Declares the four stages a capture can be in.
 */
package com.gallador.journalthis.ui

enum class CaptureStage {
    IDLE,
    LISTENING,
    TRANSCRIBING,
    REVIEW
}
