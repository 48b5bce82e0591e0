/*
 * Builds a post-creation request, trimming the content and keeping an optional date only when it
 * matches a YYYY-MM-DD digit pattern.
 */
package com.gallador.journalthis.sync

import com.gallador.journalthis.network.model.CreatePostRequest

object VoicePostPayloadBuilder {
    fun build(content: String, createdDate: String? = null): CreatePostRequest {
        val trimmedContent = content.trim()
        // Blank or whitespace-only content throws IllegalArgumentException.
        require(trimmedContent.isNotEmpty()) { "Content cannot be empty." }

        // Only a YYYY-MM-DD date is sent; anything else is dropped.
        val requestDate = createdDate
            ?.trim()
            ?.takeIf { it.matches(Regex("\\d{4}-\\d{2}-\\d{2}")) }

        return CreatePostRequest(
            content = trimmedContent,
            createdDate = requestDate
        )
    }
}
