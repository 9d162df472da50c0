/*
 * Reports a view's top inset and bottom safe inset to a callback whenever window insets are
 * applied, then makes sure insets get dispatched.
 */
package pellevan.shared.util

import android.view.View
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import kotlin.math.max
import pellevan.shared.core.WindowInsetsAttachListener

internal fun View.applyWindowInsets(callback: (top: Int, bottom: Int) -> Unit) {
    ViewCompat.setOnApplyWindowInsetsListener(this) { view, windowInsets ->
        val systemBarsInsets =
            windowInsets.getInsets(WindowInsetsCompat.Type.systemBars())
        val displayCutoutInsets =
            windowInsets.getInsets(WindowInsetsCompat.Type.displayCutout())

        // A cutout top inset wins whenever it is taller than the status bar; for example, a cutout
        // of 80 with a bar of 63 gives 80, and a cutout of 40 with the same bar gives 63.
        val statusBarHeight = if (displayCutoutInsets.top > systemBarsInsets.top) {
            displayCutoutInsets.top
        } else {
            systemBarsInsets.top
        }
        val bottomSafeHeight = max(
            systemBarsInsets.bottom,
            displayCutoutInsets.bottom,
        )
        callback(statusBarHeight, bottomSafeHeight)

        // Returning the insets unconsumed lets child views still receive them.
        windowInsets
    }

    // A view that is not attached has no window to dispatch insets from, so an attach listener is
    // registered instead.
    if (isAttachedToWindow) {
        ViewCompat.requestApplyInsets(this)
    } else {
        addOnAttachStateChangeListener(
            WindowInsetsAttachListener(
                view = this,
                viewToMakeKeepScreenOn = this,
            )
        )
    }
}
