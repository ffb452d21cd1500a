package com.syrinor.aichat

internal object ListItemNullKey : (Any?) -> Nothing? {
    override fun invoke(index: Any?): Nothing? = null
}
