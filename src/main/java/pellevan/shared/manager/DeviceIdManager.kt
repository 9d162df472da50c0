/*
 * Declares a device identifier held in a mutable value and obtained by the suspending getOrLoad;
 * Dependencies lists the collaborators it needs.
 */
package pellevan.shared.manager

import android.content.Context
import pellevan.shared.common.Md5Generator
import pellevan.shared.platform.AppSetIdProvider
import pellevan.shared.platform.SettingsProperty

internal interface DeviceIdManager {
    var value: String

    suspend fun getOrLoad(): String

    interface Dependencies {
        val appSetIdProvider: AppSetIdProvider
        val context: Context
        val md5Generator: Md5Generator
        val settingsProperty: SettingsProperty
    }
}

/*
 * Builds the default DeviceIdManager implementation from the given dependencies.
 */
internal fun DeviceIdManager(
    dependencies: DeviceIdManager.Dependencies,
): DeviceIdManager {
    return DeviceIdManagerImpl(dependencies)
}
