/*
 * Row of the shortcuts table, keyed by packageName. A data class compares arrays by reference, so
 * equals and hashCode are written out so that two rows with identical icon bytes count as equal.
 */
package com.qualarex.connect.data

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "shortcuts")
data class ShortcutEntity(
    /** 기본 키. */
    @PrimaryKey val packageName: String,
    /** 표시 이름. */
    val label: String,
    /** 정렬 순서. */
    val position: Int = 0,
    /** 아이콘 이미지 바이트. 아직 없으면 null. */
    val icon: ByteArray? = null,
) {
    // 아이콘은 배열 내용으로 비교한다
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is ShortcutEntity) return false
        return packageName == other.packageName &&
            label == other.label &&
            position == other.position &&
            icon.contentEquals(other.icon)
    }

    override fun hashCode(): Int {
        var result = packageName.hashCode()
        result = result * 31 + label.hashCode()
        result = result * 31 + position
        // A null icon adds 0, which matches equals treating two null icons as equal.
        result = result * 31 + (icon?.contentHashCode() ?: 0)
        return result
    }
}
