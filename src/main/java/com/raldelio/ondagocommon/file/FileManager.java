/*
 * Maps application-level file requests to concrete paths and hands all storage work to a
 * platform-supplied FileSystem. Paths come from the FileLocator or are built from the bundles
 * installation path plus a bundle id. The JSONParser converts between text and JSON values, and
 * the Environment supplies the expiry delays. The JSON and properties loaders replace a null
 * result from the file system with an empty JSONList, JSONMap or Properties, so callers get an
 * empty value to read. Expiry checks compare a file's timestamp with a per-file delay, and
 * touchInstalledBundlesFile rewrites the installed bundles list to restart that delay.
 */
package com.raldelio.ondagocommon.file;

import com.raldelio.ondagocommon.Environment;
import com.raldelio.ondagocommon.error.OndagoError;
import com.raldelio.ondagocommon.json.JSONList;
import com.raldelio.ondagocommon.json.JSONMap;
import com.raldelio.ondagocommon.json.JSONParser;
import com.raldelio.ondagocommon.json.SimpleJSONList;
import com.raldelio.ondagocommon.json.SimpleJSONMap;
import com.raldelio.ondagocommon.model.MapBundle;
import com.raldelio.ondagocommon.model.MapBundleItem;

import java.util.Date;
import java.util.List;
import java.util.Properties;

/**
 * The File Manager class handle requests for data files. system specific user must supply it own File System.
 */
public class FileManager
{
	/**
	 * Appended directly to the bundle id by forgeBundlePath, so a bundle with id abc gets its
	 * update copy in a sibling folder named abc_update under the same installation path.
	 */
	public static final String FOR_UPDATE_FOLDER = "_update";

    /**
     * The locator supplies paths, the file system does the reading and writing, the parser
     * converts JSON text, and the environment gives expiry delays in seconds.
     */
    private final FileLocator fileLocator;
    private final FileSystem fileSystem;
    private final JSONParser jsonParser;
    private final Environment environment;

	/**
	 * Stores the collaborators as given, with no null checks; a null one only fails when a method
	 * that uses it is called.
	 */
	public FileManager( Environment environment, FileLocator fileLocator, FileSystem fileSystem, JSONParser jsonParser ) {
        this.environment = environment;
		this.fileLocator = fileLocator;
        this.fileSystem = fileSystem;
		this.jsonParser = jsonParser;
	}

    @Deprecated
    public long getLocalStorageAvailableSpaceInMegs() {
        return fileSystem.getLocalStorageAvailableSpaceInMegs();
    }

    @Deprecated
	public boolean setFileContent( String fileName, byte[] content )
	{
        return fileSystem.saveFileContent( fileName, content );
	}

    @Deprecated
	public byte[] getFileContent( String path )
	{
        return fileSystem.loadFileContent( path );
	}

    @Deprecated
	public Properties loadNotificationsInfoFile( final String mapBundleId )
	{
		final String filePath = fileLocator.notificationsInfoPath( mapBundleId );
		Properties res = fileSystem.loadPropertiesFile( filePath );
		// A null result from the file system becomes an empty Properties, so callers can read keys
		// without checking for null.
		if( res == null ) res = new Properties();
		return res;
	}

    @Deprecated
	public void saveNotificationsInfoFile( final String mapBundleId, final Properties propriete )
	{
        final String filePath = fileLocator.notificationsInfoPath( mapBundleId );
        fileSystem.savePropertiesFile( filePath, propriete );
	}

    @Deprecated
	public Properties loadLastUpdatesFile()
	{
		final String filePath = fileLocator.lastUpdatesFilePath();
		Properties res = fileSystem.loadPropertiesFile( filePath );
		if( res == null ) res = new Properties();
		return res;
	}

    @Deprecated
	public void saveLastUpdatesFile( final Properties propriete )
	{
    	// Unlike savePropertiesFile, a null argument is dropped here instead of being passed to
    	// the file system.
    	if( propriete == null )
    		return;
		final String filePath = fileLocator.lastUpdatesFilePath();
		fileSystem.savePropertiesFile( filePath, propriete );
	}

