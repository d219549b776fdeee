/*
 * Drives the resource screen under Robolectric against the replacement API that LearningApiRule
 * serves. Each test signs in, opens ResourceActivity the way a card tap does, then taps its
 * buttons and follows the started intents into the PDF, web, SCORM and video viewers, the paywall,
 * or the download button's states. Caches, network state and the Wi-Fi-only preference are
 * process-wide, so setUp clears caches and goes online and tearDown goes offline, which keeps each
 * test independent of the previous one. The Wi-Fi tests share queueForWifi, which leaves a
 * download stored but held back on cellular for the caller to release.
 */
package app.ixrarex

import android.app.Activity
import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.net.ConnectivityManager
import android.os.Looper.getMainLooper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import app.details.EntityDetailsLauncher
import app.download.DownloadManager
import app.network.NetworkMonitor
import com.galmenia.cloudacademyapp.networking.NetworkService
import com.galmenia.cloudacademyapp.networking.response.v3.CompoundID
import com.galmenia.cloudacademyapp.networking.response.v3.Entity
import com.galmenia.cloudacademyapp.preferences.PreferencesHelper
import com.galmenia.cloudacademyapp.resources.viewer.ResourceWebViewerActivity
import com.galmenia.cloudacademyapp.resources.viewer.ScormWebViewerActivity
import com.galmenia.cloudacademyapp.util.kotlin.pdf.PdfViewerActivity
import com.galmenia.cloudacademyapp.video.VideoPlayerActivity
import navigation.EntityOpener
import navigation.ExtraKeys
import com.galmenia.cloudacademyapp.views.DownloadButtonProgress
import com.qa.application.R
import com.tonyodev.fetch2.Status
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import testing.LearningApiRule
import testing.goOffline
import testing.goOnline
import testing.setNetwork
import testing.waitUntil
import java.io.File

/** The resource screen and its PDF viewer over the replacement API (401: a free PDF, 403: a paid one). */
@RunWith(RobolectricTestRunner::class)
class ResourceTest {
    /**
     * The rule serves the replacement API for each test. Calling api.server.stop() inside a test
     * is how the offline and failure cases cut off responses.
     */
    @get:Rule val api = LearningApiRule()

    @Before
    fun setUp() {
        // The true argument is the cancel-token flag, named cancelToken in Permission2Test, so a
        // token left by an earlier test's login does not carry over.
        NetworkService.instance.cancelAllCache(true)
        // Downloadables stored by earlier tests would otherwise remain, and the single and isEmpty
        // checks below would then see more than this test's download.
        NetworkService.instance.clearDownloadsCache()
        goOnline()
    }

    @After
    fun tearDown() = goOffline()

    /** Taps the resource's card as the library does, and waits until the server's title shows. */
    private fun open(email: String, password: String, id: String, title: String): ResourceActivity {
        // blockingFirst waits for the login to finish, so the token is stored before the screen
        // starts fetching.
        NetworkService.instance.login(email, password).blockingFirst()
        // A plain Activity is the host that EntityDetailsLauncher starts from. Its started intent
        // is captured here rather than followed.
        val host = Robolectric.buildActivity(Activity::class.java).setup().get()
        EntityDetailsLauncher(host, null).showDetails(Entity(compoundId = CompoundID(id, "resource")))
        // Building ResourceActivity from the host's next started intent runs the screen with
        // exactly the extras the launcher set, so the launch contract is tested along with the
        // screen.
        val activity = Robolectric.buildActivity(ResourceActivity::class.java, shadowOf(host).nextStartedActivity).setup().get()
        // The title arrives asynchronously from the server. Waiting for it means callers of open
        // get a fully loaded screen.
        waitUntil { activity.findViewById<TextView>(R.id.resourceExpandedTitle).text == title }
        return activity
    }

