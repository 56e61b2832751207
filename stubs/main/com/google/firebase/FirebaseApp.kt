// Stand-in for Firebase (its servers can't be had here): the default app counts as set up.
package com.google.firebase

import android.content.Context

class FirebaseApp private constructor() {
    companion object {
        private val DEFAULT = FirebaseApp()

        /**
         * Always gives the default app, unlike Firebase, which gives an empty list before
         * initializeApp.
         */
        fun getApps(context: Context): List<FirebaseApp> = listOf(DEFAULT)
    }
}
