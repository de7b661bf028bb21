/*
 * Runs the whole app once on Robolectric against stub servers and prints what each stage shows, as
 * a runnable example rather than a check. It prepares characters, a sound and a video, then walks
 * through the update dialog, picking a video, posting, completing, replying to and deleting a
 * wish, and the widget before and after a key. Finally it starts the floating service by hand and
 * prints its window after a tap and a drag.
 */
package com.java.myapplication

import android.appwidget.AppWidgetManager
import android.media.MediaMetadataRetriever
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.TextView
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowWindowManagerImpl
import java.util.concurrent.TimeUnit

/** Start example (`mvn -q test -Dtest=AppRun`): the app on Robolectric's phone against the stub servers, printing what it shows. */
@RunWith(RobolectricTestRunner::class)
class AppRun {
    /**
     * The rule starts no activity. launchMain opens the screen that the compose helpers then act
     * on.
     */
    @get:Rule val compose = createEmptyComposeRule()
    /**
     * Prints every on-screen text from the first one equal to from, by default the wish-board
     * header, down to the end.
     */
    private fun print(title: String, from: String = "心愿墙") = println("== $title ==\n" + compose.texts().dropWhile { it != from }.joinToString("\n"))

    @Test fun run() {
        // ver = 2 makes the update dialog appear, as the wait for "发现新版本" below expects.
        val server = stub(ver = 2)
        file("chars/小鲸.txt", "你好呀\n今天也要开心"); file("chars/小海豚.txt", "咕噜咕噜")
        file("sounds/bubble.wav", "")
        val video = file("videos/sea.mp4", "")
        // The video file is empty, so its 12.5 s length comes from shadow metadata.
        ShadowMediaMetadataRetriever.addMetadata(video.path, MediaMetadataRetriever.METADATA_KEY_DURATION, "12500")
        launchMain()
        compose.waitText("发现新版本")
        compose.click("○ sea.mp4"); compose.waitText("时长")
        print("主界面", "🐳 小鲸鱼")
        // Unpicking the video means the service started later shows the whale image instead of a
        // video.
        compose.click("以后再说"); compose.click("● sea.mp4")

        compose.type("署名", "小明"); compose.type("许个愿", "想去看海")
        // Posting succeeded once the ⏳ mark appears on the new card.
        compose.click("发布心愿"); compose.waitText("⏳")
        compose.click("我做到了！ 🎉"); compose.waitText("已完成")
        compose.click("回复"); compose.type("你的名字", "小红"); compose.type("回复内容", "真好")
        compose.click("发送回复"); compose.waitText("小红：真好")
        print("心愿墙：发布、完成、回复")
        compose.click("删除"); compose.click("确定删除"); compose.waitUntil(8000) { !compose.has("想去看海") }
        print("心愿墙：删除后")

        val mgr = AppWidgetManager.getInstance(app)
        // The widget is created while no key is stored, so the first print shows its no-key text.
        val id = shadowOf(mgr).createWidget(WhaleWidgetProvider::class.java, R.layout.widget_whale)
        fun widget() = listOf(R.id.w_balance, R.id.w_sub).joinToString(" | ") { shadowOf(mgr).getViewFor(id).findViewById<TextView>(it)!!.text }
        println("== 小组件（无 Key）== " + widget())
        compose.type("API Key", "sk-ok"); compose.click("保存 Key")
        // Polls until the saved key's refresh has redrawn the balance.
        waitFor { widget().startsWith("¥") }
        println("== 小组件 == " + widget())

        // With overlay permission granted the button starts the service instead of opening
        // settings.
        ShadowSettings.setCanDrawOverlays(true)
        compose.click("放出小鲸鱼")
        // Robolectric only records started services, so the recorded intent is used to create and
        // start the service here.
        Robolectric.buildService(FloatingWhaleService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1)
        ShadowLooper.idleMainLooper()
        // The last view added to the window manager is the whale's overlay window.
        val win = Shadow.extract<ShadowWindowManagerImpl>(app.getSystemService(WindowManager::class.java)).views.last() as ViewGroup
        fun show(what: String) = println("== 小鲸鱼（$what）== 窗口 x=${(win.layoutParams as WindowManager.LayoutParams).x} " +
            (0 until win.childCount).map(win::getChildAt).filter { it.visibility == View.VISIBLE }
                .joinToString { v -> v.javaClass.simpleName + ((v as? TextView)?.let { "「${it.text}」" } ?: "") })
        show("放出")
        // A down and an up at the same point make a tap.
        win.touch(MotionEvent.ACTION_DOWN, 20f, 300f); win.touch(MotionEvent.ACTION_UP, 20f, 300f)
        show("点一下")
        // A 150 px drag to the right followed by a release.
        win.touch(MotionEvent.ACTION_DOWN, 20f, 300f); win.touch(MotionEvent.ACTION_MOVE, 170f, 300f); win.touch(MotionEvent.ACTION_UP, 170f, 300f)
        // One second of idling lets the 250 ms edge-snap animation finish before the position is
        // printed.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
        show("拖到右边松手")
        // The service's size broadcast has reached the screen by now.
        compose.waitText("窗口大小")
        println(compose.texts().first { it.startsWith("窗口大小") })
        server.stop()
    }
}
