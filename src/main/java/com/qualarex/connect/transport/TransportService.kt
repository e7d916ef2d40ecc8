/*
 * Runs a foreground Android service that keeps one link to a PC open over Wi-Fi or Bluetooth,
 * authenticates it, and relays launch, icon, macro, target-list and status requests. onCreate
 * starts connectionLoop, which gets a transport from raceConnect, sends a hello with a fresh phone
 * nonce, starts the ping heartbeat and then blocks in the transport's receive loop, which feeds
 * handleIncomingMessage. The hello ack leads either to sendAuth, when a key is stored, or to
 * pairing (startPairing, key agreement, PC confirmation). Only a verified PC proof reaches
 * onAuthenticated, which sets isConnected and flushes queued launches. Other components drive the
 * service through intent actions in onStartCommand and observe it through the companion's
 * StateFlows.
 */
package com.qualarex.connect.transport

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.os.Binder
import android.os.IBinder
import android.util.Base64
import android.util.Log
import android.widget.Toast
import androidx.core.app.NotificationCompat
import com.qualarex.connect.BuildConfig
import com.qualarex.connect.MainActivity
import com.qualarex.connect.R
import com.qualarex.connect.data.ConnectDatabase
import com.qualarex.connect.protocol.AuthMessage
import com.qualarex.connect.protocol.AuthResultMessage
import com.qualarex.connect.protocol.ErrorCodes
import com.qualarex.connect.protocol.GetIconMessage
import com.qualarex.connect.protocol.HelloAckMessage
import com.qualarex.connect.protocol.HelloMessage
import com.qualarex.connect.protocol.IconResultMessage
import com.qualarex.connect.protocol.LaunchMessage
import com.qualarex.connect.protocol.LaunchResultMessage
import com.qualarex.connect.protocol.ListTargetsMessage
import com.qualarex.connect.protocol.MacroMessage
import com.qualarex.connect.protocol.MacroResultMessage
import com.qualarex.connect.protocol.Message
import com.qualarex.connect.protocol.PairChallengeMessage
import com.qualarex.connect.protocol.PairRequestMessage
import com.qualarex.connect.protocol.PairResultMessage
import com.qualarex.connect.protocol.PingMessage
import com.qualarex.connect.protocol.PongMessage
import com.qualarex.connect.protocol.StatusSubscribeMessage
import com.qualarex.connect.protocol.StatusUnsubscribeMessage
import com.qualarex.connect.protocol.StatusUpdateMessage
import com.qualarex.connect.protocol.TargetInfo
import com.qualarex.connect.protocol.TargetsResultMessage
import com.qualarex.connect.protocol.UpdateNotice
import com.qualarex.connect.protocol.VersionCompat
import com.qualarex.connect.report.ActivityLog
import com.qualarex.connect.security.PairingCrypto
import com.qualarex.connect.security.PairingStore
import com.qualarex.connect.ui.common.AppAlerts
import com.qualarex.connect.wake.WakeOnLan
import com.qualarex.connect.wake.WakePc
import java.util.Collections
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.selects.select

/**
 * Registers itself as running in onCreate so the companion's static helpers, such as
 * decidePairing, can reach the live instance.
 */
class TransportService : Service() {

    /**
     * Main-dispatcher scope created in onCreate and cancelled in onDestroy; the collectors, the
     * connection loop, the heartbeat and most sends are launched in it.
     */
    private lateinit var scope: CoroutineScope

    private val binder = LocalBinder()
    /**
     * The transport that won the last raceConnect; only connectionLoop sets it, and it is nulled
     * when its receive loop returns, so null-safe sends through it do nothing while no link
     * exists.
     */
    internal var transport: Transport? = null
    /**
     * Set only by onAuthenticated after the PC's proof checks out, whereas linkUp is true as soon
     * as a transport connects; commands and the launch queue check this flag.
     */
    internal var isConnected = false
    /** 인증(페어링)과 무관하게, 소켓/채널이 열려 있고 수신 루프가 도는지. 주기 확인(Ping)을
     *  보내서 살아있음을 검증하는 게이트. */
    internal var linkUp = false
    /**
     * Single heartbeat coroutine; startHeartbeat cancels any previous one before replacing it.
     */
    private var heartbeatJob: Job? = null

    /**
     * Refreshed on each PongMessage and at connect time; the heartbeat measures silence from this
     * value.
     */
    private var lastPongTime = System.currentTimeMillis()

    /**
     * Launch requests made while unauthenticated, drained in FIFO order by onAuthenticated;
     * entries older than PENDING_LAUNCH_TTL_MS at that moment are dropped rather than sent.
     */
    private val pendingLaunches = ArrayDeque<PendingLaunch>()

    /** 설정이 바뀌면 증가 — 대기 중인 연결 루프를 깨운다 */
    internal val settingsVersion = MutableStateFlow(0)

    /** 연결을 시도 중인 전송들 */
    internal val inFlight: MutableSet<Transport> = Collections.synchronizedSet(LinkedHashSet<Transport>())

    /** 마지막 연결 시도에서 사용자가 골라야 하는 PC 후보들 */
    private var choiceCandidates: List<PcCandidate> = emptyList()

    /**
     * time is the wall-clock millisecond when the request was queued, used for the TTL check.
     */
    private data class PendingLaunch(val identifier: String, val label: String?, val time: Long)

    /**
     * Survives reconnects so onAuthenticated can resubscribe in every new session.
     */
    private var statusSubscribed = false
    /**
     * Fresh for each connection; sent in the hello and used in both the phone's proof and the
     * expected PC proof.
     */
    private var phoneNonce: String? = null
    /**
     * Taken from the hello ack and reset to null on each connect, so sendAuth returns early unless
     * this session's ack supplied one.
     */
    private var pcNonce: String? = null

    //   pcId는 페어링 키를 찾는 키/열쇠, sessionPcName은 표시·기록용
    private var pcId: String? = null
    private var sessionPcName: String? = null

