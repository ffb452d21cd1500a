/*
 * Suspends until the drawer finishes animating closed, then returns.
 */
package com.syrinor.aichat

import androidx.compose.material3.DrawerState

suspend fun closeDrawerFirst(drawerState: DrawerState) {
    drawerState.close()
}
