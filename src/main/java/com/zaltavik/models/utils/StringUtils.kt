/*
 * Text helpers for keyword search, initials, letters and joining. containsKeyword normalizes both
 * strings through toASCII and lowercase. It then turns the listed punctuation into spaces, except
 * characters the keyword itself contains. Finally it requires every space-separated keyword token
 * to appear as a substring of the content.
 */
package com.zaltavik.models.utils

/**
 * Read by toASCII at offset (code minus 0x00C0), one entry per character from U+00C0 to U+017F.
 */
private val tab00c0 = "AAAAAAACEEEEIIIIDNOOOOO×ØUUUUYIßaaaaaaaceeeeiiiiðnooooo÷øuuuuyþyAaAaAaCcCcCcCcDdDdEeEeEeEeEeGgGgGgGgHhHhIiIiIiIiIiJjJjKkkLlLlLlLlLlNnNnNnnNnOoOoOoOoRrRrRrSsSsSsSsTtTtTtUuUuUuUuUuUuWwYyYZzZzZzF"

private val CHARACTERS_TO_IGNORE_FOR_SEARCH = arrayOf("-", ",", "!", ".", "?", "#", "@", "*", "(", ")", "/", "\\", "+", "=")

private val SEPARATORS_FOR_INITIALS = arrayOf(" ", ".", "-", "_")

fun toASCII(string: String?): String? {
    if (string == null) {
        return null
    }

    val source = string.toCharArray()
    val output = CharArray(source.size)
    var target: Char
    for (i in source.indices) {
        target = source[i]
        // Only characters in that range are mapped, the rest are copied unchanged, and the output
        // has the same length as the input.
        if (target.code >= 0x00c0 && target.code <= 0x017f) {
            target = tab00c0[target.code - 0x00c0]
        }
        output[i] = target
    }
    return output.concatToString()
}

fun toLowerCase(string: String?): String? {
    return string?.lowercase()
}

fun toString(value: Any?): String? {
    return value?.toString()
}

fun toKeywordSearchableString(string: String?, notToIgnoreCharacters: List<String>?): String? {
    var value = toLowerCase(toASCII(string))
    value?.let {
        for (toIgnore in CHARACTERS_TO_IGNORE_FOR_SEARCH) {
            // A null list means no character is replaced at all, while an empty list means every
            // listed character is replaced.
            if (notToIgnoreCharacters != null && !notToIgnoreCharacters.contains(toIgnore)) {
                value = value!!.replace(toIgnore, " ")
            }
        }
    }
    return value
}

fun ignoredCharactersForSearch(string: String?): List<String> {
    val toReturn = mutableListOf<String>()
    string?.let {
        CHARACTERS_TO_IGNORE_FOR_SEARCH.forEach {toIgnore ->
            if (string.contains(toIgnore)) {
                toReturn.add(toIgnore)
            }
        }
    }

    return toReturn
}

fun containsKeyword(keyword: String?, content: String?): Boolean {
    // The keyword's own punctuation is kept in both strings. For "c++", the list is ["+"], so
    // "c++" stays whole and matches "c++ guide".
    val charactersToNotIgnore = ignoredCharactersForSearch(keyword)
    val nameSearchableString = toKeywordSearchableString(keyword, charactersToNotIgnore)!!
    val contentSearchableString = toKeywordSearchableString(content, charactersToNotIgnore)!!

    // Splitting on a single space leaves empty tokens: "a, b" becomes "a  b", which splits to
    // ["a","","b"]. An empty token matches any content.
    val toReturn = nameSearchableString.split(" ").all { contentSearchableString.contains(it) }

    return toReturn
}

fun isEmpty(string: String?): Boolean {
    string?.let {
        // Trims every character at or below ' ', so whitespace and control characters only count
        // as empty, and so does null.
        return it.trim { c -> c <= ' ' }.isEmpty()
    }
    return true
}

fun buildInitials(string: String?): String? {
    var originalString = string
    originalString?.let {
        // "ab.cd@host" is reduced to "ab.cd", which then yields "AC".
        if (originalString!!.indexOf("@") >= 0) { // It seems to be an email address, determine initials with everything before "@"
            originalString = originalString!!.substring(0, originalString!!.indexOf("@"))
        }

        // Separators are tried in order and the first that splits decides, so "a-b c" splits on
        // the space into ["a-b","c"] and gives "AC".
        for (separator in SEPARATORS_FOR_INITIALS) {
            val tokens = originalString!!.split(separator)
            if (tokens.size > 1) {
                val initialBuilder = StringBuilder()
                tokens.forEach {token ->
                    if (token.isNotEmpty()) {
                        initialBuilder.append(token.substring(0, 1))
                    }
                }
                return initialBuilder.toString().uppercase()
            }
        }

        // With no separator found, the first character is uppercased, and an empty string stays
        // empty.
        return if (originalString!!.isEmpty()) {
            ""
        } else {
            originalString!!.substring(0, 1).uppercase()
        }
    }

    return null
}

fun getLetter(index: Int): String {
    var letterCode = 'a'.code + index
    // Results are clamped between 'a' and the character after 'z': index 2 gives "c", 26 or more
    // gives "{", and negative indices give "a".
    if (letterCode > 'z'.code + 1) {
        letterCode = 'z'.code + 1
    } else if (letterCode < 'a'.code) {
        letterCode = 'a'.code
    }
    return letterCode.toChar().toString()
}

fun getCapitalizedLetter(index: Int): String {
    var letterCode = 'A'.code + index
    // Same clamping in uppercase, so 26 or more gives "[".
    if (letterCode > 'Z'.code + 1) {
        letterCode = 'Z'.code + 1
    } else if (letterCode < 'A'.code) {
        letterCode = 'A'.code
    }
    return letterCode.toChar().toString()
}

fun simpleEncryptString(stringToEncrypt: String?): String? {
        return stringToEncrypt?.let {
            // Each character is shifted down one code unit and followed by the matching character
            // of the hashCode string. For "ab", the hash is 3105 and the output is "`3a1".
            // Characters past the hash length get nothing appended.
            val hash = stringToEncrypt.hashCode().toString()
            var encStr = java.lang.StringBuilder()

            for (i in stringToEncrypt.indices) {
                encStr.append(stringToEncrypt[i] - 1)
                encStr.append(if (i < hash.length) hash.toCharArray()[i] else "")
            }

            return encStr.toString()
        }
    }

/**
 * Null and empty items are skipped, and the separator goes only between kept items: join(",", "a",
 * null, "", "b") gives "a,b".
 */
fun join(separator: String, vararg items: String?): String {
    val builder = StringBuilder()
    var separatorToAdd = ""
    for (item in items) {
        if (!item.isNullOrEmpty()) {
            builder.append(separatorToAdd)
            builder.append(item)
            separatorToAdd = separator
        }

    }
    return builder.toString()
}