    //   페어링(키 교환)이 진행 중일 때의 임시 세션
    private var pairSession: PairingCrypto.Session? = null

    /**
     *   페어링 실패가 사용자에게 안내된 뒤 자동 재연결을 멈추는 래치.
     *   재시도 요청(retryPairing) 또는 전송 방식 전환으로 풀린다.
     */
    @Volatile private var pairingHalted = false
    /**
     * Shared key from the key agreement, held until the PC reports success; connectionLoop,
     * dropPairing, failPairing and the success path all zero it before clearing it.
     */
    private var pendingPairKey: ByteArray? = null

    /**
     * Order matters here: the channel has to exist before startForeground posts the ongoing
     * notification, and settings are loaded before the collectors and connectionLoop read
     * transportKind.
     */
    override fun onCreate() {
        super.onCreate()
        scope = CoroutineScope(Dispatchers.Main + Job())
        // Lets companion helpers reach this instance; onDestroy clears it only if it still points
        // here.
        running = this
        createNotificationChannel()
        startForeground(
            NOTIFICATION_ID,
            createNotification("PC에 연결 중...")
        )

        ConnectionSettings.load(this)

        // 전송 방식 전환 시: 진행 중인 연결을 끊고 연결 루프를 깨움
        scope.launch {
            // Aborts in-flight attempts and the live link so connectionLoop returns from
            // raceConnect or receiveLoop, then bumps settingsVersion to wake any wait in the loop.
            ConnectionSettings.transportKind.collect {
                inFlight.toList().forEach { t -> t.disconnect() }
                transport?.disconnect()
                settingsVersion.value++
            }
        }
        // 사용자가 "이 PC로 연결"을 선택하면 PC가 바뀐 것 → 전송·세션 재시작
        scope.launch {
            // drop(1) skips the first value the flow emits, so only later choices restart the
            // session, and a null choice is ignored; disconnecting ends receiveLoop and the loop
            // reconnects toward the chosen PC.
            ConnectionSettings.chosenPc.drop(1).collect { pc ->
                if (pc == null) return@collect
                pcChoiceFlow.value = null
                transport?.disconnect()
                settingsVersion.value++
            }
        }
        // 블루투스 확인 기한이 바뀌면 대기 중인 연결 루프를 깨움
        scope.launch {
            // A changed probe deadline counts as a settings change, cutting short a backoff or
            // PC-choice wait in connectionLoop.
            BluetoothTransport.probeDeadlineFlow.collect {
                settingsVersion.value++
            }
        }
        // Bluetooth 검색 남은 시간을 알림에 표시
        scope.launch { BluetoothTransport.probeDeadlineFlow.collect(PcSearchCountdownCollector(this@TransportService)) }

        // 연결 루프
        scope.launch {
            // Runs for the service's lifetime and stops only when scope is cancelled in onDestroy.
            connectionLoop()
        }
    }

    /**
     * Any kind other than KIND_WIFI, including an unexpected value, yields a Bluetooth transport.
     */
    private fun createTransport(kind: String): Transport = if (kind == ConnectionSettings.KIND_WIFI) {
        WifiTransport(this)
    } else {
        BluetoothTransport(this)
    }

    /** 주어진 전송 방식들로 동시에 연결을 시도하고, 먼저 성공한 전송을 돌려준다 (없으면 null) */
    private suspend fun raceConnect(kinds: List<String>): Transport? {
        // Cleared before each race. An attempt that fails with TransportError.ChoiceRequired
        // refills it from that transport's candidates, and connectionLoop reads it afterwards to
        // decide whether to wait for a user choice.
        choiceCandidates = emptyList()
        val attempts = kinds.map { kind ->
            val t = createTransport(kind)
            // Registered before connecting so the transportKind collector can abort it
            // mid-attempt; the finally block removes it whether the attempt succeeds, fails or is
            // cancelled.
            inFlight.add(t)
            t to scope.async(Dispatchers.IO) {
                try {
                    // Folds a failed Result and a thrown exception into one Result, so an
                    // exception from connect becomes a false outcome rather than a failed
                    // deferred.
                    val result = runCatching { t.connect() }.getOrElse { Result.failure(it) }
                    if (result.isFailure) {
                        if (result.exceptionOrNull() is TransportError.ChoiceRequired) {
                            choiceCandidates = t.candidates
                        }
                        ActivityLog.add("연결", "${t.kind} 연결 실패: ${result.exceptionOrNull()?.message}")
                    }
                    result.isSuccess
                } finally {
                    inFlight.remove(t)
                }
            }
        }
        var winner: Transport? = null
        val pending = attempts.toMutableList()
        while (pending.isNotEmpty() && winner == null) {
            // Waits for whichever remaining attempt finishes first and pairs it with its outcome.
            // With kinds A and B, where A fails first and B then succeeds, the first pass removes
            // A and the second returns B.
            val finished = select<Pair<Transport, Boolean>> {
                for ((t, d) in pending) {
                    d.onAwait { ok -> t to ok }
                }
            }
            // Identity comparison removes exactly the attempt that just finished.
            pending.removeAll { it.first === finished.first }
            if (finished.second) winner = finished.first
        }
        // 승자가 정해진 뒤 늦게 끝난 시도는 정리
        for ((t, d) in pending) {
            // Attempts still running when a winner appears are not cancelled; each one is
            // disconnected when it completes, including one that connected but finished too late.
            d.invokeOnCompletion {
                if (t !== winner) scope.launch { t.disconnect() }
            }
        }
        // Null when every attempt failed; choiceCandidates may then hold the reason.
        return winner
    }

