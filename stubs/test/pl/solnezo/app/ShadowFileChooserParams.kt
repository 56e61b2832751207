// Stand-in for the host: Robolectric has no WebView provider, so FileChooserParams.parseResult
// throws there. This shadow, registered in robolectric.properties, parses the result as the
// platform does: RESULT_OK with the data's URI, or its clip items, gives them; anything else null.
package pl.solnezo.app

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.webkit.WebChromeClient
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(WebChromeClient.FileChooserParams::class)
class ShadowFileChooserParams {
    companion object {
        @JvmStatic
        @Implementation
        fun parseResult(resultCode: Int, data: Intent?): Array<Uri>? {
            if (resultCode != Activity.RESULT_OK || data == null) return null
            val clip = data.clipData
            return clip?.let { Array(it.itemCount) { i -> it.getItemAt(i).uri } } ?: data.data?.let { arrayOf(it) }
        }
    }
}
