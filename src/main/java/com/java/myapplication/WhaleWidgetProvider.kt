/*
 * Shows the DeepSeek account balance on a home-screen widget, using the API key stored in the
 * whale_cfg preferences. Every path goes through refreshWidget. With no key, the card opens
 * MainActivity. Otherwise it shows a loading label, fetches the balance on a new thread and then
 * re-sends the views with the total or an error text.
 */
package com.java.myapplication

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.widget.RemoteViews

/**
 * DeepSeek 余额桌面小组件，整卡可点击刷新。
 */
class WhaleWidgetProvider : AppWidgetProvider() {

    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        for (id in appWidgetIds) refreshWidget(context, appWidgetManager, id)
    }

    override fun onReceive(context: Context, intent: Intent) {
        super.onReceive(context, intent)
        // Other actions, including the standard update broadcast, are handled by super.onReceive,
        // which dispatches them to onUpdate.
        if (intent.action == ACTION_REFRESH) {
            val mgr = AppWidgetManager.getInstance(context)
            // A tap on one card refreshes all placed instances of this widget.
            val ids = mgr.getAppWidgetIds(ComponentName(context, WhaleWidgetProvider::class.java))
            for (id in ids) refreshWidget(context, mgr, id)
        }
    }

    companion object {
        const val ACTION_REFRESH = "com.java.myapplication.widget.REFRESH"

        fun refreshWidget(context: Context, mgr: AppWidgetManager, appWidgetId: Int) {
            val v = RemoteViews(context.packageName, R.layout.widget_whale)
            // Any error while reading preferences falls back to an empty key, which shows the
            // setup prompt.
            val key = runCatching {
                context.getSharedPreferences("whale_cfg", Context.MODE_PRIVATE)
                    .getString("api_key", "").orEmpty()
            }.getOrDefault("")

            if (key.isBlank()) {
                v.setTextViewText(R.id.w_balance, "未设置 Key")
                v.setTextViewText(R.id.w_sub, "点我 → 输入 Key")
                // Using the widget id as the request code gives each widget its own PendingIntent
                // instead of one shared between them.
                val openApp = android.app.PendingIntent.getActivity(
                    context, appWidgetId,
                    Intent(context, MainActivity::class.java),
                    android.app.PendingIntent.FLAG_UPDATE_CURRENT or
                        android.app.PendingIntent.FLAG_IMMUTABLE
                )
                v.setOnClickPendingIntent(R.id.w_root, openApp)
                mgr.updateAppWidget(appWidgetId, v)
                return
            }

            val pi = android.app.PendingIntent.getBroadcast(
                context, appWidgetId,
                Intent(context, WhaleWidgetProvider::class.java).setAction(ACTION_REFRESH),
                android.app.PendingIntent.FLAG_UPDATE_CURRENT or
                    android.app.PendingIntent.FLAG_IMMUTABLE
            )
            v.setOnClickPendingIntent(R.id.w_root, pi)
            v.setTextViewText(R.id.w_balance, "刷新中…")
            v.setTextViewText(R.id.w_sub, "")
            mgr.updateAppWidget(appWidgetId, v)

            // Network access has to stay off the broadcast's main thread, where Android throws
            // NetworkOnMainThreadException.
            Thread {
                try {
                    val total = fetchBalance(key)
                    v.setTextViewText(R.id.w_balance, "¥ $total")
                    val hm = java.text.SimpleDateFormat("HH:mm", java.util.Locale.getDefault())
                        .format(java.util.Date())
                    v.setTextViewText(R.id.w_sub, "$hm 更新")
                } catch (_: Exception) {
                    v.setTextViewText(R.id.w_balance, "¥ --")
                    v.setTextViewText(R.id.w_sub, "网络/Key异常，点击重试")
                }
                mgr.updateAppWidget(appWidgetId, v)
            }.start()
        }

        private fun fetchBalance(key: String): String {
            // The endpoint can be replaced through the whale.balance.url system property, and both
            // timeouts are 8 seconds.
            val url = java.net.URL(System.getProperty("whale.balance.url", "https://api.deepseek.com/user/balance"))
            val conn = (url.openConnection() as java.net.HttpURLConnection).apply {
                connectTimeout = 8000
                readTimeout = 8000
                setRequestProperty("Authorization", "Bearer ${key.trim()}")
                setRequestProperty("Accept", "application/json")
            }
            // The connection is disconnected whether or not reading the body succeeds.
            val body = try { conn.inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() } } finally { conn.disconnect() }
            val root = org.json.JSONObject(body)
            val infos = root.optJSONArray("balance_infos")
            // Only the first balance_infos entry is shown; a missing array, an empty array or a
            // missing total_balance yields ?.
            return infos?.optJSONObject(0)?.optString("total_balance", "?") ?: "?"
        }
    }
}
