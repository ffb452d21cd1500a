package com.syrinor.aichat

// Tells apart messages made in the same millisecond.
var messageCounter = 0L

/**
 * Default timestamp is millis times 1000 plus a counter, so millis 5 and counter 2 give 5002.
 */
data class ChatMessage(
	val content: String,
	val isUser: Boolean,
	val timestamp: Long = System.currentTimeMillis() * 1000 + messageCounter++,
	val reasoningContent: String = "",
	val isReasoningExpanded: Boolean = true
)
