/*
 * Serializable holder for an optional image id, null by default.
 */
package com.zaltavik.models.resource

import kotlinx.serialization.Serializable

@Serializable
class ImageResource(val id: String? = null)
