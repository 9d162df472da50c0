/*
 * Hosts a web page in a dialog and receives calls back from it through JavaScript-bridge methods.
 * Each call is launched on the dialog's lifecycle scope before it closes the dialog or goes to a
 * ProfileViewModel. That view model is created lazily from the dialog's own store and creation
 * extras, using the companion's factory. The same instance is handed to the base class through
 * getDialogViewModel.
 */
package pellevan.saykit.feature.saylogin.ui.profile

import android.app.Activity
import android.webkit.JavascriptInterface
import androidx.lifecycle.ViewModelLazy
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.launch
import pellevan.saykit.core.DialogViewModel
import pellevan.saykit.core.OwnerCreationExtrasProducer
import pellevan.saykit.core.OwnerViewModelStoreProducer
import pellevan.saykit.core.ProfileViewModel
import pellevan.saykit.core.ProfileViewModelFactory
import pellevan.saykit.core.WebViewDialog

internal class SayLoginProfileDialog(
    activity: Activity,
) : WebViewDialog(activity) {

    override val tag: String = "SayLoginProfileDialog"

    protected val viewModel: ProfileViewModel by ViewModelLazy(
        ProfileViewModel::class,
        OwnerViewModelStoreProducer(this),
        { createViewModelFactory() },
        OwnerCreationExtrasProducer(this),
    )

    override fun getDialogViewModel(): DialogViewModel {
        return viewModel
    }

    @JavascriptInterface
    fun onClose() {
        // Bridge methods run on a WebView background thread, so launching in lifecycleScope moves
        // the work to the main thread and drops it once the dialog is destroyed.
        lifecycleScope.launch {
            close()
        }
    }

    @JavascriptInterface
    fun onLoggedOut(paramsJson: String) {
        lifecycleScope.launch {
            viewModel.onLoggedOut()
        }
    }

    @JavascriptInterface
    fun onOpenLink(paramsJson: String) {
        lifecycleScope.launch {
            viewModel.onOpenLink(paramsJson)
        }
    }

    private companion object {
        fun createViewModelFactory(): ViewModelProvider.Factory = ProfileViewModelFactory()
    }
}