    @Test
    fun aResourceCardOpensItsScreenWithTitleAndDescription() {
        val activity = open("pro@example.com", "pro-secret-1", "401", "Storage Cheat Sheet")
        // The description is rendered in a WebView through loadDataWithBaseURL, so the shadow's
        // last data is the text the user sees.
        val description = shadowOf(activity.findViewById<WebView>(R.id.resource_content_description)).lastLoadDataWithBaseURL.data
        assertTrue(description, description.contains("Object, block and file storage on one page."))
        assertEquals("View PDF", activity.findViewById<TextView>(R.id.view_resource_btn).text.toString())
        // A column: the title above the View button, the download button at icon size.
        fun top(id: Int) = IntArray(2).also { activity.findViewById<View>(id).getLocationInWindow(it) }[1]
        assertTrue(top(R.id.resourceExpandedTitle) + activity.findViewById<View>(R.id.resourceExpandedTitle).height <= top(R.id.view_resource_btn))
        // This is 48dp in pixels: for example 48 at density 1.0 or 96 at density 2.0.
        assertEquals((48 * activity.resources.displayMetrics.density).toInt(), activity.findViewById<View>(R.id.download_button).layoutParams.width)
    }

    @Test
    fun theViewButtonOpensThePdfViewerWithTheFilesPages() {
        val activity = open("pro@example.com", "pro-secret-1", "401", "Storage Cheat Sheet")
        activity.findViewById<View>(R.id.view_resource_btn).performClick()
        // The viewer is started for a result. The failure test relies on that result to report
        // errors back to this screen.
        val started = shadowOf(activity).nextStartedActivityForResult
        assertEquals(PdfViewerActivity::class.java.name, started.intent.component!!.className)

        val viewer = Robolectric.buildActivity(PdfViewerActivity::class.java, started.intent).setup().get()
        val pager = viewer.findViewById<ViewPager2>(R.id.pageViewPager)
        // Pages load asynchronously. An item count of 1 shows that the server's single-page file
        // was opened and parsed.
        waitUntil { pager.adapter!!.itemCount == 1 }
        // The toolbar on top, the pages below it.
        assertTrue(viewer.findViewById<View>(R.id.pdfToolbar).bottom <= pager.top)
        val pages = pager.getChildAt(0) as RecyclerView
        // Measuring and then laying the RecyclerView out in a 1080 x 1920 area makes it create and
        // bind its first page view, which the cast below needs.
        pages.measure(0, 0); pages.layout(0, 0, 1080, 1920)
        // The server's page is a letter page (612 x 792 points), drawn at 72 dpi.
        val page = ((pages.getChildAt(0) as ImageView).drawable as BitmapDrawable).bitmap
        assertEquals(listOf(612, 792), listOf(page.width, page.height))
    }

    @Test
    fun aPdfThatCannotBeOpenedIsReportedOnTheResourceScreen() {
        val activity = open("pro@example.com", "pro-secret-1", "401", "Storage Cheat Sheet")
        activity.findViewById<View>(R.id.view_resource_btn).performClick()
        val started = shadowOf(activity).nextStartedActivityForResult
        // The server is stopped after the intent is captured but before the viewer starts, so the
        // viewer's fetch of the file fails.
        api.server.stop()
        val viewer = Robolectric.buildActivity(PdfViewerActivity::class.java, started.intent).setup().get()
        // On failure the viewer finishes itself; its result code is read from the shadow next.
        waitUntil { viewer.isFinishing }

        // Robolectric does not route results between these separately built activities, so the
        // viewer's result code is delivered to the resource screen by hand. The data is null, so
        // the code alone carries the outcome.
        shadowOf(activity).receiveResult(started.intent, shadowOf(viewer).resultCode, null)
        // This collects the text of every TextView under the view, depth first. Other leaf views
        // contribute nothing, so the message is found wherever it is shown in the window.
        fun texts(view: View): List<String> = (view as? TextView)?.let { listOf(it.text.toString()) }
            ?: (view as? ViewGroup)?.let { group -> (0 until group.childCount).flatMap { texts(group.getChildAt(it)) } }.orEmpty()
        waitUntil { "This resource can't be opened." in texts(activity.window.decorView) }
    }

