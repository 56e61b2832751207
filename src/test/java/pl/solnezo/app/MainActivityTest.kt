/*
 * Drives MainActivity under Robolectric and checks, through the shadows of its WebView, the
 * activity and system services, how it loads portal pages, handles notification taps, outside
 * links, back presses, file choosers, page permission requests, the page's script bridge and the
 * battery prompt. Each test builds a fresh activity with launch() and then reads its WebView
 * through the webView extension. The helpers from TestSupport give the shared application and the
 * notifications posted so far. Tests that expect notifications call grantNotifications before
 * launching.
 */
package pl.solnezo.app

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.app.NotificationManager
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.graphics.Insets
import android.net.Uri
import android.os.Looper
import android.provider.MediaStore
import android.provider.Settings
import android.view.View
import android.view.WindowInsets
import android.webkit.PermissionRequest
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebView
import java.time.Duration
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowBuild

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * Looked up on each use, so after recreate() it reads the new activity's WebView.
     */
    private val Activity.webView: WebView get() = findViewById(R.id.webView)

    /**
     * With no intent, Robolectric gives the activity a default one; setup() runs create, start,
     * postCreate, resume and makes it visible.
     */
    private fun launch(intent: Intent? = null) = Robolectric.buildActivity(MainActivity::class.java, intent).setup()

    @Test
    fun launchShowsPortalHomePageAndKeepsWebViewStateAcrossRecreation() {
        // The controller is kept rather than only the activity, so that the same activity can
        // later be recreated.
        val controller = launch()
        val webView = controller.get().webView
        // lastLoadedUrl is the last URL passed to loadUrl, so a launch with no extras is expected
        // to load the home page.
        assertEquals(ChatNotificationHelper.HOME_URL, shadowOf(webView).lastLoadedUrl)
        assertTrue(webView.settings.javaScriptEnabled && webView.settings.domStorageEnabled)
        assertTrue(webView.settings.userAgentString.endsWith(" SolneZoAndroid/1.4"))

        val root = controller.get().findViewById<View>(R.id.main)
        // Insets.of takes left, top, right and bottom, so 1, 24, 3, 48 must come back as the
        // root's padding in that order.
        root.dispatchApplyWindowInsets(
            WindowInsets.Builder().setInsets(WindowInsets.Type.systemBars(), Insets.of(1, 24, 3, 48)).build()
        )
        assertEquals(listOf(1, 24, 3, 48), listOf(root.paddingLeft, root.paddingTop, root.paddingRight, root.paddingBottom))

        // The shadow then reports this URL as the WebView's current one; the recreated activity is
        // expected to show the same page.
        shadowOf(webView).pushEntryToHistory("https://fanzone.example/forum")
        assertEquals("https://fanzone.example/forum", controller.recreate().get().webView.url)
    }

    @Test
    fun notificationTapOpensItsPageAndPagesOffThePortalOpenTheHomePage() {
        grantNotifications()
        val controller = launch()
        val notificationManager = application.getSystemService(NotificationManager::class.java)
        // Launching is expected to create the chat channel before any notification is posted.
        assertNotNull(notificationManager.getNotificationChannel(ChatNotificationHelper.CHAT_CHANNEL_ID))
        ChatNotificationHelper.showChatNotification(application, "Jan", "Hej")
        // Unwraps the intent saved in the notification's PendingIntent and delivers it as a new
        // intent, as a tap would.
        controller.newIntent(shadowOf(postedNotifications.single().contentIntent).savedIntent)
        assertEquals(ChatNotificationHelper.MESSAGES_URL, shadowOf(controller.get().webView).lastLoadedUrl)

        // A page off the portal resolves to the home page, which a running activity does not reload.
        controller.newIntent(Intent().putExtra("url", "https://evil.example/messages"))
        assertEquals(ChatNotificationHelper.MESSAGES_URL, shadowOf(controller.get().webView).lastLoadedUrl)

        // A subdomain of the portal is accepted, here passed under the "target_url" extra at
        // launch.
        val forum = "https://forum.fanzone.example/t/1"
        assertEquals(forum, shadowOf(launch(Intent().putExtra("target_url", forum)).get().webView).lastLoadedUrl)
        // Plain http on the portal's own host is not accepted, so this launch falls back to the
        // home page.
        val plain = Intent().putExtra("url", "http://fanzone.example/t/1")
        assertEquals(ChatNotificationHelper.HOME_URL, shadowOf(launch(plain).get().webView).lastLoadedUrl)
    }

    /**
     * onBackPressed is deprecated on the platform Activity.
     */
    @Suppress("DEPRECATION")
    @Test
    fun mailAndPhoneLinksOpenOutsideAndBackWalksThePageHistoryThenLeaves() {
        val activity = launch().get()
        val client = shadowOf(activity.webView).webViewClient
        // Builds a main-frame GET request with a gesture and returns the client's answer; true
        // means the WebView does not load the URL itself.
        fun open(url: String) = client.shouldOverrideUrlLoading(activity.webView, object : WebResourceRequest {
            override fun getUrl() = Uri.parse(url)
            override fun isForMainFrame() = true
            override fun isRedirect() = false
            override fun hasGesture() = true
            override fun getMethod() = "GET"
            override fun getRequestHeaders() = emptyMap<String, String>()
        })
        assertFalse(open("https://fanzone.example/forum"))
        // A mailto link is expected to start an ACTION_SENDTO activity.
        assertTrue(open("mailto:admin@fanzone.example"))
        assertEquals(Intent.ACTION_SENDTO, shadowOf(activity).nextStartedActivity.action)
        // A tel link is expected to start an ACTION_VIEW activity.
        assertTrue(open("tel:+48123456789"))
        assertEquals(Intent.ACTION_VIEW, shadowOf(activity).nextStartedActivity.action)

        // Two history entries let the WebView go back once.
        shadowOf(activity.webView).pushEntryToHistory(ChatNotificationHelper.HOME_URL)
        shadowOf(activity.webView).pushEntryToHistory("https://fanzone.example/forum")
        // With history to walk, back calls goBack and leaves the activity running.
        activity.onBackPressed()
        assertEquals(1, shadowOf(activity.webView).goBackInvocations)
        assertFalse(activity.isFinishing)
        // The shadow's goBack moved back to the first entry, so nothing is left to go back to and
        // this back finishes the activity.
        activity.onBackPressed()
        assertTrue(activity.isFinishing)
        // Back to the app (newer Android only moves the task back): back walks the history again.
        shadowOf(activity.webView).pushEntryToHistory("https://fanzone.example/forum")
        // After the history grows again, back calls goBack a second time rather than finishing.
        activity.onBackPressed()
        assertEquals(2, shadowOf(activity.webView).goBackInvocations)
    }

    @Test
    fun fileInputOffersPickerAndCameraAndHandsTheResultToThePage() {
        // Registers an activity for ACTION_IMAGE_CAPTURE, so the package manager reports a camera
        // app.
        shadowOf(application.packageManager).addResolveInfoForIntent(
            Intent(MediaStore.ACTION_IMAGE_CAPTURE),
            ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "camera"; name = "Camera" } },
        )
        val activity = launch().get()
        val chromeClient = shadowOf(activity.webView).webChromeClient
        // Starts as an empty array rather than null, so the final assertNull proves the callback
        // was called with null.
        var received: Array<Uri>? = emptyArray()
        // Opens the file chooser with the given accept types and returns the intent the activity
        // started for a result.
        fun choose(vararg accept: String): Intent {
            val params = object : WebChromeClient.FileChooserParams() {
                override fun getMode() = MODE_OPEN
                override fun getAcceptTypes() = arrayOf(*accept)
                override fun isCaptureEnabled() = false
                override fun getTitle() = null
                override fun getFilenameHint() = null
                override fun createIntent() = Intent(Intent.ACTION_GET_CONTENT)
            }
            // The callback stores whatever URIs the page would be handed.
            assertTrue(chromeClient.onShowFileChooser(activity.webView, { received = it }, params))
            return shadowOf(activity).nextStartedActivityForResult.intent
        }

        val chooser = choose(".jpg", " image/png ", "")
        // The chooser wraps the picker intent under EXTRA_INTENT.
        val picker = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertArrayEquals(arrayOf("image/*", "image/png"), picker.getStringArrayExtra(Intent.EXTRA_MIME_TYPES))
        val picked = Uri.parse("content://media/external/images/1")
        // A successful result whose data is the picked URI should reach the page as a one-element
        // array.
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, Intent().setData(picked))
        assertArrayEquals(arrayOf(picked), received)

        // With no accept types, the picker asks for any image and the camera is offered as the one
        // initial intent.
        val cameraChooser = choose()
        assertEquals("image/*", cameraChooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!.type)
        val camera = cameraChooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS, Intent::class.java)!!.single()
        // The camera writes to the URI given as EXTRA_OUTPUT, which the app's file provider hands
        // out.
        val photo = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri::class.java)!!
        assertEquals("pl.solnezo.app.fileprovider", photo.authority)
        // Writes three bytes as a camera app would before returning.
        application.contentResolver.openOutputStream(photo)!!.use { it.write(byteArrayOf(1, 2, 3)) }
        // The camera returns no data, so the page is expected to receive the photo URI itself,
        // whose file holds the bytes just written.
        shadowOf(activity).receiveResult(cameraChooser, Activity.RESULT_OK, null)
        assertArrayEquals(arrayOf(photo), received)
        assertArrayEquals(byteArrayOf(1, 2, 3), application.contentResolver.openInputStream(photo)!!.use { it.readBytes() })

        // A cancelled chooser should hand the page null.
        shadowOf(activity).receiveResult(choose("image/*"), Activity.RESULT_CANCELED, null)
        assertNull(received)
    }

    @Test
    fun pagePermissionRequestsAreGrantedOnlyToThePortal() {
        val chromeClient = shadowOf(launch().get().webView).webChromeClient
        // Records the grant or the denial, and hands each request to the client as soon as it is
        // built.
        fun request(origin: String) = object : PermissionRequest() {
            var answer: List<String>? = null
            override fun getOrigin() = Uri.parse(origin)
            override fun getResources() = arrayOf(RESOURCE_VIDEO_CAPTURE, RESOURCE_AUDIO_CAPTURE)
            override fun grant(resources: Array<String>) { answer = resources.toList() }
            override fun deny() { answer = emptyList() }
        }.also { chromeClient.onPermissionRequest(it) }
        // An https page on the portal gets both the camera and the microphone it asked for.
        assertEquals(
            listOf(PermissionRequest.RESOURCE_VIDEO_CAPTURE, PermissionRequest.RESOURCE_AUDIO_CAPTURE),
            request("https://fanzone.example").answer,
        )
        // Another host and plain http on the portal host are both denied.
        assertEquals(emptyList<String>(), request("https://evil.example").answer)
        assertEquals(emptyList<String>(), request("http://fanzone.example").answer)
    }

    @Test
    fun pageScriptBridgePostsChatNotificationsAndThrottlesTheGenericOne() {
        grantNotifications()
        val activity = launch().get()
        // Calls onPageFinished directly, as the WebView would after loading the home page.
        shadowOf(activity.webView).webViewClient.onPageFinished(activity.webView, ChatNotificationHelper.HOME_URL)
        assertTrue(shadowOf(activity.webView).lastEvaluatedJavascript.contains("window.SolneZoAndroid.onChatMessage"))
        // The bridge is expected to be added to the WebView under the name SolneZoAndroid.
        val bridge = shadowOf(activity.webView).getJavascriptInterface("SolneZoAndroid") as MainActivity.ChatNotificationBridge

        // The sender name is expected to be trimmed and cut to its first word, so the title
        // becomes "Anna".
        bridge.onChatMessage("  Anna Maria Nowak ", "Widzimy się na meczu?")
        // Advances the main looper's clock by ten seconds, running anything posted in that time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10))
        // Two unread calls in a row are expected to post only one generic notification.
        bridge.onChatUnread()
        bridge.onChatUnread()
        // Once the WebView shows a page off the portal, bridge calls are expected to post nothing.
        activity.webView.loadUrl("https://evil.example/")
        bridge.onChatMessage("Ewa", "Kup teraz")
        assertEquals(
            listOf("Anna" to "Widzimy się na meczu?", activity.getString(R.string.chat_notification_title) to activity.getString(R.string.chat_notification_content)),
            postedNotifications.map { it.title to it.text },
        )
    }

    @Test
    fun afterTheNotificationPermissionNothingPhonesAreAskedOnceAboutBatteryOptimisation() {
        // Launches, checks that the notification permission was requested, clears started
        // activities, then delivers the given answer for that request.
        fun launchAndAnswer(grant: Int) = launch().get().also { activity ->
            val request = shadowOf(activity).lastRequestedPermission
            assertArrayEquals(arrayOf(Manifest.permission.POST_NOTIFICATIONS), request.requestedPermissions)
            shadowOf(activity).clearNextStartedActivities()
            activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(grant))
        }
        // On a Google phone no battery dialog is shown after the answer.
        ShadowBuild.setManufacturer("Google")
        launchAndAnswer(PackageManager.PERMISSION_DENIED)
        assertNull(ShadowAlertDialog.getLatestAlertDialog())

        // On a Nothing phone, granting the permission is expected to show the battery dialog.
        ShadowBuild.setManufacturer("Nothing")
        val activity = launchAndAnswer(PackageManager.PERMISSION_GRANTED)
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // The dialog's button runs its listener through a message on the main looper, so the
        // looper is idled before checking.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS, shadowOf(activity).nextStartedActivity.action)

        // With the permission already granted, a new launch must not show another dialog, so the
        // latest dialog stays the same object.
        grantNotifications()
        launch()
        assertSame(dialog, ShadowAlertDialog.getLatestAlertDialog())
    }
}
