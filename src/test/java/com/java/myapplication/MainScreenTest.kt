/*
 * Checks each feature on its own: launching and notices, the update check, the balance widget,
 * characters, sounds, video length, window size and the wish board. Each test starts from
 * MainActivity or a new widget. A fresh stub server is made per test and stopped afterwards. Tests
 * that need a different server stop the first and replace it, which is why server is a var.
 */
package com.java.myapplication

import android.Manifest
import android.app.DownloadManager
import android.appwidget.AppWidgetManager
import android.content.Intent
import android.media.MediaMetadataRetriever
import android.provider.Settings
import android.widget.TextView
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaMetadataRetriever

/** The main screen, the widget and the wish board, each from MainActivity's start or the widget's. */
@RunWith(RobolectricTestRunner::class)
class MainScreenTest {
    @get:Rule val compose = createEmptyComposeRule()
    private var server = stub()
    private val mgr = AppWidgetManager.getInstance(app)
    private fun widget() = shadowOf(mgr).createWidget(WhaleWidgetProvider::class.java, R.layout.widget_whale)
    /**
     * Reads the widget's view as it is currently drawn, by default the balance line.
     */
    private fun text(id: Int, view: Int = R.id.w_balance) = shadowOf(mgr).getViewFor(id).findViewById<TextView>(view)!!.text.toString()
    /**
     * Limiting the broadcast to the app's package lets it reach the screen's non-exported
     * receivers.
     */
    private fun broadcast(i: Intent) = app.sendBroadcast(i.setPackage(app.packageName))

    @After fun stop() = server.stop()

