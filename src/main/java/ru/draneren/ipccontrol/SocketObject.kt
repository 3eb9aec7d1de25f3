package ru.draneren.ipccontrol

const val cSOCKET_SRV    = 0     // Сокет соединения с сервером

/* Connection flags and hosts */
var bDisconnectCommandExecuted: Boolean = false       // Флаг нажатия команды отключения от сервера.

var sHostNameWithIP: String = ""                      // IP адрес или хост нейм сервера с которым мы пытаемся соединиться

/**
 * Kept apart from sHostNameWithIP, so the host typed in settings is not lost when another host is
 * being tried.
 */
var sSettingsHostName: String = ""                    // IP адрес или хост нейм сервера с которым мы пытаемся соединиться
                                                      // (для соединения из настроек)

/* Интервалы для watchdog */

var iWATCHDOG_LIST_RECEIVE_INT: Int = 0   /* Watchdog interval received commands from the list */
/**
 * All four watchdog intervals start at zero until assigned.
 */
var iWATCHDOG_LIST_SEND_INT: Int = 0      /* Watchdog interval send commands from the list */
var iWATCHDOG_SERVER_RECEIVE_INT: Int = 0 /* Watchdog interval received data from the server */
var iWATCHDOG_SERVER_SEND_INT: Int = 0    /* Watchdog interval send data to the server */
