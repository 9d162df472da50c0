/*
 * Lists where a device identifier came from, each with a fixed integer code.
 */
package pellevan.shared.manager

internal enum class DeviceIdSource(
    val code: Int,
) {
    AndroidId(
        code = 0,
    ),
    AppSetIdApp(
        code = 1,
    ),
    AppSetIdDeveloper(
        code = 2,
    ),
    Uuid(
        code = 3,
    ),
}
