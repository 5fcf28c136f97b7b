// Stand-in for korlibs.io.file.Vfs/VfsFile/VfsStat/VfsOpenMode (korio, not served here): a virtual file
// system whose files are addressed by path and whose operations are suspend functions.
package korlibs.io.file

import korlibs.io.stream.AsyncStream
import korlibs.time.DateTime
import kotlinx.coroutines.flow.Flow

/**
 * Only two of korio's open modes exist here; korio also has others, such as WRITE, APPEND and
 * CREATE_NEW.
 */
enum class VfsOpenMode {
    READ,
    CREATE_OR_TRUNCATE,
}

data class VfsStat(
    val file: VfsFile,
    val exists: Boolean,
    val isDirectory: Boolean,
    val size: Long,
    val modifiedTime: DateTime,
)

val VfsStat.modifiedDate: DateTime get() = modifiedTime

abstract class Vfs {
    val root: VfsFile get() = VfsFile(this, "")

    operator fun get(path: String): VfsFile = root[path]

    abstract suspend fun exists(path: String): Boolean
    abstract suspend fun stat(path: String): VfsStat
    abstract suspend fun mkdirs(path: String): Boolean
    abstract suspend fun delete(path: String): Boolean
    abstract suspend fun open(path: String, mode: VfsOpenMode): AsyncStream
    abstract suspend fun listFlow(path: String): Flow<VfsFile>
}

class VfsFile(val vfs: Vfs, val path: String) {
    val baseName: String get() = path.substringAfterLast('/')

    operator fun get(path: String): VfsFile = VfsFile(vfs, combine(this.path, path))

    suspend fun exists(): Boolean = vfs.exists(path)
    suspend fun stat(): VfsStat = vfs.stat(path)
    suspend fun isDirectory(): Boolean = stat().isDirectory
    suspend fun isFile(): Boolean = stat().let { it.exists && !it.isDirectory }
    suspend fun mkdirs(): Boolean = vfs.mkdirs(path)
    suspend fun delete(): Boolean = vfs.delete(path)
    suspend fun open(mode: VfsOpenMode = VfsOpenMode.READ): AsyncStream = vfs.open(path, mode)
    suspend fun list(): Flow<VfsFile> = vfs.listFlow(path)

    override fun equals(other: Any?): Boolean = other is VfsFile && other.vfs == vfs && other.path == path
    override fun hashCode(): Int = vfs.hashCode() * 31 + path.hashCode()
    override fun toString(): String = "VfsFile($vfs, $path)"

    private companion object {
        fun combine(base: String, child: String): String = when {
            base.isEmpty() -> child
            child.isEmpty() -> base
            child.startsWith("/") -> base.trimEnd('/') + child
            else -> base.trimEnd('/') + "/" + child
        }
    }
}

/** "dir/icon.png" gives "icon"; a name without a dot is returned whole. */
val VfsFile.baseNameWithoutExtension: String
    get() = baseName.substringBeforeLast('.', baseName)
