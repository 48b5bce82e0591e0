/*
 * Holds a label, a nullable tag, and a useDevice flag defaulting to false.
 */
package com.gallador.journalthis.ui.screen

internal data class SpeechLanguageOption(
    val label: String,
    val tag: String?,
    val useDevice: Boolean = false,
)