    /**
     * Each pass ends in one of four ways: a session that runs until the receive loop returns, a
     * wait for the user to pick a PC, an immediate retry after a transport switch, or a backoff
     * wait that a settings change can cut short.
     */
    private suspend fun connectionLoop() {
        // The wait grows 2 s, 4 s, 8 s, 16 s, 32 s and then stays at the 60 s cap; it returns to 2
        // s after a successful connect, a PC choice or a transport switch.
        var backoffMs = RECONNECT_BASE_DELAY_MS
        while (true) {
            // Only the currently selected kind is raced, so raceConnect gets a one-element list
            // here.
            val kinds = listOf(ConnectionSettings.transportKind.value)
            ActivityLog.add("연결", "연결 시도: ${kinds.joinToString("+")}")
            connectingFlow.value = true
            val client = raceConnect(kinds)
            connectingFlow.value = false

            if (client != null) {
                transport = client
                // linkUp lets the heartbeat run during hello and pairing, before isConnected
                // becomes true.
                linkUp = true
                connectionKindFlow.value = client.kind
                pcNameFlow.value = client.connectedName
                // Reset so the heartbeat does not count time from a previous session as silence.
                lastPongTime = System.currentTimeMillis()
                backoffMs = RECONNECT_BASE_DELAY_MS

                // nonce 만들기
                phoneNonce = PairingCrypto.newNonce()
                pcNonce = null          // 반드시 초기화 — hello_ack가 안 왔는데 auth 경로를 타지 않게
                // Cleared as well, so an auth result cannot be checked against the previous PC
                // before this session's hello ack arrives.
                pcId = null
                sessionPcName = client.connectedName

                // Sent before the receive loop starts; the ack it prompts carries the pcId and
                // pcNonce that handleIncomingMessage uses to choose between auth and pairing.
                client.send(
                    HelloMessage(
                        deviceName = PairingStore.deviceName(this@TransportService),
                        appVersion = APP_VERSION,
                        minPcVersion = MIN_PC_VERSION,
                        deviceId = PairingStore.deviceId(this@TransportService),
                        phoneNonce = phoneNonce
                    )
                )
                startHeartbeat()

                // 수신 루프 — 연결이 끊길 때까지 반환하지 않음
                client.receiveLoop(ConnectionLoopMessageHandler(this@TransportService)::handle)
                // Captured before the reset below so the notification can tell a lost
                // authenticated session from one that never finished authenticating.
                val wasAuthenticated = isConnected

                // Clearing linkUp also ends the heartbeat's while condition; the job is cancelled
                // just after in any case.
                linkUp = false
                isConnected = false
                connectedFlow.value = false
                connectionKindFlow.value = null
                pcNameFlow.value = null
                statusFlow.value = null
                heartbeatJob?.cancel()

                client.disconnect()
                transport = null
                pairSession = null
                // Pairing state belongs to one connection: the unconfirmed key is zeroed and the
                // session discarded so the next connection starts fresh.
                pendingPairKey?.fill(0); pendingPairKey = null
                // 실패 안내는 남겨 두고, 그 밖의 페어링 UI 상태만 지운다.
                if (pairingFlow.value !is PairingState.Failed) pairingFlow.value = null
                // Set by failPairing; while it holds, the loop neither reconnects nor backs off.
                if (pairingHalted) {
                    // 페어링이 명확히 실패 — 재시도 요청 또는 전송 방식 전환까지 대기
                    ActivityLog.add("보안", "PC 승인 실패 — 사용자가 다시 요청할 때까지 대기")
                    sendNotification("PC에서 연결을 허용하지 않았습니다")
                    // Snapshots of the retry counter and transport kind; the 300 ms poll below
                    // ends when retryPairing bumps the counter or the user switches transports.
                    val startRetry = pairingRetrySignal.value
                    val startKind = ConnectionSettings.transportKind.value
                    while (pairingRetrySignal.value == startRetry &&
                        ConnectionSettings.transportKind.value == startKind) {
                        delay(300)
                    }
                    pairingHalted = false
                    // Restarts at the top of the loop, skipping the disconnect notice and the
                    // backoff; backoffMs is already at its base value from the successful connect.
                    continue   // 지수 백오프 없이 곧바로 재시도
                }
                ActivityLog.add(
                    "연결",
                    "연결 끊김 (${client.kind}) — 재연결 예정"
                )
                sendNotification(
                    if (wasAuthenticated) "연결 끊김 — 다시 연결 중..."
                    else "PC 연결 중..."
                )
            } else if (choiceCandidates.isNotEmpty()) {
                // 모호한 후보가 여럿 — 자동 연결하지 않고 사용자가 고르게 대기
                Log.d("TransportService", "Waiting for user to choose a PC (${choiceCandidates.size} candidates)")
                // Copied to the companion so reopenPcChoice can show the same list after the
                // dialog is dismissed.
                lastCandidates = choiceCandidates
                pcChoiceFlow.value = choiceCandidates
                sendNotification("연결할 PC를 선택하세요 (${choiceCandidates.size}대 발견)")
                val version = settingsVersion.value
                // Resumes on the next settingsVersion change, which a chosen PC, a transport
                // switch or a probe-deadline change produces; this wait has no timeout.
                settingsVersion.first { it != version }   // 사용자가 고를 때까지 대기
                backoffMs = RECONNECT_BASE_DELAY_MS
            } else if (ConnectionSettings.transportKind.value != kinds.first()) {
                // 시도 도중 사용자가 방식을 바꿈 — 새 방식으로 즉시 재시도 (대기/백오프 없이)
                Log.d("TransportService", "Transport switched during attempt \u2014 retrying immediately")
                // The transportKind collector aborted the attempt, so the loop retries at once and
                // picks up the new kind at its top.
                backoffMs = RECONNECT_BASE_DELAY_MS
            } else {
                // 모두 실패 — 설정이 바뀌거나 백오프가 끝날 때까지 대기 후 재시도
                Log.e("TransportService", "All transports failed (${kinds.joinToString("+")})")
                // Shows the current wait, for example 4 s after the second consecutive failure.
                sendNotification("PC를 찾지 못함 — ${backoffMs / 1000}초 후 다시 시도")
                val version = settingsVersion.value
                // Waits up to backoffMs but returns early when settingsVersion changes. Either way
                // the delay then doubles up to RECONNECT_MAX_DELAY_MS, so 32 s becomes 60 s, not
                // 64 s.
                withTimeoutOrNull(backoffMs) {
                    settingsVersion.first { it != version }
                }
                backoffMs = (backoffMs * 2).coerceAtMost(RECONNECT_MAX_DELAY_MS)
            }
        }
    }

