/*
 * Resolves localized text for the language currently chosen in the engine settings, with optional
 * formatting; subclasses supply raw resource loading.
 */
package com.zaltavik.shared.resource

import com.zaltavik.models.MultiValue
import com.zaltavik.models.resource.TextResource
import com.zaltavik.shared.system.Engine
import korlibs.io.lang.format

abstract class ResourceManager {
    fun getString(textResource: TextResource?): String? {
        return getString(textResource?.toMultiValue())
    }

    /**
     * The display language is read from the settings on every call, so a language change applies
     * to later lookups without any reset.
     */
    fun getString(multiValue: MultiValue<String>?): String? {
        return multiValue?.get(Engine.instance().settingsManager.contentDisplayLanguage)
    }

    /**
     * Returns null instead of formatting when the resource, or its text for the current language,
     * is missing.
     */
    fun getFormattedString(resource: TextResource?, vararg params: Any): String? {
        val formatString = getString(resource)?: return null
        return formatString.format(*params)
    }

    abstract fun loadRawResource(resourceName: String, type: String?): String?
}
