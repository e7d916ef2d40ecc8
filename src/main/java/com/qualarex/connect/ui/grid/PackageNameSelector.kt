package com.qualarex.connect.ui.grid

import com.qualarex.connect.data.ShortcutEntity

/**
 * Package name is each shortcut's key, matching the grid item keys.
 */
private object PackageNameSelector : (ShortcutEntity) -> String {
    override fun invoke(s: ShortcutEntity): String = s.packageName
}
