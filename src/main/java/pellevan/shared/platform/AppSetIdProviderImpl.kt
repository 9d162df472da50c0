/*
 * Asks Google Play services' app set client for the app set id; a failure gives null.
 */
package pellevan.shared.platform

import android.content.Context
import com.google.android.gms.appset.AppSet
import com.google.android.gms.appset.AppSetIdInfo
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine
import pellevan.shared.manager.DeviceIdResult
import pellevan.shared.manager.DeviceIdSource

internal class AppSetIdProviderImpl(
    private val context: Context,
) : AppSetIdProvider {
    /**
     * Suspends until the Play services task completes. A failed or cancelled task resumes with
     * null instead of throwing, so the caller falls back to a random UUID.
     */
    override suspend fun getAppSetId(): DeviceIdResult? = suspendCancellableCoroutine { continuation ->
        AppSet.getClient(context).appSetIdInfo.addOnCompleteListener { task ->
            val info = if (task.isSuccessful) task.result else null
            continuation.resume(info?.let {
                // Developer scope, which is shared across one developer's apps on the device, maps
                // to AppSetIdDeveloper; any other scope maps to AppSetIdApp.
                val source = if (it.scope == AppSetIdInfo.SCOPE_DEVELOPER) {
                    DeviceIdSource.AppSetIdDeveloper
                } else {
                    DeviceIdSource.AppSetIdApp
                }
                DeviceIdResult(it.id, source)
            })
        }
    }
}
