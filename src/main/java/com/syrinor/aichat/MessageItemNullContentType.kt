/*
 * Returns null for every item it is given.
 */
package com.syrinor.aichat

internal object MessageItemNullContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
