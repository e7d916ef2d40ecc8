package com.qualarex.connect.ui.grid

import com.qualarex.connect.data.ShortcutEntity

/**
 * Package name is each shortcut's key, matching the grid item keys.
 */
internal object PackageNameSelector : (ShortcutEntity) -> String {
    override fun invoke(s: ShortcutEntity): String = s.packageName
}

/** The grid key of a shortcut. */
internal fun ShortcutEntity.key(): String = PackageNameSelector(this)
