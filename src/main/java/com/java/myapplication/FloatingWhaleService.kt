/*
 * Runs the floating whale as a foreground service that puts a small overlay window above other
 * apps. The window holds the whale image at the bottom, a speech bubble at the top and, when a
 * video is picked, a TextureView in place of the image. Settings come from the shared "whale_cfg"
 * preferences. A change listener reacts to the keys the settings screen writes, and the position,
 * scale and mirroring are recomputed when the screen changes. The whale's public members are what
 * its touch listener works with. Every window change goes through WindowManager.updateViewLayout
 * with lp, whose x is lpX minus dspOffX.
 */
package com.java.myapplication

import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.content.SharedPreferences
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.PixelFormat
import android.media.MediaPlayer
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.Surface
import android.view.TextureView
import android.view.View
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import java.io.File
import kotlin.jvm.internal.Ref
import kotlin.math.max

/** 悬浮小鲸鱼：前台服务，在其他应用上方显示鲸鱼窗口 */
class FloatingWhaleService : Service() {
    /**
     * All timed work runs on this main-thread handler: bubble hiding, fluid-mode hiding and
     * orientation updates. onDestroy clears it.
     */
    val handler = Handler(Looper.getMainLooper())
    lateinit var wm: WindowManager
    private val cfg by lazy { getSharedPreferences("whale_cfg", MODE_PRIVATE) }
    /**
     * These getters read the preferences on every access, so changes take effect without being
     * cached.
     */
    val winLockOn get() = cfg.getBoolean("win_lock", false)
    val flipWhale get() = cfg.getBoolean("flip_whale", false)
    val szWhale get() = cfg.getFloat("sz_whale", 1f)
    var lockHeld = false
    var lockTimer: Runnable? = null
    var mirrorOn = false
    /**
     * lpX and lpY keep the window position. dspOffX and dspOffY are subtracted whenever they are
     * copied into lp.
     */
    var lpX = 0
    var lpY = 0
    var dspOffX = 0
    var dspOffY = 0
    private var f: FrameLayout? = null
    private lateinit var lp: WindowManager.LayoutParams
    private lateinit var wh: ImageView
    private lateinit var bubble: TextView
    private var floatAnim: ObjectAnimator? = null
    private var video: TextureView? = null
    private var player: MediaPlayer? = null
    private val charDir get() = File(filesDir, "chars")
    /**
     * Both runnables are only ever posted with a delay and are removed before being posted again,
     * so only the latest timer counts.
     */
    private val hideBubble = Runnable { bubble.visibility = View.GONE }
    private val fluidHide = Runnable { f?.visibility = View.GONE }
    /**
     * Only these keys get an immediate reaction. Keys such as win_lock and group_on are read again
     * whenever they are needed.
     */
    private val prefL = SharedPreferences.OnSharedPreferenceChangeListener { _, k ->
        when (k) { "video_asset" -> startRawVideo(); "flip_whale", "sz_whale" -> applyScaleAndBubble(true); "fluid_mode" -> showAgain() }
    }

    override fun onBind(intent: Intent?) = null

