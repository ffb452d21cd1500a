/*
 * Selects a conversation as a click callback. It marks the record's id as current at once, then
 * launches a coroutine to close the drawer, because close() suspends.
 */
package com.syrinor.aichat

import androidx.compose.material3.DrawerState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class ConversationSelectAction(
    private val record: ConversationRecord,
    private val coroutineScope: CoroutineScope,
    private val currentConversationId: MutableState<Long?>,
    private val drawerState: DrawerState,
) : () -> Unit {
    override fun invoke() {
        currentConversationId.value = record.id
        coroutineScope.launch { drawerState.close() }
    }
}
