/*
 * The process-wide container: builds each shared service once and joins them.
 */
package pellevan.shared.core

import android.content.Context
import pellevan.shared.SharedExternalDependencies
import pellevan.shared.common.Md5Generator
import pellevan.shared.manager.DeviceIdManager
import pellevan.shared.platform.AppSetIdProvider
import pellevan.shared.platform.AppSetIdProviderImpl
import pellevan.shared.platform.SettingsProperty
import pellevan.shared.platform.SettingsPropertyImpl

/**
 * Serves both as the public view and as the dependencies that DeviceIdManager reads. Each service
 * is built once per container, and SharedDependencies keeps one container per process.
 */
internal class SharedDependenciesImpl(
    override val context: Context,
) : SharedExternalDependencies, DeviceIdManager.Dependencies {
    override val md5Generator: Md5Generator = Md5Generator()
    /**
     * The device id is kept under the key device_id in the pellevan_shared preferences file.
     */
    override val settingsProperty: SettingsProperty = SettingsPropertyImpl(context, "device_id")
    override val appSetIdProvider: AppSetIdProvider = AppSetIdProviderImpl(context)
    val deviceIdManager: DeviceIdManager = DeviceIdManager(this)

    /**
     * Returns the stored id, or derives and stores one when none is stored yet.
     */
    override suspend fun getDeviceId(): String = deviceIdManager.getOrLoad()
}
