/*
 * Hosts the app's single Compose screen and starts the background transport service. onCreate sets
 * up global state, crash reporting and runtime permissions before it sets the content.
 * ConnectAppRoot stacks the navigation shell under four dialogs. Three of those dialogs watch
 * TransportService flows and draw nothing while their flow holds null. Closing a dialog usually
 * means writing null back into the same flow. AppNavigation switches between a side rail and a
 * bottom bar depending on the screen shape, and it hides both on routes that are not tabs, such as
 * onboarding.
 */
package com.qualarex.connect

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.net.Uri
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Build
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationRail
import androidx.compose.material3.NavigationRailItem
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import com.qualarex.connect.protocol.ErrorCodes
import com.qualarex.connect.report.BugReporter
import com.qualarex.connect.transport.ConnectionSettings
import com.qualarex.connect.transport.PairingState
import com.qualarex.connect.transport.TransportService
import com.qualarex.connect.ui.common.AppAlertDialog
import com.qualarex.connect.ui.common.AppAlerts
import com.qualarex.connect.ui.theme.ConnectTheme
import kotlinx.coroutines.launch

class MainActivity : ComponentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Set before anything else, because later code reads AppDeps.context without a Context of
        // its own, for example the cancel path of the pairing dialog.
        AppDeps.context = applicationContext
        enableEdgeToEdge()
        // The handler is installed before any pending crash is sent. The send runs in
        // lifecycleScope, so it is cancelled if the activity is destroyed before it finishes.
        BugReporter.installCrashHandler(this)
        if (BugReporter.isAvailable(this)) {
            lifecycleScope.launch { BugReporter.flushPendingCrash(this@MainActivity) }
        }
        // The transport service is started from inside this call. It starts at once if nothing is
        // missing, and otherwise only after the permission dialog returns.
        requestRuntimePermissions()
        setContent { ConnectTheme { ConnectAppRoot() } }
    }

    override fun onStart() {
        super.onStart()
        // AppAlerts is told whether the UI is in the foreground. onStop clears the flag before
        // calling super.
        AppAlerts.setUiVisible(true)
    }

    override fun onStop() {
        AppAlerts.setUiVisible(false)
        super.onStop()
    }

    /**
     * Builds the list of runtime permissions that exist on this API level and drops those already
     * granted. On API 30 the list is empty, so the service starts straight away. On API 33 with
     * Bluetooth already allowed, only POST_NOTIFICATIONS is requested.
     */
    private fun requestRuntimePermissions() {
        val wanted = buildList {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) add(Manifest.permission.BLUETOOTH_CONNECT)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) add(Manifest.permission.POST_NOTIFICATIONS)
        }.filter { ContextCompat.checkSelfPermission(this, it) != PackageManager.PERMISSION_GRANTED }

        if (wanted.isNotEmpty()) {
            permissionLauncher.launch(wanted.toTypedArray())
        } else {
            startTransportService()
        }
    }

    /**
     * Registered as a property initializer, so registration happens during construction, before
     * the activity is started, as registerForActivityResult requires.
     */
    private val permissionLauncher = registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { results ->
        // BLUETOOTH_CONNECT 결과만 확인한다 (요청하지 않았으면 허용된 것으로 본다)
        val btGranted = results[Manifest.permission.BLUETOOTH_CONNECT] ?: true
        // 권한 결과와 관계없이 서비스는 시작
        startTransportService()
        // The alert appears only when Bluetooth was refused and Bluetooth is the chosen transport.
        // A Wi-Fi user who refuses the permission sees nothing. When only notifications were asked
        // for, the Bluetooth key is absent and counts as granted.
        if (!btGranted && ConnectionSettings.transportKind.value == ConnectionSettings.KIND_BLUETOOTH) {
            AppAlerts.show(
                this,
                "Bluetooth 권한이 필요합니다",
                "Bluetooth로 PC에 연결하려면 '근처 기기' 권한이 필요합니다. " +
                    "휴대폰 설정 → 애플리케이션 → Connect → 권한에서 허용하거나, " +
                    "Connect 설정에서 연결 방식을 Wi-Fi로 바꾸세요.",
                ErrorCodes.BT_NO_PERMISSION,
            )
        }
    }

    private fun startTransportService() {
        // ContextCompat starts a foreground service on API 26 and later, and a plain service on
        // older versions.
        ContextCompat.startForegroundService(this, Intent(this, TransportService::class.java))
    }
}

