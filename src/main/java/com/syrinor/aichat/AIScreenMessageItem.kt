/*
 * Renders one chat message row of a lazy list, picking the message from items by index and
 * deriving its thinking and streaming flags from shared state. Those flags hold only when the
 * message's position in currentMessages equals streamingMessageIndex. Deletion and the reasoning
 * toggle work by replacing the shared conversationsMessages map, which is keyed by conversation
 * id. Avatar and visibility settings are read from their MutableState holders on each composition.
 */
package com.syrinor.aichat

import android.net.Uri
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

internal class AIScreenMessageItem(
    private val items: List<ChatMessage>,
    private val currentMessages: List<ChatMessage>,
    private val keyboardController: androidx.compose.ui.platform.SoftwareKeyboardController?,
    private val streamingMessageIndex: MutableState<Int>,
    private val isThinking: MutableState<Boolean>,
    private val isLoading: MutableState<Boolean>,
    private val conversationsMessages: MutableState<Map<Long, List<ChatMessage>>>,
    private val currentConversationId: MutableState<Long?>,
    private val userAvatarUri: MutableState<Uri?>,
    private val aiAvatarUri: MutableState<Uri?>,
    private val showAvatars: MutableState<Boolean>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val message = items[index]
        // The position comes from currentMessages, not from the index into items, so the two lists
        // may differ; indexOf returns the first equal entry, or -1 when the message is absent.
        val isThinkingForMessage = currentMessages.indexOf(message) == streamingMessageIndex.value && isThinking.value
        val isStreamingForMessage = currentMessages.indexOf(message) == streamingMessageIndex.value && isLoading.value

        // Removes this message from the current conversation
        val onDelete = remember(message) {
            {
                // A new map is assigned rather than mutated so the state notices the change; the
                // minus operator drops only the first equal message, and only in the current
                // conversation.
                conversationsMessages.value = conversationsMessages.value.mapValues { (id, messages) ->
                    if (id == currentConversationId.value) messages - message else messages
                }
            }
        }

        ChatMessageItem(
            message = message,
            onDelete = onDelete,
            isThinking = isThinkingForMessage,
            userAvatarUri = userAvatarUri.value,
            aiAvatarUri = aiAvatarUri.value,
            isStreaming = isStreamingForMessage,
            showAvatars = showAvatars.value,
            keyboardController = keyboardController,
            onToggleReasoning = ReasoningToggleAction(message, conversationsMessages, currentConversationId)
        )
    }
}
