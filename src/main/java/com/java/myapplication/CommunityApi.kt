/*
 * Talks to the wish-board server, one operation per call. Each call POSTs a JSON body to the base
 * address plus the operation name and parses the JSON reply, blocking the calling thread. list
 * turns the reply into a Board of wishes, replies grouped by wish id, and the admin flag. bg moves
 * any such call onto a new thread and hands the Result back on the main looper. The top-level
 * helpers build click lambdas that change shared Compose state for the screen.
 */
package com.java.myapplication

import android.os.Handler
import android.os.Looper
import androidx.compose.runtime.MutableState
import org.json.JSONObject
import kotlin.concurrent.thread

/** 心愿墙社区接口：每个操作是一次 JSON POST 到 <base>/<op> */
object CommunityApi {
    data class WishBean(val id: String, val content: String, val author: String, val done: Boolean)
    data class CommentBean(val author: String, val text: String)
    class Board(val wishes: List<WishBean>, val replies: Map<String, List<CommentBean>>, val admin: Boolean)

    private fun call(op: String, body: JSONObject): JSONObject {
        /**
         * The base is read on every call, so setting the system property first, as the tests' stub
         * server can, redirects every operation.
         */
        val base = System.getProperty("whale.community.url", "https://whale-community.example/api")
        val conn = java.net.URL("$base/$op").openConnection() as java.net.HttpURLConnection
        /**
         * Eight-second connect and read timeouts. A timeout, or an error status when the input
         * stream is read, throws, and bg turns that into a failed Result.
         */
        conn.connectTimeout = 8000; conn.readTimeout = 8000; conn.doOutput = true
        conn.setRequestProperty("Content-Type", "application/json")
        /**
         * Kotlin's toByteArray encodes as UTF-8, which matches the JSON content type.
         */
        conn.outputStream.use { it.write(body.toString().toByteArray()) }
        /**
         * The connection is closed even when reading or parsing the reply throws.
         */
        return try { JSONObject(conn.inputStream.bufferedReader().use { it.readText() }) } finally { conn.disconnect() }
    }

    /** 全部心愿和回复，以及本机是否管理员 */
    fun list(mid: String): Board {
        // A missing field or array in the reply throws a JSONException, so a malformed board
        // becomes a failure rather than a partial list.
        val r = call("list", JSONObject().put("mid", mid))
        val a = r.getJSONArray("wishes")
        val ws = (0 until a.length()).map { a.getJSONObject(it) }
        // Each wish also needs a "replies" array. The map is keyed by wish id and keeps the
        // server's order of replies.
        return Board(
            ws.map { WishBean(it.getString("id"), it.getString("content"), it.getString("author"), it.getBoolean("done")) },
            ws.associate { w ->
                val c = w.getJSONArray("replies")
                w.getString("id") to (0 until c.length()).map { c.getJSONObject(it).run { CommentBean(getString("author"), getString("text")) } }
            },
            r.optBoolean("admin"))
    }

    /** 发布心愿，返回 (id, 删除口令) */
    fun post(author: String, content: String) =
        call("post", JSONObject().put("author", author).put("content", content)).run { getString("id") to getString("token") }

    /**
     * These three replies are ignored. Only an exception marks the operation as failed.
     */
    fun done(id: String) { call("done", JSONObject().put("id", id)) }
    fun reply(id: String, author: String, text: String) { call("reply", JSONObject().put("id", id).put("author", author).put("text", text)) }
    fun delete(id: String, token: String, mid: String) { call("delete", JSONObject().put("id", id).put("token", token).put("mid", mid)) }

    /** 联网放到后台线程，结果回到主线程 */
    fun <T> bg(work: () -> T, then: (Result<T>) -> Unit) {
        // The handler is on the main looper, so the callback can safely write Compose state.
        val main = Handler(Looper.getMainLooper())
        // Each call gets its own new thread. runCatching catches everything work throws, so
        // callers only ever see a Result.
        thread { val r = runCatching(work); main.post { then(r) } }
    }
}

/**
 * On success only the matching wish is marked done locally, without a reload. A failure changes
 * nothing.
 */
fun markWishDone(bean: CommunityApi.WishBean, wishes: MutableState<List<CommunityApi.WishBean>>): () -> Unit = {
    CommunityApi.bg({ CommunityApi.done(bean.id) }) { r ->
        if (r.isSuccess) wishes.value = wishes.value.map { if (it.id == bean.id) it.copy(done = true) else it }
    }
}

/** 打开（再点关闭）这条心愿下的回复框 */
fun replyClick(
    bean: CommunityApi.WishBean,
    showReplyFor: MutableState<String>,
    rAuthor: MutableState<String>,
    rContent: MutableState<String>,
    rMsg: MutableState<String>
): () -> Unit = {
    showReplyFor.value = if (showReplyFor.value == bean.id) "" else bean.id
    rContent.value = ""; rMsg.value = ""
}

/** 先弹确认框，确认后才删除 */
fun deleteClick(bean: CommunityApi.WishBean, delWishId: MutableState<String>): () -> Unit = { delWishId.value = bean.id }
