package com.app.flowlauncher

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.widget.TextViewCompat

/**
 * Custom TextView that applies the TextViewLight text appearance
 */
class TextViewLight @JvmOverloads constructor(
    context: Context, 
    attrs: AttributeSet? = null, 
    defStyleAttr: Int = 0
) : AppCompatTextView(context, attrs, defStyleAttr) {
    init {
        // Runs after attachment via post, overriding any text styling applied while the view was
        // being inflated.
        post {
            TextViewCompat.setTextAppearance(this, R.style.TextViewLight)
        }
    }
}
