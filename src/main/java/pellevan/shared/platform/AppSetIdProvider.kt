/*
 * Gives the app set id with the source its scope stands for, or null when there is none.
 */
package pellevan.shared.platform

import pellevan.shared.manager.DeviceIdResult

internal interface AppSetIdProvider {
    suspend fun getAppSetId(): DeviceIdResult?
}
