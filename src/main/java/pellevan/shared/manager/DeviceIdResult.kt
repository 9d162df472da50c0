/*
 * Pairs a device identifier with the source that produced it.
 */
package pellevan.shared.manager

internal data class DeviceIdResult(
    val id: String,
    val source: DeviceIdSource,
)
