/*
 * Serves ResourceManager raw-resource requests by passing the name and type straight to
 * ResourceSystem.loadRawFile.
 */
package com.zaltavik.shared.mobile.resource

import com.zaltavik.shared.resource.ResourceManager

class ResourceManagerMobile(private val resourceSystem: ResourceSystem) : ResourceManager() {
    override fun loadRawResource(resourceName: String, type: String?): String? {
        return resourceSystem.loadRawFile(resourceName, type)
    }
}
