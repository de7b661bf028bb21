/*
 * Builds the app's settings screen as a Compose function on MainActivity, top to bottom: the
 * floating whale's options, the balance widget's key, characters, sounds, video and a wish board.
 * Every option is written straight into the shared "whale_cfg" preferences. FloatingWhaleService
 * reads the same file, and its change listener acts at once on the video, flip, size and
 * fluid-mode keys. Two non-exported broadcast receivers let the service push changes back: the
 * window size and a changed current character. All wish-board networking goes through
 * CommunityApi.bg, so results come back on the main thread and can be written straight into
 * Compose state.
 */
package com.java.myapplication

import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.net.Uri
import android.os.Handler
import android.provider.Settings
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Slider
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import org.json.JSONObject
import java.io.File

/** 主界面 */
@Composable
fun MainActivity.app() {
    // Remembered so the preferences object is fetched once per composition rather than on every
    // recomposition.
    val cfg = remember { getSharedPreferences("whale_cfg", android.content.Context.MODE_PRIVATE) }
    MaterialTheme {
        Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            Text("🐳 小鲸鱼", fontSize = 22.sp)
            whaleSettings(cfg)
            Title("余额小组件")
            // The field starts from the stored key. Edits stay local until the save button is
            // pressed.
            var key by remember { mutableStateOf(cfg.getString("api_key", "").orEmpty()) }
            OutlinedTextField(key, { key = it }, label = { Text("API Key") }, singleLine = true)
            Button({
                // apply() updates the in-memory preferences at once, so the widget refresh sent
                // next already sees the new key even though the disk write may still be pending.
                cfg.edit().putString("api_key", key).apply()
                // The explicit component means only WhaleWidgetProvider receives this refresh.
                sendBroadcast(Intent(this@app, WhaleWidgetProvider::class.java).setAction(WhaleWidgetProvider.ACTION_REFRESH))
            }) { Text("保存 Key") }
            characters(cfg)
            sounds(cfg)
            videos(cfg)
            wishBoard(cfg)
        }
        // The dialog stays up while updateShow is true. Dismissing it either way clears the flag.
        // Only the confirm button starts downloadNow with the fetched update JSON.
        if (updateShow) AlertDialog(
            onDismissRequest = { updateShow = false },
            title = { Text("发现新版本 ${updateJsonData?.optString("verName")}") },
            text = { Text(updateJsonData?.optString("desc").orEmpty()) },
            confirmButton = { TextButton({ downloadNow(updateJsonData) }) { Text("立即更新") } },
            dismissButton = { TextButton({ updateShow = false }) { Text("以后再说") } })
    }
}

@Composable
private fun Title(t: String) = Text(t, fontSize = 17.sp, modifier = Modifier.padding(top = 10.dp))

@Composable
private fun Choice(on: Boolean, t: String, click: () -> Unit) =
    Text((if (on) "● " else "○ ") + t, Modifier.fillMaxWidth().clickable(onClick = click).padding(4.dp))

