/*
 * Unregisters a WindowSizeReceiver when its Compose effect is disposed, ignoring errors such as it
 * already being unregistered.
 */
package com.java.myapplication

import androidx.compose.runtime.DisposableEffectResult

class WindowReceiverDisposable(
    private val ctx: android.content.Context,
    private val rcv: WindowSizeReceiver
) : DisposableEffectResult {
    override fun dispose() { try { ctx.unregisterReceiver(rcv) } catch (_: Exception) {} }
}
