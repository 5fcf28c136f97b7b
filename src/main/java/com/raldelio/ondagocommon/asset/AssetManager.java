/*
 * Gives callers one object for loading and caching assets by handing every call, with the same
 * arguments, to the AssetManagerBridge passed to the constructor, so all loading, caching and
 * decoding behaviour lives in that bridge. Remote loads come in overloads keyed by NetworkUrl, by
 * String url (optionally with a NetworkRequest.Priority) or by a prebuilt NetworkRequest. Each
 * exists with and without cacheTimeoutInMs, and each either reports through an AssetLoadedCallback
 * or returns a NetworkListener<Asset>. Results arrive as the nested Asset value, and a second
 * group of methods reads, writes, lists and deletes locally stored byte, bitmap and JSON assets.
 */
package com.raldelio.ondagocommon.asset;

import com.raldelio.ondagocommon.bridge.AssetManagerBridge;
import com.raldelio.ondagocommon.error.OndagoError;
import com.raldelio.ondagocommon.graphics.GenericBitmap;
import com.raldelio.ondagocommon.json.JSON;
import com.raldelio.ondagocommon.network.NetworkRequest;
import com.raldelio.ondagocommon.network.NetworkUrl;
import com.raldelio.ondagocommon.networkListener.NetworkListener;
import com.raldelio.ondagocommon.promise.Promise;

import java.util.Arrays;
import java.util.List;

@Deprecated
public class AssetManager {

    public static final String LOCAL_BITMAP_IMAGE_PREFIX = "bitmap://"; //header to look for to find if local asset or not
    public static final String LOCAL_MEDIA_RECORDINGS_PREFIX = "recordings://"; //header to look for to find if local asset or not
    public static final String FIREBASE_STORAGE_PREFIX = "f_storage://"; //header to look for to find if local asset or not

    /**
     * Set once in the constructor and dereferenced by every method without a null check, so it
     * must be non-null or each call throws NullPointerException.
     */
    private final AssetManagerBridge bridge;

    public AssetManager(AssetManagerBridge bridge) {
        this.bridge = bridge;
    }

    /**
     * Holds one loaded asset's bytes, whether they came from the local cache, when that cache
     * entry was last updated, and its local URL; only lastUsedTimestamp can change after
     * construction.
     */
    public static class Asset {
        /**
         * Stored and returned by reference with no copy, so a caller that changes the array
         * changes this Asset and also its equals and hashCode results.
         */
        private final byte[] bytes;
        private final boolean fromLocalCache;
        private final long cacheLastUpdate;
        /**
         * Left out of equals and hashCode, so updating it through setLastUsedTimestamp never
         * changes an Asset's equality or hash while it sits in a hash-based collection.
         */
        private long lastUsedTimestamp;
        private final String localUrl;

        public Asset(byte[] bytes, boolean fromLocalCache, long cacheLastUpdate, String localUrl) {
            this.bytes = bytes;
            this.fromLocalCache = fromLocalCache;
            // Starts at construction time in epoch milliseconds, so a new Asset counts as just
            // used until setLastUsedTimestamp overrides it.
            lastUsedTimestamp = System.currentTimeMillis();
            this.cacheLastUpdate = cacheLastUpdate;
            this.localUrl = localUrl;
        }

        public byte[] getBytes() {
            return bytes;
        }

        public boolean isFromLocalCache() {
            return fromLocalCache;
        }

        public long getLastUsedTimestamp() {
            return lastUsedTimestamp;
        }

        public void setLastUsedTimestamp(long lastUsedTimestamp) {
            this.lastUsedTimestamp = lastUsedTimestamp;
        }

        public long getCacheLastUpdate() {
            return cacheLastUpdate;
        }

        public String getLocalUrl() {
            return localUrl;
        }

        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            // Hashes the byte contents rather than the array identity, matching Arrays.equals in
            // equals, so two Assets with equal bytes in separate arrays hash alike; a null array
            // contributes 0.
            result = prime * result + Arrays.hashCode(bytes);
            // Folds the long into an int by XORing its high and low 32 bits, as Long.hashCode
            // does; for example 0x100000001 gives 0x100000001 ^ 0x1 = 0x100000000, which casts to
            // 0.
            result = prime * result + (int) (cacheLastUpdate ^ (cacheLastUpdate >>> 32));
            // 1231 and 1237 are the values Boolean.hashCode uses for true and false.
            result = prime * result + (fromLocalCache ? 1231 : 1237);
            result = prime * result + ((localUrl == null) ? 0 : localUrl.hashCode());
            return result;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) return true;
            if (obj == null) return false;
            // Exact class comparison, so an instance of a subclass of Asset is never equal to a
            // plain Asset even with identical fields.
            if (getClass() != obj.getClass()) return false;
            Asset other = (Asset) obj;
            // Compares array contents; two null byte arrays count as equal, one null and one
            // non-null do not.
            if (!Arrays.equals(bytes, other.bytes)) return false;
            if (cacheLastUpdate != other.cacheLastUpdate) return false;
            if (fromLocalCache != other.fromLocalCache) return false;
            if (localUrl == null) {
                if (other.localUrl != null) return false;
            } else if (!localUrl.equals(other.localUrl)) return false;

