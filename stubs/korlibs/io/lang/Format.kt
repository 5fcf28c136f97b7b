// Stand-in for korlibs.io.lang.format (korio, not served here): korio's portable printf-like String.format,
// handling %s, %d, %x/%X and %f with an optional width ("%5d", "%-5s", "%08x").
package korlibs.io.lang

private val formatRegex = Regex("%([-]?\\d+)?(\\w)")

fun String.format(vararg params: Any?): String {
    var paramIndex = 0
    return formatRegex.replace(this) { mr ->
        val param = params[paramIndex++]
        val size = mr.groupValues[1]
        val type = mr.groupValues[2]
        val str = when (type.lowercase()) {
            "d" -> (param as Number).toLong().toString()
            "x" -> {
                val res = (param as Number).toLong().toString(16)
                if (type == "X") res.uppercase() else res.lowercase()
            }
            else -> "$param"
        }
        val prefix = if (size.startsWith('0')) '0' else ' '
        val asize = size.toIntOrNull()
        when {
            asize == null -> str
            asize < 0 -> str.padEnd(-asize, ' ')
            else -> str.padStart(asize, prefix)
        }
    }
}
