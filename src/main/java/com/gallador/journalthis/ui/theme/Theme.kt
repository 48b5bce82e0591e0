/*
 * Maps the shared palette onto Material 3 light and dark color schemes, then wraps content in a
 * MaterialTheme that uses one of them together with JournalTypography. The scheme is chosen by the
 * darkTheme flag, which defaults to the system dark mode setting. Both schemes use ShellAccent as
 * primary and ShellError as error.
 */
package com.gallador.journalthis.ui.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable

/**
 * Light scheme: ink-colored text on white or near-white surfaces, with the soft accent behind both
 * primary and tertiary containers.
 */
private val LightColors = lightColorScheme(
    primary = ShellAccent,
    onPrimary = ShellSurface,
    primaryContainer = ShellAccentSoft,
    onPrimaryContainer = ShellInk,
    secondary = ShellMuted,
    onSecondary = ShellSurface,
    secondaryContainer = ShellSurfaceAlt,
    onSecondaryContainer = ShellInk,
    tertiary = ShellAccentDark,
    onTertiary = ShellSurface,
    tertiaryContainer = ShellAccentSoft,
    onTertiaryContainer = ShellInk,
    background = ShellBackground,
    onBackground = ShellInk,
    surface = ShellSurface,
    onSurface = ShellInk,
    surfaceVariant = ColorTokens.surfaceVariant,
    onSurfaceVariant = ShellMuted,
    error = ShellError,
    onError = ShellSurface,
    outline = ColorTokens.outline,
    outlineVariant = ColorTokens.outlineVariant
)

/**
 * Dark scheme reverses the roles: white text on ink surfaces and the dark accent behind
 * containers. In outlineVariant, copy replaces outlineDark's 0.72 alpha with 0.58 rather than
 * multiplying the two values.
 */
private val DarkColors = darkColorScheme(
    primary = ShellAccent,
    onPrimary = ShellSurface,
    primaryContainer = ShellAccentDark,
    onPrimaryContainer = ShellSurface,
    secondary = ShellMuted,
    onSecondary = ShellSurface,
    secondaryContainer = ColorTokens.surfaceVariantDark,
    onSecondaryContainer = ShellSurface,
    tertiary = ShellAccentSoft,
    onTertiary = ShellInk,
    tertiaryContainer = ShellAccentDark,
    onTertiaryContainer = ShellSurface,
    background = ColorTokens.darkBackground,
    onBackground = ShellSurface,
    surface = ColorTokens.darkSurface,
    onSurface = ShellSurface,
    surfaceVariant = ColorTokens.surfaceVariantDark,
    onSurfaceVariant = ColorTokens.outlineDark,
    error = ShellError,
    onError = ShellSurface,
    outline = ColorTokens.outlineDark,
    outlineVariant = ColorTokens.outlineDark.copy(alpha = 0.58f)
)

@Composable
fun JournalThisTheme(
    darkTheme: Boolean = isSystemInDarkTheme(),
    content: @Composable () -> Unit
) {
    MaterialTheme(
        colorScheme = if (darkTheme) DarkColors else LightColors,
        typography = JournalTypography,
        content = content
    )
}