/** A bottom bar (or rail) entry: its route, its label and its icon. */
internal data class Tab(val route: String, val label: String, val icon: ImageVector)

/** The whole app: navigation, and the dialogs that any screen may raise. */
@Composable
fun ConnectAppRoot() {
    /**
     * Navigation is composed first. The dialogs that follow only appear when their source has
     * something to show.
     */
    AppNavigation()
    PcChoiceDialog()
    PairingDialog()
    UpdateNoticeDialog()
    AppAlertDialog()
}

/**
 * The order of this list is the order of the bar or rail items. Its routes also decide when the
 * bars are visible: any route not listed here hides them.
 */
internal val tabs = listOf(
    Tab("shortcuts", "바로가기", Icons.Default.Home),
    Tab("macros", "매크로", Icons.Default.Build),
    Tab("status", "상태", Icons.Default.Info),
    Tab("settings", "설정", Icons.Default.Settings)
)

/**
 * Shown while pcChoiceFlow holds a list. Cancel, or dismissing the dialog, writes null back to the
 * flow. "연결" hands the selected id to TransportService.connectTo and does not itself clear the
 * flow.
 */
@Composable
private fun PcChoiceDialog() {
    val context = LocalContext.current
    val candidates by TransportService.pcChoiceFlow.collectAsState(initial = null)
    val list = candidates ?: return // null이면 선택 창을 띄우지 않는다
    // Keyed on the list, so every new candidate list resets the selection to its first entry. An
    // empty list leaves null, which disables "연결".
    val selectedId = remember(list) { mutableStateOf(list.firstOrNull()?.id) }
    // The transport label is taken only from the first candidate. Any kind other than Wi-Fi is
    // shown as Bluetooth.
    val via = if (list.firstOrNull()?.kind == ConnectionSettings.KIND_WIFI) "Wi-Fi" else "Bluetooth"
    AlertDialog(
        onDismissRequest = {
            TransportService.pcChoiceFlow.value = null
        },
        confirmButton = {
            TextButton(
                enabled = selectedId.value != null,
                onClick = { selectedId.value?.let { TransportService.connectTo(it) } }
            ) { Text("연결") }
        },
        dismissButton = {
            TextButton(onClick = { TransportService.pcChoiceFlow.value = null }) { Text("취소") }
        },
        title = { Text("PC 선택") },
        text = {
            Column {
                Text(
                    "${via}에서 Connect Companion이 실행 중인 PC가 ${list.size}대 있습니다. 연결할 PC를 고르세요.",
                    style = MaterialTheme.typography.bodyMedium
                )
                Spacer(Modifier.height(8.dp))
                list.forEach { pc ->
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clickable { selectedId.value = pc.id }
                            .padding(vertical = 6.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        RadioButton(
                            selected = selectedId.value == pc.id,
                            onClick = { selectedId.value = pc.id }
                        )
                        Column {
                            // With candidates named "Desk", "Desk" and "Lab", both Desk rows also
                            // show their id underneath, and Lab shows only its name.
                            Text(pc.name, style = MaterialTheme.typography.bodyLarge)
                            // 이름만으론 구분이 안 되면 고유 식별자를 함께 보여준다.
                            if (list.count { it.name == pc.name } > 1) {
                                Text(pc.id, style = MaterialTheme.typography.bodySmall)
                            }
                        }
                    }
                }
            }
        }
    )
}

