/*
 * Reads values out of JSON text for the SDK's own use.
 */
package pellevan.shared.manager

import pellevan.shared.core.JsonManagerImpl

internal interface JsonManager {
    fun getString(json: String, key: String): String?
}

/*
 * Factory that returns a new JsonManagerImpl on every call.
 */
internal fun JsonManager(): JsonManager {
    return JsonManagerImpl()
}