    @Test
    fun webScormAndVideoResourcesOpenInTheirViewers() {
        // Opens the resource by id and returns the intent that its View button starts; these
        // viewers are not started for a result.
        fun viewerOf(id: String, title: String): Intent {
            val activity = open("pro@example.com", "pro-secret-1", id, title)
            activity.findViewById<View>(R.id.view_resource_btn).performClick()
            return shadowOf(activity).nextStartedActivity
        }
        // Reads the URL the viewer last loaded into its WebView. It is null until the viewer loads
        // something, which waitUntil polls for.
        fun loadedUrl(viewer: Activity): String? = shadowOf(viewer.findViewById<WebView>(R.id.webview)).lastLoadedUrl

        // A web resource loads a static page under files/web on the replacement server.
        val web = Robolectric.buildActivity(ResourceWebViewerActivity::class.java, viewerOf("405", "Cloud Glossary")).setup().get()
        waitUntil { loadedUrl(web) == "${api.server.baseUrl}files/web/405.html" }
        // A SCORM resource loads a path built from two ids, 409 and 410.
        val scorm = Robolectric.buildActivity(ScormWebViewerActivity::class.java, viewerOf("409", "Identity Walkthrough")).setup().get()
        waitUntil { loadedUrl(scorm) == "${api.server.baseUrl}scorm/409/410" }
        val video = viewerOf("407", "Storage in Five Minutes")
        assertEquals(VideoPlayerActivity::class.java.name, video.component!!.className)
        // The player gets 407 as parent id, 408 as child id and the type "resource", read through
        // the raw extra key strings.
        assertEquals(listOf("407", "408", "resource"), listOf("extra-parent-id", "extra-child-id", "entity-type").map { video.getStringExtra(it) })
    }

    @Test
    fun aResourceStepOfALearningPathGivesItsIdBackToThePath() {
        NetworkService.instance.login("pro@example.com", "pro-secret-1").blockingFirst()
        val host = Robolectric.buildActivity(Activity::class.java).setup().get()
        // Opening a resource through EntityOpener with a learning path as its parent starts the
        // screen for a result, unlike the card tap in open.
        EntityOpener(host, Entity(compoundId = CompoundID("101", "learning_path"))).open(Entity(compoundId = CompoundID("401", "resource")))
        val started = shadowOf(host).nextStartedActivityForResult
        // The result comes back to the path under EntityOpener.REQUEST_CODE.
        assertEquals(EntityOpener.REQUEST_CODE, started.requestCode)
        val activity = Robolectric.buildActivity(ResourceActivity::class.java, started.intent).setup().get()
        waitUntil { activity.findViewById<TextView>(R.id.resourceExpandedTitle).text == "Storage Cheat Sheet" }

        // Going back is what sets the result: RESULT_OK with the resource's CompoundID under
        // ExtraKeys' compound-id key.
        activity.onBackPressed()
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        assertEquals(CompoundID("401", "resource"), shadowOf(activity).resultIntent.getSerializableExtra(ExtraKeys.getCompoundIdKey()))
    }

    @Test
    fun aPaidResourceOffersTheUserWithoutSubscriptionThePaywall() {
        // This account has no subscription, and 403 is the paid PDF.
        val activity = open("free@example.com", "free-secret-2", "403", "Security Checklist")
        activity.findViewById<View>(R.id.view_resource_btn).performClick()
        // The paywall is matched by its class name string.
        assertEquals("com.galmenia.cloudacademyapp.activities.PricingActivity", shadowOf(activity).nextStartedActivity.component!!.className)
    }

