/*
 * Derives extra color tokens from the base palette, mostly by giving the ink and border colors a
 * lower alpha.
 */
package com.gallador.journalthis.ui.theme

object ColorTokens {
    val surfaceVariant = ShellSurfaceAlt
    val outline = ShellBorder
    val outlineVariant = ShellBorder.copy(alpha = 0.76f)
    val darkBackground = ShellInk
    val darkSurface = ShellInk.copy(alpha = 0.94f)
    val surfaceVariantDark = ShellInk.copy(alpha = 0.86f)
    val outlineDark = ShellBorder.copy(alpha = 0.72f)
}