    @Deprecated
	public Properties loadPropertiesFile( final String filePath )
	{
		Properties res = fileSystem.loadPropertiesFile( filePath );
		if( res == null ) res = new Properties();
		return res;
	}

    @Deprecated
	public void savePropertiesFile( final Properties propriete, final String filePath )
	{
        fileSystem.savePropertiesFile( filePath, propriete );
	}

    @Deprecated
	public Properties loadSettingsFile()
	{
		final String filePath = fileLocator.settingsFilePath();
		// Goes through loadPropertiesFile, so a null result for the settings file still yields an
		// empty Properties.
		return loadPropertiesFile( filePath );
	}

    @Deprecated
	public void saveSettingsFile( final Properties propriete )
	{
		final String filePath = fileLocator.settingsFilePath();
		savePropertiesFile( propriete, filePath );
	}

    @Deprecated
	public Properties loadAppStateFile()
	{
		final String filePath = fileLocator.appStateFilePath();
		return loadPropertiesFile( filePath );
	}

    @Deprecated
	public void saveAppStateFile( final Properties propriete )
	{
		final String filePath = fileLocator.appStateFilePath();
		savePropertiesFile( propriete, filePath );
	}

    @Deprecated
	public String loadTextFile( final String filePath )
	{
        return fileSystem.loadTextFile( filePath );
	}

    @Deprecated
	public boolean saveTextFile( final String filePath, final String fileContent )
	{
        return fileSystem.saveTextFile( filePath, fileContent );
	}

    public boolean isMapBundleSectionsFileExpired() {
        // Each expiry check pairs one locator path with its own delay from the Environment, given
        // in seconds.
        return isFileExpired( fileLocator.mapBundleSectionsListPath(), environment.mapBundleSectionsExpirationDelayInSeconds() );
    }

    public boolean isRemoteBundlesFileExpired() {
        return isFileExpired( fileLocator.remoteBundlesListPath(), environment.remoteBundlesExpirationDelayInSeconds() );
    }

    public boolean isInstalledBundlesFileExpired() {
        return isFileExpired( fileLocator.installedBundlesListPath(), environment.installedBundlesExpirationDelayInSeconds() );
    }

    public boolean isInstalledBundlesFileExists() {
        return isFileExists( fileLocator.installedBundlesListPath() );
    }

    @Deprecated
	public boolean isFileExists( final String fileName )
	{
        // A null name returns false without reaching the file system.
        if( fileName != null && fileSystem.isFileExists( fileName ) )
			return true;
		return false;
	}

    @Deprecated
	public boolean isFileExpired( final String fileName, final long expirationDelayInSeconds )
	{
        long timestamp = fileSystem.getFileTimestampInMS( fileName );

        // sanity test
        if( timestamp <= 0 )
            return true;

		final Date now = new Date();
        // The delay is converted to milliseconds: 3600 s gives 3,600,000 ms. A file written
        // exactly 3,600,000 ms ago is still fresh because the test is <=, and it expires one
        // millisecond later. A timestamp in the future gives a negative age, so that file is not
        // expired.
        if( now.getTime() - timestamp <= expirationDelayInSeconds * 1000 )
			return false;
		return true;
	}

    public JSONList loadMapBundleSectionsJSONFile() {
        return loadJSONListFile( fileLocator.mapBundleSectionsListPath() );
    }

    public boolean saveMapBundleSectionsJSONFile( JSONList json ) {
        return saveJSONFile( fileLocator.mapBundleSectionsListPath(), json );
    }

    public JSONList loadRemoteBundlesJSONFile() {
        return loadJSONListFile( fileLocator.remoteBundlesListPath() );
    }

    public boolean saveRemoteBundlesJSONFile( JSONList json ) {
        return saveJSONFile( fileLocator.remoteBundlesListPath(), json );
    }

    public JSONList loadInstalledBundlesJSONFile() {
        return loadJSONListFile( fileLocator.installedBundlesListPath() );
    }

