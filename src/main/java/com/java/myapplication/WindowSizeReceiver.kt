/*
 * Writes a window-size label in dp into Compose state, built from the float extras w and h of a
 * broadcast.
 */
package com.java.myapplication

class WindowSizeReceiver(
    private val layoutWinTextState: androidx.compose.runtime.MutableState<String>
) : android.content.BroadcastReceiver() {
    override fun onReceive(context: android.content.Context?, intent: android.content.Intent?) {
        try {
            val w = intent?.getFloatExtra("w", -1f) ?: -1f
            val h = intent?.getFloatExtra("h", -1f) ?: -1f
            // Missing extras default to -1 and are ignored; toInt truncates, so 360.7 shows as
            // 360.
            if (w > 0 && h > 0) layoutWinTextState.value = "窗口大小：${w.toInt()}×${h.toInt()}dp"
        } catch (_: Exception) {}
    }
}
