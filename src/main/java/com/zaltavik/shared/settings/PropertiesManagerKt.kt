/*
 * Props lookups that fall back to a default when the key is absent; JvmName fixes the Java-facing
 * class name.
 */
@file:JvmName("PropertiesManagerKt")

package com.zaltavik.shared.settings

import korlibs.io.util.Props

fun Props.getProperty(key: String, defaultValue: String?): String? =
     if (containsKey(key))
        get(key)
    else
        defaultValue

fun Props.getPropertyNoNull(key: String, defaultValue: String): String =
    if (containsKey(key))
        get(key)?.toString() ?: defaultValue
    else
        defaultValue
