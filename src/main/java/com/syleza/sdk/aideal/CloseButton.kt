/*
 * Builds an image view that shows the close drawable at a fixed 36 dp square, with FrameLayout
 * layout parameters so it can be placed directly in a FrameLayout.
 */
package com.syleza.sdk.aideal

import android.content.Context
import android.widget.FrameLayout
import androidx.appcompat.widget.AppCompatImageView
import androidx.core.content.ContextCompat
import com.syleza.qg.R
import com.syleza.sdk.SdkUtils

class CloseButton(context: Context) : AppCompatImageView(context){

    init {
        setImageDrawable(ContextCompat.getDrawable(context, R.drawable.qg_close_button))
        layoutParams = FrameLayout.LayoutParams(SdkUtils.dpToPx(context, 36), SdkUtils.dpToPx(context, 36))
    }
}