    override fun onCreate() {
        super.onCreate()
        wm = getSystemService(WINDOW_SERVICE) as WindowManager
        (getSystemService(NOTIFICATION_SERVICE) as NotificationManager)
            .createNotificationChannel(NotificationChannel("whale", "小鲸鱼", NotificationManager.IMPORTANCE_LOW))
        // The notification opens MainActivity with from_notice. The tests show the activity then
        // sends fluid_back only in fluid mode.
        val open = Intent(this, MainActivity::class.java).putExtra("from_notice", true).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        // FLAG_IMMUTABLE is required for PendingIntents on newer Android versions.
        // FLAG_UPDATE_CURRENT refreshes the extras of an earlier one.
        val pi = PendingIntent.getActivity(this, 0, open, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        // startForeground runs in onCreate, so a service started with startForegroundService is
        // promoted before anything else happens.
        startForeground(1, Notification.Builder(this, "whale").setSmallIcon(R.drawable.whale)
            .setContentTitle("小鲸鱼在游泳").setContentText("点我回到小鲸鱼").setContentIntent(pi).setOngoing(true).build())
        cfg.registerOnSharedPreferenceChangeListener(prefL)
        showFloatingView()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // 流体模式隐藏后，从通知回来再显示
        if (intent?.action == "fluid_back") showAgain()
        // START_STICKY lets the system restart the service after it is killed. onCreate then
        // builds a new window.
        return START_STICKY
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // The orientation update is posted to the handler instead of run inside the configuration
        // callback.
        handler.post { applyOrientation() }
    }

    override fun onDestroy() {
        // Pending hides and orientation updates are dropped, so none can touch the views after the
        // window is removed.
        handler.removeCallbacksAndMessages(null)
        cfg.unregisterOnSharedPreferenceChangeListener(prefL)
        player?.release()
        f?.let { wm.removeView(it) }
        super.onDestroy()
    }

    /**
     * Truncates toward zero. At density 2.75, dp(120) is 330 px.
     */
    private fun dp(v: Int) = (v * resources.displayMetrics.density).toInt()

    /** 鲸鱼的位置：窗口底部，上方留给气泡 */
    private fun whaleBox() = FrameLayout.LayoutParams(dp(120), dp(80), Gravity.BOTTOM).apply { topMargin = dp(56) }

    fun showFloatingView() {
        // The field f is set only after the window is added, so startRawVideo and similar methods
        // return early until then.
        val f = FrameLayout(this)
        wh = ImageView(this).apply { setImageResource(R.drawable.whale) }
        f.addView(wh, whaleBox())
        bubble = TextView(this).apply {
            setBackgroundColor(Color.WHITE); setTextColor(Color.BLACK); textSize = 12f; maxLines = 3; maxWidth = dp(120)
            setPadding(dp(6), dp(4), dp(6), dp(4)); visibility = View.GONE
        }
        // The bubble spans the window's width at the top and stays hidden until sayLine gives it
        // text.
        f.addView(bubble, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP))
        // The window starts at x 0 and 200dp down.
        lpY = dp(200)
        // TYPE_APPLICATION_OVERLAY needs the overlay permission. FLAG_NOT_FOCUSABLE leaves key
        // input to the app below. TOP|START makes x and y offsets from the top-left corner.
        lp = WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT,
            WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT
        ).apply { gravity = Gravity.TOP or Gravity.START; x = lpX; y = lpY }
        f.setOnTouchListener(FloatingWhaleServiceShowFloatingViewTouchListener(
            Ref.FloatRef(), Ref.FloatRef(), this, f, lp, Ref.IntRef(), Ref.IntRef(), Ref.LongRef(), Ref.BooleanRef(), wh))
        wm.addView(f, lp)
        this.f = f
        // These run after the field is set, because startRawVideo returns at once while f is null.
        startRawVideo(); startFloatAnim(); markActivity()
        handler.post { applyOrientation() }
    }

    /** 选了视频时，窗口里用视频代替鲸鱼图 */
    fun startRawVideo() {
        val f = f ?: return
        // Any old video view and player are removed before a new one is made, so switching videos
        // never leaves two players.
        video?.let { f.removeView(it) }
        player?.release(); player = null; video = null
        // An empty or missing name points at the videos directory itself or at a missing path.
        // Neither is a file, so the image is shown.
        val vf = File(filesDir, "videos/" + cfg.getString("video_asset", ""))
        // INVISIBLE keeps the image's space in the layout, so the window keeps the same size while
        // the video plays.
        wh.visibility = if (vf.isFile) View.INVISIBLE else View.VISIBLE
        if (!vf.isFile) return
        video = TextureView(this).apply { surfaceTextureListener = StartRawVideoSurfaceTextureListener(this@FloatingWhaleService, vf) }
        // Index 0 draws the video first, behind the bubble, in the same box as the image.
        f.addView(video, 0, whaleBox())
    }

    /**
     * Expects video to exist with its surface texture ready. The player loops and starts once
     * asynchronous preparation finishes.
     */
    fun openVideoPlayer(vf: File) {
        player?.release()
        player = MediaPlayer().apply {
            Surface(video!!.surfaceTexture).let { setSurface(it); it.release() }; setDataSource(vf.absolutePath); isLooping = true
            setOnPreparedListener { it.start() }; prepareAsync()
        }
    }

    /** 镜像与大小；气泡文字靠鲸鱼所在的一侧 */
    fun applyScaleAndBubble(animate: Boolean) {
        // The image is mirrored when mirrorOn and flipWhale differ. For example, mirrorOn true,
        // flipWhale false and size 1.2 give scaleX -1.2 and scaleY 1.2.
        val sx = (if (mirrorOn != flipWhale) -1f else 1f) * szWhale
        if (animate) wh.animate().scaleX(sx).scaleY(szWhale).setDuration(200).start() else { wh.scaleX = sx; wh.scaleY = szWhale }
        // mirrorOn is true when the window's center is in the left half, and the bubble text then
        // aligns to the start.
        bubble.gravity = if (mirrorOn) Gravity.START else Gravity.END
    }

    fun startFloatAnim() {
        stopFloatAnim()
        // Bobs up 6dp and back, 1.2 s each way, without end.
        floatAnim = ObjectAnimator.ofFloat(wh, View.TRANSLATION_Y, 0f, -dp(6).toFloat()).apply {
            duration = 1200; repeatCount = ValueAnimator.INFINITE; repeatMode = ValueAnimator.REVERSE; start()
        }
    }

    fun stopFloatAnim() { floatAnim?.cancel(); floatAnim = null; wh.translationY = 0f }

    /** 流体模式藏起的鲸鱼重新出现 */
    private fun showAgain() { f?.visibility = View.VISIBLE; markActivity() }

    /** 每次触摸都重新计时，流体模式下久不触摸就隐藏 */
    fun markActivity() {
        handler.removeCallbacks(fluidHide)
        // The timer is always reset. In fluid mode the whole window hides after 15 seconds with no
        // activity, until showAgain.
        if (cfg.getBoolean("fluid_mode", false)) handler.postDelayed(fluidHide, 15_000)
    }

    /** 群聊模式：轮到下一个角色 */
    fun onTapChar(): Boolean {
        val files = charFiles(charDir)
        // Group mode needs at least two characters. Otherwise false is returned and nothing
        // changes.
        if (!cfg.getBoolean("group_on", false) || files.size < 2) return false
        val names = files.map { it.nameWithoutExtension }
        // Moves to the next name in sorted order and wraps around. With [a, b, c] and current c,
        // (2+1)%3 picks a. An unknown cur_char counts as the first name, so the next one is
        // picked.
        cfg.edit().putString("cur_char", names[(names.indexOf(curCharName(cfg, files)) + 1) % names.size]).apply()
        // Sent to this package only, to match the screen's non-exported receiver, so the settings
        // list refreshes.
        sendBroadcast(Intent(ACTION_CHAR_LIST).setPackage(packageName))
        return true
    }

    fun groupUseClickLines() = cfg.getBoolean("group_click_lines", false)

    fun tweakWhale() {
        // A 12° tilt for 90 ms, then back over 90 ms.
        wh.animate().rotation(12f).setDuration(90).withEndAction { wh.animate().rotation(0f).setDuration(90).start() }.start()
    }

    /** 气泡说当前角色的一句台词，并播放一个选中的音效 */
    fun sayLine() {
        // Blank lines are skipped. With no text file for the current character the list is empty
        // and the bubble is left alone.
        val lines = File(charDir, curCharName(cfg, charFiles(charDir)) + ".txt").takeIf { it.isFile }
            ?.readLines()?.filter { it.isNotBlank() }.orEmpty()
        if (lines.isNotEmpty()) {
            bubble.text = lines.random(); bubble.visibility = View.VISIBLE
            // The hide timer restarts, so the bubble stays up 3 s after the latest line.
            handler.removeCallbacks(hideBubble); handler.postDelayed(hideBubble, 3000)
        }
        // With no sound selected the method stops here, after any bubble has been shown.
        val snd = cfg.getStringSet("snd_sel", null).orEmpty().randomOrNull() ?: return
        val raw = RAW_SOUNDS[snd]
        // Names in RAW_SOUNDS play from resources, others from the sounds directory. A null player
        // plays nothing. Each player releases itself when done.
        val mp = if (raw != null) MediaPlayer.create(this, raw) else MediaPlayer.create(this, Uri.fromFile(File(filesDir, "sounds/$snd")))
        mp?.run { setOnCompletionListener { it.release() }; start() }
    }

    /** 松手后滑到较近的左/右边 */
    fun snapToEdge() {
        val f = f ?: return
        val sw = resources.displayMetrics.widthPixels
        // The window snaps to the nearer edge by its center. With a 1080 px screen, a 330 px
        // window and lpX 200, the center at 365 is below 540, so it goes to 0.
        val to = if (lpX + f.width / 2 < sw / 2) 0 else max(0, sw - f.width)
        ValueAnimator.ofInt(lpX, to).apply {
            duration = 250
            // Every animation frame writes the display offset into lp again and moves the window.
            addUpdateListener { lpX = it.animatedValue as Int; lp.x = lpX - dspOffX; wm.updateViewLayout(f, lp) }
            start()
        }
    }

    /** 屏幕变化后把窗口留在屏幕内，并广播屏幕大小（dp） */
    fun applyOrientation() {
        val f = f ?: return
        val dm = resources.displayMetrics
        // Keeps the window on screen. On a 1080 px wide screen a 330 px window at lpX 900 is
        // pulled back to 750.
        lpX = lpX.coerceIn(0, max(0, dm.widthPixels - f.width)); lpY = lpY.coerceIn(0, max(0, dm.heightPixels - f.height))
        lp.x = lpX - dspOffX; lp.y = lpY - dspOffY
        wm.updateViewLayout(f, lp)
        // Mirroring follows the side the window's center is on after clamping.
        mirrorOn = lpX + f.width / 2 < dm.widthPixels / 2
        applyScaleAndBubble(false)
        // Sizes are sent in dp as floats, for example 1080 px at density 2.625 gives 411.43.
        sendBroadcast(Intent(ACTION_WIN_SIZE).setPackage(packageName)
            .putExtra("w", dm.widthPixels / dm.density).putExtra("h", dm.heightPixels / dm.density))
    }
}
