/*
 * Shared Robolectric test helpers: the application and its "whale_cfg" preferences, launching
 * MainActivity, pointing the app at stub servers, writing files under the app's files folder,
 * finding and clicking Compose text nodes, pumping the main looper and sending touches to a view.
 * The Compose helpers wait up to 8000 ms for a text before they act, so tests can click text that
 * appears after background work. waitFor does the same for work outside Compose by idling the main
 * looper between checks.
 */
package com.java.myapplication

import android.content.Context
import android.content.Intent
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import org.json.JSONObject
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File

val app get() = RuntimeEnvironment.getApplication()!!
/**
 * Each access reads the application again, so the preferences always belong to the application of
 * the current test.
 */
val cfg get() = app.getSharedPreferences("whale_cfg", Context.MODE_PRIVATE)!!

fun launchMain(intent: Intent = Intent(app, MainActivity::class.java)): ActivityScenario<MainActivity> = ActivityScenario.launch(intent)

/** The stub servers, with update [ver] and the balance key "sk-ok"; the app is pointed at them. */
fun stub(ver: Int = 0, admins: Set<String> = emptySet()) = WhaleStubServer(
    "sk-ok", "12.50", JSONObject().put("ver", ver).put("verName", "1.$ver").put("url", "http://127.0.0.1:9/whale.apk").put("desc", "新鲸鱼"), admins
).pointApp()

/**
 * Missing parent folders are created, so "chars/a.txt" lands in filesDir/chars/a.txt; an existing
 * file is overwritten, and the File is returned.
 */
fun file(path: String, text: String) = File(app.filesDir, path).apply { parentFile!!.mkdirs(); writeText(text) }

/** Every text on the screen, dialogs included. */
fun ComposeTestRule.texts() = onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Text)).fetchSemanticsNodes()
    .flatMap { n -> n.config[SemanticsProperties.Text].map { it.text } }

/**
 * Matches substrings, so has("鲸") is true for any text that contains it; count below matches only
 * whole texts.
 */
fun ComposeTestRule.has(t: String) = onAllNodesWithText(t, substring = true).fetchSemanticsNodes().isNotEmpty()
fun ComposeTestRule.waitText(t: String) = waitUntil(8000) { has(t) }
fun ComposeTestRule.type(field: String, t: String) = onNodeWithText(field).performScrollTo().performTextInput(t)
fun ComposeTestRule.count(t: String) = onAllNodesWithText(t).fetchSemanticsNodes().size
/**
 * Waits until at least i+1 nodes carry exactly t, then clicks the one at index i. Scrolling fails
 * for a node outside any scrollable container, and runCatching ignores that failure.
 */
fun ComposeTestRule.click(t: String, i: Int = 0) { waitUntil(8000) { count(t) > i }; onAllNodesWithText(t)[i].apply { runCatching { performScrollTo() } }.performClick(); waitForIdle() }

/** Runs the main looper until [ok] holds, for work on other threads. */
fun waitFor(ok: () -> Boolean) {
    val end = System.currentTimeMillis() + 8000
    // check throws IllegalStateException once 8 s pass; the 10 ms sleep gives the other threads
    // time to run.
    while (!ok()) { check(System.currentTimeMillis() < end); shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(10) }
}

/**
 * The event goes straight to this view, so x and y are in the view's own coordinates.
 */
fun View.touch(action: Int, x: Float, y: Float) = dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, x, y, 0))
