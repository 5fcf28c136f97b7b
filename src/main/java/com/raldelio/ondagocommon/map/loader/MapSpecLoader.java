package com.raldelio.ondagocommon.map.loader;

import com.raldelio.ondagocommon.error.OndagoError;
import com.raldelio.ondagocommon.map.MapSpec;

/**
 * <p>Public contract to fetch {@link MapSpec}s.</p>
 * 
 */
public interface MapSpecLoader {

    /**
     * <p>Retrieves the {@link MapSpec} bound to the given <code>mapId</code> and using the given <code>accessToken</code> from
     * the given <code>serviceUrl</code>.</p>
     * 
     * @param mapId the ID of the map to load.
     * @param serviceUrl the service URL.
     * @param accessToken the access token used when loading the map.
     * @param mapSpecLoaderCallback a callback to get notified with either the fetched <code>MapSpec</code> or the error.
     */
    public void loadMapSpec(String mapId, String serviceUrl, String accessToken, MapSpecLoaderCallback mapSpecLoaderCallback);

    /**
     * <p>Callback to get notified upon success or failure of the loading operation.</p>
     */
    public interface MapSpecLoaderCallback {
        /**
         * <p>Method called upon successfully loading the given <code>mapSpec</code>.</p>
         * 
         * @param mapSpec the map specification.
         * @see MapSpec
         */
        public void handleSuccess(MapSpec mapSpec);

        /**
         * <p>Method called upon failing to load the desired <code>MapSpec</code>.</p>
         * 
         * @param error the error.
         * @see OndagoError
         */
        public void handleFailure(OndagoError error);
    }

}
