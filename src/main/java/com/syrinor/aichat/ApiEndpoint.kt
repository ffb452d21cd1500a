package com.syrinor.aichat

/**
 * Name, base URL and key are all non-null strings.
 */
data class ApiEndpoint(
	val name: String,
	val baseUrl: String,
	val apiKey: String
)
