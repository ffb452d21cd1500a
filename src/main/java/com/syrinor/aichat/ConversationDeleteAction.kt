/*
 * Deletes one conversation when invoked as a callback. It removes the record from the history list
 * and its messages from the per-id map, and clears the selection if that conversation was open. It
 * then saves both collections from a coroutine.
 */
package com.syrinor.aichat

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class ConversationDeleteAction(
    private val record: ConversationRecord,
    private val coroutineScope: CoroutineScope,
    private val conversationHistory: MutableState<List<ConversationRecord>>,
    private val conversationsMessages: MutableState<Map<Long, List<ChatMessage>>>,
    private val currentConversationId: MutableState<Long?>,
    private val context: Context,
) : () -> Unit {
    override fun invoke() {
        // Fresh copies are assigned rather than mutated in place, so Compose sees a new state
        // value and recomposes.
        conversationHistory.value =
            conversationHistory.value.toMutableList().apply { remove(record) }

        conversationsMessages.value =
            conversationsMessages.value.toMutableMap().apply { remove(record.id) }

        if (currentConversationId.value == record.id) {
            currentConversationId.value = null
        }

        // Saving runs after every state update above, so it writes the already-pruned history and
        // message map.
        coroutineScope.launch {
            saveConversationHistory(context, conversationHistory.value)
            saveConversationMessages(context, conversationsMessages.value)
        }
    }
}
