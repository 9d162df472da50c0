/*
 * A dialog that shows its view model's page in a WebView, with itself as the page's JavaScript
 * interface under its tag. It is its own lifecycle and view model store owner: created on show,
 * resumed while shown, destroyed on dismissal, which clears its store. It closes when its view
 * model asks.
 */
package pellevan.saykit.core

import android.annotation.SuppressLint
import android.app.Activity
import android.app.Dialog
import android.os.Bundle
import android.webkit.WebView
import androidx.lifecycle.HasDefaultViewModelProviderFactory
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import androidx.lifecycle.ViewModelStoreOwner
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.viewmodel.CreationExtras
import androidx.lifecycle.viewmodel.MutableCreationExtras
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

internal abstract class WebViewDialog(
    private val activity: Activity,
) : Dialog(activity), LifecycleOwner, ViewModelStoreOwner, HasDefaultViewModelProviderFactory {

    abstract val tag: String

    abstract fun getDialogViewModel(): DialogViewModel

    private val lifecycleRegistry = LifecycleRegistry(this)

    override val lifecycle: Lifecycle get() = lifecycleRegistry

    override val viewModelStore = ViewModelStore()

    override val defaultViewModelProviderFactory: ViewModelProvider.Factory
        get() = ViewModelProvider.AndroidViewModelFactory.getInstance(activity.application)

    override val defaultViewModelCreationExtras: CreationExtras
        get() = MutableCreationExtras().apply {
            set(ViewModelProvider.AndroidViewModelFactory.APPLICATION_KEY, activity.application)
        }

    @SuppressLint("SetJavaScriptEnabled", "JavascriptInterface")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_CREATE)
        val viewModel = getDialogViewModel()
        setContentView(WebView(context).apply {
            settings.javaScriptEnabled = true
            addJavascriptInterface(this@WebViewDialog, this@WebViewDialog.tag)
            loadUrl(viewModel.pageUrl)
        })
        lifecycleScope.launch {
            viewModel.closeRequested.first { it }
            close()
        }
    }

    override fun onStart() {
        super.onStart()
        lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_RESUME)
    }

    override fun onStop() {
        super.onStop()
        lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_DESTROY)
        viewModelStore.clear()
    }

    fun close() {
        dismiss()
    }
}
