/*
 * Runs MainActivity, ChatUnreadChecker, ChatUnreadWorker and the Firebase service against a local
 * PortalServer, and checks unread-chat notifications and push-token registration. A cookie set for
 * the home URL stands for a login, either a session from the server or an expired one. Work on
 * other threads is awaited with waitFor, which also runs what it posts to the main looper.
 */
package pl.solnezo.app

import android.content.Context
import android.webkit.CookieManager
import android.webkit.WebView
import com.google.firebase.messaging.FirebaseMessaging
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Jobs 7 and 10 against the portal's stand-in server, reached as https://fanzone.example. */
@RunWith(RobolectricTestRunner::class)
class PortalJobsTest {
    /**
     * JUnit builds a new test instance for each test, so each test gets its own server, closed
     * after it.
     */
    private val portal = PortalServer().start()

    @After
    fun stopPortal() = portal.close()

    private fun logIn(cookie: String) = CookieManager.getInstance().setCookie(ChatNotificationHelper.HOME_URL, cookie)

    @Test
    fun unreadCheckNotifiesTheNewestMessageOnceFromTheActivityAndTheWorker() {
        grantNotifications()
        logIn(portal.login("ala"))
        val first = portal.sendMessage("ala", "Jan Nowak", "Widzimy się o 18?")
        Robolectric.buildActivity(MainActivity::class.java).setup()
        // Launching the activity is expected to start an unread check that posts the first
        // message.
        waitFor { postedNotifications.isNotEmpty() }
        // The newest message was already shown, so a second check posts nothing and returns false.
        assertFalse(ChatUnreadChecker.checkAndNotify(application))

        val second = portal.sendMessage("ala", "Ewa", "Mam bilety")
        ChatUnreadWorker.checkSoon(application)
        waitFor { postedNotifications.size == 2 }
        // The title is the sender's first name, the text is the message, and a tap opens the
        // message's URL.
        assertEquals(
            listOf(first, second).map { Triple(it.getString("sender_name").substringBefore(' '), it.getString("message"), it.getString("url")) },
            postedNotifications.map { Triple(it.title, it.text, it.targetUrl) },
        )

        // With an expired session the check fails, and nothing new is posted.
        logIn("${PortalServer.SESSION_COOKIE}=expired")
        portal.sendMessage("ala", "Ewa", "Halo?")
        assertFalse(ChatUnreadChecker.checkAndNotify(application))
        assertEquals(2, postedNotifications.size)
    }

    @Test
    fun pageLoadRegistersThePushTokenOnceAndAgainAfterARefusalOrANewToken() {
        logIn("${PortalServer.SESSION_COOKIE}=expired")
        val webView = Robolectric.buildActivity(MainActivity::class.java).setup().get().findViewById<WebView>(R.id.webView)
        val pageFinished = { shadowOf(webView).webViewClient.onPageFinished(webView, ChatNotificationHelper.HOME_URL) }
        // Each page load with a refused session posts the token again; the tokenPosts counter
        // counts these posts.
        pageFinished()
        waitFor { portal.tokenPosts.get() == 1 }
        pageFinished()
        waitFor { portal.tokenPosts.get() == 2 }

        logIn(portal.login("ala"))
        pageFinished()
        waitFor { portal.tokens["ala"] != null }
        var token = ""
        FirebaseMessaging.getInstance().token.addOnSuccessListener { token = it }
        val registration = portal.tokens.getValue("ala")
        // The registration holds the token, the platform, the app version name and the version
        // code.
        assertEquals(listOf(token, "android", "1.4", 5), listOf("token", "platform", "app_version", "version_code").map(registration::get))
        val registered = application.getSharedPreferences("fcm_registration", Context.MODE_PRIVATE)
        waitFor { registered.getString("last_registered_token", null) == token }

        // Unchanged token and session: no POST. The new token that follows is the fourth one.
        pageFinished()
        Robolectric.setupService(SolneZoFirebaseMessagingService::class.java).onNewToken("new-token")
        waitFor { portal.tokens.getValue("ala").getString("token") == "new-token" }
        // Two refused posts, one accepted post after login and the post for the new token make
        // four.
        assertEquals(4, portal.tokenPosts.get())
    }
}
