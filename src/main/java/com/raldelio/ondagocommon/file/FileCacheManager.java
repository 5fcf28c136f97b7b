/*
 * Keeps one FileCache per cache key in memory. Each cache is created on first request with the
 * shared file and async managers and the expiration settings given then.
 */
package com.raldelio.ondagocommon.file;

import com.raldelio.ondagocommon.async.AsyncManager;

import java.util.HashMap;

/**
 * Works together with FileCache. Allow the creation and reuse of multiple independant containers for cached files.
 */
 
public class FileCacheManager {
	
	private final AsyncManager asyncManager;
	private final FileManager fileManager;
	private final HashMap<String, FileCache> caches;
	
	public FileCacheManager(FileManager fileManager, AsyncManager asyncManager){
		caches = new HashMap<String, FileCache>();
		this.asyncManager = asyncManager;
		this.fileManager = fileManager;
	}
	
	/**
	 * Zero hours turns expiration off, since FileCache.isFileExpired only checks files when the
	 * hours are above zero.
	 */
	public FileCache getFileCache(String cacheKey){
		return getFileCache(cacheKey, 0, false);
	}
	
	public FileCache getFileCache(String cacheKey, int expirationInHours){
		return getFileCache(cacheKey, expirationInHours, false);
	}
	
	/**
	 * The first request for a key fixes that cache's settings. For example, getFileCache("x", 24,
	 * true) followed by getFileCache("x") returns the 24-hour cache unchanged.
	 */
	public FileCache getFileCache(String cacheKey, int expirationInHours, boolean clearOnExpiration){
		FileCache result = caches.get(cacheKey);
		if (result == null){
			result = new FileCache(fileManager, asyncManager, cacheKey, expirationInHours, clearOnExpiration);
			caches.put(cacheKey, result);
		}
		return result;
	}
	
}
