package com.zaltavik.shared.mobile.system

import android.os.Environment
import android.os.StatFs

class FileSystemStats {
    /** Provide the free space on the current disk in mega bytes */
    fun freeSpaceInMB(): Long {
        // This measures the data partition that holds the app's private files, not external
        // storage.
        val statfs = StatFs(Environment.getDataDirectory().path)
        val blockSize = statfs.blockSizeLong
        val availableBlocks = statfs.availableBlocksLong
        // For example, 4096-byte blocks × 262144 available gives 1024 MB. Any remainder below 1 MB
        // is dropped.
        return (blockSize * availableBlocks) / (1024 * 1024) // Dividing by 1024 * 1024 for the result to be in MB
    }
}
