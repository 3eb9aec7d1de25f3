package ru.draneren.ipccontrol

import com.bumptech.glide.Glide

// Clears Glide's on-disk image cache
internal object ClearGlideDiskCache : () -> Unit {
    override fun invoke() {
        // Glide requires this call off the main thread and throws otherwise.
        Glide.get(appContext).clearDiskCache()
    }

}
