package com.app.flowlauncher

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.widget.TextViewCompat

/**
 * Custom TextView that applies the TextViewMedium text appearance
 */
class TextViewMedium @JvmOverloads constructor(
    context: Context, 
    attrs: AttributeSet? = null, 
    defStyleAttr: Int = 0
) : AppCompatTextView(context, attrs, defStyleAttr) {
    init {
        // Applied over the inflated text attributes; what code sets later stays.
        TextViewCompat.setTextAppearance(this, R.style.TextViewMedium)
    }
}
