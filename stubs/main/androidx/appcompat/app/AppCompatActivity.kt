// Stand-in for AndroidX AppCompat (not served by any registry here): the app uses a platform theme.
package androidx.appcompat.app

import androidx.activity.ComponentActivity

open class AppCompatActivity : ComponentActivity()
