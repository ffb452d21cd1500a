package com.syrinor.aichat

internal object MessageItemNullKey : (Any?) -> Nothing? {
    override fun invoke(index: Any?): Nothing? = null
}
