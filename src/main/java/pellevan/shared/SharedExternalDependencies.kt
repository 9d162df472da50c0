/*
 * What a caller of SharedDependencies gets: the shared services, in public types only.
 */
package pellevan.shared

import pellevan.shared.common.Md5Generator

interface SharedExternalDependencies {
    val md5Generator: Md5Generator

    suspend fun getDeviceId(): String
}