    /**
     * Pings every HEARTBEAT_INTERVAL_MS while linkUp holds and closes the transport after
     * PONG_TIMEOUT_COUNT ticks on which the last pong is more than three intervals (45 s) old.
     * With no pong after connect, the third counting tick lands roughly 75 to 90 s in, depending
     * on scheduling drift.
     */
    private fun startHeartbeat() {
        heartbeatJob?.cancel()
        heartbeatJob = scope.launch {
            var timeoutCount = 0
            // Missed ticks accumulate for the whole session; a later pong does not reset
            // timeoutCount.
            while (linkUp) {
                delay(HEARTBEAT_INTERVAL_MS)
                // Rechecked after the sleep because the session may have ended during it.
                if (!linkUp) break
                val elapsed = System.currentTimeMillis() - lastPongTime
                if (elapsed > HEARTBEAT_INTERVAL_MS * 3) {
                    timeoutCount++
                    if (timeoutCount >= PONG_TIMEOUT_COUNT) {
                        Log.w("TransportService", "Heartbeat timeout, closing socket to trigger reconnect")
                        // Cleared before disconnecting so nothing treats the link as usable while
                        // it unwinds; the disconnect is what makes receiveLoop return in
                        // connectionLoop.
                        linkUp = false
                        isConnected = false
                        transport?.disconnect()
                        break
                    }
                }
                // A ping goes out on every tick, including ticks counted as misses.
                transport?.send(PingMessage(id = UUID.randomUUID().toString()))
            }
        }
    }

    /**
     * Dispatches each message from the receive loop by type. Authentication runs HelloAck, then
     * either AuthResult directly or PairChallenge and PairResult first; anything unmatched is only
     * logged.
     */
    internal fun handleIncomingMessage(message: Message) {
        when (message) {
            is PongMessage -> {
                lastPongTime = System.currentTimeMillis()
            }

            is HelloAckMessage -> {
                // A missing version is logged as older than 0.8, while checkVersionCompat treats
                // it as 0.0.0.
                val pcVer = message.pcVersion ?: "<0.8"
                ActivityLog.add(
                    "프로토콜",
                    "인사 응답: ${message.pcName} v$pcVer (앱 v$APP_VERSION)"
                )
                pcNameFlow.value = message.pcName
                sessionPcName = message.pcName
                // Recomputed on every hello ack, so a compatible PC also clears a notice left by
                // an earlier one.
                val notice = checkVersionCompat(message)
                updateNoticeFlow.value = notice
                val id = message.pcId
                val nonce = message.pcNonce
                // Without both values neither sendAuth nor handleAuthResult can proceed, so the
                // session stays linked but never sets isConnected.
                if (id == null || nonce == null) {
                    ActivityLog.add("보안", "PC 프로그램이 기기 승인을 지원하지 않음 (업데이트 필요)", ErrorCodes.PC_APP_OUTDATED)
                    return
                }
                pcId = id
                pcNonce = nonce
                // A stored key for this pcId means the phone proves the existing trust; otherwise
                // the key exchange starts.
                if (
                    PairingStore.keyFor(this, id) != null
                ) {
                    sendAuth()
                } else {
                    startPairing()
                }
            }

            is AuthResultMessage -> handleAuthResult(message)

            is PairChallengeMessage -> {
                // PC가 키 교환 공개키를 보냄
                val session = pairSession ?: return
                // A challenge with no pairing session in progress is ignored above; a public key
                // that fails agreement ends pairing and latches pairingHalted.
                val agreed = runCatching { session.agree(message.publicKey) }
                if (agreed.isFailure) {
                    failPairing(
                        "PC가 보낸 승인 정보가 올바르지 않습니다",
                        ErrorCodes.PAIR_FAILED
                    )
                    return
                }
                // agree yields the shared key and a confirmation code; the code is shown so the
                // user can match it against the PC screen.
                val (key, code) = agreed.getOrThrow()
                // 키는 바로 저장하지 않고 보관 ↔ PC가 확인을 눌러야 저장
                pendingPairKey = key
                pairingFlow.value = PairingState.Confirm(sessionPcName ?: "PC", code)
                sendNotification("PC 화면에서 연결을 허용하세요 (확인 숫자 $code)")
            }

            is PairResultMessage -> {
                // Success needs a held key and a known pcId; an ok result without them takes the
                // failure branch and is reported using message.error.
                val key = pendingPairKey
                val id = pcId
                if (message.ok && key != null && id != null) {
                    // PC가 이 폰을 허용함 — 키 저장
                    PairingStore.saveKey(this, id, key)
                    key.fill(0); pendingPairKey = null; pairSession = null
                    pairingFlow.value = null
                    ActivityLog.add("보안", "${sessionPcName ?: "PC"}에서 이 폰을 허용함")
                    sendAuth()   // 방금 만든 신뢰 위로 바로 접속
                } else {
                    // PC가 보낸 실패 사유별 안내
                    val (text, code) = when (message.error) {
                        "rejected" -> "PC에서 연결을 거부했습니다" to ErrorCodes.PAIR_REJECTED
                        "timeout" -> "PC에서 1분 안에 허용하지 않았습니다" to ErrorCodes.PAIR_TIMEOUT
                        "busy" -> "PC에서 다른 기기의 승인 요청을 처리하는 중입니다" to ErrorCodes.PAIR_FAILED
                        else -> "PC 승인에 실패했습니다 (${message.error})" to ErrorCodes.PAIR_FAILED
                    }
                    // Every failure reason, busy included, latches pairingHalted, so the phone
                    // waits for a user retry instead of reconnecting.
                    failPairing(text, code)
                }
            }

            is TargetsResultMessage -> {
                Log.d("TransportService", "Received ${message.targets.size} PC targets")
                // Replaces the list; ACTION_REQUEST_TARGETS sets it to null first, so a non-null
                // value means a reply arrived.
                targetsFlow.value = message.targets
            }

            is StatusUpdateMessage -> {
                statusFlow.value = message
            }

            is IconResultMessage -> {
                // An absent or undecodable PNG yields null, and the stored icon is left unchanged.
                val iconBytes = message.png?.let {
                    runCatching { Base64.decode(it, Base64.DEFAULT) }.getOrNull()
                }
                Log.d("TransportService", "Icon for ${message.identifier}: ${iconBytes?.size ?: 0} bytes")
                if (iconBytes != null) {
                    // The database write runs on the IO dispatcher, off the thread that delivered
                    // the message.
                    scope.launch(Dispatchers.IO) {
                        val db = ConnectDatabase.get(this@TransportService)
                        db.shortcutDao().updateIcon(message.identifier, iconBytes)
                    }
                }
            }

            is LaunchResultMessage -> {
                Log.d("TransportService", "Launch result: ok=${message.ok} error=${message.error}")
                // Only failures reach the activity log and an alert; unmapped and disallowed
                // identifiers map to LAUNCH_NOT_FOUND and every other error to LAUNCH_FAILED.
                if (!message.ok) {
                    val (text, code) = when (message.error) {
                        "unmapped_identifier" -> "PC에 해당 프로그램이 없습니다 (바로가기를 다시 추가하세요)" to ErrorCodes.LAUNCH_NOT_FOUND
                        "not_allowed" -> "PC의 시작 메뉴에 없는 프로그램이라 실행할 수 없습니다 (바로가기를 다시 추가하세요)" to ErrorCodes.LAUNCH_NOT_FOUND
                        "launch_failed" -> "PC에서 프로그램 실행에 실패했습니다" to ErrorCodes.LAUNCH_FAILED
                        else -> "실행 실패: ${message.error}" to ErrorCodes.LAUNCH_FAILED
                    }
                    ActivityLog.add("실행", text, code)
                    AppAlerts.show(
                        this,
                        "프로그램을 실행하지 못했습니다",
                        text,
                        code
                    )
                }
            }

            is MacroResultMessage -> {
                Log.d("TransportService", "Macro result: ok=${message.ok} error=${message.error}")
                // Unlike launch errors, macro errors are not mapped; the raw error text is shown.
                if (!message.ok) {
                    ActivityLog.add("매크로", "매크로 실패: ${message.error}", ErrorCodes.MACRO_FAILED)
                    AppAlerts.show(
                        this,
                        "매크로를 실행하지 못했습니다",
                        "PC에서 실패했습니다: ${message.error}",
                        ErrorCodes.MACRO_FAILED
                    )
                }
            }

            else -> Log.d("TransportService", "Received: $message")
        }
    }

