/*
 * Holds the app's error codes as string constants, grouped by area: Bluetooth and Wi-Fi
 * connection, pairing, launch, Wake-on-LAN and macros, and app versions. Each value is "0x"
 * followed by ten digits, and callers compare it as text.
 */
package com.qualarex.connect.protocol

/**
 * Строковые коды ошибок приложения.
 */
object ErrorCodes {
    // ===== Подключение =====
    // 0x0000 12 xxxx → bluetooth
    const val BT_NO_PERMISSION              = "0x0000120001"
    const val BT_DISABLED                   = "0x0000120002"
    const val BT_NO_PAIRED_PC               = "0x0000120003"
    const val BT_CHOSEN_PC_MISSING          = "0x0000120004"
    const val BT_CONNECT_FAILED             = "0x0000120005"
    // 0x0000 22 xxxx → wifi
    const val WIFI_NOT_ON_WIFI              = "0x0000220001"
    const val WIFI_PC_NOT_FOUND             = "0x0000220002"
    const val WIFI_CHOSEN_PC_MISSING        = "0x0000220003"
    const val WIFI_TCP_FAILED               = "0x0000220004"

    // ===== Пейринг =====
    const val PAIR_REJECTED                 = "0x0001010001"
    const val PAIR_TIMEOUT                  = "0x0001010002"
    /**
     * These two use the prefix 0x000102 rather than 0x000101, yet their suffixes continue on from
     * 0001 and 0002.
     */
    const val AUTH_PC_INVALID               = "0x0001020003"
    const val PAIR_FAILED                   = "0x0001020004"

    // ===== Launch =====
    const val LAUNCH_NOT_FOUND              = "0x0000310001"
    const val LAUNCH_FAILED                 = "0x0000320002"

    // ===== Wake-on-LAN / макросы =====
    const val WAKE_NO_TARGET                = "0x0000410002"
    const val WAKE_SEND_FAILED              = "0x0000420003"
    /**
     * Shares the 0x000042 prefix with WAKE_SEND_FAILED and takes suffix 0001.
     */
    const val MACRO_FAILED                  = "0x0000420001"

    // ===== Версии приложений =====
    const val PC_APP_OUTDATED               = "0x0000710002"
    const val PHONE_APP_OUTDATED            = "0x0000710001"
}
