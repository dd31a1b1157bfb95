// Stand-in for the OneSignal push SDK, whose id and tags need OneSignal's servers: the device's id and topic tags are kept on the device.
package com.onesignal

import cz.jalmevel.et_kutils.appContext
import java.util.UUID

object OneSignal {
    private val prefs get() = appContext.getSharedPreferences("push", 0)

    /** This device's push id, made once. */
    val userId: String
        get() = prefs.getString("id", null) ?: UUID.randomUUID().toString().also { prefs.edit().putString("id", it).apply() }

    fun sendTag(key: String, value: String) = prefs.edit().putString(TAG + key, value).apply()

    fun deleteTag(key: String) = prefs.edit().remove(TAG + key).apply()

    fun getTags(): Map<String, String> =
        prefs.all.filterKeys { it.startsWith(TAG) }.map { (key, value) -> key.removePrefix(TAG) to value.toString() }.toMap()

    fun setSubscription(enable: Boolean) = prefs.edit().putBoolean("subscribed", enable).apply()

    private const val TAG = "tag:"
}
