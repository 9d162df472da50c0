/*
 * Holds one process-wide dependency container, built from the application context on the first
 * call; synchronization stops concurrent first calls from building two.
 */
package pellevan.shared

import android.content.Context
import pellevan.shared.core.SharedDependenciesImpl

private var dependencies: SharedDependenciesImpl? = null

@Synchronized
fun SharedDependencies(
    context: Context,
): SharedExternalDependencies {
    return dependencies ?: SharedDependenciesImpl(
        context = context.applicationContext,
    ).also { dependencies = it }
}
