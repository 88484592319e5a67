// Replacement for the pen maker's SDK class com.vallezo.android.sdk.utils.Debug, which no
// registry serves: only the member this project calls, logging through android.util.Log.
package com.vallezo.android.sdk.utils

import android.util.Log

object Debug {
    fun e(e: Throwable) {
        Log.e("Debug", e.toString(), e)
    }
}