    public boolean saveInstalledBundlesJSONFile( JSONList json ) {
        return saveJSONFile( fileLocator.installedBundlesListPath(), json );
    }

    public void touchInstalledBundlesFile() {
        // Reads the installed bundles list and writes it back unchanged, so the file is written
        // again and its expiry delay can restart. If the file system returns null for the file, an
        // empty list is written in its place.
        saveInstalledBundlesJSONFile( loadInstalledBundlesJSONFile() );
    }

    public JSONList loadMapBundleItemsJSONFile( MapBundle bundle ) {
        // Reads only from the installed folder, while saveMapBundleItemsJSONFile can also target
        // the update folder. The slash is added because forgeBundlePath returns a path with no
        // trailing separator.
        return loadJSONListFile( forgeBundlePath( bundle, false ) + "/items.json" );
    }

    public boolean saveMapBundleItemsJSONFile( MapBundle bundle, boolean forUpdate, JSONList json ) {
        return saveJSONFile( forgeBundlePath( bundle, forUpdate ) + "/items.json", json );
    }

    public JSONMap loadMapDefinitionJSONFile( MapBundle bundle, MapBundleItem item ) {

        // For a definition file named map.json, the path tried first ends in map.json_optimized.
        // If that file is absent, the plain path is read instead, and if the plain file is missing
        // too, loadJSONMapFile returns an empty map.
        String path = getOptimizedMapDefinitionFilePath( bundle, item );
        if( isFileExists( path ) == false ) {
            // we fallback to normal definition
            path = getMapDefinitionFilePath( bundle, item );
        }

        return loadJSONMapFile( path );
    }

    public JSONList loadAWSS3CachePolicyFile() {
        return loadJSONListFile( fileLocator.awsS3CachePolicyFile() );
    }

    public boolean saveAWSS3CachePolicyFile( JSONList json ) {
        return saveJSONFile( fileLocator.awsS3CachePolicyFile(), json );
    }

    public boolean saveJSLibFile( String fileName, String fileContent ) {
        // A separator is added between the library folder path and the file name.
        String filePath = fileLocator.commonJSLibPath() + "/" + fileName;
        return fileSystem.saveTextFile( filePath, fileContent );
    }

    public JSONList loadJSONListFile( final String filePath )
    {
        // Null content yields a new empty SimpleJSONList; otherwise the parser's result is
        // returned as is.
        String fileContent = fileSystem.loadTextFile( filePath );
        if( fileContent != null )
            return jsonParser.parseArray( fileContent );
        else
            return new SimpleJSONList();
    }

    public JSONMap loadJSONMapFile( final String filePath )
    {
        String fileContent = fileSystem.loadTextFile( filePath );
        if( fileContent != null )
            return jsonParser.parseObject( fileContent );
        else
            return new SimpleJSONMap();
    }

    public boolean saveJSONFile( final String filePath, final JSONList json )
    {
        // The two saveJSONFile overloads differ only in argument type: both serialize through the
        // parser and return the file system's success flag.
        String fileContent = jsonParser.toString( json );
        return fileSystem.saveTextFile( filePath, fileContent );
    }

    public boolean saveJSONFile( final String filePath, final JSONMap json )
    {
        String fileContent = jsonParser.toString( json );
        return fileSystem.saveTextFile( filePath, fileContent );
    }

    public static interface FileManagerUnzipCallback {
        public void handleProgress( float progress );
    }

	public OndagoError unzipDataToPath( final byte[] rawData, final String outputDirectory, final FileManagerUnzipCallback unzipCallback ) {
        // The adapter passes each progress value on to the caller's callback. A null callback is
        // allowed, and progress is then simply dropped.
        return fileSystem.unzipDataToPath( rawData, outputDirectory, new FileSystem.FileSystemUnzipCallback() {
            @Override
            public void handleProgress( float progress ) {
                if( unzipCallback != null )
                    unzipCallback.handleProgress( progress );
            }
        });
	}