@Composable
private fun PairingDialog() {
    // A null state renders nothing. Each PairingState subclass below gets its own dialog, and any
    // other state also renders nothing.
    val state = TransportService.pairingFlow.collectAsState(initial = null).value ?: return
    // Requesting has no buttons and ignores dismissal. Confirm has no buttons; dismissing it
    // declines the pairing and stops the service. Failed offers a retry, or closing, which clears
    // the flow.
    when (state) {
        is PairingState.Requesting -> AlertDialog(
            onDismissRequest = { /* PC 승인 대기 중에는 닫지 않는다 */ },
            confirmButton = {},
            title = { Text("PC 연결") },
            text = { Text("${state.pcName}에 처음 연결합니다.\nPC 화면에 승인 창이 뜨면 확인해 주세요.") }
        )
        is PairingState.Confirm -> AlertDialog(
            onDismissRequest = {
                TransportService.decidePairing(false)
                // 사용자가 직접 취소하면 세션 연결 시도도 끊는다.
                val appCtx = AppDeps.context
                appCtx.stopService(Intent(appCtx, TransportService::class.java))
            },
            confirmButton = {},
            title = { Text("PC 연결 확인") },
            text = {
                Column {
                    Text("${state.pcName} 화면에 아래와 같은 숫자가 보이면 PC에서 \"허용\"을 누르세요.")
                    Spacer(Modifier.height(16.dp))
                    // Splits the code after the third character, so "482913" is shown as "482
                    // 913". A code of three characters or fewer ends with a trailing space.
                    Text(
                        state.code.take(3) + " " + state.code.drop(3),
                        modifier = Modifier.fillMaxWidth(),
                        textAlign = TextAlign.Center,
                        style = MaterialTheme.typography.displaySmall
                    )
                    Spacer(Modifier.height(16.dp))
                    Text(
                        "숫자가 다르면 허용하지 마세요. 1분 안에 허용하지 않으면 자동으로 취소됩니다.",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall
                    )
                }
            }
        )
        is PairingState.Failed -> AlertDialog(
            onDismissRequest = { TransportService.pairingFlow.value = null },
            confirmButton = {
                TextButton(onClick = { TransportService.retryPairing() }) { Text("다시 요청") }
            },
            dismissButton = {
                TextButton(onClick = { TransportService.pairingFlow.value = null }) { Text("닫기") }
            },
            title = { Text("연결 실패") },
            text = {
                Text(
                    "${state.message}\n\n다시 요청하면 PC 화면에 승인 창이 다시 뜹니다.\n(${state.code})"
                )
            }
        )
        else -> {}
    }
}

@Composable
private fun UpdateNoticeDialog() {
    val context = LocalContext.current
    // Shown while updateNoticeFlow holds a notice. Which of the two dialogs appears depends on
    // which side is outdated.
    val notice by TransportService.updateNoticeFlow.collectAsState(initial = null)
    // 닫은 피어 버전을 기록해 같은 버전으로는 다시 띄우지 않는다.
    val dismissedFor = rememberSaveable { mutableStateOf<String?>(null) }
    val n = notice ?: return
    // Hiding is remembered per PC version. If the user dismissed the notice for "1.2", a later
    // notice for "1.3" shows again. rememberSaveable keeps the value across configuration changes.
    if (dismissedFor.value == n.pcVersion) return
    // "phone" means the app is too old. Any other side value is treated as the PC being too old.
    // The phone dialog ignores outside taps, so only "나중에" hides it.
    if (n.side == "phone") {
        // 앱(폰)이 구버전이면 업데이트 버튼을 보여 준다. '나중에'는 이 피어 버전에 대해서만 숨긴다.
        AlertDialog(
            onDismissRequest = {},
            confirmButton = {
                TextButton(onClick = {
                    val intent = Intent(
                        Intent.ACTION_VIEW,
                        Uri.parse("market://details?id=${context.packageName}")
                    )
                    try {
                        context.startActivity(intent)
                    } catch (_: Exception) {
                        // 스토어 앱이 없으면 아무것도 하지 않는다.
                    }
                }) { Text("업데이트") }
            },
            dismissButton = {
                TextButton(onClick = { dismissedFor.value = n.pcVersion }) { Text("나중에") }
            },
            title = { Text("앱 업데이트 필요") },
            text = {
                Text(
                    "PC의 Connect Companion(v${n.pcVersion})은 앱 v${n.requiredVersion} 이상이 필요합니다.\n"
                        + "현재 앱 버전: v${n.appVersion}\n\n"
                        + "일부 기능이 동작하지 않을 수 있습니다.\n(${ErrorCodes.PHONE_APP_OUTDATED})"
                )
            }
        )
    } else {
        // PC가 구버전이면 PC 업데이트를 안내한다.
        AlertDialog(
            onDismissRequest = { dismissedFor.value = n.pcVersion },
            confirmButton = {
                TextButton(onClick = { dismissedFor.value = n.pcVersion }) { Text("확인") }
            },
            title = { Text("PC 업데이트 필요") },
            text = {
                Text(
                    "PC의 Connect Companion이 구버전입니다 (v${n.pcVersion}). "
                        + "이 앱(v${n.appVersion})은 PC 프로그램 v${n.requiredVersion} 이상이 필요합니다.\n\n"
                        + "PC에서 Connect Companion을 최신 버전으로 업데이트하세요. "
                        + "일부 기능이 동작하지 않을 수 있습니다.\n(${ErrorCodes.PC_APP_OUTDATED})"
                )
            }
        )
    }
}

