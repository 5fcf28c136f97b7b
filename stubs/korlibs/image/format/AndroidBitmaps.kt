// Stand-in for korlibs.image.format.readBitmap and toAndroidBitmap (korim, not served here): decodes image
// files with android.graphics.BitmapFactory and converts between korim and Android bitmaps.
package korlibs.image.format

import android.graphics.BitmapFactory
import korlibs.image.bitmap.Bitmap
import korlibs.image.bitmap.Bitmap32
import korlibs.io.file.VfsFile
import korlibs.io.file.VfsOpenMode
import korlibs.io.stream.readAll

/** Reads and decodes the file (PNG, JPEG, GIF, WebP, BMP); throws when it is not an image. */
suspend fun VfsFile.readBitmap(): Bitmap {
    val stream = open(VfsOpenMode.READ)
    val bytes = try {
        stream.readAll()
    } finally {
        stream.close()
    }
    val android = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
        ?: throw IllegalArgumentException("Can't decode image $path")
    return android.toBitmap32()
}

fun android.graphics.Bitmap.toBitmap32(): Bitmap32 {
    val out = Bitmap32(width, height)
    getPixels(out.ints, 0, width, 0, 0, width, height)
    return out
}

fun Bitmap.toAndroidBitmap(): android.graphics.Bitmap {
    val src = this.toBMP32()
    return android.graphics.Bitmap.createBitmap(src.ints, 0, src.width, src.width, src.height, android.graphics.Bitmap.Config.ARGB_8888)
}
