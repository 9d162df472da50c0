/*
 * Once the view is attached to a window, requests insets for it and keeps the screen on.
 */
package pellevan.shared.core

import android.view.View
import androidx.core.view.ViewCompat

internal class WindowInsetsAttachListener(
    private val view: View,
    private val viewToMakeKeepScreenOn: View,
) : View.OnAttachStateChangeListener {
    override fun onViewAttachedToWindow(v: View) {
        ViewCompat.requestApplyInsets(view)
        viewToMakeKeepScreenOn.keepScreenOn = true
    }

    override fun onViewDetachedFromWindow(v: View) = Unit
}
