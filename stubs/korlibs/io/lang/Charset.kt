// Stand-in for korlibs.io.lang.Charset and ByteArray.toString(Charset) (korio, not served here), on java.nio.charset.
package korlibs.io.lang

class Charset private constructor(private val charset: java.nio.charset.Charset) {
    val name: String get() = charset.name()

    fun decode(bytes: ByteArray): String = String(bytes, charset)

    override fun toString(): String = "Charset($name)"

    companion object {
        fun forName(name: String): Charset = Charset(java.nio.charset.Charset.forName(name))
    }
}

fun ByteArray.toString(charset: Charset): String = charset.decode(this)