	public OndagoError unzipDataFromDiskToPath( final Object zipFilePath, final String outputDirectory, final FileManagerUnzipCallback unzipCallback ) {
        return fileSystem.unzipDataFromDiskToPath( zipFilePath, outputDirectory, new FileSystem.FileSystemUnzipCallback() {
            @Override
            public void handleProgress( float progress ) {
                if( unzipCallback != null )
                    unzipCallback.handleProgress( progress );
            }
        });
	}

	public OndagoError deleteFileWithInfo( final Object fileInfo ) {
        return fileSystem.deleteFileWithInfo( fileInfo );
	}

    public OndagoError deleteFolder( final String folderPath ) {
        return fileSystem.deleteFolder( folderPath );
    }

    public OndagoError renameFolder( String oldName, String newName ) {
        return fileSystem.renameFolder( oldName, newName );
    }

    public OndagoError deleteFile( String path ) { return fileSystem.deleteFile( path ); }
    public String forgeBundlePath( MapBundle bundle, boolean forUpdate ) {
        // Joins the installation path and the id with no separator and leaves no trailing slash,
        // so callers append "/name". If bundlesInstallationPath returns bundles/ and the id is
        // abc, the result is bundles/abc, or bundles/abc_update when forUpdate is true. The bundle
        // is not checked for null.
        StringBuilder res = new StringBuilder( getFileLocator().bundlesInstallationPath() );
        res.append( bundle.getId() );
        //FIXME: we put the built path within the same main folder
        if( forUpdate )
            res.append( FOR_UPDATE_FOLDER );
        return res.toString();
    }

    public FileLocator getFileLocator() {
        return fileLocator;
    }

    /**
     * Return the filePath of the folder dedicated to the mapBundle.
     *
     * @param mapBundle the mapBundle
     * @return the path as a string, never null
     */
    public String getMapBundleInstallationPath( final MapBundle mapBundle )
    {
        // sanity test
        if( mapBundle == null )
            throw new RuntimeException( "mapBundle is null." );

        // A null bundle is rejected here before its id is read; a null id is rejected by the
        // String overload.
        return getMapBundleInstallationPath( mapBundle.getId() );
    }

    /**
     * Return the filePath of the folder dedicated to the mapBundle.
     *
     * @param mapBundleId the mapBundleId
     * @return the path as a string, never null
     */
    public String getMapBundleInstallationPath( final String mapBundleId )
    {
        // sanity test
        if( mapBundleId == null )
            throw new RuntimeException( "mapBundleId is null." );

        final StringBuffer res = new StringBuffer();

        res.append( fileLocator.bundlesInstallationPath() );
        res.append( mapBundleId );
        // Because of this trailing slash, callers append file names directly, unlike with
        // forgeBundlePath: for example bundles/abc/ plus catalogIcon.png.
        res.append( "/" );

        return res.toString();
    }

    public String getMapDefinitionFilePath( MapBundle mapBundle, MapBundleItem mapBundleItem ) {
        final StringBuffer res = new StringBuffer();
        res.append( getMapBundleInstallationPath( mapBundle ) );
        res.append( mapBundleItem.getMapDefinitionFileName() );
        return res.toString();
    }

    public String getOptimizedMapDefinitionFilePath( MapBundle mapBundle, MapBundleItem mapBundleItem ) {
        final StringBuffer res = new StringBuffer();
        res.append( getMapBundleInstallationPath( mapBundle ) );
        // especially no .json extension
        res.append( mapBundleItem.getMapDefinitionFileName() + "_optimized" );
        return res.toString();
    }

    public byte[] loadInstalledMapBundleIcon( MapBundle mapBundle ) {
        final StringBuffer res = new StringBuffer();
        res.append( getMapBundleInstallationPath( mapBundle ) );
        res.append( "catalogIcon.png" );
        // The icon is always read from the installed folder, never from the update folder.
        return fileSystem.loadFileContent( res.toString() );
    }

