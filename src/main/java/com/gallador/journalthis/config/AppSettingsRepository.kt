/*
 * Keeps a service base URL override and a speech language tag in preferences and exposes each as a
 * state flow. Both flows are seeded from storage during construction, so the preferences open
 * then; encrypted storage is tried first, and a plain private file is used if that setup throws.
 * Each setter normalizes its input, writes the preference with apply, which does not wait for the
 * disk, then updates the flow so collectors see the new value at once. Stored values are
 * normalized again when read, so a stored URL that no longer parses falls back to the default.
 */
package com.gallador.journalthis.config

import android.content.Context
import android.content.SharedPreferences

import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey

import java.net.URI
import java.util.Locale

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class AppSettingsRepository(
    private val context: Context
) {
    /**
     * Declared before the two flows because their initializers read it; placed after them, the
     * lazy delegate would not exist yet when they run.
     */
    private val prefs by lazy { createPreferences(context) }
    private val _baseUrl = MutableStateFlow(readEffectiveBaseUrl())
    private val _speechLanguageTag = MutableStateFlow(readSpeechLanguageTag())

    val baseUrlFlow: StateFlow<String> = _baseUrl.asStateFlow()
    val speechLanguageTagFlow: StateFlow<String> = _speechLanguageTag.asStateFlow()

    fun currentBaseUrl(): String = _baseUrl.value

    fun currentSpeechLanguageTag(): String = _speechLanguageTag.value

    // Points the app at another service host; an unusable value stores nothing and returns false.
    fun setDebugBaseUrl(candidate: String): Boolean {
        val normalized = normalizeBaseUrl(candidate) ?: return false
        prefs.edit().putString(KEY_DEBUG_BASE_URL, normalized).apply()
        _baseUrl.value = normalized
        return true
    }

    fun clearDebugBaseUrl() {
        // The flow is reset straight to the default rather than re-read from storage.
        prefs.edit().remove(KEY_DEBUG_BASE_URL).apply()
        _baseUrl.value = DEFAULT_BASE_URL
    }

    /**
     * Returns false and changes nothing for an unusable tag; a blank candidate normalizes to ""
     * and removes the stored tag instead of saving an empty one.
     */
    fun setSpeechLanguageTag(candidate: String): Boolean {
        val normalized = normalizeSpeechLanguageTag(candidate) ?: return false

        if (normalized.isBlank()) {
            prefs.edit().remove(KEY_SPEECH_LANGUAGE_TAG).apply()
            _speechLanguageTag.value = ""
        } else {
            prefs.edit().putString(KEY_SPEECH_LANGUAGE_TAG, normalized).apply()
            _speechLanguageTag.value = normalized
        }
        return true
    }

    private fun readEffectiveBaseUrl(): String {
        // A missing key gives null, which normalizes to null and so selects the default.
        return normalizeBaseUrl(prefs.getString(KEY_DEBUG_BASE_URL, null)) ?: DEFAULT_BASE_URL
    }

    private fun readSpeechLanguageTag(): String {
        // A stored tag that no longer parses reads back as "", the same as no tag.
        val raw = prefs.getString(KEY_SPEECH_LANGUAGE_TAG, "").orEmpty()
        return normalizeSpeechLanguageTag(raw) ?: ""
    }

    /**
     * The fallback file has a different name, so values saved in the encrypted file are not
     * visible after a fallback.
     */
    private fun createPreferences(context: Context): SharedPreferences {
        return runCatching {
            val masterKey = MasterKey.Builder(context)
                .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
                .build()

            EncryptedSharedPreferences.create(
                context,
                PREFS_FILE,
                masterKey,
                EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
            )
        }.getOrElse {
            context.getSharedPreferences(PREFS_FILE_FALLBACK, Context.MODE_PRIVATE)
        }
    }

    companion object {
        private const val DEFAULT_BASE_URL = "https://www.service-host.example"
        private const val PREFS_FILE = "journal_this_secure_settings"
        private const val PREFS_FILE_FALLBACK = "journal_this_settings"
        private const val KEY_DEBUG_BASE_URL = "debug_base_url"
        private const val KEY_SPEECH_LANGUAGE_TAG = "speech_language_tag"

        fun normalizeBaseUrl(raw: String?): String? {
            val trimmed = raw?.trim().orEmpty()
            if (trimmed.isEmpty()) {
                return null
            }

            // A value that names its own scheme keeps it, so the scheme check below can refuse it.
            val withScheme = if (trimmed.contains("://")) {
                trimmed
            } else {
                "https://$trimmed"
            }

            // URI throws on malformed input, and getOrNull turns that into null.
            return runCatching {
                val parsed = URI(withScheme)
                val scheme = parsed.scheme?.lowercase(Locale.ROOT) ?: return@runCatching null
                if (scheme != "http" && scheme != "https") {
                    return@runCatching null
                }

                // The host is null when the authority does not parse as a server name, so such
                // input is refused even though it parses.
                val host = parsed.host ?: return@runCatching null
                if (host.isBlank()) {
                    return@runCatching null
                }

                val port = parsed.port.takeIf { it > 0 }?.let { ":$it" }.orEmpty()
                "$scheme://$host$port"
            }.getOrNull()
        }

        /**
         * Returns "" for blank input (meaning no tag), null when no language can be read, else the
         * canonical tag; example: "en_us" becomes "en-us" and then "en-US".
         */
        fun normalizeSpeechLanguageTag(raw: String?): String? {
            val trimmed = raw?.trim().orEmpty()
            if (trimmed.isBlank()) {
                return ""
            }

            val normalizedInput = trimmed.replace('_', '-')
            return runCatching {
                val locale = Locale.forLanguageTag(normalizedInput)
                val language = locale.language?.trim().orEmpty()
                // Ill-formed input does not throw here; it yields an empty language, and "und" is
                // refused as well.
                if (language.isBlank() || language.equals("und", ignoreCase = true)) {
                    null
                } else {
                    locale.toLanguageTag()
                }
            }.getOrNull()
        }
    }
}
