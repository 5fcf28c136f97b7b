/*
 * Declares the asset storage and loading contract. Synchronous methods save, read, check and
 * delete local assets keyed by URL string, either as JSON or as raw bytes. The loadAsset overloads
 * fetch an asset by string URL, NetworkUrl or NetworkRequest. Each shape comes in two delivery
 * styles: one reports to an AssetManager.AssetLoadedCallback and returns nothing, and the other
 * returns a NetworkListener of AssetManager.Asset. Every shape also has a variant with an extra
 * int retry. Only the string-URL shape accepts a NetworkRequest.Priority, and last-update times
 * and prefix listings come back as Promises.
 */
package com.raldelio.ondagocommon.bridge;

import com.raldelio.ondagocommon.asset.AssetManager;
import com.raldelio.ondagocommon.graphics.GenericBitmap;
import com.raldelio.ondagocommon.json.JSON;
import com.raldelio.ondagocommon.network.NetworkRequest;
import com.raldelio.ondagocommon.network.NetworkUrl;
import com.raldelio.ondagocommon.networkListener.NetworkListener;
import com.raldelio.ondagocommon.promise.Promise;

import java.util.List;

public interface AssetManagerBridge {

    /**
     * JSON assets have their own save, delete, load and exists methods, separate from the
     * byte-array methods below.
     */
    void saveJSONAssetLocally(String url, JSON json);

    void deleteJSONAsset(String url);

    JSON loadLocalJSONAsset(String url);

    boolean isLocalJSONAssetExists(String url);

    void deleteLocalAsset(String url);

    boolean isLocalAssetExists(String url);

    /**
     * Raw bytes are stored under the URL key, in the same way that saveJSONAssetLocally stores a
     * JSON value.
     */
    void saveLocalAsset(String url, byte[] data);

    byte[] loadLocalAsset(String url);

    void removeLocalAsset(String url);

    /**
     * Unlike the other local queries, the last-update time arrives through a Promise rather than
     * as a direct return value.
     */
    Promise<Long> loadLocalAssetLastUpdate(String url);

    void loadAsset(String url, boolean cacheFirst, NetworkRequest.Priority priority, boolean overwriteCache, boolean updateUI, boolean updateContent, boolean isJSONRequired, AssetManager.AssetLoadedCallback callback);
    /**
     * Same as the overload above, plus an int retry count.
     */
    void loadAsset(String url, boolean cacheFirst, NetworkRequest.Priority priority, boolean overwriteCache, boolean updateUI, boolean updateContent, boolean isJSONRequired, int retry, AssetManager.AssetLoadedCallback callback);

    /**
     * String-URL form without a NetworkRequest.Priority argument.
     */
    void loadAsset(String url, boolean cacheFirst, boolean overwriteCache, boolean updateUI, boolean updateContent, boolean isJSONRequired, AssetManager.AssetLoadedCallback callback);
    void loadAsset(String url, boolean cacheFirst, boolean overwriteCache, boolean updateUI, boolean updateContent, boolean isJSONRequired, int retry, AssetManager.AssetLoadedCallback callback);

    void loadAsset(NetworkUrl url, boolean cacheFirst, boolean overwriteCache, boolean updateUI, boolean updateContent, boolean isJSONRequired, AssetManager.AssetLoadedCallback callback);
    void loadAsset(NetworkUrl url, boolean cacheFirst, boolean overwriteCache, boolean updateUI, boolean updateContent, boolean isJSONRequired, int retry, AssetManager.AssetLoadedCallback callback);

    /**
     * The NetworkRequest form takes only the cache and UI flags, with no updateContent or
     * isJSONRequired arguments.
     */
    void loadAsset(NetworkRequest request, boolean cacheFirst, boolean overwriteCache, boolean updateUI, AssetManager.AssetLoadedCallback callback);

    void loadAsset(NetworkRequest request, boolean cacheFirst, boolean overwriteCache, boolean updateUI, int retry, AssetManager.AssetLoadedCallback callback);
    /**
     * Returns a NetworkListener instead of taking a callback; the flags match the callback
     * overload at the same position above.
     */
    NetworkListener<AssetManager.Asset> loadAsset(String url, boolean cacheFirst, NetworkRequest.Priority priority, boolean overwriteCache, boolean updateUI, boolean updateContent, boolean isJSONRequired);
    NetworkListener<AssetManager.Asset> loadAsset(String url, boolean cacheFirst, NetworkRequest.Priority priority, boolean overwriteCache, boolean updateUI, boolean updateContent, boolean isJSONRequired, int retry);

    NetworkListener<AssetManager.Asset> loadAsset(String url, boolean cacheFirst, boolean overwriteCache, boolean updateUI, boolean updateContent, boolean isJSONRequired);
    NetworkListener<AssetManager.Asset> loadAsset(String url, boolean cacheFirst, boolean overwriteCache, boolean updateUI, boolean updateContent, boolean isJSONRequired, int retry);

    NetworkListener<AssetManager.Asset> loadAsset(NetworkUrl url, boolean cacheFirst, boolean overwriteCache, boolean updateUI, boolean updateContent, boolean isJSONRequired);
    NetworkListener<AssetManager.Asset> loadAsset(NetworkUrl url, boolean cacheFirst, boolean overwriteCache, boolean updateUI, boolean updateContent, boolean isJSONRequired, int retry);

    NetworkListener<AssetManager.Asset> loadAsset(NetworkRequest request, boolean cacheFirst, boolean overwriteCache, boolean updateUI);
    NetworkListener<AssetManager.Asset> loadAsset(NetworkRequest request, boolean cacheFirst, boolean overwriteCache, boolean updateUI, int retry);

    /**
     * Saves a GenericBitmap directly, with no byte conversion by the caller.
     */
    void saveBitmapToLocalAsset(String url, GenericBitmap bitmap);

    /**
     * The matching URLs are delivered asynchronously as a list inside a Promise.
     */
    Promise<List<String>> listAllAssetsUrlsWithPrefix(String prefix);

}