    /** 저장된 신뢰 키로 접속 증명을 보낸다. 키가 없으면 페어링부터 시작. */
    private fun sendAuth() {
        // Returns without sending when pcId or either nonce is missing, and falls back to pairing
        // if no key is stored for this PC.
        val id = pcId ?: return
        val key = PairingStore.keyFor(this, id) ?: run {
            startPairing()
            return
        }
        val deviceId = PairingStore.deviceId(this)
        // The phone signs with the "phone" label, while handleAuthResult checks the PC's reply
        // under "pc" over the same key, nonces and deviceId, so the two directions use different
        // labels.
        val proof = PairingCrypto.proof(
            key, "phone", pcNonce ?: return, phoneNonce ?: return, deviceId
        )
        scope.launch { transport?.send(AuthMessage(deviceId = deviceId, proof = proof)) }
    }

    /** 미등록(또는 사용자가 허용 요청)이면 페어링 절차를 시작한다. */
    private fun startPairing() {
        // Each call creates a new key-agreement session, replacing any earlier one, and sends its
        // public key; a PairChallengeMessage is acted on only while pairSession holds a session.
        val session = PairingCrypto.Session()
        pairSession = session
        pairingFlow.value = PairingState.Requesting(sessionPcName ?: "PC")
        ActivityLog.add("보안", "${sessionPcName ?: "PC"}에 연결 허용 요청")
        scope.launch {
            transport?.send(
                PairRequestMessage(
                    deviceId = PairingStore.deviceId(this@TransportService),
                    deviceName = PairingStore.deviceName(this@TransportService),
                    publicKey = session.publicKeyB64
                )
            )
        }
    }

    /**
     * Abandons the current pairing attempt without latching pairingHalted or disconnecting, unlike
     * failPairing; reached when the user rejects the confirmation code.
     */
    private fun dropPairing() {
        pendingPairKey?.fill(0); pendingPairKey = null; pairSession = null
        pairingFlow.value = null
    }

    /**
     * 페어링이 명확히 실패함을 사용자에게 안내한다.
     */
    private fun failPairing(message: String, code: String) {
        // Stores a Failed state, which connectionLoop keeps through its reset, so the notice stays
        // until dismissPairingFailure or retryPairing clears it.
        pendingPairKey?.fill(0); pendingPairKey = null; pairSession = null
        pairingFlow.value = PairingState.Failed(sessionPcName ?: "PC", message, code)
        ActivityLog.add("보안", message, code)
        // 이 실패는 재연결로 풀리지 않는다. 여기서 소켓을 끊어야 receiveLoop가 끝나고, 연결 루프가
        // 그 시점에 래치를 보고 대기한다.
        pairingHalted = true
        scope.launch { transport?.disconnect() }
    }

