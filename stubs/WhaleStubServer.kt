// Stand-in for the app's three outside servers, for tests and the start example only: the update server
// (GET /update.json), the balance API (GET /user/balance, Bearer key) and the wish board's community
// server (POST /api/<op>). It keeps everything in memory and listens on a free loopback port.
package com.java.myapplication

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.json.JSONArray
import org.json.JSONObject
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.UUID

class WhaleStubServer(
    private val key: String,
    private val balance: String,
    private val update: JSONObject,
    private val admins: Set<String> = emptySet()
) {
    private val wishes = LinkedHashMap<String, JSONObject>()
    private var nextId = 1
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
    val url get() = "http://127.0.0.1:${server.address.port}"

    init {
        server.createContext("/") { ex -> synchronized(this) { try { handle(ex) } finally { ex.close() } } }
        server.start()
    }

    /** Points the app at this server through its system properties. */
    fun pointApp() = apply {
        System.setProperty("whale.update.url", "$url/update.json")
        System.setProperty("whale.balance.url", "$url/user/balance")
        System.setProperty("whale.community.url", "$url/api")
    }

    fun stop() = server.stop(0)

    private fun handle(ex: HttpExchange) {
        val path = ex.requestURI.path
        if (path == "/update.json") return send(ex, 200, update)
        if (path == "/user/balance") {
            if (ex.requestHeaders.getFirst("Authorization") != "Bearer $key") return send(ex, 401, JSONObject().put("error", "bad key"))
            return send(ex, 200, JSONObject().put("balance_infos", JSONArray().put(JSONObject().put("currency", "CNY").put("total_balance", balance))))
        }
        val op = path.removePrefix("/api/")
        val req = JSONObject(ex.requestBody.readBytes().decodeToString().ifEmpty { "{}" })
        val mid = req.optString("mid")
        if (op == "list") {
            val list = JSONArray()
            wishes.values.forEach { list.put(JSONObject(it.toString()).apply { remove("token") }) }
            return send(ex, 200, JSONObject().put("admin", mid in admins).put("wishes", list))
        }
        if (op == "post") {
            val id = "w${nextId++}"
            val token = UUID.randomUUID().toString()
            wishes[id] = JSONObject().put("id", id).put("content", req.getString("content")).put("author", req.optString("author"))
                .put("done", false).put("token", token).put("replies", JSONArray())
            return send(ex, 200, JSONObject().put("id", id).put("token", token))
        }
        val w = wishes[req.optString("id")] ?: return send(ex, 404, JSONObject())
        when (op) {
            "done" -> w.put("done", true)
            "reply" -> w.getJSONArray("replies").put(JSONObject().put("author", req.optString("author")).put("text", req.getString("text")))
            "delete" -> if (req.optString("token") == w.getString("token") || mid in admins) wishes.remove(w.getString("id"))
                else return send(ex, 403, JSONObject())
            else -> return send(ex, 404, JSONObject())
        }
        send(ex, 200, JSONObject())
    }

    private fun send(ex: HttpExchange, code: Int, body: JSONObject) {
        val b = body.toString().toByteArray()
        ex.responseHeaders.add("Content-Type", "application/json")
        ex.sendResponseHeaders(code, b.size.toLong())
        ex.responseBody.write(b)
    }
}