    @Test fun launchAsksNotificationsAndShowsMachineId() {
        launchMain().onActivity {
            // Launching asks for exactly one permission, POST_NOTIFICATIONS.
            assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(it).lastRequestedPermission.requestedPermissions.single())
        }
        compose.waitText("本机ID：" + MachineId.get(app))
    }

    /**
     * The same notice intent starts nothing at first. After fluid_mode is set it starts a service
     * with the fluid_back action.
     */
    @Test fun fromNoticeSendsFluidBackOnlyInFluidMode() {
        val notice = Intent(app, MainActivity::class.java).putExtra("from_notice", true)
        launchMain(notice)
        assertNull(shadowOf(app).nextStartedService)
        cfg.edit().putBoolean("fluid_mode", true).commit()
        launchMain(notice)
        assertEquals("fluid_back", shadowOf(app).nextStartedService.action)
    }

    @Test fun updateAboveVersionShowsDialogThatDownloads() {
        server.stop(); server = stub(ver = 2)
        launchMain()
        compose.waitText("发现新版本 1.2")
        // The first tap goes to the unknown-sources settings because installs are not allowed yet.
        // After they are, the second tap queues the APK download from the stub.
        compose.click("立即更新")
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadowOf(app).nextStartedActivity.action)
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        compose.click("立即更新")
        val dm = shadowOf(app.getSystemService(DownloadManager::class.java))
        assertEquals("http://127.0.0.1:9/whale.apk", shadowOf(dm.getRequest(0)).uri.toString())
    }

    @Test fun updateNotAboveVersionShowsNoDialog() {
        server.stop(); server = stub(ver = 1)
        launchMain()
        // Waits until the update check has saved its timestamp, so the missing dialog is not just
        // a check that has not run yet.
        waitFor { cfg.contains("update_check_t") }
        compose.waitForIdle()
        assertFalse(compose.has("发现新版本"))
    }

    @Test fun widgetWithoutKeyOpensTheAppAndSavedKeyShowsBalance() {
        val id = widget()
        assertEquals("未设置 Key", text(id))
        shadowOf(mgr).getViewFor(id).performClick()
        assertEquals(MainActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
        launchMain()
        // The key is typed with a leading space and a newline, and the balance is still expected
        // to load.
        compose.type("API Key", " sk-ok\n")
        compose.click("保存 Key")
        // "¥ 12.50" is the stub's balance for sk-ok.
        waitFor { text(id) == "¥ 12.50" }
        assertTrue(text(id, R.id.w_sub).endsWith(" 更新"))
    }

    /**
     * A wrong key shows "¥ --" on every instance. One refresh broadcast then redraws all of them
     * with the right key.
     */
    @Test fun widgetWithWrongKeyFailsAndRefreshRedrawsEveryInstance() {
        cfg.edit().putString("api_key", "sk-bad").commit()
        val ids = listOf(widget(), widget())
        waitFor { ids.all { text(it) == "¥ --" } }
        cfg.edit().putString("api_key", "sk-ok").commit()
        app.sendBroadcast(Intent(app, WhaleWidgetProvider::class.java).setAction(WhaleWidgetProvider.ACTION_REFRESH))
        waitFor { ids.all { text(it) == "¥ 12.50" } }
    }

    @Test fun charactersListedSwitchedAndRefreshedByBroadcast() {
        // b is created first, but the list is sorted, so a comes first and is current while
        // cur_char is unset.
        file("chars/b.txt", "hi"); file("chars/a.txt", "yo")
        launchMain()
        compose.waitText("● a")
        compose.click("○ b")
        assertEquals("b", cfg.getString("cur_char", null))
        // Changing the preference without the UI shows nothing until the char-list broadcast makes
        // the screen reread it.
        cfg.edit().putString("cur_char", "a").commit()
        broadcast(Intent(ACTION_CHAR_LIST))
        compose.waitText("● a")
    }

    /**
     * The new file starts ticked, since it was never seen before. After the user clears it and the
     * screen is recreated it stays cleared.
     */
    @Test fun newSoundSelectedOnceAndStaysOffWhenCleared() {
        file("sounds/s.wav", "")
        val screen = launchMain()
        compose.click("☑ s.wav")
        screen.recreate()
        compose.waitText("☐ s.wav")
        // Only the built-in sounds remain selected.
        assertEquals(setOf("ya1", "ya2", "rua", "d1", "d2"), cfg.getStringSet("snd_sel", null))
    }

    @Test fun pickedVideoShowsDuration() {
        val v = file("videos/v.mp4", "")
        ShadowMediaMetadataRetriever.addMetadata(v.path, MediaMetadataRetriever.METADATA_KEY_DURATION, "12500")
        launchMain()
        compose.click("○ v.mp4")
        compose.waitText("时长：12.5 秒")
        assertEquals("v.mp4", cfg.getString("video_asset", null))
    }

    @Test fun windowSizeBroadcastShowsText() {
        launchMain()
        // A broadcast without size extras leaves the size text hidden.
        broadcast(Intent(ACTION_WIN_SIZE))
        compose.waitForIdle()
        assertFalse(compose.has("窗口大小"))
        // A width of 411.7 is expected to show as 411.
        broadcast(Intent(ACTION_WIN_SIZE).putExtra("w", 411.7f).putExtra("h", 800f))
        compose.waitText("窗口大小：411×800dp")
    }

    @Test fun wishesPostedMarkedRepliedAndDeleted() {
        launchMain()
        compose.click("发布心愿")
        compose.waitText("心愿不能为空")
        // Each post waits until the ⏳ count rises by one before typing the next wish.
        for ((i, w) in listOf("看海", "爬山").withIndex()) { compose.type("许个愿", w); compose.click("发布心愿"); compose.waitUntil(8000) { compose.count("⏳") == i + 1 } }
        compose.waitText("爬山")
        compose.click("我做到了！ 🎉")
        compose.waitText("已完成 🎉")
        compose.click("回复")
        compose.click("发送回复")
        compose.waitText("回复不能为空")
        compose.type("回复内容", "加油")
        compose.click("发送回复")
        compose.waitText("💬 1 条回复")
        // Index 1 is the second card's delete button, the one for 爬山.
        compose.click("删除", 1)
        compose.click("确定删除")
        compose.waitUntil(8000) { !compose.has("爬山") }
        // After the delete only the first wish's id, w1, is left in wish_mine.
        assertEquals(setOf("w1"), org.json.JSONObject(cfg.getString("wish_mine", null)!!).keys().asSequence().toSet())
    }

    /**
     * Posting straight through CommunityApi keeps no token on this device, so only the server's
     * admin flag can show the delete button.
     */
    @Test fun othersWishesAreDeletableOnlyByAdmin() {
        CommunityApi.post("别人", "看星星")
        val screen = launchMain()
        compose.waitText("看星星")
        // Without admin rights the wish from someone else has no delete button.
        assertFalse(compose.has("删除"))
        screen.close(); server.stop(); server = stub(admins = setOf(MachineId.get(app)))
        CommunityApi.post("别人", "看星星")
        launchMain()
        compose.click("删除")
        compose.click("确定删除")
        compose.waitUntil(8000) { !compose.has("看星星") }
    }
}
