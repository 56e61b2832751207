// Stand-in for AndroidX Core (not served by any registry here), handing on to the platform.
package androidx.core.content

import android.content.Context

object ContextCompat {
    fun checkSelfPermission(context: Context, permission: String): Int = context.checkSelfPermission(permission)
}
