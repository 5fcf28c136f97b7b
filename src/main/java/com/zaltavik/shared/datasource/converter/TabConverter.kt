/*
 * Converts tabs between JSON maps and the Tab subclasses for photo, HTML, RSS, dynamic view, audio
 * and video. Reading dispatches on the "type" string and writing on the runtime class. After the
 * type-specific builder runs, the fields common to every tab (id, name, icons, access codes) are
 * filled in one place. mapBundleInstallationPath is state shared by both directions: it becomes
 * the basePath of each ExternalResource built here, is prefixed to audio and video paths on read,
 * and is stripped from them on write, so it must be set before converting. Reading needs a
 * recognised type and a usable HTML resource, or the final non-null assertion throws.
 */
package com.zaltavik.shared.datasource.converter

import com.zaltavik.models.MultiValue
import com.zaltavik.models.json.JSONMap
import com.zaltavik.models.json.SimpleJSONList
import com.zaltavik.models.json.SimpleJSONMap
import com.zaltavik.models.resource.ExternalResource
import com.zaltavik.models.tab.AudioTab
import com.zaltavik.models.tab.DynamicViewTab
import com.zaltavik.models.tab.HtmlTab
import com.zaltavik.models.tab.Photo
import com.zaltavik.models.tab.PhotoTab
import com.zaltavik.models.tab.RSSTab
import com.zaltavik.models.tab.Tab
import com.zaltavik.models.tab.VideoTab

/**
 * The installation path can be null. It comes from the constructor and can be replaced later
 * through the setter.
 */
