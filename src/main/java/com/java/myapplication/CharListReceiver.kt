/*
 * Rescans the character list into the given Compose states each time a broadcast arrives, without
 * reading the intent's contents.
 */
package com.java.myapplication

class CharListReceiver(
    private val charDir: java.io.File,
    private val prefs: android.content.SharedPreferences,
    private val charFilesState: androidx.compose.runtime.MutableState<List<java.io.File>>,
    private val curCharNameState: androidx.compose.runtime.MutableState<String>
) : android.content.BroadcastReceiver() {
    override fun onReceive(context: android.content.Context?, intent: android.content.Intent?) {
        // Exceptions are swallowed, so a failed rescan leaves the states as they were and never
        // crashes the receiver.
        try { refreshCharList(charDir, prefs, charFilesState, curCharNameState) } catch (e: Exception) {}
    }
}