    @Test
    fun thePdfIsDownloadedReadOfflineAndItsRemoveDialogDeletesIt() {
        // With Wi-Fi-only turned off the download starts on the current network. The preference is
        // process-wide, so each download test sets it explicitly.
        PreferencesHelper.isWifiOnly = false
        val activity = open("pro@example.com", "pro-secret-1", "401", "Storage Cheat Sheet")
        val button = activity.findViewById<DownloadButtonProgress>(R.id.download_button)
        // The download button shows only once the resource has loaded.
        waitUntil { button.visibility == View.VISIBLE }
        button.performClick()
        waitUntil { button.currState == DownloadButtonProgress.State.FINISHED }
        // The stored download is found by a tag built from the resource id. Its only request's
        // second element is the local file path.
        val stored = NetworkService.instance.getDownloadables().blockingFirst().single { it.tag == "ResourceDownloadable_401" }
        val file = File(stored.requests.single().second)
        // ISO-8859-1 maps every byte to one char, so the binary file can be read as text to check
        // for the %PDF header.
        assertTrue(file.readText(Charsets.ISO_8859_1).startsWith("%PDF"))
        // Offline, the viewer reads the downloaded file.
        api.server.stop()
        activity.findViewById<View>(R.id.view_resource_btn).performClick()
        val viewer = Robolectric.buildActivity(PdfViewerActivity::class.java, shadowOf(activity).nextStartedActivityForResult.intent).setup().get()
        waitUntil { viewer.findViewById<ViewPager2>(R.id.pageViewPager).adapter!!.itemCount == 1 }

        // Tapping a FINISHED button asks whether to remove the download; the positive button
        // confirms.
        button.performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // Removal counts only when both the stored record and the file on disk are gone.
        waitUntil { NetworkService.instance.getDownloadables().blockingFirst().isEmpty() && !file.exists() }
        assertEquals(DownloadButtonProgress.State.IDLE, button.currState)
        // Removing the download leaves the resource screen open.
        assertFalse(activity.isFinishing)
    }

    /** On cellular with Wi-Fi-only downloads, opens the resource and has its download wait for Wi-Fi. */
    private fun queueForWifi(): ResourceActivity {
        // Wi-Fi-only is on and both the system network type and NetworkMonitor's flag say
        // cellular, so the download is held back.
        PreferencesHelper.isWifiOnly = true
        setNetwork(ConnectivityManager.TYPE_MOBILE)
        NetworkMonitor.isWifi = false
        val activity = open("pro@example.com", "pro-secret-1", "401", "Storage Cheat Sheet")
        val button = activity.findViewById<DownloadButtonProgress>(R.id.download_button)
        waitUntil { button.visibility == View.VISIBLE }
        button.performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        waitUntil { NetworkService.instance.getDownloadables().blockingFirst().any { it.tag == "ResourceDownloadable_401" } }
        return activity
    }

    @Test
    fun aDownloadGoesOnWhileTheScreenIsInTheBackStackAndShowsFinishedOnReturn() {
        val activity = queueForWifi()
        // Another screen covers the resource's, whose view goes; then the download runs.
        activity.supportFragmentManager.beginTransaction().replace(android.R.id.content, Fragment()).addToBackStack(null).commit()
        // Idling runs the committed transaction before the network changes.
        shadowOf(getMainLooper()).idle()
        // Switching to Wi-Fi releases the held download.
        setNetwork(ConnectivityManager.TYPE_WIFI)
        var completed = false
        // Fetch reports its downloads through a callback, so the flag set inside the callback is
        // polled here rather than returned.
        waitUntil { DownloadManager.fetchInstance.getDownloads { list -> completed = list.any { it.status == Status.COMPLETED } }; completed }

        // Popping the back stack recreates the view. The new button has to pick up the finished
        // state from the stored download.
        activity.supportFragmentManager.popBackStackImmediate()
        waitUntil { activity.findViewById<DownloadButtonProgress>(R.id.download_button).currState == DownloadButtonProgress.State.FINISHED }
    }

    @Test
    fun aDownloadWaitingForWifiShowsAsStartedWhenTheScreenOpensAgainAndFinishesOnWifi() {
        // The screen from queueForWifi stays open. A second open of the same resource must read
        // the stored download that is still waiting.
        queueForWifi()
        val button = open("pro@example.com", "pro-secret-1", "401", "Storage Cheat Sheet").findViewById<DownloadButtonProgress>(R.id.download_button)
        waitUntil { button.currState != DownloadButtonProgress.State.IDLE }
        // The first state after IDLE must already be DETERMINATE, showing the held download as
        // started.
        assertEquals(DownloadButtonProgress.State.DETERMINATE, button.currState)
        setNetwork(ConnectivityManager.TYPE_WIFI)
        waitUntil { button.currState == DownloadButtonProgress.State.FINISHED }
    }
}
