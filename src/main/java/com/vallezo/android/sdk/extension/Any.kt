package com.vallezo.android.sdk.extension

import com.vallezo.android.sdk.utils.Debug

/**
 * Kotlin Class and Any Extensions
 *
 */
val Class<*>?.compatSimpleName: String
    get() {
        if (this == null) {
            return "null cls"
        }
        val tagString = simpleName
        if (tagString != null && tagString.isNotEmpty()) {
            //avoid custom cls.
            return tagString
        }
        return simpleNameOf(this)
    }

/** Falls back to the part of the full class name after the last dot. */
private fun simpleNameOf(c: Class<*>): String {
    var result = c.name
    try {
        val dot = result.lastIndexOf(".")
        if (dot > 0) {
            result = result.substring(dot + 1)
        }
    } catch (e: Exception) {
        Debug.e(e)
    }
    return result
}

inline fun Any.toSimpleNameString(): String {
    return javaClass.compatSimpleName + "@" + hashCodeHexString
}

inline val Any.hashCodeHexString: String
    inline get() = hashCode().toString(16)
