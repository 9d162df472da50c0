/*
 * Shows SayLoginProfileDialog in a Robolectric activity after putting the profile URL into the
 * app's manifest meta-data. It then checks that the dialog's WebView loads that URL and registers
 * the dialog itself as the JavaScript interface "SayLoginProfileDialog". Next it calls the bridge
 * methods directly, as the page would: open a link, report logout, close. After each call it idles
 * the main looper, so that work posted to the main thread runs before the started intent or the
 * dialog's showing state is checked.
 */
package pellevan.saykit.feature.saylogin.ui.profile

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Looper
import android.view.ViewGroup
import android.webkit.WebView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import pellevan.saykit.core.ProfileViewModel

@RunWith(RobolectricTestRunner::class)
class SayLoginProfileDialogTest {
    /**
     * setup() takes the activity through create, start and resume, so it has a window that a
     * dialog can be shown over.
     */
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()

    private fun shownDialog(): SayLoginProfileDialog {
        return SayLoginProfileDialog(activity).apply {
            show()
            shadowOf(Looper.getMainLooper()).idle()
        }
    }

    @Test
    fun showsTheProfilePageAndDoesWhatThePageCalls() {
        val application = activity.application
        // The meta-data is written into the package info before any dialog is built, so the URL is
        // already there when the dialog is created.
        shadowOf(application.packageManager).getInternalMutablePackageInfo(application.packageName)
            .applicationInfo!!.metaData = Bundle().apply {
            putString(ProfileViewModel.PROFILE_URL_KEY, "http://127.0.0.1:8080/profile")
        }
        val dialog = shownDialog()
        // The cast expects the WebView to be the first child of the dialog's content frame;
        // putting it inside a wrapper layout would make this cast throw.
        val webView = dialog.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as WebView
        assertEquals("http://127.0.0.1:8080/profile", shadowOf(webView).lastLoadedUrl)
        assertSame(dialog, shadowOf(webView).getJavascriptInterface("SayLoginProfileDialog"))

        // The bridge takes a JSON string, and the "url" field names the link to open with an
        // ACTION_VIEW intent.
        dialog.onOpenLink("""{"url":"http://127.0.0.1:8080/terms"}""")
        shadowOf(Looper.getMainLooper()).idle()
        val intent = shadowOf(application).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("http://127.0.0.1:8080/terms", intent.dataString)

        dialog.onLoggedOut("{}")
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(dialog.isShowing)

        // The first dialog was already dismissed by the logout, so a second dialog is shown to
        // test onClose on its own.
        val closed = shownDialog()
        closed.onClose()
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(closed.isShowing)
    }
}
