package com.zaltavik.models.utils.kotlin.formatter

/**
 * printf-style formatting (%s, %d, %X, widths and zero padding...).
 */
object KotlinFormatter {
    fun format(format: String, vararg args: Any?): String = String.format(format, *args)
}