class TabConverter(
    private var mapBundleInstallationPath: String?
) :
    BaseConverter<Tab>() {

    companion object {
        const val FIELD_ID = "uid"
        const val FIELD_NAME = "name"
        const val FIELD_TYPE = "type"
        const val FIELD_PARAMETERS = "parameters"
        const val FIELD_FILES = "files"
        const val FIELD_PHOTOS = "photos"
        const val FIELD_DYNAMIC_VIEW_ID = "dynamicViewId"
        const val FIELD_ICON_FILE_NAME = "iconFileName"
        const val FIELD_SELECTED_ICON_FILE_NAME = "selectedIconFileName"
        const val FIELD_ACCESS_CODES = "accessCodes"
        const val FIELD_IS_DETAIL = "isDetail"

        const val FIELD_PARAM_FILENAME = "filename"
        const val FIELD_PARAM_INSETS_CORRECTION = "insetsCorrection"
        const val FIELD_PARAM_URL = "url"
        /**
         * This has the same text as FIELD_PARAM_URL. The outer "url" key holds a nested map, and
         * this inner "url" key inside it holds a remote address.
         */
        const val FIELD_PARAM_URL_URL = "url"
        const val FIELD_PARAM_URL_LOCAL_URL = "localUrl"
        const val FIELD_PARAM_CREDITS = "credits"
        const val FIELD_PARAM_DESCRIPTION = "description"
        const val FIELD_PARAM_REDIRECT_NAVIGATION_TO_DEFAULT_BROWSER =
            "redirectNavigationToDefaultBrowser"

        const val TYPE_PHOTO = "photo"
        const val TYPE_HTML = "html"
        const val TYPE_RSS = "rss"
        const val TYPE_DYNAMIC_VIEW = "dynamicView"
        const val TYPE_AUDIO = "audio"
        const val TYPE_VIDEO = "video"
    }

    /**
     * Affects only conversions made after this call. Resources and paths already built keep the
     * path they were given.
     */
    fun setMapBundleInstallationPath(mapBundleInstallationPath: String?) {
        this.mapBundleInstallationPath = mapBundleInstallationPath
    }

    override fun convert(jsonObject: JSONMap): Tab {
        // If type is null or matches none of the constants, no branch runs and tab stays null.
        val type = getString(jsonObject, FIELD_TYPE, null)
        var tab: Tab? = null

        if (TYPE_PHOTO == type) {
            tab = createPhotoTab(jsonObject)
        } else if (TYPE_HTML == type) {
            tab = createHtmlTab(jsonObject)
        } else if (TYPE_RSS == type) {
            tab = createRSSTab(jsonObject)
        } else if (TYPE_DYNAMIC_VIEW == type) {
            tab = createDynamicFormTab(jsonObject)
        } else if (TYPE_AUDIO == type) {
            tab = createAudioTab(jsonObject)
        } else if (TYPE_VIDEO == type) {
            tab = createVideoTab(jsonObject)
        }
        tab?.let {
            it.id = getString(jsonObject, FIELD_ID, null)
            it.name = getStringMultiValue(jsonObject, FIELD_NAME, null)

            val iconFileName = getStringMultiValue(jsonObject, FIELD_ICON_FILE_NAME, null)
            if (iconFileName != null) {
                val externalResource = ExternalResource()
                // Type 1 marks a local file under basePath, matching the filename and localUrl
                // cases in createExternalResource. Type 0 is used there for remote URLs.
                externalResource.type = 1
                externalResource.basePath = mapBundleInstallationPath
                externalResource.value = iconFileName
                it.iconFileName = externalResource
            } else {
                // A tab without an icon still gets a resource of type -1 with no value, so
                // iconFileName is never null after reading.
                val externalResource = ExternalResource(-1, null)
                it.iconFileName = externalResource
            }

            val selectedIconFileName =
                getStringMultiValue(jsonObject, FIELD_SELECTED_ICON_FILE_NAME, null)
            if (selectedIconFileName != null) {
                val externalResource = ExternalResource()
                externalResource.type = 1
                externalResource.basePath = mapBundleInstallationPath
                externalResource.value = selectedIconFileName
                it.selectedIconFileName = externalResource
            } else {
                // Without a selected icon, the field holds the same object as iconFileName, so a
                // change to one resource shows through both fields.
                it.selectedIconFileName = it.iconFileName
            }

            // If the key is absent, accessCodes keeps whatever value the tab was constructed with.
            val codesList = jsonObject.getList(FIELD_ACCESS_CODES)
            codesList?.let { codesList ->
                it.accessCodes = codesList.toStringList()
            }
        }


        // Throws when the type was unknown or createHtmlTab returned null.
        return tab!!
    }

    override fun convert(data: Tab): JSONMap {
        val jsonTab = createJSONTab(data)

        return jsonTab
    }

    private fun createJSONTab(tab: Tab): JSONMap {
        val jsonTab = SimpleJSONMap()

        if (tab.id != null) {
            jsonTab.put(FIELD_ID, tab.id)
        }
        if (tab.name != null) {
            jsonTab.put(FIELD_NAME, tab.name?.toJSONMap())
        }
        // Icons flagged isAppDefault are not written. Only the value multi-value is written; type
        // and basePath are dropped, and on read they are rebuilt as type 1 with the current
        // installation path.
        if (tab.iconFileName != null && !tab.iconFileName!!.isAppDefault) {
            jsonTab.put(FIELD_ICON_FILE_NAME, tab.iconFileName!!.value?.toJSONMap())
        }
        if (tab.selectedIconFileName != null && !tab.selectedIconFileName!!.isAppDefault) {
            jsonTab.put(FIELD_SELECTED_ICON_FILE_NAME, tab.selectedIconFileName?.value?.toJSONMap())
        }
        // Each type-specific writer adds the "type" key and a "parameters" map.
        if (tab is PhotoTab) {
            convertToJSONPhotoTab(tab, jsonTab)
        } else if (tab is HtmlTab) {
            convertToJSONHtmlTab(tab, jsonTab)
        } else if (tab is RSSTab) {
            convertToJSONRSSTab(tab, jsonTab)
        } else if (tab is DynamicViewTab) {
            convertToJSONDynamicFormTab(tab, jsonTab)
        } else if (tab is AudioTab) {
            // Audio and video share one writer because their JSON shape differs only in the type
            // string.
            convertToJSONFilesTab(TYPE_AUDIO, tab.audioFilePaths, jsonTab)
        } else if (tab is VideoTab) {
            convertToJSONFilesTab(TYPE_VIDEO, tab.videoFilePaths, jsonTab)
        }

        return jsonTab
    }

    private fun convertToJSONPhotoTab(photoTab: PhotoTab, jsonPhotoTab: JSONMap): JSONMap {
        jsonPhotoTab.put(FIELD_TYPE, TYPE_PHOTO)

        val photos = SimpleJSONList()
        if (photoTab.photos != null) {
            for (photo in photoTab.photos!!) {
                val jsonPhoto = SimpleJSONMap()
                if (photo.resource != null) {
                    var key: String? = null
                    // Filename resources are written under localUrl and URL resources under url,
                    // which are the two keys createExternalResource checks inside the url map. A
                    // resource that is neither gets no url entry, but its photo entry is still
                    // added.
                    if (photo.resource!!.isFilename) {
                        key = FIELD_PARAM_URL_LOCAL_URL
                    } else if (photo.resource!!.isUrl) {
                        key = FIELD_PARAM_URL_URL
                    }
                    if (key != null)
                        jsonPhoto.put(FIELD_PARAM_URL, SimpleJSONMap(key, photo.resource!!.value?.toJSONMap()))
                }
                photo.credits?.let {
                    jsonPhoto.put(FIELD_PARAM_CREDITS, it.toJSONMap())
                }
                photo.description?.let {
                    jsonPhoto.put(FIELD_PARAM_DESCRIPTION, it.toJSONMap())
                }
                photos.add(jsonPhoto)
            }
        }

        // The photos list is written even when empty, giving {"photos": []}.
        jsonPhotoTab.put(FIELD_PARAMETERS, SimpleJSONMap(FIELD_PHOTOS, photos))

        return jsonPhotoTab
    }

    private fun createPhotoTab(jsonPhotoTab: JSONMap): PhotoTab {
        val photoTab = PhotoTab()
        // Missing parameters or a missing photos list yield a PhotoTab with only its default
        // photos collection.
        val jsonParameters = jsonPhotoTab.getMap(FIELD_PARAMETERS)
        jsonParameters?.let {
            val photos = it.getList(FIELD_PHOTOS)
            photos?.let {
                val photosCount = it.size()
                for (i in 0 until photosCount) {
                    val jsonPhoto = it.getMap(i)
                    val photo = Photo()
                    photo.resource = createExternalResource(jsonPhoto)
                    photo.credits = getStringMultiValue(jsonPhoto, FIELD_PARAM_CREDITS, null)
                    photo.description = getStringMultiValue(jsonPhoto, FIELD_PARAM_DESCRIPTION, null)
                    photoTab.photos?.add(photo)
                }
            }
        }
        return photoTab
    }

    private fun createAudioTab(jsonAudioTab: JSONMap): AudioTab {
        val audioTab = AudioTab()
        val jsonParameters = jsonAudioTab.getMap(FIELD_PARAMETERS)
        jsonParameters?.let {
            val files = it.getList(FIELD_FILES)
            files?.let {
                val filesCount = it.size()
                for (i in 0 until filesCount) {
                    val jsonFile = it.getMap(i)
                    // File entries without a url map or without a localUrl are skipped.
                    val jsonUrl = jsonFile?.getMap(FIELD_PARAM_URL)
                    jsonUrl?.let {
                        val localUrl = it.getString(FIELD_PARAM_URL_LOCAL_URL)
                        localUrl?.let { localUrl ->
                            audioTab.audioFilePaths?.add(this.mapBundleInstallationPath + localUrl)
                        }
                    }
                }
            }
        }

        return audioTab
    }

    private fun createVideoTab(jsonVideoTab: JSONMap): VideoTab {
        val videoTab = VideoTab()
        val jsonParameters = jsonVideoTab.getMap(FIELD_PARAMETERS)
        jsonParameters?.let {
            val files = it.getList(FIELD_FILES)
            files?.let {
                val filesCount = it.size()
                for (i in 0 until filesCount) {
                    val jsonFile = it.getMap(i)
                    val jsonUrl = jsonFile?.getMap(FIELD_PARAM_URL)
                    jsonUrl?.let {
                        val localUrl = it.getString(FIELD_PARAM_URL_LOCAL_URL)
                        localUrl?.let { localUrl ->
                            videoTab.videoFilePaths?.add(this.mapBundleInstallationPath + localUrl)
                        }
                    }
                }
            }
        }

        return videoTab
    }

    private fun convertToJSONFilesTab(type: String, paths: Collection<String>?, jsonTab: JSONMap) {
        jsonTab.put(FIELD_TYPE, type)
        val files = SimpleJSONList()
        paths?.forEach { path ->
            val localUrl = path.removePrefix(this.mapBundleInstallationPath.toString())
            files.add(SimpleJSONMap(FIELD_PARAM_URL, SimpleJSONMap(FIELD_PARAM_URL_LOCAL_URL, localUrl)))
        }
        // The files list is written even when empty.
        jsonTab.put(FIELD_PARAMETERS, SimpleJSONMap(FIELD_FILES, files))
    }

    private fun convertToJSONRSSTab(rssTab: RSSTab, jsonRSSTab: JSONMap) {
        jsonRSSTab.put(FIELD_TYPE, TYPE_RSS)

        val jsonParameters = SimpleJSONMap()
        if (rssTab.url != null) {
            // The RSS url goes directly under "url" as a multi-value map, with no nested
            // url/localUrl map. createRSSTab reads it back the same way.
            jsonParameters.put(FIELD_PARAM_URL, rssTab.url?.toJSONMap())
        }
        jsonRSSTab.put(FIELD_PARAMETERS, jsonParameters)
    }

    private fun createRSSTab(jsonRSSTab: JSONMap): RSSTab {
        val rssTab = RSSTab()

        val jsonParameters = jsonRSSTab.getMap(FIELD_PARAMETERS)
        jsonParameters?.let {
            rssTab.url = getStringMultiValue(jsonParameters, FIELD_PARAM_URL, null)
        }
        return rssTab
    }

    private fun convertToJSONHtmlTab(htmlTab: HtmlTab, jsonHtmlTab: JSONMap) {
        jsonHtmlTab.put(FIELD_TYPE, TYPE_HTML)

        val jsonParameters = SimpleJSONMap()
        if (htmlTab.resource != null) {
            var key: String? = null
            // Same key choice as for photos, so the url map round-trips through
            // createExternalResource.
            if (htmlTab.resource!!.isFilename) {
                key = FIELD_PARAM_URL_LOCAL_URL
            } else if (htmlTab.resource!!.isUrl) {
                key = FIELD_PARAM_URL_URL
            }
            if (key != null) {
                val jsonUrl = SimpleJSONMap()
                jsonUrl.put(key, htmlTab.resource!!.value?.toJSONMap())
                jsonParameters.put(FIELD_PARAM_URL, jsonUrl)
            }
        }
        if (htmlTab.insetsCorrection != null) {
            jsonParameters.put(FIELD_PARAM_INSETS_CORRECTION, toJSON(htmlTab.insetsCorrection))
        }
        // Only a true flag is written. The reader defaults to false, so an absent key means false.
        if (htmlTab.redirectNavigationToDefaultBrowser) {
            jsonParameters.put(FIELD_PARAM_REDIRECT_NAVIGATION_TO_DEFAULT_BROWSER, true)
        }
        if (htmlTab.isDetail == true) {
            // isDetail sits at the top level of the tab map, not inside parameters, because
            // createHtmlTab reads it from jsonHtmlTab.
            jsonHtmlTab.put(FIELD_IS_DETAIL, true)
        }
        jsonHtmlTab.put(FIELD_PARAMETERS, jsonParameters)
    }

    private fun createHtmlTab(jsonHtmlTab: JSONMap): HtmlTab? {
        val jsonParameters = jsonHtmlTab.getMap(FIELD_PARAMETERS)

        // createExternalResource returns null only for a present but empty filename. In every
        // other case a tab is built, even if the resource has no type or value set.
        val externalResource = createExternalResource(jsonParameters)
        if (externalResource != null) {
            val htmlTab = HtmlTab()
            htmlTab.resource = externalResource
            htmlTab.insetsCorrection =
                getRect(jsonParameters, FIELD_PARAM_INSETS_CORRECTION, null)
            htmlTab.redirectNavigationToDefaultBrowser = (
                getBoolean(jsonParameters, FIELD_PARAM_REDIRECT_NAVIGATION_TO_DEFAULT_BROWSER, false)
            )
            htmlTab.isDetail = (
                getBoolean(jsonHtmlTab, FIELD_IS_DETAIL, false)
            )
            return htmlTab
        }
        return null
    }

    private fun convertToJSONDynamicFormTab(
        dynamicFormTab: DynamicViewTab,
        jsonDynamicFormTab: JSONMap
    ) {
        jsonDynamicFormTab.put(FIELD_TYPE, TYPE_DYNAMIC_VIEW)

        val jsonParameters = SimpleJSONMap()
        if (dynamicFormTab.dynamicViewId != null) {
            jsonParameters.put(FIELD_DYNAMIC_VIEW_ID, dynamicFormTab.dynamicViewId)
        }
        jsonDynamicFormTab.put(FIELD_PARAMETERS, jsonParameters)
    }

    private fun createDynamicFormTab(jsonDynamicFormTab: JSONMap): DynamicViewTab {
        val dynamicFormTab = DynamicViewTab()

        val jsonParameters = jsonDynamicFormTab.getMap(FIELD_PARAMETERS)
        jsonParameters?.let {
            // The id is read only when a parameters map exists; otherwise it stays at the
            // DynamicViewTab default.
            dynamicFormTab.dynamicViewId = getString(jsonParameters, FIELD_DYNAMIC_VIEW_ID, null)
        }
        return dynamicFormTab
    }

    /**
     * Tries sources in order: a top-level filename (type 1), then url.url (type 0), then
     * url.localUrl (type 1), then the url map read as a multi-value (type 0), and finally a plain
     * string url (type 0). For example, {"url": {"localUrl": "page.html"}} gives type 1 with value
     * "page.html".
     */
    private fun createExternalResource(jsonExternalResource: JSONMap?): ExternalResource? {
        val externalResource = ExternalResource()
        externalResource.basePath = mapBundleInstallationPath

        val filename = getStringMultiValue(jsonExternalResource, FIELD_PARAM_FILENAME, null)
        if (filename != null) {
            // An empty filename signals "no resource", and createHtmlTab then produces no tab.
            if (filename.isEmpty) {
                return null
            }
            externalResource.type = 1
            externalResource.value = filename
        } else if (jsonExternalResource != null) {
            val url = jsonExternalResource.get(FIELD_PARAM_URL)
            if (url != null) {
                if (url is JSONMap) {
                    val urlURL = getStringMultiValue(url, FIELD_PARAM_URL_URL, null)
                    if (urlURL != null) {
                        externalResource.type = 0
                        externalResource.value = urlURL
                    } else {
                        val urlLocalURL = getStringMultiValue(url, FIELD_PARAM_URL_LOCAL_URL, null)
                        if (urlLocalURL != null) {
                            externalResource.type = 1
                            externalResource.value = urlLocalURL
                        } else {
                            // When the url map has neither key, the whole map is read as a
                            // multi-value under "url".
                            externalResource.type = 0
                            externalResource.value =
                                getStringMultiValue(jsonExternalResource, FIELD_PARAM_URL, null)
                        }
                    }
                } else {
                    externalResource.type = 0
                    // Any url that is not a map must be a String. Any other JSON value, such as a
                    // number, throws ClassCastException here.
                    externalResource.value = MultiValue(url as String)
                }
            }
        }

        // If neither filename nor url is present, the resource returned has only basePath set.
        return externalResource
    }
}
