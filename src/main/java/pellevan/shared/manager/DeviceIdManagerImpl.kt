/*
 * Keeps the device id in a setting. When none is stored yet, it takes the first source in
 * DeviceIdSource's order that gives a value and stores the MD5 of that raw value.
 */
package pellevan.shared.manager

import android.provider.Settings
import java.util.UUID

internal class DeviceIdManagerImpl(
    private val dependencies: DeviceIdManager.Dependencies,
) : DeviceIdManager {

    override var value: String
        get() = dependencies.settingsProperty.value.orEmpty()
        set(value) {
            dependencies.settingsProperty.value = value
        }

    override suspend fun getOrLoad(): String {
        if (value.isNotEmpty()) {
            return value
        }
        value = dependencies.md5Generator.generate(load().id)
        return value
    }

    suspend fun load(): DeviceIdResult {
        val androidId = Settings.Secure.getString(
            dependencies.context.contentResolver,
            Settings.Secure.ANDROID_ID,
        )
        if (!androidId.isNullOrEmpty()) {
            return DeviceIdResult(androidId, DeviceIdSource.AndroidId)
        }
        return dependencies.appSetIdProvider.getAppSetId()
            ?: DeviceIdResult(UUID.randomUUID().toString(), DeviceIdSource.Uuid)
    }
}
