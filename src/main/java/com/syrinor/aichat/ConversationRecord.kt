package com.syrinor.aichat

/**
 * Equality includes id, so records sharing a title can still differ.
 */
data class ConversationRecord(
	val id: Long,
	val title: String,
	val firstMessage: String,
	val timestamp: Long,
	val messageCount: Int
)
