/*
 * Flips whether an assistant message's reasoning is expanded. It swaps a copy with the toggled
 * flag into the current conversation's list and publishes a new map, so the state changes.
 */
package com.syrinor.aichat

import androidx.compose.runtime.MutableState

class ReasoningToggleAction(
    private val message: ChatMessage,
    private val conversationsMessages: MutableState<Map<Long, List<ChatMessage>>>,
    private val currentConversationId: MutableState<Long?>,
) : () -> Unit {
    override fun invoke() {
        // User messages and messages with empty reasoning text return without any change.
        if (message.isUser || message.reasoningContent.isEmpty()) {
            return
        }

        val activeConversationId = currentConversationId.value!!
        val currentMessages = conversationsMessages.value[activeConversationId].orEmpty()
        val updatedMessage = message.copy(isReasoningExpanded = !message.isReasoningExpanded)
        conversationsMessages.value =
            conversationsMessages.value.toMutableMap().apply {
                this[activeConversationId] = currentMessages.toMutableList().apply {
                    // Matching uses equality with the captured message, so a stale copy is not
                    // found and the list stays as it was.
                    val messageIndex = indexOf(message)
                    if (messageIndex != -1) {
                        this[messageIndex] = updatedMessage
                    }
                }
            }
    }
}
