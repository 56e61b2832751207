package pl.solnezo.app

import android.app.Activity
import android.app.AlertDialog
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.PowerManager
import android.provider.Settings

object NotificationReliabilityHelper {
    private const val PREFS_NAME = "notification_reliability"
    private const val KEY_BATTERY_PROMPT_SHOWN = "nothing_battery_prompt_shown"

    /**
     * Nothing phones hold back apps under battery optimisation, so chat notifications can come late
     * or not at all. There the user is asked once to let the app run unrestricted.
     */
    fun maybePromptForNothingBatterySettings(activity: Activity) {
        // Other manufacturers never see the prompt. The comparison ignores case, so "NOTHING"
        // matches as well.
        if (!Build.MANUFACTURER.equals("Nothing", ignoreCase = true)) return
        val preferences = activity.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        // Asked at most once, and not at all when the app already runs free of battery
        // optimisation.
        if (preferences.getBoolean(KEY_BATTERY_PROMPT_SHOWN, false) ||
            activity.getSystemService(PowerManager::class.java).isIgnoringBatteryOptimizations(activity.packageName)
        ) {
            return
        }

        // The flag is stored before the dialog shows, so a dismissed dialog still counts as the
        // one ask.
        preferences.edit().putBoolean(KEY_BATTERY_PROMPT_SHOWN, true).apply()
        AlertDialog.Builder(activity)
            .setTitle(R.string.battery_prompt_title)
            .setMessage(R.string.battery_prompt_message)
            .setPositiveButton(R.string.battery_prompt_open_settings) { _, _ ->
                try {
                    // This opens the system list of battery-optimisation settings, where the user
                    // picks the app.
                    activity.startActivity(Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS))
                } catch (_: ActivityNotFoundException) {
                    // No settings screen for it on this phone.
                }
            }
            .setNegativeButton(R.string.battery_prompt_later, null)
            .show()
    }
}
