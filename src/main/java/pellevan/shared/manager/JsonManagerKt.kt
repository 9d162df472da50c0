/*
 * Factory that returns a new JsonManagerImpl on every call.
 */
@file:JvmName("JsonManagerKt")

package pellevan.shared.manager

import pellevan.shared.core.JsonManagerImpl

internal fun JsonManager(): JsonManager {
    return JsonManagerImpl()
}
