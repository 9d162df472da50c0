/*
 * Reads JSON with the platform's org.json; malformed text or a missing key gives null.
 */
package pellevan.shared.core

import org.json.JSONObject
import pellevan.shared.manager.JsonManager

internal class JsonManagerImpl : JsonManager {
    override fun getString(json: String, key: String): String? {
        return runCatching { JSONObject(json).getString(key) }.getOrNull()
    }
}
