/*
 * Each save turns its data into one JSON string stored under its own key ("history", "messages" or
 * "avatars"), replacing the earlier value. Each load parses that string back, and falls back to an
 * empty array or object when the key was never written.
 */
package com.syrinor.aichat

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject

// Conversations, their messages and the avatar choices, kept as JSON in SharedPreferences.
private fun prefs(context: Context) = context.getSharedPreferences("chat_data", Context.MODE_PRIVATE)

/**
 * isNull is true both for a missing name and for a stored JSONObject.NULL, so an absent avatar and
 * a cleared one both load as null.
 */
private fun JSONObject.optNullableString(name: String): String? = if (isNull(name)) null else getString(name)

fun saveConversationHistory(context: Context, history: List<ConversationRecord>) {
    val array = JSONArray(history.map {
        JSONObject().put("id", it.id).put("title", it.title).put("firstMessage", it.firstMessage)
            .put("timestamp", it.timestamp).put("messageCount", it.messageCount)
    })
    prefs(context).edit().putString("history", array.toString()).apply()
}

fun loadConversationHistory(context: Context): List<ConversationRecord> {
    // A missing entry parses as "[]" and gives an empty list; a record lacking any of the five
    // fields makes its getter throw JSONException.
    val array = JSONArray(prefs(context).getString("history", "[]"))
    return List(array.length()) {
        val o = array.getJSONObject(it)
        ConversationRecord(o.getLong("id"), o.getString("title"), o.getString("firstMessage"), o.getLong("timestamp"), o.getInt("messageCount"))
    }
}

/**
 * JSON object names must be strings, so each conversation id is written as its decimal text and
 * read back with toLong. The whole map is rewritten on every call.
 */
fun saveConversationMessages(context: Context, messages: Map<Long, List<ChatMessage>>) {
    val json = JSONObject()
    messages.forEach { (id, list) ->
        json.put(id.toString(), JSONArray(list.map {
            JSONObject().put("content", it.content).put("isUser", it.isUser).put("timestamp", it.timestamp)
                .put("reasoningContent", it.reasoningContent).put("isReasoningExpanded", it.isReasoningExpanded)
        }))
    }
    prefs(context).edit().putString("messages", json.toString()).apply()
}

fun loadConversationMessages(context: Context): Map<Long, List<ChatMessage>> {
    val json = JSONObject(prefs(context).getString("messages", "{}")!!)
    return json.keys().asSequence().associate { id ->
        val array = json.getJSONArray(id)
        id.toLong() to List(array.length()) {
            val o = array.getJSONObject(it)
            ChatMessage(o.getString("content"), o.getBoolean("isUser"), o.getLong("timestamp"), o.getString("reasoningContent"), o.getBoolean("isReasoningExpanded"))
        }
    }
}

fun saveAvatarUris(context: Context, userAvatarUri: String?, aiAvatarUri: String?) {
    // A null URI is stored as JSONObject.NULL rather than left out, so both names are always
    // present in the saved object.
    val json = JSONObject().put("user", userAvatarUri ?: JSONObject.NULL).put("ai", aiAvatarUri ?: JSONObject.NULL)
    prefs(context).edit().putString("avatars", json.toString()).apply()
}

fun loadAvatarUris(context: Context): AvatarUris {
    val json = JSONObject(prefs(context).getString("avatars", "{}")!!)
    return AvatarUris(json.optNullableString("user"), json.optNullableString("ai"))
}
