/*
 * Starts video playback through the service once the TextureView's surface is ready, ignoring any
 * failure. Size changes and frame updates are not handled.
 */
package com.java.myapplication

import android.graphics.SurfaceTexture
import android.view.TextureView
import java.io.File

class StartRawVideoSurfaceTextureListener(
    private val service: FloatingWhaleService,
    private val vf: File
) : TextureView.SurfaceTextureListener {
    override fun onSurfaceTextureAvailable(st: SurfaceTexture, w: Int, h: Int) { try { service.openVideoPlayer(vf) } catch(_: Exception) {} }
    override fun onSurfaceTextureSizeChanged(st: SurfaceTexture, w: Int, h: Int) {}
    /**
     * Returning false leaves releasing the SurfaceTexture to the caller instead of the
     * TextureView.
     */
    override fun onSurfaceTextureDestroyed(st: SurfaceTexture): Boolean = false
    override fun onSurfaceTextureUpdated(st: SurfaceTexture) {}
}
