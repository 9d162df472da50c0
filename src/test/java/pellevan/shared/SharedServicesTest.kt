/*
 * Tests the shared services under Robolectric. SharedDependencies(context) gives one shared
 * container. Its device id is the MD5 of ANDROID_ID and is kept once it has been read. When
 * ANDROID_ID is missing, the id comes from the app set id, and failing that from a UUID.
 * JsonManager reads a string field and gives null rather than throwing. applyWindowInsets reports
 * the larger of the system-bar and cutout insets, and it waits for the view to be attached.
 */
package pellevan.shared

import android.app.Activity
import android.provider.Settings
import android.view.View
import androidx.core.graphics.Insets
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import org.robolectric.RuntimeEnvironment
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import pellevan.shared.common.Md5Generator
import pellevan.shared.core.SharedDependenciesImpl
import pellevan.shared.manager.DeviceIdManagerImpl
import pellevan.shared.manager.DeviceIdSource
import pellevan.shared.manager.JsonManager
import pellevan.shared.util.applyWindowInsets

@RunWith(RobolectricTestRunner::class)
class SharedServicesTest {
    private val context = RuntimeEnvironment.getApplication()

    /**
     * Writes through the settings store that Robolectric provides; passing null leaves no
     * ANDROID_ID, which forces the fallbacks.
     */
    private fun setAndroidId(id: String?) {
        Settings.Secure.putString(context.contentResolver, Settings.Secure.ANDROID_ID, id)
    }

    @Test
    fun containerGivesOneInstanceAndAStoredDeviceIdFromTheAndroidId() = runBlocking {
        setAndroidId("android-id")
        val dependencies = SharedDependencies(context)
        // Identity, not equality: two calls with the same context must return the very same
        // container object.
        assertTrue(dependencies === SharedDependencies(context))
        val id = dependencies.getDeviceId()
        // Pins the MD5 helper to the standard test vector for "abc", as 32 lowercase hex digits,
        // before device ids are compared against its output.
        assertEquals("900150983cd24fb0d6963f7d28e17f72", Md5Generator().generate("abc"))
        assertEquals(dependencies.md5Generator.generate("android-id"), id)
        // The id was already read once, so changing ANDROID_ID now must not change it; the first
        // value is kept.
        setAndroidId("another-id")
        assertEquals(id, dependencies.getDeviceId())
    }

    @Test
    fun deviceIdFallsBackToTheAppSetIdThenToAUuid() = runBlocking {
        setAndroidId(null)
        val dependencies = SharedDependenciesImpl(context)
        // load() is called directly so the test can see which source was chosen; with ANDROID_ID
        // cleared it must be the app set id.
        val appSet = (dependencies.deviceIdManager as DeviceIdManagerImpl).load()
        assertEquals(DeviceIdSource.AppSetIdApp, appSet.source)
        // The public device id is the hash of the app set id, not the raw id.
        assertEquals(dependencies.md5Generator.generate(appSet.id), dependencies.getDeviceId())

        // Delegating with "by dependencies" keeps every other dependency and replaces only the app
        // set id provider, with one that gives null. With both ANDROID_ID and the app set id
        // missing, the manager must fall back to a UUID.
        val withoutAppSetId = object : pellevan.shared.manager.DeviceIdManager.Dependencies by dependencies {
            override val appSetIdProvider = object : pellevan.shared.platform.AppSetIdProvider {
                override suspend fun getAppSetId() = null
            }
        }
        val manager = DeviceIdManagerImpl(withoutAppSetId)
        assertEquals(DeviceIdSource.Uuid, manager.load().source)
        manager.value = ""
        // After the stored value is overwritten, getOrLoad must still give an id in the same
        // 32-lowercase-hex form as the hashed ids.
        assertTrue(manager.getOrLoad().matches(Regex("[0-9a-f]{32}")))
    }

    @Test
    fun jsonManagerReadsAStringAndGivesNullForMissingOrMalformed() {
        val json = JsonManager()
        // The value is returned as written; a missing key or input that is not JSON both give
        // null, with no exception.
        assertEquals("https://a.test/x", json.getString("""{"url":"https://a.test/x"}""", "url"))
        assertNull(json.getString("""{"other":1}""", "url"))
        assertNull(json.getString("not json", "url"))
    }

    @Test
    fun insetsReportTheLargerTopAndTheLargerBottom() {
        val view = View(context)
        var reported: Pair<Int, Int>? = null
        view.applyWindowInsets { top, bottom -> reported = top to bottom }
        // Each dispatch sends different tops for the system bars and the display cutout, while the
        // bottoms stay fixed at 20 and 30, so that each side's maximum can be seen.
        fun dispatch(barTop: Int, cutoutTop: Int) = ViewCompat.dispatchApplyWindowInsets(
            view,
            WindowInsetsCompat.Builder()
                .setInsets(WindowInsetsCompat.Type.systemBars(), Insets.of(0, barTop, 0, 20))
                .setInsets(WindowInsetsCompat.Type.displayCutout(), Insets.of(0, cutoutTop, 0, 30))
                .build(),
        )
        // Top is max(63, 80) = 80 and bottom is max(20, 30) = 30; below, a cutout top of 0 or 40
        // leaves the bar's 63 as the larger.
        dispatch(barTop = 63, cutoutTop = 80)
        assertEquals(80 to 30, reported)
        dispatch(barTop = 63, cutoutTop = 0)
        assertEquals(63 to 30, reported)
        dispatch(barTop = 63, cutoutTop = 40)
        assertEquals(63 to 30, reported)
    }

    @Test
    fun insetsOfAViewNotYetAttachedComeOnceItIsAttached() {
        // The listener is set while the view is still detached; it must fire only after
        // setContentView attaches the view and the main looper is idled.
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val view = View(activity)
        var reported = false
        view.applyWindowInsets { _, _ -> reported = true }
        activity.setContentView(view)
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle()
        // applyWindowInsets is expected to turn on keepScreenOn for the view as well as report the
        // insets.
        assertTrue(view.keepScreenOn)
        assertTrue(reported)
    }
}
