package pl.solnezo.app

import android.content.Context
import android.os.Build
import android.webkit.CookieManager
import com.google.firebase.FirebaseApp
import com.google.firebase.messaging.FirebaseMessaging
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.Executors
import org.json.JSONObject

object FcmTokenRegistrar {
    private const val PREFS_NAME = "fcm_registration"
    private const val KEY_LAST_REGISTERED_TOKEN = "last_registered_token"
    private const val KEY_LAST_REGISTERED_COOKIE = "last_registered_cookie"
    private const val ENDPOINT_URL = "https://fanzone.example/includes/ajax/chat/mobile_fcm_token.php"

    private val executor = Executors.newSingleThreadExecutor()

    fun syncToken(context: Context) {
        // FirebaseMessaging.getInstance() throws when no Firebase app is initialized.
        if (FirebaseApp.getApps(context).isEmpty()) {
            return
        }

        FirebaseMessaging.getInstance().token.addOnSuccessListener { token ->
            registerToken(context.applicationContext, token)
        }
    }

    fun registerToken(context: Context, token: String) {
        // Without a session cookie the token cannot be tied to a user, so registration waits for a
        // later call.
        val cookies = CookieManager.getInstance().getCookie(ChatNotificationHelper.HOME_URL) ?: return
        val preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        // Only a hash of the cookie is stored, to detect session changes
        val cookieFingerprint = cookies.hashCode().toString()

        // The post is skipped only when both the token and the session are unchanged since the
        // last successful registration.
        if (
            token == preferences.getString(KEY_LAST_REGISTERED_TOKEN, null) &&
            cookieFingerprint == preferences.getString(KEY_LAST_REGISTERED_COOKIE, null)
        ) {
            return
        }

        // A single thread keeps posts in call order and off the caller's thread, which can be the
        // main thread.
        executor.execute {
            val isRegistered = postToken(context, token, cookies)
            // Preferences are written only after a 2xx reply, so a failed post is tried again on
            // the next call.
            if (isRegistered) {
                preferences.edit()
                    .putString(KEY_LAST_REGISTERED_TOKEN, token)
                    .putString(KEY_LAST_REGISTERED_COOKIE, cookieFingerprint)
                    .apply()
            }
        }
    }

    private fun postToken(context: Context, token: String, cookies: String): Boolean {
        val payload = JSONObject()
            .put("token", token)
            .put("platform", "android")
            .put("app_version", "1.4")
            .put("version_code", 5)
            .put("device_model", listOf(Build.MANUFACTURER, Build.MODEL).joinToString(" ").trim())
            .toString()
            .toByteArray(Charsets.UTF_8)

        val connection = URL(ENDPOINT_URL).openConnection() as HttpURLConnection
        connection.apply {
            connectTimeout = 10_000
            readTimeout = 10_000
            requestMethod = "POST"
            doOutput = true
            setRequestProperty("Accept", "application/json")
            setRequestProperty("Content-Type", "application/json; charset=utf-8")
            setRequestProperty("Cookie", cookies)
            setRequestProperty("User-Agent", "SolneZoAndroid/1.4")
        }

        // Any error yields false rather than throwing, because this runs on the executor with no
        // caller to catch it.
        return try {
            connection.outputStream.use { it.write(payload) }
            connection.responseCode in 200..299
        } catch (_: Exception) {
            false
        } finally {
            connection.disconnect()
        }
    }
}
