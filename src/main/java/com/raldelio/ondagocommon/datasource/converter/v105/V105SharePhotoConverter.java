/*
 * Maps share-photo settings between JSON and SharePhoto: default share messages, an overlay image
 * given by file name or URL, and the overlay's origin. Reading uses BaseConverter's multi-value
 * string helpers with null defaults and a point helper that defaults to (0, 0). Writing emits only
 * the non-null fields, each multi-value through its own toJSONMap.
 */
package com.raldelio.ondagocommon.datasource.converter.v105;

import com.raldelio.ondagocommon.datasource.converter.BaseConverter;
import com.raldelio.ondagocommon.json.JSONMap;
import com.raldelio.ondagocommon.json.SimpleJSONMap;
import com.raldelio.ondagocommon.model.Point;
import com.raldelio.ondagocommon.model.SharePhoto;

public class V105SharePhotoConverter extends BaseConverter<SharePhoto>{
    public static final String FIELD_FACEBOOK_DEFAULT_MESSAGE = "facebook";
    public static final String FIELD_TWITTER_DEFAULT_MESSAGE = "twitter";
    public static final String FIELD_OVERLAY_IMAGE_FILE_NAME = "overlayImageFileName";
    public static final String FIELD_OVERLAY_IMAGE_URL = "overlayImageUrl";
    public static final String FIELD_OVERLAY_IMAGE_ORIGIN = "overlayImageOrigin";

    /**
     * Base path passed to the file-name transform when reading. It is fixed at construction, so
     * one converter instance serves one installation path.
     */
    private final String mapBundleInstallationPath;

    public V105SharePhotoConverter(String mapBundleInstallationPath) {
        this.mapBundleInstallationPath = mapBundleInstallationPath;
    }

    @Override
    public SharePhoto convert(JSONMap jsonMap) {

        SharePhoto sharePhoto = new SharePhoto();

        sharePhoto.setFacebookDefaultMessage(getStringMultiValue(jsonMap, FIELD_FACEBOOK_DEFAULT_MESSAGE, null));
        sharePhoto.setTwitterDefaultMessage(getStringMultiValue(jsonMap, FIELD_TWITTER_DEFAULT_MESSAGE, null));
        sharePhoto.setOverlayImageFileName(getStringMultiValue(jsonMap, FIELD_OVERLAY_IMAGE_FILE_NAME, null));
        sharePhoto.setOverlayImageUrl(getStringMultiValue(jsonMap, FIELD_OVERLAY_IMAGE_URL, null));
        // An absent origin becomes (0, 0) rather than null. Objects read here therefore always
        // carry an origin, and writing them back always emits overlayImageOrigin.
        sharePhoto.setOverlayImageOrigin(getPoint(jsonMap, FIELD_OVERLAY_IMAGE_ORIGIN, new Point(0.0, 0.0)));

        // The transformed absolute path is not stored; the file name keeps its original value.
        if (sharePhoto.getOverlayImageFileName() != null) {
            this.transformToAbsolutePathFileName(sharePhoto.getOverlayImageFileName(), mapBundleInstallationPath);
        }

        return sharePhoto;
    }

    @Override
    public JSONMap convert(SharePhoto sharePhoto) {
        // Each key is added only when its value is non-null. A SharePhoto read from JSON that had
        // no twitter key is written back without one, rather than with a null entry.
        JSONMap jsonMap = new SimpleJSONMap();
        if (sharePhoto.getFacebookDefaultMessage() != null)
            jsonMap.put(FIELD_FACEBOOK_DEFAULT_MESSAGE, sharePhoto.getFacebookDefaultMessage().toJSONMap());
        if (sharePhoto.getTwitterDefaultMessage() != null)
            jsonMap.put(FIELD_TWITTER_DEFAULT_MESSAGE, sharePhoto.getTwitterDefaultMessage().toJSONMap());
        if (sharePhoto.getOverlayImageFileName() != null)
            jsonMap.put(FIELD_OVERLAY_IMAGE_FILE_NAME, sharePhoto.getOverlayImageFileName().toJSONMap());
        if (sharePhoto.getOverlayImageUrl() != null)
            jsonMap.put(FIELD_OVERLAY_IMAGE_URL, sharePhoto.getOverlayImageUrl().toJSONMap());
        if (sharePhoto.getOverlayImageOrigin() != null)
            jsonMap.put(FIELD_OVERLAY_IMAGE_ORIGIN, toJSON(sharePhoto.getOverlayImageOrigin()));

        return jsonMap;
    }



}
