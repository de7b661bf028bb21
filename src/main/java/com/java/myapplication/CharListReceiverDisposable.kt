/*
 * Unregisters a CharListReceiver when its Compose effect is disposed, ignoring errors such as it
 * already being unregistered.
 */
package com.java.myapplication

import androidx.compose.runtime.DisposableEffectResult

class CharListReceiverDisposable(
    private val ctx: android.content.Context,
    private val rc: CharListReceiver
) : DisposableEffectResult {
    override fun dispose() { try { ctx.unregisterReceiver(rc) } catch (_: Exception) {} }
}
