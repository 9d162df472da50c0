/*
 * The store and creation-extras producers that ViewModelLazy takes, each read from its owner when
 * the view model is first needed.
 */
package pellevan.saykit.core

import androidx.lifecycle.HasDefaultViewModelProviderFactory
import androidx.lifecycle.ViewModelStore
import androidx.lifecycle.ViewModelStoreOwner
import androidx.lifecycle.viewmodel.CreationExtras

internal class OwnerViewModelStoreProducer(
    private val owner: ViewModelStoreOwner,
) : () -> ViewModelStore {
    override fun invoke(): ViewModelStore = owner.viewModelStore
}

internal class OwnerCreationExtrasProducer(
    private val owner: HasDefaultViewModelProviderFactory,
) : () -> CreationExtras {
    override fun invoke(): CreationExtras = owner.defaultViewModelCreationExtras
}