    /**
     * A refusal is sorted by error code; on success the PC's own proof must also match before the
     * link is trusted.
     */
    private fun handleAuthResult(message: AuthResultMessage) {
        // Without a pcId from the hello ack the result is ignored entirely.
        val id = pcId ?: return
        if (!message.ok) {
            when (message.error) {
                "auth_required" -> {
                    Log.w("TransportService", "Command sent before authentication (ignored)")
                }
                "unknown_device", "bad_proof" -> {
                    // PC가 이 폰을 잊었거나 서로 모름 ↔ 기억을 비우고 승인을 새로 요청
                    ActivityLog.add(
                        "보안",
                        "PC가 이 폰을 모름 (${message.error}) — 다시 승인 요청"
                    )
                    // Dropping the stored key makes a later hello ack from this PC start pairing
                    // instead of retrying the rejected key.
                    PairingStore.forget(this, id)
                    startPairing()
                }
                else -> {
                    Log.w("TransportService", "Auth failed: ${message.error}")
                }
            }
            return
        }
        // PC도 같은 키를 가졌는지 PC의 증명으로 확인
        val expected = PairingStore.keyFor(this, id)?.let {
            PairingCrypto.proof(it, "pc", pcNonce ?: "", phoneNonce ?: "", PairingStore.deviceId(this))
        }
        if (expected != null && PairingCrypto.proofEquals(expected, message.pcProof)) {
            // Wake-on-LAN details are remembered only when the PC reported a MAC address; a
            // missing wakeNicWireless counts as false and missing warnings as an empty list.
            message.macAddress?.let { mac ->
                WakeOnLan.remember(
                    this,
                    WakePc(
                        sessionPcName ?: "PC",
                        mac,
                        message.broadcastAddress,
                        message.wakeNicWireless == true,
                        message.wakeWarnings ?: emptyList()
                    )
                )
            }
            onAuthenticated()
            return
        }
        ActivityLog.add(
            "보안",
            "PC의 인증 증명이 맞지 않아 연결을 끊음 (가짜 PC 의심)",
            ErrorCodes.AUTH_PC_INVALID
        )
        AppAlerts.show(
            this,
            "PC 인증 실패",
            "연결된 PC가 이 폰을 허용한 PC가 아닌 것 같아 연결을 끊었습니다. 같은 네트워크에 같은 이름의 낯선 기기가 있는지 확인하세요.",
            ErrorCodes.AUTH_PC_INVALID
        )
        // Disconnecting ends the receive loop without setting pairingHalted, so connectionLoop
        // reconnects right away with normal handling.
        scope.launch { transport?.disconnect() }
    }

    /**
     * Marks the session usable and records the PC as the last one, then drains the launch queue
     * and resubscribes to status on scope, and on IO requests icons for shortcuts that lack one.
     */
    private fun onAuthenticated() {
        // Does nothing if the link dropped before the proof was checked.
        val client = transport ?: return
        isConnected = true
        connectedFlow.value = true
        pairingFlow.value = null   // 인증 성공 = 연결 작업 종료 (페어링 카드 정리)
        // The connected address is stored for Bluetooth; for Wi-Fi null is passed.
        pcId?.let { id ->
            ConnectionSettings.rememberLastPc(
                this,
                id,
                sessionPcName ?: client.connectedName ?: "PC",
                if (client.kind == ConnectionSettings.KIND_BLUETOOTH) client.connectedAddress else null
            )
        }
        val via = if (client.kind == ConnectionSettings.KIND_WIFI) "Wi-Fi" else "Bluetooth"
        val name = sessionPcName ?: client.connectedName ?: "PC"
        ActivityLog.add("연결", "${name}에 연결됨 ($via, 인증됨)")
        sendNotification("${name}에 연결됨 ($via)")

        scope.launch {
            while (pendingLaunches.isNotEmpty()) {
                val launch = pendingLaunches.removeFirst()
                // Entries queued more than 60 s before the flush are discarded: flushing at 75 s
                // drops one queued at 10 s and sends one queued at 30 s.
                if (System.currentTimeMillis() - launch.time < PENDING_LAUNCH_TTL_MS) {
                    // isConnected is already true here, so sendLaunch sends instead of
                    // re-queueing.
                    sendLaunch(launch.identifier, launch.label)
                }
            }
            if (statusSubscribed) {
                client.send(StatusSubscribeMessage(id = STATUS_SUBSCRIPTION_ID))
            }
        }

        // 연결 직후 아이콘이 없는 항목의 아이콘을 요청한다. DB 접근은 IO 디스패처에서 수행한다.
        scope.launch(Dispatchers.IO) {
            val db = ConnectDatabase.get(this@TransportService)
            // Requests go out one at a time and stop once the session is no longer authenticated;
            // the IconResultMessage branch stores the replies.
            val missing = db.shortcutDao().identifiersWithoutIcon()
            for (identifier in missing) {
                if (!isConnected) break
                client.send(
                    GetIconMessage(
                        id = UUID.randomUUID().toString(),
                        identifier = identifier
                    )
                )
            }
        }
    }

    /** 폰 버전 ↔ PC가 알려준 min_phone_version, PC 버전 ↔ MIN_PC_VERSION을 비교해
     *  업데이트 안내를 정한다. 폰 쪽 안내가 우선. */
    private fun checkVersionCompat(ack: HelloAckMessage): UpdateNotice? {
        // The PC version defaults to 0.0.0 when absent, so such a PC gets the PC-side notice
        // unless the phone is outdated.
        val pcVersion = ack.pcVersion ?: "0.0.0"
        // The PC can force either verdict through updateRequired; otherwise the phone is outdated
        // only if minPhoneVersion is present and APP_VERSION compares below it.
        val phoneOutdated =
            ack.updateRequired == "phone" ||
                (ack.minPhoneVersion?.let { VersionCompat.compare(APP_VERSION, it) < 0 } == true)
        val pcOutdated =
            ack.updateRequired == "pc" ||
                VersionCompat.compare(pcVersion, MIN_PC_VERSION) < 0
        // The phone notice wins when both sides are outdated; its requiredVersion falls back to
        // the PC's version when no minimum was sent.
        return when {
            phoneOutdated -> UpdateNotice(
                side = "phone",
                pcVersion = pcVersion,
                appVersion = APP_VERSION,
                requiredVersion = ack.minPhoneVersion ?: pcVersion
            )
            pcOutdated -> UpdateNotice(
                side = "pc",
                pcVersion = pcVersion,
                appVersion = APP_VERSION,
                requiredVersion = MIN_PC_VERSION
            )
            else -> null
        }
    }