@Composable
fun AppNavigation() {
    val navController = rememberNavController()
    val navBackStackEntry by navController.currentBackStackEntryAsState()
    val currentRoute = navBackStackEntry?.destination?.route

    // 가로가 충분하면 좌측 레일(NavigationRail), 아니면 하단 NavigationBar.
    val configuration = LocalConfiguration.current
    // A 411dp-wide phone gets the bottom bar in portrait and the rail in landscape. A 600dp-wide
    // screen gets the rail in either orientation.
    val isWide = configuration.orientation ==
        Configuration.ORIENTATION_LANDSCAPE ||
        configuration.screenWidthDp >= 600

    // The bars show only on the four tab routes. Any other destination, such as onboarding, gets
    // the whole screen.
    val showBars = currentRoute in tabs.map { it.route }

    // Tapping the current tab does nothing. launchSingleTop prevents a second copy of the tab on
    // top of the stack, and restoreState asks to bring back any state saved for that route.
    val onTabClick: (Tab) -> Unit = { tab ->
        if (currentRoute != tab.route) {
            navController.navigate(tab.route) {
                launchSingleTop = true
                restoreState = true
            }
        }
    }

    val context = LocalContext.current
    // Read once per composition, so finishing onboarding later does not change this host's start
    // destination.
    val startRoute = remember {
        if (AppPrefs.isOnboardingDone(context)) "shortcuts" else "onboarding"
    }
    // One lambda serves both layouts, so each layout uses the same controller and start route.
    val navHost: @Composable () -> Unit = {
        NavHost(
            navController = navController,
            startDestination = startRoute,
            builder = AppNavigationGraph(navController)
        )
    }

    // The wide layout has no Scaffold, so it applies the safeDrawing insets itself. The narrow
    // branch takes its padding from the Scaffold instead.
    if (isWide) {
        // 가로: 좌측 레일 + 본문 Row.
        Row(
            modifier = Modifier
                .fillMaxSize()
                .windowInsetsPadding(WindowInsets.safeDrawing),
            verticalAlignment = Alignment.Top
        ) {
            if (showBars) {
                NavigationRail {
                    tabs.forEach { tab ->
                        NavigationRailItem(
                            selected = currentRoute == tab.route,
                            onClick = { onTabClick(tab) },
                            icon = { Icon(tab.icon, contentDescription = tab.label) },
                            label = { Text(tab.label) }
                        )
                    }
                }
            }
            Box(modifier = Modifier.fillMaxSize()) {
                navHost()
            }
        }
    } else {
        // 세로: 하단 NavigationBar.
        Scaffold(
            bottomBar = {
                if (showBars) {
                    // Built from the same tabs and selection rule as the rail above, so both
                    // layouts mark the same tab.
                    NavigationBar {
                        tabs.forEach { tab ->
                            NavigationBarItem(
                                icon = { Icon(tab.icon, contentDescription = tab.label) },
                                label = { Text(tab.label) },
                                selected = currentRoute == tab.route,
                                onClick = { onTabClick(tab) }
                            )
                        }
                    }
                }
            }
        ) { padding ->
            Box(modifier = Modifier.fillMaxSize().padding(padding)) {
                navHost()
            }
        }
    }
}
