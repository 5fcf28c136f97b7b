/*
 * Builds the remote URLs for the catalog lists and for each map bundle's content and items files.
 * Each method prefers a URL given explicitly, either through setup or on the bundle. Otherwise it
 * concatenates the environment's file storage base, a format version folder and a fixed file path.
 */
package com.raldelio.ondagocommon.network;

import com.raldelio.ondagocommon.Environment;
import com.raldelio.ondagocommon.model.MapBundle;
import com.raldelio.ondagocommon.utils.StringUtils;

public class UrlLocator {

	private String catalogBundlesJSONUrl;
	private String catalogSectionsJSONUrl;

	private final Environment environment;

	public UrlLocator(Environment environment) {
		super();
		this.environment = environment;
	}

	/**
	 * Either value may be null, in which case the matching list URL is built from the environment
	 * instead.
	 */
	public void setup( String catalogBundlesJSONUrl, String catalogSectionsJSONUrl) {
		this.catalogBundlesJSONUrl = catalogBundlesJSONUrl;
		this.catalogSectionsJSONUrl = catalogSectionsJSONUrl;
	}
	
	public String sectionsListUrl() {
		String sectionsListUrl = this.catalogSectionsJSONUrl;
		if (sectionsListUrl == null) {
			// The base is joined directly to the version folder with no separator added, so the
			// base must end with one itself; catalog lists use the environment's supported format.
			sectionsListUrl = this.environment.fileStorageRemoteUrl() + this.getFormatVersionString(this.environment.supportedFormat()) + "/sections.json";
		}
		return sectionsListUrl;
	}

	public String mapBundlesListUrl() {
		String bundlesUrl = this.catalogBundlesJSONUrl;
		if (bundlesUrl == null) {
			bundlesUrl = this.environment.fileStorageRemoteUrl() + this.getFormatVersionString(this.environment.supportedFormat()) + "/bundles.json";
		}
		return bundlesUrl;
	}

	/**
	 * Example: formatVersion 1.04, partial true and no partial URL on the bundle give base +
	 * "1.04/<id>/content.omb_partial".
	 */
	public String mapBundleOMBUrl(MapBundle bundle, boolean partial) {
		String ombUrl = partial ? bundle.getPartialOMBUrl() : bundle.getOMBUrl();
		if (ombUrl == null) {
			StringBuilder stringBuilder = new StringBuilder();
			stringBuilder.append(this.environment.fileStorageRemoteUrl());
			// the bundle id is converted to ASCII before being used in the path
			String id = StringUtils.toASCII(bundle.getId());
			stringBuilder.append(this.getFormatVersionString(bundle.getFormatVersion()));
			stringBuilder.append("/").append(id).append("/content.omb");
			if (partial) {
				stringBuilder.append("_partial");
			}
			ombUrl = stringBuilder.toString();
		}
		return ombUrl;
	}

	public String mapBundleItemsUrl(MapBundle bundle) {
		String itemsUrl = bundle.getItemsUrl();
		if (itemsUrl == null) {
			// the bundle id is converted to ASCII before being used in the path
			String id = StringUtils.toASCII(bundle.getId());
			itemsUrl = this.environment.fileStorageRemoteUrl() + this.getFormatVersionString(bundle.getFormatVersion()) + "/" + id + "/items.json";
		}
		return itemsUrl;
	}

	/**
	 * Scales by 100 and rounds so float error cannot miss a case: 1.1f gives 110 and "1.10". Any
	 * unlisted version, such as 1.03 or 2.0, falls to "2.00".
	 */
	private String getFormatVersionString(float formatVersion) {

		String versionString;
		int versionCode = Math.round(100.0f * formatVersion);
		switch (versionCode) {
		case 101:
			versionString = "1.01";
			break;
		case 102:
			versionString = "1.02";
			break;
		case 104:
			versionString = "1.04";
			break;
		case 106:
			versionString = "1.06";
			break;
		case 110:
			versionString = "1.10";
			break;

		default:
			versionString = "2.00";
			break;
		}
		return versionString;
	}

}
