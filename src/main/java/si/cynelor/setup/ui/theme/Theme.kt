package si.cynelor.setup.ui.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable

private val LightColors = lightColorScheme(
    primary = CyneLorBlue,
    secondary = CyneLorGreen,
    background = CyneLorSurface,
    surface = CyneLorSurface
)

/**
 * Dark scheme sets no surface, so Material's default dark surface applies rather than
 * CyneLorSurface.
 */
private val DarkColors = darkColorScheme(
    primary = CyneLorBlue,
    secondary = CyneLorGreen,
    background = CyneLorBlueDark
)

/**
 * Defaults to the system dark setting; pass darkTheme to force either scheme.
 */
@Composable
fun CyneLorTheme(
    darkTheme: Boolean = isSystemInDarkTheme(),
    content: @Composable () -> Unit
) {
    // Typography is defined in Type.kt.
    MaterialTheme(
        colorScheme = if (darkTheme) DarkColors else LightColors,
        typography = Typography,
        content = content
    )
}
