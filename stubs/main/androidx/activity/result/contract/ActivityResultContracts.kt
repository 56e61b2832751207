// Stand-in for AndroidX Activity Result contracts (not served by any registry here): each starts
// its platform call and reads the result that ComponentActivity hands back.
package androidx.activity.result.contract

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import androidx.activity.result.ActivityResult

abstract class ActivityResultContract<I, O> {
    abstract fun launch(activity: Activity, requestCode: Int, input: I)

    abstract fun parseResult(resultCode: Int, intent: Intent?): O
}

class ActivityResultContracts {
    /** The result code is the permission's grant result. */
    class RequestPermission : ActivityResultContract<String, Boolean>() {
        override fun launch(activity: Activity, requestCode: Int, input: String) =
            activity.requestPermissions(arrayOf(input), requestCode)

        override fun parseResult(resultCode: Int, intent: Intent?) = resultCode == PackageManager.PERMISSION_GRANTED
    }

    class StartActivityForResult : ActivityResultContract<Intent, ActivityResult>() {
        @Suppress("DEPRECATION")
        override fun launch(activity: Activity, requestCode: Int, input: Intent) =
            activity.startActivityForResult(input, requestCode)

        override fun parseResult(resultCode: Int, intent: Intent?) = ActivityResult(resultCode, intent)
    }
}
