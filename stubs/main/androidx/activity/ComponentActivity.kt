// Stand-in for AndroidX Activity (not served by any registry here): only the members this app
// calls, handing on to the platform's Activity.
package androidx.activity

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContract

open class ComponentActivity : Activity() {
    private val resultCallbacks = mutableMapOf<Int, (Int, Intent?) -> Unit>()

    val onBackPressedDispatcher = OnBackPressedDispatcher { super.onBackPressed() }

    fun <I, O> registerForActivityResult(
        contract: ActivityResultContract<I, O>,
        callback: (O) -> Unit,
    ): ActivityResultLauncher<I> {
        // No lifecycle check here, unlike AndroidX, which throws when registering after the
        // activity has started.
        val requestCode = resultCallbacks.size + 1
        resultCallbacks[requestCode] = { resultCode, data -> callback(contract.parseResult(resultCode, data)) }
        return ActivityResultLauncher { input -> contract.launch(this, requestCode, input) }
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        resultCallbacks[requestCode]?.invoke(resultCode, data) ?: super.onActivityResult(requestCode, resultCode, data)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        resultCallbacks[requestCode]?.invoke(grantResults.firstOrNull() ?: PackageManager.PERMISSION_DENIED, null)
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() = onBackPressedDispatcher.onBackPressed()
}

/** Lets the window draw behind the system bars; the app pads its views by their insets. */
fun ComponentActivity.enableEdgeToEdge() = window.setDecorFitsSystemWindows(false)
