package pl.solnezo.app

import android.Manifest
import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.View
import android.webkit.CookieManager
import android.webkit.JavascriptInterface
import android.webkit.PermissionRequest
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient

import androidx.activity.OnBackPressedCallback
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat

import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.Executors

class MainActivity : AppCompatActivity() {
    private lateinit var webView: WebView
    private var fileChooserCallback: ValueCallback<Array<Uri>>? = null
    private var pendingCameraImageUri: Uri? = null
    private var lastGenericChatNotificationAt: Long = 0L

    private val pollingHandler = Handler(Looper.getMainLooper())
    private val pollingExecutor = Executors.newSingleThreadExecutor()
    private var pollingRunning = false
    private val unreadPollingRunnable = object : Runnable {
        override fun run() {
            pollingExecutor.execute {
                try {
                    ChatUnreadChecker.checkAndNotify(applicationContext)
                } catch (_: Exception) {
                    // Ignore polling errors.
                }
            }
            if (pollingRunning) {
                pollingHandler.postDelayed(this, CHAT_POLL_INTERVAL_MS)
            }
        }
    }

    private val notificationPermissionLauncher =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) {
            NotificationReliabilityHelper.maybePromptForNothingBatterySettings(this)
        }

    private val fileChooserLauncher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            val callback = fileChooserCallback ?: return@registerForActivityResult
            fileChooserCallback = null

            val uris = if (result.resultCode == RESULT_OK) {
                // For gallery/file picker: parseResult returns the selected data.
                // For camera: parseResult may be null; fall back to the captured photo URI.
                WebChromeClient.FileChooserParams.parseResult(result.resultCode, result.data)
                    ?: pendingCameraImageUri?.let { arrayOf(it) }
            } else {
                null
            }

            pendingCameraImageUri = null
            callback.onReceiveValue(uris)
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        setContentView(R.layout.activity_main)

        val root = findViewById<View>(R.id.main)
        ViewCompat.setOnApplyWindowInsetsListener(root) { view, insets ->
            val systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            view.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom)
            insets
        }

        ChatNotificationHelper.createChannel(this)
        requestNotificationPermissionIfNeeded()
        ChatUnreadWorker.schedule(this)
        ChatUnreadWorker.checkSoon(this)
        configureWebView()

        if (savedInstanceState == null) {
            webView.loadUrl(resolveTargetUrl(intent))
        } else {
            webView.restoreState(savedInstanceState)
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        val targetUrl = resolveTargetUrl(intent).takeIf { it != ChatNotificationHelper.HOME_URL }
        if (targetUrl != null) {
            webView.loadUrl(targetUrl)
        }
    }

    private fun configureWebView() {
        webView = findViewById(R.id.webView)

        val settings = webView.settings
        settings.javaScriptEnabled = true
        settings.domStorageEnabled = true
        settings.databaseEnabled = true
        settings.cacheMode = WebSettings.LOAD_DEFAULT
        settings.loadsImagesAutomatically = true
        settings.mixedContentMode = WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE
        settings.userAgentString = settings.userAgentString + " SolneZoAndroid/1.4"
        webView.addJavascriptInterface(ChatNotificationBridge(), JS_BRIDGE_NAME)

        webView.webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
                return handleUrl(request.url)
            }

            override fun onPageFinished(view: WebView, url: String) {
                super.onPageFinished(view, url)
                CookieManager.getInstance().flush()
                FcmTokenRegistrar.syncToken(applicationContext)
                injectChatNotificationObserver()
                ChatUnreadWorker.checkSoon(this@MainActivity)
            }

            override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
                super.onReceivedError(view, request, error)
                injectChatNotificationObserver()
            }
        }

        webView.webChromeClient = object : WebChromeClient() {
            override fun onPermissionRequest(request: PermissionRequest) {
                runOnUiThread {
                    if (isPortalUrl(request.origin)) {
                        request.grant(request.resources)
                    } else {
                        request.deny()
                    }
                }
            }

            override fun onShowFileChooser(
                webView: WebView,
                filePathCallback: ValueCallback<Array<Uri>>,
            fileChooserParams: FileChooserParams,
        ): Boolean {
            fileChooserCallback?.onReceiveValue(null)
            fileChooserCallback = filePathCallback

            val chooserIntent = try {
                fileChooserParams.createIntent().apply {
                    addCategory(Intent.CATEGORY_OPENABLE)
                    addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                    type = resolveChooserMimeType(type, fileChooserParams.acceptTypes)
                    putExtra(
                        Intent.EXTRA_MIME_TYPES,
                        resolveChooserMimeTypes(fileChooserParams.acceptTypes)
                    )
                }
            } catch (_: ActivityNotFoundException) {
                Intent(Intent.ACTION_GET_CONTENT).apply {
                    addCategory(Intent.CATEGORY_OPENABLE)
                    addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                    type = "image/*"
                }
            }

            // Offer the camera as an extra option in the chooser.
            val chooser = Intent.createChooser(chooserIntent, getString(R.string.file_chooser_title))
            val cameraIntent = createCameraCaptureIntent()
            if (cameraIntent != null) {
                chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, arrayOf(cameraIntent))
            }

            return try {
                fileChooserLauncher.launch(
                    chooser,
                )
                true
            } catch (_: ActivityNotFoundException) {
                fileChooserCallback = null
                pendingCameraImageUri = null
                filePathCallback.onReceiveValue(null)
                false
            }
        }
        }

        onBackPressedDispatcher.addCallback(
            this,
            object : OnBackPressedCallback(true) {
                override fun handleOnBackPressed() {
                    if (webView.canGoBack()) {
                        webView.goBack()
                    } else {
                        isEnabled = false
                        onBackPressedDispatcher.onBackPressed()
                        isEnabled = true
                    }
                }
            },
        )
    }

    override fun onSaveInstanceState(outState: Bundle) {
        webView.saveState(outState)
        super.onSaveInstanceState(outState)
    }

    override fun onStart() {
        super.onStart()
        pollingRunning = true
        // Cancel any existing polling to prevent duplicate loops on rapid stop/start cycles,
        // then run immediately so unread messages are detected right away.
        pollingHandler.removeCallbacks(unreadPollingRunnable)
        pollingHandler.post(unreadPollingRunnable)
    }

    override fun onStop() {
        pollingRunning = false
        pollingHandler.removeCallbacks(unreadPollingRunnable)
        super.onStop()
    }

    private fun handleUrl(uri: Uri): Boolean {
        return when (uri.scheme?.lowercase(Locale.ROOT)) {
            "http", "https" -> false
            "mailto" -> openExternal(Intent(Intent.ACTION_SENDTO, uri))
            "tel" -> openExternal(Intent(Intent.ACTION_VIEW, uri))
            else -> false
        }
    }

    private fun openExternal(intent: Intent): Boolean {
        return try {
            startActivity(intent)
            true
        } catch (_: ActivityNotFoundException) {
            true
        }
    }

    private fun resolveChooserMimeType(currentType: String?, acceptTypes: Array<String>): String {
        val chooserMimeTypes = resolveChooserMimeTypes(acceptTypes)
        return currentType?.takeIf { it.isNotBlank() && it != "*/*" }
            ?: chooserMimeTypes.firstOrNull()
            ?: "image/*"
    }

    private fun resolveChooserMimeTypes(acceptTypes: Array<String>): Array<String> {
        val resolvedTypes = acceptTypes
            .map(String::trim)
            .filter(String::isNotEmpty)
            .map { type ->
                when {
                    type.startsWith(".") -> "image/*"
                    else -> type
                }
            }
            .distinct()

        return resolvedTypes
            .takeIf { it.isNotEmpty() }
            ?.toTypedArray()
            ?: arrayOf("image/*")
    }

    private fun createCameraCaptureIntent(): Intent? {
        val photoFile = createTempImageFile()
        val photoUri = FileProvider.getUriForFile(this, "pl.solnezo.app.fileprovider", photoFile)

        return Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE).apply {
            putExtra(android.provider.MediaStore.EXTRA_OUTPUT, photoUri)
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
        }.takeIf { it.resolveActivity(packageManager) != null }
            ?.also { pendingCameraImageUri = photoUri }
    }

    private fun createTempImageFile(): File {
        val timestamp = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(Date())
        val photoDir = File(externalCacheDir ?: cacheDir, "images").apply { mkdirs() }
        return File.createTempFile("post_photo_${timestamp}_", ".jpg", photoDir)
    }

    private fun resolveTargetUrl(intent: Intent): String {
        val requestedUrl = intent.getStringExtra(ChatNotificationHelper.EXTRA_TARGET_URL)
            ?: intent.getStringExtra("target_url")
            ?: intent.getStringExtra("url")
        return requestedUrl?.takeIf { isPortalUrl(Uri.parse(it)) }
            ?: ChatNotificationHelper.HOME_URL
    }

    private fun isPortalUrl(uri: Uri?): Boolean {
        if (uri == null || !uri.scheme.equals("https", ignoreCase = true)) return false
        val host = uri.host?.lowercase(Locale.ROOT) ?: return false
        return host == "fanzone.example" || host.endsWith(".fanzone.example")
    }

    private fun requestNotificationPermissionIfNeeded() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) !=
            PackageManager.PERMISSION_GRANTED
        ) {
            notificationPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
        } else {
            NotificationReliabilityHelper.maybePromptForNothingBatterySettings(this)
        }
    }

    private fun injectChatNotificationObserver() {
        webView.evaluateJavascript(CHAT_OBSERVER_SCRIPT, null)
    }

    private fun showGenericChatNotification() {
        val now = SystemClock.elapsedRealtime()
        if (now - lastGenericChatNotificationAt < GENERIC_CHAT_NOTIFICATION_INTERVAL_MS) return
        lastGenericChatNotificationAt = now
        ChatNotificationHelper.showChatNotification(
            this,
            getString(R.string.chat_notification_title),
            getString(R.string.chat_notification_content),
            ChatNotificationHelper.MESSAGES_URL,
        )
    }

    override fun onDestroy() {
        webView.destroy()
        pollingExecutor.shutdownNow()
        super.onDestroy()
    }

    inner class ChatNotificationBridge {
        @JavascriptInterface
        fun onChatMessage(sender: String?, message: String?) {
            runOnUiThread {
                if (!isPortalUrl(webView.url?.let(Uri::parse))) return@runOnUiThread
                ChatNotificationHelper.showChatNotification(
                    this@MainActivity,
                    sender.orEmpty(),
                    message.orEmpty(),
                    ChatNotificationHelper.MESSAGES_URL,
                )
            }
        }

        @JavascriptInterface
        fun onChatUnread() {
            runOnUiThread {
                if (!isPortalUrl(webView.url?.let(Uri::parse))) return@runOnUiThread
                showGenericChatNotification()
            }
        }
    }

    companion object {
        private const val JS_BRIDGE_NAME = "SolneZoAndroid"
        private const val GENERIC_CHAT_NOTIFICATION_INTERVAL_MS = 10_000L
        // Poll every 30 s while the activity is in the foreground.
        private const val CHAT_POLL_INTERVAL_MS = 30_000L

        private val CHAT_OBSERVER_SCRIPT = """
            (function () {
              if (window.__solneZoChatObserverInstalled || !window.SolneZoAndroid) {
                return;
              }
              window.__solneZoChatObserverInstalled = true;
              const seen = new Set();
              const selectors = [
                '.chat-widget-message',
                '.chat-message',
                '.conversation-message',
                '.message',
                '[class*="chat"][class*="message"]',
                '[class*="conversation"][class*="message"]'
              ];
              function clean(text) {
                return (text || '').replace(/\s+/g, ' ').trim();
              }
              function numberFromText(text) {
                const match = clean(text).match(/\d+/);
                return match ? parseInt(match[0], 10) : 0;
              }
              function notifyUnread() {
                window.SolneZoAndroid.onChatUnread();
              }
              function extractSender(node) {
                const senderNode = node.querySelector('.name, .username, .user-name, .chat-name, [class*="name"], [class*="username"]');
                return clean(senderNode ? senderNode.textContent : '');
              }
              function extractMessage(node) {
                const bodyNode = node.querySelector('.text, .message-text, .chat-message-text, .conversation-message-text, p, [class*="text"]');
                return clean(bodyNode ? bodyNode.textContent : node.textContent);
              }
              function isIncoming(node) {
                const cls = (node.className || '').toString().toLowerCase();
                return !/\b(me|self|outgoing|right|own|sender)\b/.test(cls);
              }
              function isChatContext(node) {
                if (!node.closest) {
                  return false;
                }
                return !!node.closest('.chat-widget, .chat-box, .chat-conversations, .conversation, [class*="chat"], [class*="conversation"]');
              }
              const counterSelectors = [
                '#messages-counter',
                '#messages_count',
                '#chat-counter',
                '#chat_count',
                '.messages-counter',
                '.message-counter',
                '.chat-counter',
                '.js_messages-counter',
                '.js_chat-counter',
                'a[href*="/messages"] .badge',
                'a[href*="/messages"] [class*="badge"]',
                'a[href*="/messages"] [class*="counter"]',
                'a[href*="/messages"] [class*="count"]',
                '[href*="/messages"] .badge',
                '[href*="/messages"] [class*="counter"]',
                '[data-get="messages"] .badge',
                '[data-get="messages"] [class*="counter"]',
                '[class*="messages"] .badge',
                '[class*="messages"] [class*="counter"]',
                '[class*="chat"] .badge',
                '[class*="chat"] [class*="counter"]'
              ];
              let lastUnreadCount = null;
              function readUnreadCount() {
                let total = 0;
                const seenCounters = new Set();
                counterSelectors.forEach(function (selector) {
                  document.querySelectorAll(selector).forEach(function (node) {
                    if (seenCounters.has(node)) {
                      return;
                    }
                    seenCounters.add(node);
                    const value = numberFromText(node.textContent || node.getAttribute('aria-label') || node.getAttribute('title'));
                    if (value > total) {
                      total = value;
                    }
                  });
                });
                const titleCount = numberFromText(document.title);
                if (titleCount > total && /message|wiadomo|chat|czat/i.test(document.title)) {
                  total = titleCount;
                }
                return total;
              }
              function scanUnreadCounters() {
                const count = readUnreadCount();
                if (lastUnreadCount === null) {
                  lastUnreadCount = count;
                  return;
                }
                if (count > lastUnreadCount && count > 0) {
                  notifyUnread();
                }
                lastUnreadCount = count;
              }
              function handleNode(node) {
                if (!node || node.nodeType !== Node.ELEMENT_NODE) {
                  return;
                }
                const nodes = [];
                selectors.forEach(function (selector) {
                  if (node.matches && node.matches(selector)) {
                    nodes.push(node);
                  }
                  if (node.querySelectorAll) {
                    node.querySelectorAll(selector).forEach(function (item) {
                      nodes.push(item);
                    });
                  }
                });
                nodes.forEach(function (messageNode) {
                  const text = extractMessage(messageNode);
                  if (!text || text.length < 2 || !isIncoming(messageNode) || !isChatContext(messageNode)) {
                    return;
                  }
                  const key = text + '|' + clean(messageNode.getAttribute('data-id') || messageNode.id || '');
                  if (seen.has(key)) {
                    return;
                  }
                  seen.add(key);
                  const sender = extractSender(messageNode);
                  window.SolneZoAndroid.onChatMessage(sender, text.slice(0, 240));
                });
              }
              document.querySelectorAll(selectors.join(',')).forEach(function (node) {
                const text = extractMessage(node);
                if (text) {
                  seen.add(text + '|' + clean(node.getAttribute('data-id') || node.id || ''));
                }
              });
              new MutationObserver(function (mutations) {
                mutations.forEach(function (mutation) {
                  mutation.addedNodes.forEach(handleNode);
                });
                scanUnreadCounters();
              }).observe(document.body || document.documentElement, {
                childList: true,
                subtree: true
              });
              new MutationObserver(scanUnreadCounters).observe(document.querySelector('title') || document.documentElement, {
                childList: true,
                subtree: true,
                characterData: true
              });
              if (window.jQuery) {
                window.jQuery(document).ajaxComplete(function () {
                  setTimeout(scanUnreadCounters, 300);
                  setTimeout(scanUnreadCounters, 1500);
                });
              }
              scanUnreadCounters();
              setInterval(scanUnreadCounters, 5000);
            })();
        """.trimIndent()
    }
}
