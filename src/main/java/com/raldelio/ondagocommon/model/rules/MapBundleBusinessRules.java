package com.raldelio.ondagocommon.model.rules;

import com.raldelio.ondagocommon.Environment;
import com.raldelio.ondagocommon.model.MapBundle;

public class MapBundleBusinessRules {

	private Environment environment;

	public MapBundleBusinessRules(Environment environment) {
		this.environment = environment;
	}

    /**
     * Return true if the app needs to be updated for opening the provided map bundle, false otherwise or if the map bundle is not updated.
     */
    public boolean isAppNeedUpdateForOpeningMapBundle(MapBundle mapBundle) {
        if (mapBundle == null) {
            return false;
        }

        float supportedFormat = environment.supportedFormat();
        // The check is strictly lower: with supportedFormat 2.0, an update format of 2.1 needs an
        // update but 2.0 does not, and a bundle not updated never does.
        boolean isSupportedFormatLowerThanUpdatedFormat = mapBundle.isUpdatedWithNewerFormatVersion() && supportedFormat < mapBundle.getUpdateFormatVersion();

        return isSupportedFormatLowerThanUpdatedFormat;
    }
    
}
