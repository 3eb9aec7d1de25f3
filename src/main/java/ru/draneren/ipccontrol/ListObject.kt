package ru.draneren.ipccontrol

/**
 * The fling factor is larger than the overscroll one (0.5 against 0.2).
 */
private const val FLING_TRANSLATION_MAGNITUDE = 0.5f

private const val OVERSCROLL_TRANSLATION_MAGNITUDE = 0.2f
