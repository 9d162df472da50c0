/*
 * Builds the default DeviceIdManager implementation from the given dependencies.
 */
@file:JvmName("DeviceIdManagerKt")

package pellevan.shared.manager

internal fun DeviceIdManager(
    dependencies: DeviceIdManager.Dependencies,
): DeviceIdManager {
    return DeviceIdManagerImpl(dependencies)
}