    public void saveInstalledMapBundleIcon( MapBundle mapBundle, boolean forUpdate, byte[] content ) {
        final StringBuffer res = new StringBuffer();
        // The write may target the update folder, while loadInstalledMapBundleIcon always reads
        // the installed folder. The success flag from saveFileContent is not returned.
        res.append( forgeBundlePath( mapBundle, forUpdate ) );
        res.append( "/catalogIcon.png" );
        fileSystem.saveFileContent( res.toString(), content );
    }

    public byte[] loadFileContentFromMapBundle( MapBundle mapBundle, String mapBundleItemFileName ) {
        final StringBuffer res = new StringBuffer();
        res.append( getMapBundleInstallationPath( mapBundle ) );
        res.append( mapBundleItemFileName );
        return fileSystem.loadFileContent( res.toString() );
    }

    public boolean isFileExistsInBundle( MapBundle mapBundle, String mapBundleItemFileName ) {
        final StringBuffer res = new StringBuffer();
        res.append( getMapBundleInstallationPath( mapBundle ) );
        res.append( mapBundleItemFileName );
        // Builds the same path as loadFileContentFromMapBundle but only checks that the file
        // exists.
        return isFileExists( res.toString() );
    }

    public JSONList loadRegisteredGeofencesFile() {
        return loadJSONListFile( fileLocator.registeredGeofenceFile() );
    }

    public void saveRegisterdGeofencesFile( JSONList json ) {
        // The boolean result of saveJSONFile is discarded, so callers cannot tell whether the
        // write succeeded.
        saveJSONFile( fileLocator.registeredGeofenceFile(), json );
    }

    public JSONMap loadApplicationConfigurationFile() {
        // Uses the same empty-map fallback as loadJSONMapFile, but the text comes from the file
        // system's dedicated configuration source instead of a path.
        String fileContent = fileSystem.loadApplicationConfigurationFile();
        if( fileContent != null )
            return jsonParser.parseObject( fileContent );
        else
            return new SimpleJSONMap();
    }

    //region Prepackaged items

    public boolean isPrepackagedMapBundleAvailable( String mapBundleId ) {
        // Both files must be available. If the OMB check fails, the items check is skipped.
        return fileSystem.isPrepackagedMapBundleOMBAvailable( mapBundleId ) && fileSystem.isPrepackagedMapBundleItemsAvailable( mapBundleId );
    }

    public String getPrepackagedMapBundleOMBFilePath( String mapBundleId ) {
        return fileSystem.getPrepackagedMapBundleOMBFilePath( mapBundleId );
    }

    public byte[] loadPrepackagedMapBundleOMB( String mapBundleId ) {
        return fileSystem.loadPrepackagedMapBundleOMB( mapBundleId );
    }

    public byte[] loadPrepackagedMapBundleItems( String mapBundleId ) {
        return fileSystem.loadPrepackagedMapBundleItems( mapBundleId );
    }

    //endregion

    public void copyFolder( String sourceRelativePath, String destinationOSPath ) {
        fileSystem.copyFolder( sourceRelativePath, destinationOSPath );
    }

    public OndagoError saveFile( Object existingFile, String outputPath ) {
        return fileSystem.saveFile( existingFile, outputPath );
    }

    public List<String> listFilesInFolder( String path ) {
        return fileSystem.listFilesInFolder( path );
    }

    public byte[] loadSystemFontPBF( final String fileName, final String encoding ) {
        return fileSystem.loadSystemFontPBF( fileName, encoding );
    }

    public long getFileLastUpdate( String filePath ) {
        return fileSystem.getFileLastUpdate( filePath );
    }

    public boolean createPathToFile( String filePath ) {
        return fileSystem.createPathToFile( filePath );
    }

    public boolean isFileIncludedInBuild( String resourcePath, String fileName ) {
        return fileSystem.isFileIncludedInBuild( resourcePath, fileName );
    }

    public byte[] getOfflineDataStorage() {
        // The path comes from the locator and is read through the byte loader getFileContent.
        return getFileContent( fileLocator.offlineDataStorageDatabasePath() );
    }

}
