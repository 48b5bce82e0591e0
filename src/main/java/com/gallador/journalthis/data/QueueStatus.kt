/*
 * Lists every queue status together with the string stored for it.
 */
package com.gallador.journalthis.data

enum class QueueStatus(val storageValue: String) {
    DRAFT("DRAFT"),
    TRANSCRIBE_QUEUED("TRANSCRIBE_QUEUED"),
    TRANSCRIBING("TRANSCRIBING"),
    QUEUED("QUEUED"),
    POSTING("POSTING"),
    POSTED("POSTED"),
    FAILED_PERMANENT("FAILED_PERMANENT");

    companion object {
        /**
         * Any unrecognised stored string maps to DRAFT instead of throwing.
         */
        fun fromStorage(value: String): QueueStatus {
            return entries.firstOrNull { it.storageValue == value } ?: DRAFT
        }
    }
}
