// Stand-in for AndroidX Activity's back handling (not served by any registry here).
package androidx.activity

abstract class OnBackPressedCallback(var isEnabled: Boolean) {
    abstract fun handleOnBackPressed()
}

/** Back goes to the last enabled callback, else to [fallback], the activity's own back. */
class OnBackPressedDispatcher(private val fallback: Runnable) {
    private val callbacks = mutableListOf<OnBackPressedCallback>()

    fun addCallback(owner: ComponentActivity, callback: OnBackPressedCallback) {
        // Owner ignored; AndroidX ties callbacks to lifecycle.
        callbacks += callback
    }

    fun onBackPressed() {
        callbacks.lastOrNull { it.isEnabled }?.handleOnBackPressed() ?: fallback.run()
    }
}
