/*
 * Merges pending auto-add names into the selected set, where duplicates collapse, then empties the
 * pending list so each batch merges only once.
 */
package com.java.myapplication

import androidx.compose.runtime.MutableState

fun autoAddSelection(
    sndAutoAddState: MutableState<List<String>>,
    sndSelState: MutableState<Set<String>>
) {
    val auto = sndAutoAddState.value
    if (auto.isNotEmpty()) {
        val current = sndSelState.value
        sndSelState.value = current + auto.toSet()
        sndAutoAddState.value = emptyList()
    }
}
