package com.syrinor.aichat

/**
 * forceUpdate is false unless the caller passes it.
 */
data class VersionInfo(
	val versionCode: Int,
	val versionName: String,
	val apkUrl: String,
	val updateDesc: String,
	val forceUpdate: Boolean = false
)
