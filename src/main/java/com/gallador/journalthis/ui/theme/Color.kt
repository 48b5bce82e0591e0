/*
 * Fixed palette of fully opaque ARGB colors, used by ColorTokens and by the light and dark
 * Material color schemes.
 */
package com.gallador.journalthis.ui.theme

import androidx.compose.ui.graphics.Color

val ShellBackground = Color(0xFFF2F5F9)
val ShellSurface = Color(0xFFFFFFFF)
val ShellSurfaceAlt = Color(0xFFF7FAFC)
val ShellInk = Color(0xFF1F2B35)
val ShellMuted = Color(0xFF6F7E8B)
val ShellAccent = Color(0xFF4A7EA8)
val ShellAccentDark = Color(0xFF3B688D)
val ShellAccentSoft = Color(0xFFDDEAF4)
val ShellBorder = Color(0xFFDDE5ED)
val ShellError = Color(0xFFB44B2A)
