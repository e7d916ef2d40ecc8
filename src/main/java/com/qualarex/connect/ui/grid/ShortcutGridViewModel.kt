/*
 * Keeps the shortcut grid in the DAO and exposes it to the UI as a StateFlow. Adding a shortcut
 * saves it at the next free position, then asks TransportService for that package's icon. Remove,
 * rename and reorder each write through the DAO on viewModelScope.
 */
package com.qualarex.connect.ui.grid

import android.app.Application
import android.content.Intent
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.qualarex.connect.data.ConnectDatabase
import com.qualarex.connect.data.ShortcutDao
import com.qualarex.connect.data.ShortcutEntity
import com.qualarex.connect.transport.TransportService
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

class ShortcutGridViewModel(app: Application) : AndroidViewModel(app) {

    private val dao: ShortcutDao = ConnectDatabase.get(app).shortcutDao()

    /**
     * Starts as an empty list, and stops the query 5 seconds after the last collector leaves.
     */
    val shortcuts: StateFlow<List<ShortcutEntity>> =
        dao.observeAll().stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    fun add(packageName: String, label: String) {
        viewModelScope.launch {
            // New shortcuts go after the highest position saved, not the last one shown.
            val nextPosition = (dao.observeAll().first().maxOfOrNull { it.position } ?: -1) + 1
            dao.upsert(ShortcutEntity(packageName, label, nextPosition))
            val app = getApplication<Application>()
            val intent = Intent(app, TransportService::class.java)
            intent.action = TransportService.ACTION_REQUEST_ICON
            intent.putExtra(TransportService.EXTRA_PACKAGE_NAME, packageName)
            app.startService(intent)
        }
    }

    fun remove(entity: ShortcutEntity) {
        viewModelScope.launch { dao.delete(entity) }
    }

    fun rename(entity: ShortcutEntity, newLabel: String) {
        val trimmed = newLabel.trim()
        // A blank name is ignored, so the old label stays.
        if (trimmed.isEmpty()) return
        viewModelScope.launch { dao.updateLabel(entity.packageName, trimmed) }
    }

    fun persistOrder(ordered: List<ShortcutEntity>) {
        viewModelScope.launch {
            // Each shortcut's position becomes its index in the list, and shortcuts left out of
            // the list keep their old position.
            ordered.forEachIndexed { index, entity ->
                dao.updatePosition(entity.packageName, index)
            }
        }
    }
}
