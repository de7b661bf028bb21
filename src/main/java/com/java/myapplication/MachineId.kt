/*
 * Derives a short device identifier: an MD5 hash of ANDROID_ID, hex-encoded and cut to 12
 * characters.
 */
package com.java.myapplication

object MachineId {
    /** 本机ID：12位十六进制小写
     *  基于 ANDROID_ID 的 MD5，取不到时返回 "unknown" */
    fun get(ctx: android.content.Context): String {
        // A null ANDROID_ID is hashed as the text "unknown", so it still yields hex. Only a thrown
        // exception returns the literal.
        return try {
            val androidId = android.provider.Settings.Secure.getString(
                ctx.contentResolver,
                android.provider.Settings.Secure.ANDROID_ID
            ) ?: "unknown"
            val md = java.security.MessageDigest.getInstance("MD5")
            md.digest(androidId.toByteArray())
                .joinToString("") { "%02x".format(it) }
                .take(12)  // 取前12位
        } catch (_: Exception) { "unknown" }
    }
}
