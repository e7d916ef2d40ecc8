/*
 * Keeps a bounded, thread-shared buffer of recent timestamped log lines. Each message has the last
 * part of dotted four-number groups masked, is written to logcat, and is then stored; recent()
 * returns a snapshot of the newest lines.
 */
package com.qualarex.connect.report

import android.util.Log
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * 자동 버그 리포트에 첨부할 "최근 활동 로그" 버퍼.
 * 민감 정보(IP 뒷자리 등) 마스킹 후 Firestore로 전송.
 */
object ActivityLog {
    private val timeFmt = SimpleDateFormat("HH:mm:ss.SSS", Locale.US)
    private const val MAX = 150
    private val ipPattern = Regex("\\b(\\d{1,3}\\.\\d{1,3}\\.\\d{1,3})\\.\\d{1,3}\\b")
    private val lines = ArrayDeque<String>()

    fun add(module: String, message: String, code: String? = null) {
        val safe = message.replace(ipPattern) { "${it.groupValues[1]}.***" }
        val line = "[${synchronized(timeFmt) { timeFmt.format(Date()) }}] [$module] $safe" +
            (if (code != null) " ($code)" else "")
        Log.d("Connect", line)
        synchronized(lines) {
            lines.addLast(line)
            // Evicts the oldest lines so the buffer never exceeds 150 entries.
            while (lines.size > MAX) lines.removeFirst()
        }
    }

    fun recent(max: Int = 80): List<String> = synchronized(lines) {
        lines.toList().takeLast(max)
    }
}
