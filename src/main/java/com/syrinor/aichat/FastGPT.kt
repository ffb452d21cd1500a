package com.syrinor.aichat

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL

// The server that the FastGPT endpoints and the version file are served from.
const val SERVER_URL = "http://localhost:8765"

val apiEndpoints = listOf(
    ApiEndpoint("通用助手", "$SERVER_URL/api/general", "fastgpt-general-key"),
    ApiEndpoint("技术助手", "$SERVER_URL/api/tech", "fastgpt-tech-key"),
)

/**
 * Streams a chat completion; after each piece calls onChunk on the main thread with the reasoning
 * and the answer received so far. A status outside 2xx throws with the status and body.
 */
suspend fun streamFastGPTApi(
    baseUrl: String,
    apiKey: String,
    question: String,
    messages: List<ChatMessage>,
    onChunk: (String, String) -> Unit,
) = withContext(Dispatchers.IO) {
    val context = messages.map { JSONObject().put("role", if (it.isUser) "user" else "assistant").put("content", it.content) }
    val last = messages.lastOrNull()
    val history = if (last != null && last.isUser && last.content == question) context
    else context + JSONObject().put("role", "user").put("content", question)
    val body = JSONObject().put("stream", true).put("messages", JSONArray(history)).toString()
    val connection = URL("$baseUrl/v1/chat/completions").openConnection() as HttpURLConnection
    connection.requestMethod = "POST"
    connection.doOutput = true
    connection.setRequestProperty("Content-Type", "application/json")
    connection.setRequestProperty("Authorization", "Bearer $apiKey")
    connection.outputStream.use { it.write(body.toByteArray()) }
    val status = connection.responseCode
    if (status !in 200..299) {
        throw Exception("HTTP $status: ${connection.errorStream?.bufferedReader()?.readText()}")
    }
    var reasoning = ""
    var content = ""
    connection.inputStream.bufferedReader().useLines { lines ->
        for (line in lines) {
            val data = line.removePrefix("data:").trim()
            if (!line.startsWith("data:") || data.isEmpty()) continue
            if (data == "[DONE]") break
            val delta = JSONObject(data).getJSONArray("choices").getJSONObject(0).getJSONObject("delta")
            reasoning += delta.optString("reasoning_content")
            content += delta.optString("content")
            withContext(Dispatchers.Main) { onChunk(reasoning, content) }
        }
    }
}
