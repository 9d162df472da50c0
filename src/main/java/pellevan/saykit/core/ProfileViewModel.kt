/*
 * Backs the profile dialog: its page address comes from the app manifest's meta-data entry
 * PROFILE_URL_KEY; logging out closes the dialog, and a link the page passes opens in a viewer.
 */
package pellevan.saykit.core

import android.app.Application
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import pellevan.shared.manager.JsonManager

internal class ProfileViewModel(
    private val application: Application,
) : DialogViewModel() {

    override val pageUrl: String
        get() = application.packageManager
            .getApplicationInfo(application.packageName, PackageManager.GET_META_DATA)
            .metaData?.getString(PROFILE_URL_KEY).orEmpty()

    fun onLoggedOut() {
        requestClose()
    }

    fun onOpenLink(paramsJson: String) {
        val url = JsonManager().getString(paramsJson, "url") ?: return
        application.startActivity(
            Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        )
    }

    companion object {
        const val PROFILE_URL_KEY = "pellevan.saykit.PROFILE_URL"
    }
}
