package com.syleza.sdk

/**
 * This many dp, in pixels of the screen.
 */
val Int.px: Int
    get() = SdkUtils.dpToPx(this)
