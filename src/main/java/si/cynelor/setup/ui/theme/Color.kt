/*
 * Four opaque ARGB colors that the theme's light and dark schemes use.
 */
package si.cynelor.setup.ui.theme

import androidx.compose.ui.graphics.Color

val CyneLorBlue = Color(0xFF146C94)
val CyneLorBlueDark = Color(0xFF0B3D56)
val CyneLorGreen = Color(0xFF1B8A5A)
val CyneLorSurface = Color(0xFFF7FAFC)