@Composable
private fun MainActivity.whaleSettings(cfg: SharedPreferences) {
    Button({
        // Without overlay permission the button only opens the system page for this package. The
        // user must tap again after granting it before the service starts.
        if (!Settings.canDrawOverlays(this)) startActivity(Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:$packageName")))
        else startForegroundService(Intent(this, FloatingWhaleService::class.java))
    }) { Text("放出小鲸鱼") }
    // Each pair is a preference key and its label, and every key defaults to false. The service
    // reads these keys when it handles touches, hides or taps.
    for ((k, t) in listOf("win_lock" to "锁定位置（按住 2 秒才能拖）", "flip_whale" to "鲸鱼翻转", "fluid_mode" to "流体模式（久不碰就隐藏）",
        "group_on" to "群聊模式（点一下换角色）", "group_click_lines" to "群聊时点击也说话")) Row(verticalAlignment = Alignment.CenterVertically) {
        // Each remember is tied to its place in the loop, and the list never changes, so every
        // switch keeps its own state.
        var on by remember { mutableStateOf(cfg.getBoolean(k, false)) }
        Switch(on, { on = it; cfg.edit().putBoolean(k, it).apply() })
        Text(t, Modifier.padding(start = 8.dp))
    }
    var sz by remember { mutableStateOf(cfg.getFloat("sz_whale", 1f)) }
    Text("大小：%.1f".format(sz))
    // The service applies this factor to both axes of the whale image. The label shows one
    // decimal, so 1.0 prints as "大小：1.0".
    Slider(sz, { sz = it; cfg.edit().putFloat("sz_whale", it).apply() }, valueRange = 0.5f..1.5f)
    val winText = remember { mutableStateOf("") }
    // With the Unit key, the receiver is registered once when this section enters composition. The
    // returned object is what Compose disposes when the section leaves.
    DisposableEffect(Unit) {
        val rcv = WindowSizeReceiver(winText)
        // RECEIVER_NOT_EXPORTED limits senders to this app. The service's size broadcast is sent
        // with setPackage for that reason.
        ContextCompat.registerReceiver(this@whaleSettings, rcv, IntentFilter(ACTION_WIN_SIZE), ContextCompat.RECEIVER_NOT_EXPORTED)
        WindowReceiverDisposable(this@whaleSettings, rcv)
    }
    // Nothing is shown until a broadcast has set a non-empty text. A broadcast without size extras
    // leaves the text empty.
    if (winText.value.isNotEmpty()) Text(winText.value)
}

@Composable
private fun MainActivity.characters(cfg: SharedPreferences) {
    Title("角色")
    // mkdirs makes sure the directory exists before it is listed, both here and in the service.
    val charDir = remember { File(filesDir, "chars").apply { mkdirs() } }
    val files = remember { mutableStateOf(listOf<File>()) }
    val cur = remember { mutableStateOf("") }
    // The list is loaded once here. Later reloads come from ACTION_CHAR_LIST, which the service
    // sends after a group-mode tap changes cur_char.
    LaunchedEffect(Unit) { refreshCharListOnce(charDir, cfg, files, cur) }
    DisposableEffect(Unit) {
        val rc = CharListReceiver(charDir, cfg, files, cur)
        ContextCompat.registerReceiver(this@characters, rc, IntentFilter(ACTION_CHAR_LIST), ContextCompat.RECEIVER_NOT_EXPORTED)
        CharListReceiverDisposable(this@characters, rc)
    }
    for (f in files.value) {
        val n = f.nameWithoutExtension
        // The tap writes cur_char and moves the highlight directly, without relisting the files.
        Choice(n == cur.value, n) { cfg.edit().putString("cur_char", n).apply(); cur.value = n }
    }
}

@Composable
private fun MainActivity.sounds(cfg: SharedPreferences) {
    Title("音效")
    val choices = remember {
        // Built-in names come first, in the map's order ya1, ya2, rua, d1, d2, then file names
        // from the sounds directory. The list is built once, so files added later only show up
        // after the screen is recreated.
        RAW_SOUNDS.keys + File(filesDir, "sounds").listFiles().orEmpty().sortedWith(FileNameComparator<File>()).map { it.name }
    }
    // A missing set gives an empty selection. toSet keeps a separate copy rather than the set held
    // by the preferences.
    val sndSel = remember { mutableStateOf(cfg.getStringSet("snd_sel", null).orEmpty().toSet()) }
    // "Seen" holds every name shown on an earlier launch. Only names outside it are selected
    // automatically.
    val seen = remember { cfg.getStringSet("snd_seen", null).orEmpty() }
    val sndAutoAdd = remember { mutableStateOf(choices.filter { it !in seen }) }
    LaunchedEffect(Unit) {
        // 没见过的音效默认选上，只选这一次
        autoAddSelection(sndAutoAdd, sndSel)
        // Both the selection and the seen set are written back once. A sound the user later
        // unticks therefore stays off. For example, s.wav is ticked on the first launch, cleared
        // by the user, and is already seen on the next launch, so it is not added again.
        cfg.edit().putStringSet("snd_sel", sndSel.value).putStringSet("snd_seen", seen + choices).apply()
    }
    for (n in choices) Text((if (n in sndSel.value) "☑ " else "☐ ") + n, Modifier.fillMaxWidth().clickable {
        // A new set is built instead of changing the old one, so the state change is noticed and
        // the stored set is a fresh object.
        sndSel.value = if (n in sndSel.value) sndSel.value - n else sndSel.value + n
        cfg.edit().putStringSet("snd_sel", sndSel.value).apply()
    }.padding(4.dp))
}

@Composable
private fun MainActivity.videos(cfg: SharedPreferences) {
    Title("视频")
    val mainHandler = remember { Handler(mainLooper) }
    // The video list is read once per composition, sorted by file name.
    val files = remember { File(filesDir, "videos").listFiles().orEmpty().sortedWith(FileNameComparator<File>()) }
    val asset = remember { mutableStateOf(cfg.getString("video_asset", "").orEmpty()) }
    val durSec = remember { mutableStateOf(0f) }
    // Keyed by the selected name, so the duration is loaded again every time the selection
    // changes.
    LaunchedEffect(asset.value) { loadVideoDuration(this@videos, asset, mainHandler, durSec) }
    for (f in files) Choice(f.name == asset.value, f.name) {
        // Tapping the selected entry clears it to "". The service then looks at the path
        // "videos/", which is not a file, and shows the whale image again.
        asset.value = if (f.name == asset.value) "" else f.name
        cfg.edit().putString("video_asset", asset.value).apply()
    }
    // The duration appears only when a video is selected and a positive length has been loaded. A
    // 12500 ms file shows 12.5 seconds.
    if (kfMgrAsset(asset) != null && durSec.value > 0) Text("时长：${durSec.value} 秒")
}

@Composable
private fun MainActivity.wishBoard(cfg: SharedPreferences) {
    Title("心愿墙")
    // The machine id goes with list and delete calls. The server uses it to decide whether this
    // device is admin.
    val mid = remember { MachineId.get(this) }
    Text("本机ID：$mid", fontSize = 12.sp, color = Color.Gray)
    val wishes = remember { mutableStateOf(listOf<CommunityApi.WishBean>()) }
    val replies = remember { mutableStateOf(mapOf<String, List<CommunityApi.CommentBean>>()) }
    val admin = remember { mutableStateOf(false) }
    val showReplyFor = remember { mutableStateOf("") }
    val rAuthor = remember { mutableStateOf("") }
    val rContent = remember { mutableStateOf("") }
    val rMsg = remember { mutableStateOf("") }
    val wishMine = remember {
        // The stored JSON object maps each wish id posted from this device to the delete token
        // returned by post. The "{}" default gives an empty map.
        mutableStateOf(JSONObject(cfg.getString("wish_mine", "{}")!!).let { o -> o.keys().asSequence().associateWith { o.getString(it) } })
    }
    val delWishId = remember { mutableStateOf("") }
    var author by remember { mutableStateOf("") }
    var content by remember { mutableStateOf("") }
    var msg by remember { mutableStateOf("") }
    // State and preferences are always updated together, so the map survives restarts.
    fun saveMine(m: Map<String, String>) { wishMine.value = m; cfg.edit().putString("wish_mine", JSONObject(m).toString()).apply() }
    // A success replaces wishes, replies and the admin flag together. A failure only sets a
    // message and keeps the old list on screen.
    fun reload() = CommunityApi.bg({ CommunityApi.list(mid) }) { r ->
        r.onSuccess { wishes.value = it.wishes; replies.value = it.replies; admin.value = it.admin }.onFailure { msg = "心愿墙连不上" }
    }
    LaunchedEffect(Unit) { reload() }
    OutlinedTextField(author, { author = it }, label = { Text("署名") }, singleLine = true)
    OutlinedTextField(content, { content = it }, label = { Text("许个愿") })
    Button({
        // An empty wish is refused before any network call. The author may still be blank.
        if (content.isBlank()) msg = "心愿不能为空"
        else CommunityApi.bg({ CommunityApi.post(author, content) }) { r ->
            r.onSuccess { saveMine(wishMine.value + it); content = ""; msg = ""; reload() }.onFailure { msg = "发布失败" }
        }
    }) { Text("发布心愿") }
    if (msg.isNotEmpty()) Text(msg, color = Color.Red)
    for (w in wishes.value) {
        Card(Modifier.fillMaxWidth()) {
            with(WishCardContent(w, wishes, replies, admin.value, showReplyFor, rAuthor, rContent, rMsg, wishMine, delWishId)) { Content() }
        }
        // showReplyFor holds a single id, so at most one reply box is open at a time. replyClick
        // toggles it and clears the content and message but keeps the name.
        if (showReplyFor.value == w.id) {
            OutlinedTextField(rAuthor.value, { rAuthor.value = it }, label = { Text("你的名字") }, singleLine = true)
            OutlinedTextField(rContent.value, { rContent.value = it }, label = { Text("回复内容") })
            if (rMsg.value.isNotEmpty()) Text(rMsg.value, color = Color.Red)
            Button({
                // On success the box closes and the board reloads. The content is cleared the next
                // time replyClick opens a box.
                if (rContent.value.isBlank()) rMsg.value = "回复不能为空"
                else CommunityApi.bg({ CommunityApi.reply(w.id, rAuthor.value, rContent.value) }) { r ->
                    if (r.isSuccess) { showReplyFor.value = ""; reload() } else rMsg.value = "回复失败"
                }
            }) { Text("发送回复") }
        }
    }
    // The confirm dialog shows while delWishId is set, which deleteClick does from a card.
    if (delWishId.value.isNotEmpty()) AlertDialog(
        onDismissRequest = { delWishId.value = "" },
        text = { Text("确定删除这条心愿？") },
        confirmButton = {
            TextButton({
                // The id is copied before the state is cleared, because the background lambda runs
                // later and would otherwise read "".
                val id = delWishId.value
                delWishId.value = ""
                // Wishes not posted here send an empty token together with the machine id. The
                // tests show an admin can still delete them this way. On success the id is also
                // dropped from the stored map.
                CommunityApi.bg({ CommunityApi.delete(id, wishMine.value[id].orEmpty(), mid) }) { r ->
                    r.onSuccess { saveMine(wishMine.value - id); reload() }.onFailure { msg = "删除失败" }
                }
            }) { Text("确定删除") }
        },
        dismissButton = { TextButton({ delWishId.value = "" }) { Text("取消") } })
}