    /**
     * Each action is a one-shot request from other components, and the sending work is launched on
     * scope; START_STICKY asks the system to recreate the service if it is killed.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            ACTION_REQUEST_TARGETS -> {
                scope.launch {
                    // Cleared even when not connected, so observers see the list as pending until
                    // a TargetsResultMessage arrives.
                    targetsFlow.value = null
                    if (isConnected) {
                        transport?.send(ListTargetsMessage(id = UUID.randomUUID().toString()))
                    }
                }
            }
            ACTION_ENQUEUE_LAUNCH -> {
                val packageName = intent.getStringExtra(EXTRA_PACKAGE_NAME)
                val label = intent.getStringExtra(EXTRA_LABEL)
                // Missing or empty identifiers are ignored; otherwise sendLaunch either sends or
                // queues.
                if (!packageName.isNullOrEmpty()) {
                    scope.launch {
                        sendLaunch(packageName, label)
                    }
                }
            }
            ACTION_REQUEST_ICON -> {
                val packageName = intent.getStringExtra(EXTRA_PACKAGE_NAME)
                // Icon requests are dropped, not queued, while unauthenticated; onAuthenticated
                // later requests every missing icon.
                if (!packageName.isNullOrEmpty() && isConnected) {
                    scope.launch {
                        transport?.send(GetIconMessage(id = UUID.randomUUID().toString(), identifier = packageName))
                    }
                }
            }
            ACTION_STATUS_SUBSCRIBE -> {
                // Set before the send, so a subscription made while disconnected still takes
                // effect after the next authentication.
                statusSubscribed = true
                scope.launch {
                    if (isConnected) {
                        transport?.send(StatusSubscribeMessage(id = STATUS_SUBSCRIPTION_ID))
                    }
                }
            }
            ACTION_STATUS_UNSUBSCRIBE -> {
                statusSubscribed = false
                // Cleared at once so the UI stops showing old status even when the unsubscribe
                // cannot be sent.
                statusFlow.value = null
                scope.launch {
                    if (isConnected) {
                        transport?.send(StatusUnsubscribeMessage(id = STATUS_SUBSCRIPTION_ID))
                    }
                }
            }
            ACTION_SEND_MACRO -> {
                val action = intent.getStringExtra(EXTRA_MACRO_ACTION)
                // Null when the extra is absent, so an explicit 0 and no amount stay distinct in
                // the MacroMessage.
                val amount = if (intent.hasExtra(EXTRA_MACRO_AMOUNT)) {
                    intent.getIntExtra(EXTRA_MACRO_AMOUNT, 0)
                } else {
                    null
                }
                if (!action.isNullOrEmpty()) {
                    scope.launch {
                        if (isConnected) {
                            transport?.send(
                                MacroMessage(
                                    id = UUID.randomUUID().toString(),
                                    action = action,
                                    amount = amount
                                )
                            )
                        } else {
                            // Macros are not queued like launches; the user is told right away
                            // instead.
                            AppAlerts.show(
                                this@TransportService,
                                "PC에 연결되어 있지 않습니다",
                                "PC의 Connect Companion이 켜져 있는지, 같은 Wi-Fi(또는 Bluetooth)인지 확인하세요."
                            )
                        }
                    }
                }
            }
        }
        return START_STICKY
    }

    /**
     * When unauthenticated it queues and shows a toast instead of sending; every call adds its own
     * entry, so repeated taps while connecting each launch later.
     */
    private suspend fun sendLaunch(packageName: String, label: String? = null) {
        if (!isConnected) {
            // 연결(인증)되면 onAuthenticated에서 큐를 소비한다
            pendingLaunches.addLast(PendingLaunch(packageName, label, System.currentTimeMillis()))
            Toast.makeText(
                this,
                "PC 연결 중... 연결되면 실행됩니다",
                Toast.LENGTH_SHORT
            ).show()
            return
        }
        // The label falls back to the identifier for both the message and the toast.
        val displayName = label ?: packageName
        transport?.send(LaunchMessage(
            id = UUID.randomUUID().toString(),
            identifier = packageName,
            label = displayName
        ))
        Toast.makeText(
            this,
            "PC에서 $displayName 실행 중...",
            Toast.LENGTH_SHORT
        ).show()
    }

    /**
     * Bound clients reach this instance directly through LocalBinder.getService.
     */
    override fun onBind(intent: Intent?): IBinder = binder

    override fun onDestroy() {
        // Avoids clearing a newer instance that has already registered itself.
        if (running === this) running = null
        // Cancelling scope stops the collectors, the connection loop and any pending sends.
        scope.cancel()
        heartbeatJob?.cancel()
        // disconnect는 일시중단 함수 — scope는 이미 취소됐으므로 별도 CoroutineScope로 1회 수행
        transport?.let { t -> CoroutineScope(Dispatchers.IO).launch { runCatching { t.disconnect() } } }
        super.onDestroy()
    }

    inner class LocalBinder : Binder() {
        fun getService(): TransportService = this@TransportService
    }

    private fun createNotificationChannel() {
        // Low importance keeps the ongoing status notification quiet.
        val channel = NotificationChannel(
            NOTIFICATION_CHANNEL_ID,
            getString(R.string.transport_service_notification_channel_name),
            NotificationManager.IMPORTANCE_LOW
        ).apply {
            description = getString(R.string.transport_service_notification_channel_desc)
        }
        val notificationManager = getSystemService(NotificationManager::class.java)
        notificationManager.createNotificationChannel(channel)
    }

    private fun createNotification(text: String): Notification {
        val intent = Intent(this, MainActivity::class.java)
        // Tapping the notification opens MainActivity; request code 0 with FLAG_UPDATE_CURRENT
        // reuses one PendingIntent across updates.
        val pendingIntent = PendingIntent.getActivity(
            this, 0, intent, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        return NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID)
            .setContentTitle(getString(R.string.transport_service_notification_title))
            .setContentText(text)
            .setSmallIcon(android.R.drawable.ic_dialog_info)
            .setContentIntent(pendingIntent)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .setOngoing(true)
            .build()
    }

