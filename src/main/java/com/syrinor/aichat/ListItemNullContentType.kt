/*
 * Maps any item to null, whatever its type.
 */
package com.syrinor.aichat

internal object ListItemNullContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
