/*
 * Suspends the caller while the drawer animates to its closed state.
 */
package com.syrinor.aichat

import androidx.compose.material3.DrawerState

suspend fun closeDrawerSecond(drawerState: DrawerState) {
    drawerState.close()
}
