// Stand-in for korlibs.io.stream.AsyncStream, readAll and writeString (korio, not served here): a seekable
// stream over a local file.
package korlibs.io.stream

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.RandomAccessFile

class AsyncStream(private val file: RandomAccessFile) {
    suspend fun read(buffer: ByteArray, offset: Int = 0, len: Int = buffer.size - offset): Int =
        withContext(Dispatchers.IO) { file.read(buffer, offset, len) }

    suspend fun write(buffer: ByteArray, offset: Int = 0, len: Int = buffer.size - offset) {
        withContext(Dispatchers.IO) { file.write(buffer, offset, len) }
    }

    suspend fun getAvailable(): Long = withContext(Dispatchers.IO) { file.length() - file.filePointer }

    suspend fun eof(): Boolean = getAvailable() <= 0L

    suspend fun close() {
        withContext(Dispatchers.IO) { file.close() }
    }
}

/** Reads from the current position to the end of the stream. */
suspend fun AsyncStream.readAll(): ByteArray {
    val out = java.io.ByteArrayOutputStream()
    val buffer = ByteArray(64 * 1024)
    while (true) {
        val read = read(buffer)
        if (read <= 0) break
        out.write(buffer, 0, read)
    }
    return out.toByteArray()
}

suspend fun AsyncStream.writeString(string: String) {
    write(string.toByteArray(Charsets.UTF_8))
}
