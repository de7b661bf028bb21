/*
 * Runs one character-list rescan directly; unlike the broadcast receiver, exceptions from
 * refreshCharList reach the caller.
 */
package com.java.myapplication

fun refreshCharListOnce(
    charDir: java.io.File,
    prefs: android.content.SharedPreferences,
    charFilesState: androidx.compose.runtime.MutableState<List<java.io.File>>,
    curCharNameState: androidx.compose.runtime.MutableState<String>
) {
    refreshCharList(charDir, prefs, charFilesState, curCharNameState)
}