            return true;
        }
    }

    /**
     * Receives one of two outcomes for the callback-style loadAsset calls: an Asset on success or
     * an OndagoError on failure.
     */
    public interface AssetLoadedCallback {
        void handleSuccess(Asset asset);

        void handleFailure(OndagoError error);
    }

    /**
     * Callback-style overloads return nothing and deliver their result only through the callback,
     * while each twin without a callback returns a NetworkListener<Asset> instead; the flags are
     * passed on in the same order and their effect is decided by the bridge.
     */
    public void loadAsset(NetworkUrl networkUrl, boolean fromCacheAllowed, boolean saveToCache, boolean updateOnlyIfRequired, boolean assetDecodeRequired, boolean acceptNullResults, AssetLoadedCallback callback) {
        bridge.loadAsset(networkUrl, fromCacheAllowed, saveToCache, updateOnlyIfRequired, assetDecodeRequired, acceptNullResults, callback);
    }

    public NetworkListener<Asset> loadAsset(NetworkUrl networkUrl, boolean fromCacheAllowed, boolean saveToCache, boolean updateOnlyIfRequired, boolean assetDecodeRequired, boolean acceptNullResults) {
        return bridge.loadAsset(networkUrl, fromCacheAllowed, saveToCache, updateOnlyIfRequired, assetDecodeRequired, acceptNullResults);
    }

    /**
     * Same as the call above plus cacheTimeoutInMs, forwarded as given; no range check is made
     * here, so zero or negative values reach the bridge unchanged.
     */
    public void loadAsset(NetworkUrl networkUrl, boolean fromCacheAllowed, boolean saveToCache, boolean updateOnlyIfRequired, boolean assetDecodeRequired, boolean acceptNullResults, int cacheTimeoutInMs, AssetLoadedCallback callback) {
        bridge.loadAsset(networkUrl, fromCacheAllowed, saveToCache, updateOnlyIfRequired, assetDecodeRequired, acceptNullResults, cacheTimeoutInMs, callback);
    }

    public NetworkListener<Asset> loadAsset(NetworkUrl networkUrl, boolean fromCacheAllowed, boolean saveToCache, boolean updateOnlyIfRequired, boolean assetDecodeRequired, boolean acceptNullResults, int cacheTimeoutInMs) {
        return bridge.loadAsset(networkUrl, fromCacheAllowed, saveToCache, updateOnlyIfRequired, assetDecodeRequired, acceptNullResults, cacheTimeoutInMs);
    }

    /**
     * Takes the asset location as a plain String instead of a NetworkUrl; the string is not parsed
     * or checked here.
     */
    public void loadAsset(String url, boolean fromCacheAllowed, boolean saveToCache, boolean updateOnlyIfRequired, boolean assetDecodeRequired, boolean acceptNullResults, AssetLoadedCallback callback) {
        bridge.loadAsset(url, fromCacheAllowed, saveToCache, updateOnlyIfRequired, assetDecodeRequired, acceptNullResults, callback);
    }

    public NetworkListener<Asset> loadAsset(String url, boolean fromCacheAllowed, boolean saveToCache, boolean updateOnlyIfRequired, boolean assetDecodeRequired, boolean acceptNullResults) {
        return bridge.loadAsset(url, fromCacheAllowed, saveToCache, updateOnlyIfRequired, assetDecodeRequired, acceptNullResults);
    }

    public void loadAsset(String url, boolean fromCacheAllowed, boolean saveToCache, boolean updateOnlyIfRequired, boolean assetDecodeRequired, boolean acceptNullResults, int cacheTimeoutInMs, AssetLoadedCallback callback) {
        bridge.loadAsset(url, fromCacheAllowed, saveToCache, updateOnlyIfRequired, assetDecodeRequired, acceptNullResults, cacheTimeoutInMs, callback);
    }

    public NetworkListener<Asset> loadAsset(String url, boolean fromCacheAllowed, boolean saveToCache, boolean updateOnlyIfRequired, boolean assetDecodeRequired, boolean acceptNullResults, int cacheTimeoutInMs) {
        return bridge.loadAsset(url, fromCacheAllowed, saveToCache, updateOnlyIfRequired, assetDecodeRequired, acceptNullResults, cacheTimeoutInMs);
    }

    /**
     * Adds a NetworkRequest.Priority between fromCacheAllowed and saveToCache; decodeBitmap is
     * passed in the slot where the other overloads pass assetDecodeRequired.
     */
    public void loadAsset(String url, boolean fromCacheAllowed, NetworkRequest.Priority priority, boolean saveToCache, boolean updateOnlyIfRequired, boolean decodeBitmap, boolean acceptNullResults, AssetLoadedCallback callback) {
        bridge.loadAsset(url, fromCacheAllowed, priority, saveToCache, updateOnlyIfRequired, decodeBitmap, acceptNullResults, callback);
    }

    public NetworkListener<Asset> loadAsset(String url, boolean fromCacheAllowed, NetworkRequest.Priority priority, boolean saveToCache, boolean updateOnlyIfRequired, boolean decodeBitmap, boolean acceptNullResults) {
        return bridge.loadAsset(url, fromCacheAllowed, priority, saveToCache, updateOnlyIfRequired, decodeBitmap, acceptNullResults);
    }

    public void loadAsset(String url, boolean fromCacheAllowed, NetworkRequest.Priority priority, boolean saveToCache, boolean updateOnlyIfRequired, boolean decodeBitmap, boolean acceptNullResults, int cacheTimeoutInMs, AssetLoadedCallback callback) {
        bridge.loadAsset(url, fromCacheAllowed, priority, saveToCache, updateOnlyIfRequired, decodeBitmap, acceptNullResults, cacheTimeoutInMs, callback);
    }

    public NetworkListener<Asset> loadAsset(String url, boolean fromCacheAllowed, NetworkRequest.Priority priority, boolean saveToCache, boolean updateOnlyIfRequired, boolean decodeBitmap, boolean acceptNullResults, int cacheTimeoutInMs) {
        return bridge.loadAsset(url, fromCacheAllowed, priority, saveToCache, updateOnlyIfRequired, decodeBitmap, acceptNullResults, cacheTimeoutInMs);
    }

    /**
     * Takes an already built NetworkRequest, so the url, fromCacheAllowed and acceptNullResults
     * arguments of the other overloads have no counterpart here.
     */
    public void loadAsset(NetworkRequest networkRequest, boolean saveToCache, boolean updateOnlyIfRequired, boolean assetDecodeRequired, AssetLoadedCallback callback) {
        bridge.loadAsset(networkRequest, saveToCache, updateOnlyIfRequired, assetDecodeRequired, callback);
    }

    public NetworkListener<Asset> loadAsset(NetworkRequest networkRequest, boolean saveToCache, boolean updateOnlyIfRequired, boolean assetDecodeRequired) {
        return bridge.loadAsset(networkRequest, saveToCache, updateOnlyIfRequired, assetDecodeRequired);
    }

    public void loadAsset(NetworkRequest networkRequest, boolean saveToCache, boolean updateOnlyIfRequired, boolean assetDecodeRequired, int cacheTimeoutInMs, AssetLoadedCallback callback) {
        bridge.loadAsset(networkRequest, saveToCache, updateOnlyIfRequired, assetDecodeRequired, cacheTimeoutInMs, callback);
    }

    public NetworkListener<Asset> loadAsset(NetworkRequest networkRequest, boolean saveToCache, boolean updateOnlyIfRequired, boolean assetDecodeRequired, int cacheTimeoutInMs) {
        return bridge.loadAsset(networkRequest, saveToCache, updateOnlyIfRequired, assetDecodeRequired, cacheTimeoutInMs);
    }

    /********************
     * Manage Local Assets
     ********************/
    public void removeLocalAsset(String url) {
        // removeLocalAsset and deleteLocalAsset below both take a url but call two separate bridge
        // methods; any difference between them lies in the bridge.
        bridge.removeLocalAsset(url);
    }

    /**
     * JSON assets are addressed by urlId through their own save, exists, load and delete methods,
     * separate from the byte assets keyed by url.
     */
    public void saveJSONAssetLocally(String urlId, JSON json) {
        bridge.saveJSONAssetLocally(urlId, json);
    }

    public boolean isLocalJSONAssetExists(String urlId) {
        return bridge.isLocalJSONAssetExists(urlId);
    }

    public JSON loadLocalJSONAsset(String urlId) {
        return bridge.loadLocalJSONAsset(urlId);
    }

    public void deleteJSONAsset(String urlId) {
        bridge.deleteJSONAsset(urlId);
    }

    public boolean isLocalAssetExists(String url) {
        return bridge.isLocalAssetExists(url);
    }

    /**
     * Returns the stored bytes directly on the calling thread, unlike loadLocalAssetLastUpdate,
     * which answers through a Promise.
     */
    public byte[] loadLocalAsset(String url) {
        return bridge.loadLocalAsset(url);
    }

    public Promise<Long> loadLocalAssetLastUpdate(String url) {
        return bridge.loadLocalAssetLastUpdate(url);
    }

    public void saveBitmapToLocalAsset(String url, GenericBitmap bitmap) {
        bridge.saveBitmapToLocalAsset(url, bitmap);
    }

    public void saveLocalAsset(final String url, final byte[] bytes) {
        bridge.saveLocalAsset(url, bytes);
    }

    public void deleteLocalAsset(final String url) {
        bridge.deleteLocalAsset(url);
    }

    /**
     * Answers through a Promise of matching asset urls; the prefix filtering itself is done by the
     * bridge.
     */
    public Promise<List<String>> listAllAssetsUrlsWithPrefix(String prefix) {
        return bridge.listAllAssetsUrlsWithPrefix(prefix);
    }
}
