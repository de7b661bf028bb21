/*
 * Robolectric tests of FloatingWhaleService's floating window. Each test first sets preferences or
 * files, then start() creates the service, runs its start command and takes the last view added
 * through the service's window manager as the window. The window's last two children are the whale
 * and the speech bubble, and in the video test child 0 is a TextureView. Touches go straight to
 * the window, while idle(ms) moves the main looper's clock forward so delayed snaps, holds and
 * timeouts run. A ShadowMediaPlayer info provider records every data source given to a player, so
 * tests can count sounds and check the video path.
 */
package com.java.myapplication

import android.content.Intent
import android.graphics.SurfaceTexture
import android.view.MotionEvent.ACTION_DOWN
import android.view.MotionEvent.ACTION_MOVE
import android.view.MotionEvent.ACTION_UP
import android.view.TextureView
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowWindowManagerImpl
import org.robolectric.shadows.util.DataSource
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class WhaleServiceTest {
    private lateinit var svc: FloatingWhaleService
    private lateinit var win: ViewGroup
    /**
     * Indexed from the end, so these stay right when a video view is added at index 0.
     */
    private val whale get() = win.getChildAt(win.childCount - 2)
    private val bubble get() = win.getChildAt(win.childCount - 1) as TextView
    private val played = mutableListOf<DataSource>()

    private fun start() {
        // Must be set before the service creates any player; MediaInfo(100, 0) gives a 100 ms
        // duration and no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider { played += it; ShadowMediaPlayer.MediaInfo(100, 0) }
        svc = Robolectric.buildService(FloatingWhaleService::class.java).create().startCommand(0, 1).get()
        // Runs work the service posted, so the window is added before it is looked up.
        ShadowLooper.idleMainLooper()
        win = Shadow.extract<ShadowWindowManagerImpl>(svc.wm).views.last() as ViewGroup
    }

    private fun idle(ms: Long) = ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS)
    /**
     * Down and up at the same point with no move between them, so the gesture counts as a tap, not
     * a drag.
     */
    private fun tap() { win.touch(ACTION_DOWN, 20f, 300f); win.touch(ACTION_UP, 20f, 300f) }

    @Test fun dragMovesMirrorsAndSnapsToNearerEdge() {
        start()
        // The whale starts mirrored, with a negative scaleX.
        assertTrue(svc.mirrorOn && whale.scaleX < 0)
        win.touch(ACTION_DOWN, 20f, 300f); win.touch(ACTION_MOVE, 170f, 300f)
        // A move from x 20 to 170 shifts lpX by 170 − 20 = 150 from its start at 0, and the whale
        // turns to face forward.
        assertEquals(150, svc.lpX)
        assertTrue(!svc.mirrorOn && whale.scaleX > 0)
        win.touch(ACTION_UP, 170f, 300f)
        idle(1000)
        // After release and 1000 ms the window sits at the right edge: screen width minus window
        // width.
        assertEquals(app.resources.displayMetrics.widthPixels - win.width, svc.lpX)
        // The window's layout x is lpX less dspOffX.
        assertEquals(svc.lpX - svc.dspOffX, (win.layoutParams as WindowManager.LayoutParams).x)
    }

    @Test fun tapSpeaksOrPassesTheTurnInGroupMode() {
        // b.txt wraps its line in blank lines; the bubble is expected to show just "再见", with one
        // sound from the selected "ya2".
        file("chars/a.txt", "你好"); file("chars/b.txt", "\n再见\n")
        cfg.edit().putString("cur_char", "b").putStringSet("snd_sel", setOf("ya2")).commit()
        start()
        tap()
        assertEquals("再见", bubble.text)
        assertEquals(View.VISIBLE, bubble.visibility)
        assertEquals(1, played.size)
        idle(4000)
        // In group mode a tap passes the turn to character "a", broadcasts ACTION_CHAR_LIST and
        // hides the bubble.
        cfg.edit().putBoolean("group_on", true).commit()
        tap()
        assertEquals("a", cfg.getString("cur_char", null))
        assertTrue(shadowOf(app).broadcastIntents.any { it.action == ACTION_CHAR_LIST })
        assertEquals(View.GONE, bubble.visibility)
        // With group_click_lines also on, a tap shows "再见" in the bubble again.
        cfg.edit().putBoolean("group_click_lines", true).commit()
        tap()
        assertEquals("再见", bubble.text)
    }

    @Test fun winLockMovesOnlyAfterTwoSecondHold() {
        cfg.edit().putBoolean("win_lock", true).commit()
        start()
        // With win_lock on, a move right after the down leaves lpX at 0; after a 2100 ms hold the
        // same move gives 150.
        win.touch(ACTION_DOWN, 20f, 300f); win.touch(ACTION_MOVE, 170f, 300f)
        assertEquals(0, svc.lpX)
        idle(2100)
        win.touch(ACTION_MOVE, 170f, 300f)
        assertEquals(150, svc.lpX)
    }

    @Test fun fluidModeHidesAndFluidBackShows() {
        cfg.edit().putBoolean("fluid_mode", true).commit()
        start()
        // With fluid_mode on, the window is gone after 16 s; a "fluid_back" start command shows it
        // again. It is expected to stay visible after another 16 s once fluid_mode is switched
        // off.
        idle(16_000)
        assertEquals(View.GONE, win.visibility)
        svc.onStartCommand(Intent("fluid_back"), 0, 2)
        assertEquals(View.VISIBLE, win.visibility)
        idle(16_000)
        cfg.edit().putBoolean("fluid_mode", false).commit()
        assertEquals(View.VISIBLE, win.visibility)
    }

    @Test fun pickedVideoPlaysInTheWindow() {
        // An empty file is enough, because the recorded data source, not the file's content, is
        // checked.
        val v = file("videos/v.mp4", "")
        cfg.edit().putString("video_asset", "v.mp4").commit()
        start()
        assertEquals(View.INVISIBLE, whale.visibility)
        val tv = win.getChildAt(0) as TextureView
        // The test gives the view a texture and calls its listener by hand, then expects exactly
        // one played source: the file's absolute path.
        tv.setSurfaceTexture(SurfaceTexture(false))
        tv.surfaceTextureListener!!.onSurfaceTextureAvailable(tv.surfaceTexture!!, 1, 1)
        assertEquals(DataSource.toDataSource(v.absolutePath), played.single())
    }
}
