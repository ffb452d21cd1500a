package com.syrinor.aichat

/**
 * columnCount is passed in and is not derived from headers or rows.
 */
data class TableData(val headers: List<String>, val rows: List<List<String>>, val columnCount: Int)
