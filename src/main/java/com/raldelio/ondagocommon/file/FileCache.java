package com.raldelio.ondagocommon.file;

import com.raldelio.ondagocommon.async.AsyncManager;

import java.util.Properties;

/**
 * Maps string keys to generated file names inside a folder per cacheKey. The mapping and the name
 * counter are stored as properties in that folder.
 */
public class FileCache {

	private static final String DEFINITION_FILE_NAME = ".cacheValues";
	/**
	 * Reserved property that holds the last generated file number, so validateKey rejects it as a
	 * key.
	 */
	private static final String MAX_FILE_INDEX = ".cacheMaxIndex";
	
	private final AsyncManager asyncManager;
	private final FileManager fileManager;
	private final String cacheKey;
	private final int expirationInHours;
	private final boolean clearOnExpiration;
	private Properties values;

	public FileCache(FileManager aFileManager, AsyncManager aAsyncManager, String aCacheKey) {
		asyncManager = aAsyncManager;
		fileManager = aFileManager;
		cacheKey = aCacheKey;
		// Zero hours means files never expire.
		expirationInHours = 0;
		clearOnExpiration = false;
		initialize();
	}
	
	public FileCache(FileManager aFileManager, AsyncManager aAsyncManager, String aCacheKey, int aExpirationInHours, boolean aClearOnExpiration) {
		asyncManager = aAsyncManager;
		fileManager = aFileManager;
		cacheKey = aCacheKey;
		expirationInHours = aExpirationInHours;
		clearOnExpiration = aClearOnExpiration;
		initialize();
	}
	
	private void initialize(){
		loadCacheDefinition();
		if (clearOnExpiration){
			cleanupCache();
		}
	}
	
	private void cleanupCache(){
		//TODO We may want to delete the file after checking for expiration!!!
	}
	
	public boolean isFileExpired(String aFilePath){
		if (expirationInHours > 0){
			// Hours are converted to seconds, so 24 hours becomes 86400.
			return fileManager.isFileExpired(aFilePath, expirationInHours * 3600);
		}
		return false;
	}
	
	public void loadCacheDefinition(){
		values = getValuesFromFile(fileManager);
	}
	
	public void saveCacheDefinition(){
		setValuesToFile(values, fileManager);
	}
	
	private String getFilePathForFileName(String fileName){
		return fileManager.getFileLocator().fileCacheMainFolderPath() + cacheKey + "/" + fileName;
	}
	
	protected Properties getValuesFromFile(FileManager fileManager){
		return fileManager.loadPropertiesFile(getFilePathForFileName(DEFINITION_FILE_NAME));
	}
	
	protected void setValuesToFile(Properties aProperties, FileManager fileManager){
		fileManager.savePropertiesFile(aProperties, getFilePathForFileName(DEFINITION_FILE_NAME));
	}
	
	private String generateFileName(){
		// The counter is stored in base 36 and defaults to "-1", so the first name is "0". After
		// "z" (35) comes "10" (36).
		int fileNumber = Integer.parseInt(values.getProperty(MAX_FILE_INDEX, Integer.toString(-1, Character.MAX_RADIX)), Character.MAX_RADIX) + 1;
		values.setProperty(MAX_FILE_INDEX, Integer.toString(fileNumber, Character.MAX_RADIX));
		return Integer.toString(fileNumber, Character.MAX_RADIX);
	}
	
	protected String getFileNameByKey(String key, boolean createIfNecessary) {
		validateKey(key);
		// An empty value counts as no mapping.
		String result = values.getProperty(key, "");
		if (result.equals("")){
			result = null;
		}
		if (result == null && createIfNecessary){
			result = generateFileName();
			setFileNameByKey(key, result);
		}
		return result;
	}
	
	protected void setFileNameByKey(String key, String fileName) {
		validateKey(key);
		values.setProperty(key, fileName);
		// Every mapping change rewrites the definition file at once.
		saveCacheDefinition();
	}
	
	//TODO this method should support an alternative "save file" method, async. 
	//I guess, if you don't ever reassign a file to a different key, 
	//this could safely. kickoff an async operation to write a file content, and return immediately
	//though the file would be available as soon as the operation is over. 
	//Could be great to safe developers from having to build an extra queue system.
	//Would make sense in a lot of cases. 
	
	public void setFileContent(String key, byte[] content){
		validateKey(key);
		// For a new key this creates and persists a file name before the content is written.
		String filePath = getFilePathForFileName(getFileNameByKey(key, true));
		fileManager.setFileContent(filePath, content);
	}
	
	public byte[] getFileContent(String key){
		validateKey(key);
		String keyPath = getFilePath(key);
		// Expired files are hidden only when clearOnExpiration is set.
		if (keyPath == null || (clearOnExpiration && isFileExpired(keyPath))){
			return null;
		}
		return fileManager.getFileContent(keyPath);
	}
	
	/**
	 * Never creates a mapping. It returns null for unknown keys.
	 */
	public String getFilePath(String key){
		String fileName = getFileNameByKey(key, false);
		if (fileName != null){
			return getFilePathForFileName(fileName);
		}
		return null;
	}
	
	/**
	 * Does nothing if no definitions were loaded. Otherwise it removes the whole folder,
	 * definition file included.
	 */
	public void deleteCache(){
		if (values != null){
			values.clear();
			String fullPath = fileManager.getFileLocator().fileCacheMainFolderPath() + cacheKey;
			fileManager.deleteFolder(fullPath);
		}
	}
	
	/**
	 * Resets the counter to -1 and saves it, so numbering restarts at "0".
	 */
	public void clearCache() {
		deleteCache();
		values.setProperty(MAX_FILE_INDEX, Integer.toString(-1, Character.MAX_RADIX));
		saveCacheDefinition();
	}
	
	private void validateKey(String key) throws RuntimeException{
		// A null key throws NullPointerException here.
		if (key.equals(MAX_FILE_INDEX)) {
			throw new RuntimeException(MAX_FILE_INDEX + " is not a valid key");
		}
	}
	
	protected Properties getCacheValues(){
		return this.values;
	}


}
