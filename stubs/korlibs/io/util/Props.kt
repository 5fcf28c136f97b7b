// Stand-in for korlibs.io.util.Props (korio, not served here): a mutable string map of properties.
package korlibs.io.util

class Props(private val props: LinkedHashMap<String, String> = LinkedHashMap()) : MutableMap<String, String> by props {
    override fun toString(): String = props.toString()
}
