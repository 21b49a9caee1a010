/*
 * Gives an Activity's window, or a Fragment's host activity window, and throws for any other
 * Context.
 */
package com.syleza.sdk.aideal

import android.app.Activity
import android.app.Fragment
import android.content.Context
import android.view.Window

internal fun Context.getWindow(): Window {
    return when (this) {
        is Activity -> window
        is Fragment -> activity.window
        else -> throw IllegalArgumentException("Unknown context type! ${this.javaClass.simpleName}")
    }
}
