/*
 * Shows the stored shortcuts as an adaptive grid of tiles followed by a fixed add tile, and lets
 * the user launch a shortcut with a tap, reorder tiles by long-press dragging, and act on one
 * through a dialog menu. The view model's shortcuts flow is copied into a local list that the grid
 * renders. During a drag that list is edited in place and only written back through persistOrder
 * when the drag ends after a slot change. A long press without a slot change opens the action menu
 * instead, and its rename entry hands over to a second dialog, with menuTarget and renameTarget
 * deciding what is shown.
 */
package com.qualarex.connect.ui.grid

import android.graphics.BitmapFactory
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.gestures.detectDragGesturesAfterLongPress
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.toOffset
import androidx.compose.ui.zIndex
import androidx.lifecycle.viewmodel.compose.viewModel
import com.qualarex.connect.data.ShortcutEntity
import com.qualarex.connect.shortcuts.PinShortcutHelper
import com.qualarex.connect.ui.common.ScreenHeader
import com.qualarex.connect.ui.common.screenPadding
import com.qualarex.connect.ui.theme.AppearanceSettings
import kotlin.math.roundToInt

/**
 * Key of the trailing add tile in the lazy grid; it has to differ from every shortcut's key(),
 * because lazy grids reject duplicate keys.
 */
internal const val ADD_TILE_KEY = "__add__"

