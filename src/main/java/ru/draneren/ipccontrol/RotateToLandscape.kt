/*
 * Callable object that runs the configured landscape rotation command.
 */
package ru.draneren.ipccontrol

internal object RotateToLandscape : () -> Unit {
    override operator fun invoke() {
        fnCmdExecute(sSettingsLandscapeCommand)
    }
}
