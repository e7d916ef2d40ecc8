/*
 * Submits diagnostic reports as documents in the Firestore errors collection. Each report carries
 * device details, the transport's current connection state and recent ActivityLog lines, and it
 * signs in anonymously when no user is present. Crashes are handled in two phases. The
 * uncaught-exception handler only saves a text summary to shared preferences. On a later run,
 * flushPendingCrash sends that summary as a crash report and deletes it only after the send
 * succeeds.
 */
package com.qualarex.connect.report

import android.content.Context
import android.os.Build
import android.util.Log
import com.google.firebase.FirebaseApp
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import com.qualarex.connect.BuildConfig
import com.qualarex.connect.transport.TransportService
import kotlinx.coroutines.tasks.await

/**
 * 버그 자동 리포트: 사용자가 코드를 메시지에 담아 보낼 때 또는 크래시 시
 * Firestore `errors` 컬렉션에 진단 정보를 첨부하여 제출.
 */
object BugReporter {
    private const val TAG = "BugReporter"
    private const val PREFS = "connect_report"
    private const val KEY_PENDING_CRASH = "pending_crash"

    /**
     * Any exception during the lookup yields false, so callers never see it throw.
     */
    fun isAvailable(context: Context): Boolean =
        runCatching { FirebaseApp.getApps(context.applicationContext).isNotEmpty() }.getOrDefault(false)

    /**
     * 사용자가 보고서를 보낼 때 호출. 사용자 메시지(예: 에러 코드)와 신호를 첨부.
     */
    suspend fun send(
        context: Context,
        userMessage: String,
        errorCode: String? = null,
        errorMessage: String? = null,
        kind: String = "user",
    ): Result<String> = runCatching {
        // The thrown exception is caught by the surrounding runCatching, so the caller receives a
        // failed Result instead.
        if (!isAvailable(context)) error("Firebase 미설정")

        val auth = FirebaseAuth.getInstance()
        if (auth.currentUser == null) {
            // Signing in first ensures reporterUid below is filled in when sign-in succeeds.
            auth.signInAnonymously().await()
        }

        val doc = hashMapOf<String, Any?>(
            "app" to "connect",
            "kind" to kind,
            "errorCode" to errorCode,
            "errorMessage" to errorMessage,
            "userMessage" to userMessage,
            "timestamp" to FieldValue.serverTimestamp(),
            "appVersion" to BuildConfig.VERSION_NAME,
            "deviceModel" to "${Build.MANUFACTURER} ${Build.MODEL}",
            "androidVersion" to "${Build.VERSION.RELEASE} (API ${Build.VERSION.SDK_INT})",
            "connected" to TransportService.connectedFlow.value,
            "connectionKind" to TransportService.connectionKindFlow.value,
            "pcName" to TransportService.pcNameFlow.value,
            "recentLog" to ActivityLog.recent(),
            "reporterUid" to auth.currentUser?.uid,
            "resolved" to false,
        )
        val ref = FirebaseFirestore.getInstance().collection("errors").add(doc).await()
        Log.d(TAG, "Report sent: ${ref.id}")
        ref.id
    }

    /** 크래시 핸들러 설치. 미처리 예외를 가로채 pending 으로 저장. */
    fun installCrashHandler(context: Context) {
        val app = context.applicationContext
        // The handler that was installed before this one is captured here so every crash is still
        // passed on to it.
        val previous = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { thread, throwable ->
            runCatching {
                // The summary is kept small, with at most 12 stack frames and the 40 newest log
                // lines.
                val text = "${throwable.javaClass.name}: ${throwable.message}\n" +
                    throwable.stackTrace.take(12).joinToString("\n") { "  at $it" } +
                    "\n\n--- recent ---\n" +
                    ActivityLog.recent(40).joinToString("\n")
                // commit writes synchronously, so the text is stored before control passes to the
                // previous handler.
                app.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                    .edit().putString(KEY_PENDING_CRASH, text).commit()
            }
            // 이전 기본 핸들러로 위임
            previous?.uncaughtException(thread, throwable)
        }
    }

    /** 이전 실행에서 저장된 크래시 로그를 Firestore 로 전송 후 제거. */
    suspend fun flushPendingCrash(context: Context) {
        val prefs = context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // Nothing is sent when no crash text was saved.
        val pending = prefs.getString(KEY_PENDING_CRASH, null) ?: return
        val result = send(
            context = context,
            userMessage = "",
            errorCode = "0x0000030001",
            errorMessage = pending,
            kind = "crash",
        )
        // On failure the saved text is kept, so a later call retries the same crash.
        if (result.isSuccess) prefs.edit().remove(KEY_PENDING_CRASH).apply()
        else Log.w(TAG, "Pending crash not sent: ${result.exceptionOrNull()?.message}")
    }
}