    /**
     * Reuses NOTIFICATION_ID, so each call replaces the foreground notification's text instead of
     * posting a new one.
     */
    internal fun sendNotification(text: String) {
        val manager = getSystemService(NotificationManager::class.java)
        manager.notify(NOTIFICATION_ID, createNotification(text))
    }

    /**
     * Process-wide state: UI code reads these flows and calls these helpers without binding, so
     * they outlive any single service instance.
     */
    companion object {
        const val ACTION_ENQUEUE_LAUNCH = "com.qualarex.connect.action.ENQUEUE_LAUNCH"
        const val ACTION_REQUEST_ICON = "com.qualarex.connect.action.REQUEST_ICON"
        const val ACTION_REQUEST_TARGETS = "com.qualarex.connect.action.REQUEST_TARGETS"
        const val ACTION_SEND_MACRO = "com.qualarex.connect.action.SEND_MACRO"
        const val ACTION_STATUS_SUBSCRIBE = "com.qualarex.connect.action.STATUS_SUBSCRIBE"
        const val ACTION_STATUS_UNSUBSCRIBE = "com.qualarex.connect.action.STATUS_UNSUBSCRIBE"

        const val EXTRA_LABEL = "label"
        const val EXTRA_MACRO_ACTION = "macro_action"
        const val EXTRA_MACRO_AMOUNT = "macro_amount"
        const val EXTRA_PACKAGE_NAME = "package_name"

        val statusFlow = MutableStateFlow<StatusUpdateMessage?>(null)
        /**
         * Null means no list is loaded yet or a request is pending.
         */
        val targetsFlow = MutableStateFlow<List<TargetInfo>?>(null)
        val connectedFlow = MutableStateFlow(false)
        // 페어링 UI 상태: null=일 없음 / Requesting=PC 허용 대기 / Confirm=코드 확인 대기 / Failed=실패 안내
        val pairingFlow = MutableStateFlow<PairingState?>(null)
        /** 페어링 재시도 요청마다 증가 — 멈춰 있던 연결 루프를 깨운다 */
        private val pairingRetrySignal = MutableStateFlow(0)
        val connectingFlow = MutableStateFlow(false)   // 연결 시도 중 = Connecting
        val connectionKindFlow = MutableStateFlow<String?>(null)   // 현재 연결된 전송 방식
        /**
         * Non-null while the PC choice dialog should be shown.
         */
        val pcChoiceFlow = MutableStateFlow<List<PcCandidate>?>(null)
        /** PC 선택 대화상자 열기 (닫기로 숨긴 뒤 재오픈용 — 마지막으로 본 모호한 후보) */
        fun reopenPcChoice() {
            if (lastCandidates.isNotEmpty()) pcChoiceFlow.value = lastCandidates
        }
        /**
         * Written by connectionLoop; connectTo and reopenPcChoice read the last ambiguous set from
         * here.
         */
        @Volatile var lastCandidates: List<PcCandidate> = emptyList()
            private set
        val pcNameFlow = MutableStateFlow<String?>(null)

        /** 실패 안내를 지우고 멈춰 있던 페어링을 다시 시도한다 */
        fun retryPairing() {
            pairingFlow.value = null
            // Bumps the counter that connectionLoop polls while pairingHalted is set, releasing
            // its wait.
            pairingRetrySignal.value++
        }

        /** 실행 중인 서비스 (페어링 결정을 전달할 곳) */
        @Volatile private var running: TransportService? = null

        /** 사용자가 PC 선택 창에서 고른 PC로 연결한다. 선택 창은 닫힌다. */
        fun connectTo(id: String) {
            // An id not among the last candidates changes no setting; the dialog still closes.
            lastCandidates.firstOrNull { it.id == id }?.let(ConnectionSettings::choosePc)
            pcChoiceFlow.value = null
        }

        /** 확인 숫자 창의 결정. 거부하면 이번 페어링의 키와 세션을 버리고 페어링 상태를 지운다. */
        fun decidePairing(accept: Boolean) {
            // Only rejection acts here; accepting leaves the pending key in place until the PC's
            // PairResultMessage decides.
            if (!accept) running?.dropPairing()
        }

        /** 페어링 실패 안내만 닫는다 */
        fun dismissPairingFailure() {
            // Leaves Requesting and Confirm states untouched.
            if (pairingFlow.value is PairingState.Failed) pairingFlow.value = null
        }

        private const val APP_VERSION = BuildConfig.VERSION_NAME
        /**
         * PCs reporting a lower version get an update notice, but the connection still proceeds.
         */
        private const val MIN_PC_VERSION = "0.9.36"
        /** 폰 또는 PC 업데이트 필요 안내 */
        val updateNoticeFlow = MutableStateFlow<UpdateNotice?>(null)
        private const val NOTIFICATION_CHANNEL_ID = "connect_transport"
        private const val NOTIFICATION_ID = 1

        /**
         * One ping every 15 s; a pong older than three intervals, 45 s, marks a tick as missed.
         */
        private const val HEARTBEAT_INTERVAL_MS = 15000L
        private const val PONG_TIMEOUT_COUNT = 3   // 45초 넘게 무응답인 확인이 누적 3회면 재연결
        /**
         * Queued launches expire one minute after they were requested.
         */
        private const val PENDING_LAUNCH_TTL_MS = 60000L

        /**
         * Starting point of connectionLoop's doubling backoff; the next constant is its cap.
         */
        private const val RECONNECT_BASE_DELAY_MS = 2000L
        private const val RECONNECT_MAX_DELAY_MS = 60000L

        /**
         * Fixed id shared by the subscribe and unsubscribe messages, so both address the same
         * subscription.
         */
        private const val STATUS_SUBSCRIPTION_ID = "status"
    }
}
