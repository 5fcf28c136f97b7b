/*
 * Declares the platform-specific storage operations that FileManager delegates to. They cover raw,
 * text and properties file input and output, file timestamps, unzipping, folder and file
 * management, and access to resources packaged with the application build. Several operations
 * return an OndagoError; the rest return a boolean, data or nothing.
 */
package com.raldelio.ondagocommon.file;

import com.raldelio.ondagocommon.error.OndagoError;

import java.util.List;
import java.util.Properties;

public interface FileSystem {

    @Deprecated
    long getLocalStorageAvailableSpaceInMegs();

    @Deprecated
	byte[] loadFileContent( String path );

    @Deprecated
    boolean saveFileContent( String path, byte[] data );

    @Deprecated
    boolean saveTextFile( String path, String textContent );

    /**
     * In its JSON loaders, FileManager turns a null return into an empty JSON list or map.
     */
    @Deprecated
    String loadTextFile( String path );

    @Deprecated
    Properties loadPropertiesFile( String path );

    @Deprecated
    boolean savePropertiesFile( String path, Properties props );

    @Deprecated
    boolean isFileExists( String path );

    /**
     * FileManager treats zero or less as no timestamp and the file as expired. Otherwise the value
     * is compared with the current time in milliseconds.
     */
    long getFileTimestampInMS( String path );

    //region File operations

    interface FileSystemUnzipCallback {
        /**
         * FileManager forwards each progress value unchanged to its own callback type.
         */
        void handleProgress( float progress );
    }

    OndagoError unzipDataToPath( final byte[] rawData, final String outputDirectory, final FileSystemUnzipCallback unzipCallback);

    OndagoError unzipDataFromDiskToPath( final Object zipFilePath, final String outputDirectory, final FileSystemUnzipCallback unzipCallback );

    OndagoError deleteFileWithInfo( final Object fileInfo );

    OndagoError deleteFolder( final String folderPath );

    OndagoError renameFolder( String oldName, String newName );

    OndagoError deleteFile( String path );

    void copyFolder( String sourceRelativePath, String destinationOSPath );

    OndagoError saveFile( Object existingFile, String outputPath );

    List<String> listFilesInFolder( String path );

    long getFileLastUpdate( String filePath );

    @Deprecated
    boolean createPathToFile( String filePath );

    //endregion

    //region Resource operations

    boolean isFileIncludedInBuild( String resourcePath, String fileName );

    boolean isPrepackagedMapBundleOMBAvailable( String mapBundleId );

    boolean isPrepackagedMapBundleItemsAvailable( String mapBundleId );

    String getPrepackagedMapBundleOMBFilePath( String mapBundleId );

    byte[] loadPrepackagedMapBundleOMB( String mapBundleId );

    byte[] loadPrepackagedMapBundleItems( String mapBundleId );

    byte[] loadSystemFontPBF( final String fileName, final String encoding );

    /**
     * FileManager parses the returned text as a JSON object and uses an empty map when this
     * returns null.
     */
    String loadApplicationConfigurationFile();

    //endregion

}
