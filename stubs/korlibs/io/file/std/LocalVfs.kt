// Stand-in for korlibs.io.file.std.LocalVfs (korio, not served here): the Vfs of the local file system,
// on java.io.File; paths are used as given (absolute paths in this app).
package korlibs.io.file.std

import korlibs.io.file.Vfs
import korlibs.io.file.VfsFile
import korlibs.io.file.VfsOpenMode
import korlibs.io.file.VfsStat
import korlibs.io.stream.AsyncStream
import korlibs.time.DateTime
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.asFlow
import kotlinx.coroutines.withContext
import java.io.File
import java.io.RandomAccessFile

object LocalVfs : Vfs() {
    private fun file(path: String) = File(path)

    override suspend fun exists(path: String): Boolean = withContext(Dispatchers.IO) { file(path).exists() }

    override suspend fun stat(path: String): VfsStat = withContext(Dispatchers.IO) {
        val file = file(path)
        VfsStat(
            file = this@LocalVfs[path],
            exists = file.exists(),
            isDirectory = file.isDirectory,
            size = file.length(),
            modifiedTime = DateTime.fromUnixMillis(file.lastModified()),
        )
    }

    override suspend fun mkdirs(path: String): Boolean = withContext(Dispatchers.IO) { file(path).mkdirs() }

    override suspend fun delete(path: String): Boolean = withContext(Dispatchers.IO) { file(path).delete() }

    override suspend fun open(path: String, mode: VfsOpenMode): AsyncStream = withContext(Dispatchers.IO) {
        val raf = when (mode) {
            VfsOpenMode.READ -> RandomAccessFile(file(path), "r")
            VfsOpenMode.CREATE_OR_TRUNCATE -> RandomAccessFile(file(path), "rw").apply { setLength(0L) }
        }
        AsyncStream(raf)
    }

    override suspend fun listFlow(path: String): Flow<VfsFile> = withContext(Dispatchers.IO) {
        (file(path).listFiles() ?: emptyArray()).sortedBy { it.name }.map { this@LocalVfs[it.path] }.asFlow()
    }

    override fun toString(): String = "LocalVfs"
}
