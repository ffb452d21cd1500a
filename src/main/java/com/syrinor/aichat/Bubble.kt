package com.syrinor.aichat

/**
 * All six fields are Float, and equality compares every one.
 */
data class Bubble(
	val x: Float,
	val y: Float,
	val size: Float,
	val speed: Float,
	val offsetX: Float,
	val offsetY: Float
)