/**
 * Holds all screen state in remembered locals, so the drag, the menu and the rename dialog all
 * live only as long as this composable stays in composition.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun ShortcutGridScreen(
    onAddClick: () -> Unit,
    viewModel: ShortcutGridViewModel = viewModel(),
) {
    val dbShortcuts by viewModel.shortcuts.collectAsState()
    val context = LocalContext.current
    val haptic = LocalHapticFeedback.current
    // Tile whose action menu is open; null hides the menu dialog. renameTarget works the same way
    // for the rename dialog, and renameText holds the field's text, seeded from the label when
    // renaming starts.
    var menuTarget by remember { mutableStateOf<ShortcutEntity?>(null) }
    var renameTarget by remember { mutableStateOf<ShortcutEntity?>(null) }
    var renameText by remember { mutableStateOf("") }

    // The drag code reads this state's layout info to measure the touched tile and to estimate the
    // column count.
    val gridState = rememberLazyGridState()

    // 드래그 중에만 쓰는 로컬 복사본. 드래그 전에는 dbShortcuts 와 완전히 동일.
    // 드래그가 DB 업데이트로 리셋되어 스냅백되는 것을 막기 위해, 드래그 중일 때는
    // Flow 에서 온 값으로 덮어쓰지 않는다.
    var localOrder by remember { mutableStateOf<List<ShortcutEntity>>(emptyList()) }

    // 드래그 상태
    var draggingKey by remember { mutableStateOf<String?>(null) }
    // Offset of the dragged tile from the slot it currently occupies; it is rebased after every
    // swap, so it never grows past about half a tile.
    var draggedDistance by remember { mutableStateOf(Offset.Zero) }  // 손가락 이동 거리
    var dragStartSlotOffset by remember { mutableStateOf(Offset.Zero) } // 드래그 시작 아이템 원래 화면위치
    var currentSlotOffset by remember { mutableStateOf(Offset.Zero) }   // 교환 후 실제 점유 슬롯
    var draggingItemSize by remember { mutableStateOf(IntSize.Zero) }
    // Set once a drag has crossed into a neighbouring slot; it decides between persisting and
    // opening the menu at drag end, and it blocks the click.
    var dragMoved by remember { mutableStateOf(false) }

    // Re-runs whenever the database list or the drag key changes, so the latest database order is
    // copied in both on new emissions and as soon as a drag ends.
    LaunchedEffect(dbShortcuts, draggingKey) {
        // 드래그 중이 아닐 때만 로컬 상태를 DB 와 동기화한다.
        if (draggingKey == null) {
            localOrder = dbShortcuts
        }
    }

    Column(
        Modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background)
            .padding(screenPadding())
    ) {
        ScreenHeader("바로가기")
        // The hint sits above the grid, which still renders, so the add tile stays reachable when
        // the list is empty.
        if (localOrder.isEmpty()) {
            Text(
                "아직 바로가기가 없습니다.\n+ 버튼으로 PC 프로그램을 추가하세요.",
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                modifier = Modifier.padding(bottom = 16.dp),
            )
        }

        // Column count is the available width divided by 112dp, rounded down. That matches a 96dp
        // tile plus 8dp padding on each side, so a 360dp-wide grid gets 3 columns.
        LazyVerticalGrid(
            columns = GridCells.Adaptive(112.dp),
            modifier = Modifier.fillMaxWidth().weight(1f),
            state = gridState,
        ) {
            // Keying items by key() makes per-item state, including the pointerInput handler,
            // follow a shortcut when it moves in the list.
            items(localOrder, key = { it.key() }) { shortcut ->
                val latest by rememberUpdatedState(shortcut)
                val itemKey = shortcut.key()
                val isDraggingThis = draggingKey == itemKey
                // Only the dragged tile is shifted by the finger's offset; the others sit at their
                // layout slots and move only when localOrder changes.
                val dragOffsetPx = if (isDraggingThis) draggedDistance else Offset.Zero
                val dragElevation by animateDpAsState(
                    targetValue = if (isDraggingThis) 10.dp else 0.dp,
                    label = "dragElevation"
                )

                // The raised zIndex keeps the dragged tile drawn above the neighbours it passes
                // over.
                Box(
                    Modifier
                        .zIndex(if (isDraggingThis) 10f else 0f)
                        .offset { IntOffset(dragOffsetPx.x.roundToInt(), dragOffsetPx.y.roundToInt()) }
                        .shadow(dragElevation, RoundedCornerShape(12.dp))
                        .combinedClickable(
                            // 방금 이동한 경우 클릭 차단
                            onClick = {
                                if (!dragMoved) ShortcutLauncher.launch(context, latest)
                            },
                            // No onLongClick: after a long press it would consume the pointer until
                            // up and so cancel the drag. The menu opens from onDragEnd instead.
                        )
                        .pointerInput(itemKey) {
                            // The gesture only starts after a long press, and a long press
                            // without a move opens the menu. This handler sits inside
                            // combinedClickable, so it sees the pointer first and its consumed
                            // moves and up keep a drag or long press from counting as a click. A
                            // plain tap still reaches combinedClickable.
                            detectDragGesturesAfterLongPress(
                                onDragStart = {
                                    // 드래그 시작 아이템의 크기와 원래 위치를 측정
                                    gridState.layoutInfo.visibleItemsInfo
                                        .find { it.key == itemKey }
                                        ?.let {
                                            // If the touched item is not found among visible
                                            // items, the size stays zero and onDrag's size check
                                            // then skips all reordering.
                                            draggingItemSize = it.size
                                            dragStartSlotOffset = it.offset.toOffset()
                                        }
                                    draggingKey = itemKey
                                    draggedDistance = Offset.Zero
                                    currentSlotOffset = dragStartSlotOffset
                                    dragMoved = false
                                    haptic.performHapticFeedback(HapticFeedbackType.LongPress)
                                },
                                onDrag = { change, dragAmount ->
                                    change.consume()
                                    draggedDistance += dragAmount

                                    // 손가락이 실제로 슬롯을 넘어갔는지 감지
                                    val w = draggingItemSize.width
                                    val h = draggingItemSize.height
                                    if (w > 0 && h > 0) {
                                        // A slot change needs more than half a tile of travel:
                                        // with w = 300 px, dx = 160 px gives 0.53, which rounds to
                                        // 1 column, while dx = 140 px rounds to 0.
                                        val movedCols = (draggedDistance.x / w).roundToInt()
                                        val movedRows = (draggedDistance.y / h).roundToInt()

                                        if (movedCols != 0 || movedRows != 0) {
                                            // Set even when clamping below leaves the index
                                            // unchanged. For example, dragging the first tile left
                                            // still ends as a persist of the same order rather
                                            // than opening the menu.
                                            dragMoved = true

                                            // Looked up on every move because each swap changes
                                            // where the dragged key sits in localOrder.
                                            val curIdx = localOrder.indexOfFirst { it.key() == itemKey }
                                            // Columns are estimated as the number of distinct x
                                            // positions among visible items, the add tile
                                            // included. Items at x 0, 300 and 600 give 3, and the
                                            // floor of 1 keeps the index math below from dividing
                                            // by zero.
                                            val cols = gridState.layoutInfo.visibleItemsInfo
                                                .map { it.offset.x }.distinct().size.coerceAtLeast(1)

                                            if (curIdx >= 0) {
                                                // Row-major index arithmetic: curIdx 4 with cols 3,
                                                // one row down and one column left gives 4 + 3 - 1 =
                                                // 6. The clamp keeps the result inside localOrder,
                                                // so a tile never lands past the last shortcut or on
                                                // the add tile.
                                                val newIdx = (curIdx + movedRows * cols + movedCols)
                                                    .coerceIn(0, localOrder.lastIndex)

                                                // Worked rebase with w = h = 300 px: moving from
                                                // index 4 (column 1, row 1) to index 6 (column 0,
                                                // row 2) subtracts (-300, 300) from draggedDistance.
                                                if (newIdx != curIdx) {
                                                    // 화면에 보이는 교환 (즉각 반응)
                                                    localOrder = localOrder.toMutableList().apply {
                                                        // removeAt runs first, so newIdx is applied to the
                                                        // shortened list and the item ends up exactly at
                                                        // newIdx.
                                                        add(newIdx, removeAt(curIdx))
                                                    }
                                                    // 교환 후 새 슬롯 위치 갱신
                                                    gridState.layoutInfo.visibleItemsInfo
                                                        .find { it.key == itemKey }
                                                        ?.let { currentSlotOffset = it.offset.toOffset() }

                                                    // dragStartSlotOffset 보정:
                                                    // 교환으로 슬롯이 바뀌었으니 시작점도 같이 이동해야
                                                    // draggedDistance 가 "현재 슬롯 기준"으로 정확히 유지됨
                                                    dragStartSlotOffset = currentSlotOffset
                                                    // After a move the tile belongs to its new slot, so
                                                    // the offset loses that slot's shift and keeps the
                                                    // rest. The tile stays under the finger, and the next
                                                    // move needs another half tile from the new slot.
                                                    draggedDistance -= Offset(
                                                        (newIdx % cols - curIdx % cols) * w.toFloat(),
                                                        (newIdx / cols - curIdx / cols) * h.toFloat(),
                                                    )
                                                }
                                            }
                                        }
                                    }
                                },
                                onDragEnd = {
                                    if (dragMoved) {
                                        // 드래그 완료: localOrder 최신 배열을 DB에 반영.
                                        viewModel.persistOrder(localOrder)
                                    } else {
                                        // A long press released without any slot change lands here
                                        // and opens the action menu for the current entity.
                                        menuTarget = latest
                                    }
                                    draggingKey = null
                                    draggedDistance = Offset.Zero
                                    dragStartSlotOffset = Offset.Zero
                                    currentSlotOffset = Offset.Zero
                                    draggingItemSize = IntSize.Zero
                                    dragMoved = false
                                },
                                onDragCancel = {
                                    // 취소 시 DB 순서로 되돌린다.
                                    localOrder = dbShortcuts
                                    draggingKey = null
                                    draggedDistance = Offset.Zero
                                    dragStartSlotOffset = Offset.Zero
                                    currentSlotOffset = Offset.Zero
                                    draggingItemSize = IntSize.Zero
                                    dragMoved = false
                                }
                            )
                        }
                ) {
                    // The tile draws only content; offset, shadow, click and drag handling all
                    // come from the wrapping Box.
                    ShortcutTile(shortcut)
                }
            }

            // The add tile is not part of localOrder, so it always stays last and cannot be
            // dragged or swapped.
            item(key = ADD_TILE_KEY) {
                AddTile(onClick = onAddClick)
            }
        }
    }

    // Every action clears menuTarget, so the menu closes after any choice as well as on dismiss.
    menuTarget?.let { target ->
        AlertDialog(
            onDismissRequest = { menuTarget = null },
            title = { Text(target.label) },
            text = {
                Column {
                    TextButton(
                        onClick = { ShortcutLauncher.launch(context, target); menuTarget = null },
                        modifier = Modifier.fillMaxWidth(),
                    ) { Text("실행") }
                    // Copies the current label into the text field before swapping the menu dialog
                    // for the rename dialog.
                    TextButton(
                        onClick = {
                            renameText = target.label
                            renameTarget = target
                            menuTarget = null
                        },
                        modifier = Modifier.fillMaxWidth(),
                    ) { Text("이름 변경") }
                    // Asks the helper to pin a home-screen shortcut built from the entity's
                    // packageName and label.
                    TextButton(
                        onClick = {
                            PinShortcutHelper.pin(context, target.packageName, target.label)
                            menuTarget = null
                        },
                        modifier = Modifier.fillMaxWidth(),
                    ) { Text("홈 화면에 추가") }
                    // Removal goes through the view model; the tile disappears once the shortcuts
                    // flow emits the new list and the sync effect copies it in.
                    TextButton(
                        onClick = {
                            viewModel.remove(target)
                            menuTarget = null
                        },
                        modifier = Modifier.fillMaxWidth(),
                    ) {
                        Text("삭제", color = MaterialTheme.colorScheme.error)
                    }
                }
            },
            confirmButton = {},
            dismissButton = {
                TextButton(onClick = { menuTarget = null }) { Text("닫기") }
            },
        )
    }

    // Confirm is disabled while the text is blank. Any non-blank text is passed to rename as
    // typed, without trimming.
    renameTarget?.let { target ->
        AlertDialog(
            onDismissRequest = { renameTarget = null },
            title = { Text("이름 변경") },
            text = {
                OutlinedTextField(
                    value = renameText,
                    onValueChange = { renameText = it },
                    label = { Text("새 이름") },
                    singleLine = true,
                )
            },
            confirmButton = {
                TextButton(
                    enabled = renameText.isNotBlank(),
                    onClick = {
                        viewModel.rename(target, renameText)
                        renameTarget = null
                    },
                ) { Text("확인") }
            },
            dismissButton = {
                TextButton(onClick = { renameTarget = null }) { Text("취소") }
            },
        )
    }

}

/**
 * Draws one shortcut tile, using the shared appearance style to pick between icon, label or both.
 * STYLE_LABEL hides the icon, STYLE_ICON hides the label, and any other value shows both.
 */
