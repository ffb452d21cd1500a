/*
 * Provides a Material 3 light colour scheme whose primary colour is the green below; other roles
 * keep the library defaults.
 */
package com.syrinor.aichat.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

val GreenPrimary = Color(0xFF2E9E5B)

@Composable
fun KfzsTheme(content: @Composable () -> Unit) {
    MaterialTheme(colorScheme = lightColorScheme(primary = GreenPrimary), content = content)
}
