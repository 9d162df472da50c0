/*
 * The state behind a WebViewDialog: the address of its page and whether it is asked to close.
 */
package pellevan.saykit.core

import androidx.lifecycle.ViewModel
import kotlinx.coroutines.flow.MutableStateFlow

internal abstract class DialogViewModel : ViewModel() {
    abstract val pageUrl: String

    val closeRequested = MutableStateFlow(false)

    fun requestClose() {
        closeRequested.value = true
    }
}
