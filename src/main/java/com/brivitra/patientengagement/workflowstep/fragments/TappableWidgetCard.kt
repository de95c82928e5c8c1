/*
 * Card view that turns a touch-down followed by a touch-up into a click and hands that click to
 * parentFragment's onWidgetTapped. The tapPending flag links the two touch events across separate
 * onTouchEvent calls.
 */
package com.brivitra.patientengagement.workflowstep.fragments

import android.annotation.SuppressLint
import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.accessibility.AccessibilityNodeInfo

import androidx.cardview.widget.CardView

class TappableWidgetCard @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : CardView(context, attrs) {
    var parentFragment : TapTarget? = null

    /**
     * Set by ACTION_DOWN, so an ACTION_UP with no preceding down is not treated as a tap.
     */
    private var tapPending: Boolean = false

    override fun onInitializeAccessibilityNodeInfo(info: AccessibilityNodeInfo) {
        super.onInitializeAccessibilityNodeInfo(info)
    }

    /**
     * Converts a touch-down followed by a touch-up into a click handled by [performClick].
     */
    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        // Base handling always runs first, but its result is ignored.
        super.onTouchEvent(event)
        return when {
            event.action == MotionEvent.ACTION_DOWN -> {
                tapPending = true
                true
            }
            event.action == MotionEvent.ACTION_UP && tapPending -> {
                tapPending = false
                performClick()
                true
            }
            else -> false
        }
    }

    /**
     * Returns true only when parentFragment is set and its onWidgetTapped returns true; otherwise
     * it returns false, even though super.performClick has run.
     */
    override fun performClick(): Boolean {
        super.performClick()
        parentFragment?.let {
            if (it.onWidgetTapped()) {
                return true
            }
        }

        return false
    }
}
