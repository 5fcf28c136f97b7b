// Stand-in for korlibs.io.util.UUID (korio, not served here): random (version 4) UUIDs.
package korlibs.io.util

class UUID private constructor(private val uuid: java.util.UUID) {
    override fun toString(): String = uuid.toString()

    override fun equals(other: Any?): Boolean = other is UUID && other.uuid == uuid

    override fun hashCode(): Int = uuid.hashCode()

    companion object {
        fun randomUUID(): UUID = UUID(java.util.UUID.randomUUID())
    }
}