@Composable
internal fun ShortcutTile(shortcut: ShortcutEntity) {
    val style by AppearanceSettings.shortcutStyle.collectAsState()
    val showIcon = style != AppearanceSettings.STYLE_LABEL
    val showLabel = style != AppearanceSettings.STYLE_ICON
    // With the 8dp padding on each side this fills the grid's 112dp adaptive cell.
    val tileSize = 96.dp

    // 아이콘 바이트 배열이 바뀔 때만 다시 디코딩한다.
    val icon = shortcut.icon
    // The remember key is the ByteArray itself, which is compared by reference, so a new array
    // with the same bytes is decoded again.
    val iconBitmap: ImageBitmap? = remember(icon) {
        icon?.let {
            // Undecodable bytes give null from decodeByteArray, and runCatching turns any thrown
            // exception into null as well; in both cases the letter badge is drawn.
            runCatching { BitmapFactory.decodeByteArray(it, 0, it.size)?.asImageBitmap() }
                .getOrNull()
        }
    }

    Box(
        Modifier
            .padding(8.dp)
            .size(tileSize)
            .clip(RoundedCornerShape(16.dp))
            .background(MaterialTheme.colorScheme.primaryContainer),
        contentAlignment = Alignment.Center,
    ) {
        Column(
            Modifier.padding(6.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            if (showIcon) {
                if (iconBitmap != null) {
                    Image(
                        bitmap = iconBitmap,
                        contentDescription = shortcut.label,
                        modifier =
                            Modifier.size(
                                if (showLabel) 40.dp else 56.dp,
                            ),
                    )
                } else {
                    // Fallback badge drawn when there are no icon bytes or they failed to decode,
                    // sized like the icon it replaces.
                    Box(
                        Modifier.size(
                            if (showLabel) 40.dp else 56.dp,
                        )
                            .clip(CircleShape)
                            .background(MaterialTheme.colorScheme.primary),
                        contentAlignment = Alignment.Center,
                    ) {
                        // First character of the trimmed label, uppercased, so "  notepad" shows
                        // "N"; a blank label shows "?".
                        val initial = shortcut.label
                            .trim()
                            .firstOrNull()
                            ?.toString()
                            ?.uppercase() ?: "?"
                        Text(
                            initial,
                            style =
                                if (showLabel) {
                                    MaterialTheme.typography.titleMedium
                                } else {
                                    MaterialTheme.typography.headlineSmall
                                },
                            color = MaterialTheme.colorScheme.onPrimary,
                        )
                    }
                }
                // The gap is only needed when a label follows the icon.
                if (showLabel) {
                    Spacer(Modifier.height(6.dp))
                }
            }
            if (showLabel) {
                // Without an icon the label gets three lines and a larger style to fill the tile;
                // beside an icon it is held to two lines.
                Text(
                    shortcut.label,
                    maxLines = if (showIcon) 2 else 3,
                    textAlign = TextAlign.Center,
                    style =
                        if (showIcon) {
                            MaterialTheme.typography.labelSmall
                        } else {
                            MaterialTheme.typography.labelLarge
                        },
                    color = MaterialTheme.colorScheme.onPrimaryContainer,
                )
            }
        }
    }
}

/**
 * Tile that runs onClick when tapped; it matches ShortcutTile's 96dp size and padding so it fits
 * the same grid cell.
 */
@Composable
private fun AddTile(onClick: () -> Unit) {
    val tileSize = 96.dp
    Box(
        Modifier
            .padding(8.dp)
            .size(tileSize)
            .clip(RoundedCornerShape(12.dp))
            .background(MaterialTheme.colorScheme.surfaceVariant)
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            "+",
            style = MaterialTheme.typography.headlineMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
}
