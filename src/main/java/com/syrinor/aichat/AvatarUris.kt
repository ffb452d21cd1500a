package com.syrinor.aichat

/**
 * Each URI is nullable independently of the other.
 */
data class AvatarUris(
	val userAvatarUri: String?,
	val aiAvatarUri: String?
)
