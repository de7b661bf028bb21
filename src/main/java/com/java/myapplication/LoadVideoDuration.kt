/*
 * Reads the length of the selected video in the app's videos folder on a background thread and
 * posts it, in seconds, to a Compose state through the main handler. A missing file, a null asset
 * name, a zero or unreadable duration or any retriever error leaves the state unchanged.
 */
package com.java.myapplication

fun loadVideoDuration(
    ctx: android.content.Context,
    kfMgrAssetState: androidx.compose.runtime.MutableState<String>,
    mainHandler: android.os.Handler,
    durSecState: androidx.compose.runtime.MutableState<Float>
) {
    try {
        val dir = java.io.File(ctx.filesDir, "videos")
        // A null result from kfMgrAsset throws here and is caught by the outer catch, so nothing
        // is loaded.
        val asset = kfMgrAsset(kfMgrAssetState)!!
        val vf = dir.resolve(asset)
        if (vf.exists()) {
            Thread {
                try {
                    val mmr = android.media.MediaMetadataRetriever()
                    // The duration is in milliseconds and becomes seconds below, e.g. 12500 →
                    // 12.5f. The retriever is released even when the file can't be read.
                    val durMs = try {
                        mmr.setDataSource(vf.absolutePath)
                        (mmr.extractMetadata(android.media.MediaMetadataRetriever.METADATA_KEY_DURATION)?.toLongOrNull() ?: 0L)
                    } finally { try { mmr.release() } catch (_: Exception) {} }
                    if (durMs > 0) mainHandler.post { durSecState.value = durMs / 1000f }
                } catch (_: Exception) {}
            }.start()
        }
    } catch (_: Exception) {}
}
