/*
 * Forwards debug and error messages, with their tag, to Android's Log.
 */
package com.example.vibechat

import android.util.Log

object FullLogger {

    fun d(tag: String, msg: String) {
        Log.d(tag, msg)
    }

    fun e(tag: String, msg: String, throwable: Throwable?) {
        Log.e(tag, msg, throwable)
    }
}
