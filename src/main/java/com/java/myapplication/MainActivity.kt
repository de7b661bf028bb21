/*
 * At startup the activity asks for notification permission on API 33+. When launched from a notice
 * in fluid mode, it forwards fluid_back to the service. It then shows the Compose UI and starts a
 * throttled background update check. A newer remote version fills updateJsonData and flips
 * updateShow for the UI. downloadNow then enqueues the APK with DownloadManager and registers
 * dlReceiver, which opens the installer when a download completes. The receiver is unregistered in
 * onDestroy.
 */
package com.java.myapplication

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import org.json.JSONObject

class MainActivity : ComponentActivity() {
    // 在线更新（App启动时检测）
    var updateShow by mutableStateOf(false)
    /**
     * Holds the parsed update JSON for downloadNow. It is set on the UI thread together with
     * updateShow.
     */
    var updateJsonData: JSONObject? = null
    /**
     * Reacts to any download-complete broadcast while registered. It resolves the finished file's
     * content URI and opens the package installer with read access granted.
     */
    private val dlReceiver = object : android.content.BroadcastReceiver() {
        override fun onReceive(c: android.content.Context, i: android.content.Intent?) {
            try {
                // A missing intent or extra falls back to -1. A null URI ends handling without
                // opening anything.
                val id = i?.getLongExtra(android.app.DownloadManager.EXTRA_DOWNLOAD_ID, -1) ?: -1L
                val dm = getSystemService(android.content.Context.DOWNLOAD_SERVICE) as android.app.DownloadManager
                val uri = dm.getUriForDownloadedFile(id) ?: return
                val ins = android.content.Intent(android.content.Intent.ACTION_VIEW).apply {
                    setDataAndType(uri, "application/vnd.android.package-archive")
                    addFlags(android.content.Intent.FLAG_GRANT_READ_URI_PERMISSION)
                }
                startActivity(ins)
            } catch (_: Exception) {}
        }
    }
    fun downloadNow(uj: JSONObject?) {
        if (uj == null) return
        try {
            // 先引导开启未知来源安装权限
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                // Without install permission, the user is sent to this app's unknown-sources
                // settings and the method stops. The user has to trigger the update again
                // afterwards.
                if (!packageManager.canRequestPackageInstalls()) {
                    android.widget.Toast.makeText(this, "先开启「允许安装未知应用」再点更新", android.widget.Toast.LENGTH_LONG).show()
                    startActivity(android.content.Intent(android.provider.Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                        android.net.Uri.parse("package:$packageName")))
                    return
                }
            }
            val dm = getSystemService(android.content.Context.DOWNLOAD_SERVICE) as android.app.DownloadManager
            val req = android.app.DownloadManager.Request(android.net.Uri.parse(uj.optString("url")))
            req.setTitle("小鲸鱼挂件更新")
            req.setDescription("正在下载 ${uj.optString("verName")} …")
            // The download is always saved under the same fixed file name in the public Downloads
            // folder.
            req.setDestinationInExternalPublicDir(android.os.Environment.DIRECTORY_DOWNLOADS, "whale_v95.apk")
            req.setNotificationVisibility(android.app.DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
            req.setAllowedOverMetered(true)
            dm.enqueue(req)
            // The receiver is registered only after the enqueue succeeds. A registration failure
            // is ignored.
            try { registerReceiver(dlReceiver, android.content.IntentFilter(android.app.DownloadManager.ACTION_DOWNLOAD_COMPLETE)) } catch(_: Exception) {}
            android.widget.Toast.makeText(this, "⬇️ 已开始下载，完成后自动弹出安装", android.widget.Toast.LENGTH_LONG).show()
        } catch (_: Exception) {}
    }
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Android 13+ 申请通知权限
        try {
            // POST_NOTIFICATIONS exists only from API 33, so older versions skip the request.
            if (android.os.Build.VERSION.SDK_INT >= 33 &&
                checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS) != android.content.pm.PackageManager.PERMISSION_GRANTED) {
                requestPermissions(arrayOf(android.Manifest.permission.POST_NOTIFICATIONS), 1001)
            }
        } catch (_: Exception) {}
        // 流体模式下从通知进入：通知 Service 执行 fluid_back
        try {
            // fluid_back is sent only when the launch carries from_notice=true and the saved
            // fluid_mode flag is also set.
            if (intent != null && intent.getBooleanExtra("from_notice", false)) {
                val cfg = getSharedPreferences("whale_cfg", MODE_PRIVATE)
                if (cfg.getBoolean("fluid_mode", false)) {
                    val sv = android.content.Intent(this, FloatingWhaleService::class.java)
                    sv.action = "fluid_back"
                    startService(sv)
                }
            }
        } catch (_: Exception) {}
        setContent { app() }
        checkUpdateAsync()
    }
    private fun checkUpdateAsync() {
        kotlin.concurrent.thread {
            try {
                val sp = getSharedPreferences("whale_cfg", MODE_PRIVATE)
                val last = sp.getLong("update_check_t", 0L)
                // The check is skipped if the last recorded one was under 2 hours ago (2 ×
                // 3,600,000 = 7,200,000 ms). The timestamp is written only after a successful
                // fetch and parse, so a failure retries on the next launch.
                if (System.currentTimeMillis() - last < 2 * 3600_000L) return@thread
                // The endpoint comes from a system property, with a built-in default.
                val url = java.net.URL(System.getProperty("whale.update.url", "https://whale-updates.example/update.json"))
                val conn = url.openConnection() as java.net.HttpURLConnection
                conn.connectTimeout = 8000; conn.readTimeout = 8000
                val body = try { conn.inputStream.bufferedReader().use { it.readText() } } finally { conn.disconnect() }
                val uj = org.json.JSONObject(body)
                val remote = uj.optInt("ver", 0)
                // The remote integer "ver" is compared against the installed versionCode cut to
                // Int. For example, remote 96 against installed 95 shows the prompt; equal or
                // lower does not.
                val cur = packageManager.getPackageInfo(packageName, 0).longVersionCode.toInt()
                if (remote > cur) {
                    // This runs on a worker thread, so the state changes are posted to the UI
                    // thread.
                    runOnUiThread { updateJsonData = uj; updateShow = true }
                }
                sp.edit().putLong("update_check_t", System.currentTimeMillis()).apply()
            } catch (_: Exception) {}
        }
    }
    /**
     * Unregistering throws if the receiver was never registered; that exception is swallowed.
     */
    override fun onDestroy() { super.onDestroy(); try { unregisterReceiver(dlReceiver) } catch(_: Exception) {} }
}
