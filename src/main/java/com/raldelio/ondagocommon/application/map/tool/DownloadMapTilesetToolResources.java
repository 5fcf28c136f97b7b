/*
 * Localized English and French texts for the offline map download tool, each built as a
 * TextResource from alternating language codes and strings.
 */
package com.raldelio.ondagocommon.application.map.tool;

import com.raldelio.ondagocommon.resource.TextResource;

public class DownloadMapTilesetToolResources {

	public static final TextResource INSTRUCTIONS = new TextResource("en", "Select the perimeter and the zoom precision of the offline map.", "fr",
			"S\u00e9lectionner le p\u00e9rim\u00e8tre et la pr\u00e9cision du zoom de la carte hors ligne.");
	public static final TextResource APPROXIMATE_DOWNLOAD_SIZE_LABEL = new TextResource("en", "Approximate download size:", "fr", "Taille approximative du t\u00e9l\u00e9chargement:");
	/**
	 * The %d placeholder receives the estimate in whole megabytes through getFormattedString.
	 */
	public static final TextResource APPROXIMATE_DOWNLOAD_SIZE_VALUE = new TextResource("en", "%d MB", "fr", "%d MO");
	public static final TextResource MAX_DOWNLOADED_ZOOM = new TextResource("en", "Maximum downloaded zoom:", "fr", "Niveau de zoom maximum t\u00e9l\u00e9charg\u00e9:");
	public static final TextResource DOWNLOAD_BUTTON = new TextResource("en", "Download", "fr", "T\u00e9l\u00e9charger");
	public static final TextResource CANCEL_BUTTON = new TextResource("en", "Cancel", "fr", "Annuler");
	public static final TextResource MAPTILE_DEFAULT = new TextResource("en", "Default", "fr", "d\u00e9faut");
	public static final TextResource PLEASE_ENTER_NAME_OF_OFFLINE_MAP = new TextResource("en", "Please enter a name for this new offline map.", "fr",
			"Veuillez entrer un nom pour cette nouvelle carte hors ligne.");
	/**
	 * Used both as the default input of the name dialog and as the fallback when the entered name
	 * is blank.
	 */
	public static final TextResource UNNAMED_MAP = new TextResource("en", "Unnamed map", "fr", "Carte sans nom");
	public static final TextResource DOWNLOAD_TOO_LARGE_TITLE = new TextResource("en", "The selected area is too large.", "fr", "La zone s\u00e9lectionn\u00e9e est trop grande.");
	/**
	 * The 500 here is written out by hand and must be kept equal to MAXIMUM_ALLOWED_DOWNLOAD_SIZE
	 * in DownloadMapTilesetTool.
	 */
	public static final TextResource DOWNLOAD_TOO_LARGE_MESSAGE = new TextResource("en", "The maximum allowed download size is 500 MB.", "fr",
			"La grosseur maximale du t\u00e9l\u00e9chargement allou\u00e9e est de 500 MO.");

}
