// Stand-in for korlibs.time.DateTime (klock, not served here): an instant as Unix milliseconds.
package korlibs.time

data class DateTime(val unixMillis: Double) : Comparable<DateTime> {
    val unixMillisLong: Long get() = unixMillis.toLong()

    override fun compareTo(other: DateTime): Int = unixMillis.compareTo(other.unixMillis)

    companion object {
        fun now(): DateTime = DateTime(System.currentTimeMillis().toDouble())

        fun fromUnixMillis(unixMillis: Long): DateTime = DateTime(unixMillis.toDouble())
    }
}
