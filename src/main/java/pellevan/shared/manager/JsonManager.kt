/*
 * Reads values out of JSON text for the SDK's own use.
 */
package pellevan.shared.manager

internal interface JsonManager {
    fun getString(json: String, key: String): String?
}
