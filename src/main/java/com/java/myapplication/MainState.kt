/*
 * Holds the constants and helpers that the settings screen and the floating service share. These
 * are the broadcast actions, the built-in sound table, the sorted list of character files and the
 * rule for picking the current character. Both sides call curCharName, so they always agree on
 * which character is active.
 */
package com.java.myapplication

import android.content.SharedPreferences
import androidx.compose.runtime.MutableState
import java.io.File

/**
 * Both actions are sent with setPackage and received by non-exported receivers, so they stay
 * inside the app.
 */
const val ACTION_CHAR_LIST = "com.java.myapplication.CHAR_LIST"
const val ACTION_WIN_SIZE = "com.java.myapplication.WIN_SIZE"

/** 内置音效：名字 → raw 资源 */
val RAW_SOUNDS = mapOf("ya1" to R.raw.ya1, "ya2" to R.raw.ya2, "rua" to R.raw.rua, "d1" to R.raw.d1, "d2" to R.raw.d2)

/** 选中的视频文件名，未选时为 null */
fun kfMgrAsset(s: MutableState<String>): String? = s.value.ifEmpty { null }

/** 角色文件 chars/<名字>.txt，按文件名排序 */
fun charFiles(dir: File) = dir.listFiles { f -> f.name.endsWith(".txt") }.orEmpty().sortedWith(FileNameComparator<File>())

/** 当前角色：cur_char 不在列表里时取第一个 */
fun curCharName(prefs: SharedPreferences, files: List<File>): String {
    val names = files.map { it.nameWithoutExtension }
    // An unset or stale cur_char falls back to the first sorted name. With no characters the
    // result is "".
    return prefs.getString("cur_char", null)?.takeIf { it in names } ?: names.firstOrNull().orEmpty()
}

/**
 * Relists the character files and works out the current character again, writing both into the
 * screen's state.
 */
fun refreshCharList(
    charDir: File,
    prefs: SharedPreferences,
    charFilesState: MutableState<List<File>>,
    curCharNameState: MutableState<String>
) {
    val files = charFiles(charDir)
    charFilesState.value = files
    curCharNameState.value = curCharName(prefs, files)
}
