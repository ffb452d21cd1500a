/*
 * Suspends the caller while the drawer animates to its open state.
 */
package com.syrinor.aichat

import androidx.compose.material3.DrawerState

suspend fun openDrawer(drawerState: DrawerState) {
    drawerState.open()
}
