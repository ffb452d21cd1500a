/*
 * Runs one streamed answer: picks the endpoint for the selected tab, sends the earlier messages,
 * and overwrites the placeholder at streamingMessageIndex in place as chunks arrive. The caller
 * must already have appended that placeholder and set the index and currentConversationId. Each
 * update builds a new map and list so Compose observers see a changed value. Success or failure,
 * the finally block clears both flags, resets the index, and launches a save of all messages.
 */
package com.syrinor.aichat

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

suspend fun streamAnswer(
    apiEndpoints: List<ApiEndpoint>,
    selectedTab: MutableState<Int>,
    updatedList: List<ChatMessage>,
    question: String,
    conversationsMessages: MutableState<Map<Long, List<ChatMessage>>>,
    currentConversationId: MutableState<Long?>,
    streamingMessageIndex: MutableState<Int>,
    isThinking: MutableState<Boolean>,
    isLoading: MutableState<Boolean>,
    coroutineScope: CoroutineScope,
    context: Context
) {
    // 把一条问答的完整补全过程连起来——选接口、走流式、写最终文本、收尾刷新。
    // Read once: the answer stays in the conversation it was asked in.
    val conversationId = currentConversationId.value
    try {
        val currentEndpoint = apiEndpoints[selectedTab.value]

        // 只保留当时已经产生的上下文，不把空白 AI 占位消息发给模型。
        val fastgptMessages = if (updatedList.size > 1) {
            // Drops the last entry, the empty AI placeholder: three messages send the first two,
            // and zero or one send none.
            updatedList.subList(0, updatedList.size - 1)
        } else {
            emptyList()
        }

        streamFastGPTApi(
            baseUrl = currentEndpoint.baseUrl,
            apiKey = currentEndpoint.apiKey,
            question = question,
            messages = fastgptMessages,
            onChunk = { reasoning, totalContent ->
                // 流式过程里，只要任一字段开始有内容，就把 thinking 气泡降级为真实消息。
                if (reasoning.isNotEmpty() || totalContent.isNotEmpty()) {
                    isThinking.value = false
                }

                // 这里做的是“原位覆盖”，不是 append。
                val currentMessages = conversationsMessages.value[conversationId] ?: emptyList()
                val updatedMessage = currentMessages[streamingMessageIndex.value].copy(
                    content = totalContent,
                    reasoningContent = reasoning
                )
                conversationsMessages.value = conversationsMessages.value.toMutableMap().apply {
                    // Uses the id read before the request, so chunks stay in their conversation if
                    // the user switches; !! requires that it was non-null.
                    put(
                        conversationId!!,
                        currentMessages.toMutableList().apply {
                            this[streamingMessageIndex.value] = updatedMessage
                        }
                    )
                }
            }
        )
    } catch (e: Exception) {
        // Cancellation is rethrown so the coroutine can stop; finally still runs.
        if (e is CancellationException) throw e
        // 请求失败时，用错误信息替换占位消息
        val errorMessage = ChatMessage(
            content = "❌ 请求失败\n\n模块：${apiEndpoints[selectedTab.value].name}\n错误：${e.message}\n\n请检查：\n1. API密钥是否正确\n2. 后端服务是否正常\n3. 网络连接是否稳定",
            isUser = false,
            timestamp = System.currentTimeMillis()
        )
        val currentMessages = conversationsMessages.value[conversationId] ?: emptyList()
        conversationsMessages.value = conversationsMessages.value.toMutableMap().apply {
            put(
                conversationId!!,
                currentMessages.toMutableList().apply {
                    this[streamingMessageIndex.value] = errorMessage
                }
            )
        }
    } finally {
        // 不论成功还是失败，最后都要把加载态和流式索引收口干净。
        isLoading.value = false
        isThinking.value = false
        // -1 means no message is streaming.
        streamingMessageIndex.value = -1
        // 发送完毕后保存, 每次都保存
        coroutineScope.launch {
            // The save runs in its own coroutine, so this function can return before the write
            // finishes.
            saveConversationMessages(context, conversationsMessages.value)
        }
    }
}
