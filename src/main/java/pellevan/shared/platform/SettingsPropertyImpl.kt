/*
 * Keeps one string setting under a key in the app's SharedPreferences.
 */
package pellevan.shared.platform

import android.content.Context

internal class SettingsPropertyImpl(
    context: Context,
    private val key: String,
) : SettingsProperty {
    private val preferences = context.getSharedPreferences("pellevan_shared", Context.MODE_PRIVATE)

    override var value: String?
        get() = preferences.getString(key, null)
        set(value) {
            preferences.edit().putString(key, value).apply()
        }
}
