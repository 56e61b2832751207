// Stand-in for Google Play services' Task (not served by any registry here): an already
// completed result.
package com.google.android.gms.tasks

class Task<T>(private val result: T) {
    /**
     * Calls the listener at once, unlike Play services, which posts it to the main thread.
     */
    fun addOnSuccessListener(listener: (T) -> Unit) = apply { listener(result) }
}
