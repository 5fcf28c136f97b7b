/*
 * Describes one network call as a mutable value: URL, method, content type, cache policy and
 * delays, headers, parameters, attachments, optional JSON body, flags and priority. The
 * constructor is private, so instances come from the static create methods. They are then filled
 * in either through chained with... methods that return the same object or through plain void
 * setters. createFrom copies most settings of an existing request into a new one. equals and
 * hashCode both include every field, so two separately built requests with the same settings
 * compare equal.
 */
package com.raldelio.ondagocommon.network;

import com.raldelio.ondagocommon.json.JSON;
import com.raldelio.ondagocommon.utils.EnumUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * A request for the {@code Network}.
 */
@Deprecated
public class NetworkRequest {
	
	/**
	 * Seed values for the two per-request cache delays, 180 and 1800 seconds; a request keeps them
	 * unless a setter or with... method replaces them.
	 */
	public static final int DEFAULT_CACHE_REFRESH_DELAY_IN_SECONDS = 3 * 60; // 3 minutes
	public static final int DEFAULT_CACHE_EXPIRATION_DELAY_IN_SECONDS = 30 * 60; // 30 minutes
	
	/**
	 * Use the cache according to the Cache Policy.
	 * USE_CACHE_NORMALLY == default behaviour
	 * 
	 * 		There are 2 limits on cached responses: refresh and expiration.
	 */
	public enum CachePolicy {
		
		/** default behaviour **/
		USE_CACHE_NORMALLY,
		RELOAD_IGNORING_LOCAL_CACHE,
		RETURN_CACHE_DATA_AND_NEVER_DOWNLOAD,
		RETURN_CACHE_DATA_IF_AVAILABLE_ELSE_LOAD,
		RELOAD_IF_NEWER_EXIST,
		;
		
		/**
		 * Looks the constant up by name through EnumUtils; Priority and Method do the same for
		 * their own types.
		 */
		public static CachePolicy fromString(String policyAsString) {
			return EnumUtils.getEnumFromString(CachePolicy.class, policyAsString);
		}
	
	}
	
	/**
	 * Priority of the request; NORMAL when none is set.
	 */
	public enum Priority {
		NORMAL,
		LOW,
		;
		
		public static Priority fromString(String priorityAsString) {
			return EnumUtils.getEnumFromString(Priority.class, priorityAsString);
		}
	}
	
	/**
	 * Network method 
	 */
	public enum Method {
		GET,
		POST,
		DOWNLOAD,
		GET_IMAGE, 
		/** download from the main repository **/
		DOWNLOAD_FROM_MAIN_REPOSITORY, 
		HEAD,
		DELETE,
		;
		
		public static Method fromString(String methodAsString) {
			return EnumUtils.getEnumFromString(Method.class, methodAsString);
		}
	}
	
	public enum ContentType {
		APPLICATION_JSON,
		/** when need to send data with files **/
		MULTIPART,
		APPLICATION_X_WWW_FORM_URLENCODED,
		;
	}
	
	/**
	 * Set by create; if a null NetworkUrl is passed, isForMainRepository returns false for this
	 * request.
	 */
	private NetworkUrl url;
	private CachePolicy cachePolicy = CachePolicy.USE_CACHE_NORMALLY;
	private String displayName; // name of the request
	/**
	 * Defaults to GET; setMethod and withMethod both write this field.
	 */
	private Method method = Method.GET;
	private ContentType contentType = ContentType.APPLICATION_JSON;
	/**
	 * These start empty; withHeader, withParameter and withAttachment add entries, while the
	 * setters replace the map object itself.
	 */
	private Map<String, String> headers = new HashMap<String, String>();
	private Map<String, String> parameters = new HashMap<String, String>();
	private Map<String, NetworkRequestAttachment> attachments = new HashMap<String, NetworkRequestAttachment>();
	/**
	 * Optional body, null by default and not carried over by createFrom.
	 */
	private JSON jsonContent;
	
	/** cache refresh delay **/
	private int ifMissingInResponseCacheRefreshDelayInSeconds = DEFAULT_CACHE_REFRESH_DELAY_IN_SECONDS;
	/** cache expiration delay **/
	private int ifMissingInResponseCacheExpirationDelayInSeconds = DEFAULT_CACHE_EXPIRATION_DELAY_IN_SECONDS;
	
	/**
	 * Like the other boolean flags below, false until a with... method sets it.
	 */
	private boolean pinResponseIntoCache;
	/** re-download and overwrite the cache in case of failure **/
	private boolean retryOnFailOverwritingCache;
	/** save this response for offline use **/
	private boolean saveResponseForOfflineUse;
	private boolean loadDataInResponse;
	/**
	 * Left null unless withPriority is called. getPriority reports NORMAL in that case, but equals
	 * and hashCode use the raw field, so null and NORMAL differ there.
	 */
	private Priority priority;
	
	/**
	 * Private so that requests are built only through create or createFrom.
	 */
	private NetworkRequest() {
		super();
	}

	public NetworkUrl getUrl() {
		return url;
	}

	public void setUrl(NetworkUrl url) {
		this.url = url;
	}

	public Method getMethod() {
		return method;
	}

	public NetworkRequest setMethod(Method method) {
		this.method = method;
		return this;
	}

	public CachePolicy getCachePolicy() {
		return cachePolicy;
	}

	public void setCachePolicy(CachePolicy cachePolicy) {
		this.cachePolicy = cachePolicy;
	}
	
	public ContentType getContentType() {
		return this.contentType;
	}
	
	public NetworkRequest setContentType(ContentType contentType) {
		this.contentType = contentType;
		return this;
	}

	public String getDisplayName() {
		return displayName;
	}

	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}

	/**
	 * Returns the live map, so changes made through it alter this request.
	 */
	public Map<String, String> getHeaders() {
		return headers;
	}

	public void setHeaders(Map<String, String> headers) {
		this.headers = headers;
	}

	public Map<String, String> getParameters() {
		return parameters;
	}

	public void setParameters(Map<String, String> parameters) {
		this.parameters = parameters;
	}

	public Map<String, NetworkRequestAttachment> getAttachments() {
		return attachments;
	}

	public void setAttachments(Map<String, NetworkRequestAttachment> attachments) {
		this.attachments = attachments;
	}

	public int getIfMissingInResponseCacheRefreshDelayInSeconds() {
		return ifMissingInResponseCacheRefreshDelayInSeconds;
	}

	public void setIfMissingInResponseCacheRefreshDelayInSeconds(
			int ifMissingInResponseCacheRefreshDelayInSeconds) {
		this.ifMissingInResponseCacheRefreshDelayInSeconds = ifMissingInResponseCacheRefreshDelayInSeconds;
	}

	public int getIfMissingInResponseCacheExpirationDelayInSeconds() {
		return ifMissingInResponseCacheExpirationDelayInSeconds;
	}

	public void setIfMissingInResponseCacheExpirationDelayInSeconds(
			int ifMissingInResponseCacheExpirationDelayInSeconds) {
		this.ifMissingInResponseCacheExpirationDelayInSeconds = ifMissingInResponseCacheExpirationDelayInSeconds;
	}
	
	/**
	 * True only when a URL is present and either it resolves to the main repository or the method
	 * is DOWNLOAD_FROM_MAIN_REPOSITORY; a null url with that method still gives false.
	 */
	public boolean isForMainRepository() {
		return (url != null) && (url.isUrlForMainRepository() || (Method.DOWNLOAD_FROM_MAIN_REPOSITORY == method));
	}

	public boolean isPinResponseIntoCache() {
		return pinResponseIntoCache;
	}

	public boolean isRetryOnFailOverwritingCache() {
		return retryOnFailOverwritingCache;
	}

	public void setRetryOnFailOverwritingCache(boolean retryOnFailOverwritingCache) {
		this.retryOnFailOverwritingCache = retryOnFailOverwritingCache;
	}

	public boolean isSaveResponseForOfflineUse() {
		return saveResponseForOfflineUse;
	}

	public boolean isLoadDataInResponse() {
		return loadDataInResponse;
	}
	
	public Priority getPriority() {
		return (null == priority ? Priority.NORMAL : priority);
	}

	/**
	 * Same effect as setMethod; both return this for chaining.
	 */
	public NetworkRequest withMethod(Method method) {
		this.method = method;
		return this;
	}

	public JSON getJSONContent() {
		return this.jsonContent;
	}
	public void setJSONContent(JSON jsonContent) {
		this.jsonContent = jsonContent;
	}
	
	public NetworkRequest withDisplayName(String displayName) {
		this.displayName = displayName;
		return this;
	}

	public NetworkRequest withIfMissingInResponseCacheRefreshDelayInSeconds(
			int ifMissingInResponseCacheRefreshDelayInSeconds) {
		this.ifMissingInResponseCacheRefreshDelayInSeconds = ifMissingInResponseCacheRefreshDelayInSeconds;
		return this;
	}

	public NetworkRequest withIfMissingInResponseCacheExpirationDelayInSeconds(
			int ifMissingInResponseCacheExpirationDelayInSeconds) {
		this.ifMissingInResponseCacheExpirationDelayInSeconds = ifMissingInResponseCacheExpirationDelayInSeconds;
		return this;
	}

	/**
	 * A repeated field name replaces the earlier value, since headers is a map.
	 */
	public NetworkRequest withHeader(String field, String value) {
		this.headers.put(field, value);
		return this;
	}
	
	public NetworkRequest withParameter(String field, String value) {
		this.parameters.put(field, value);
		return this;
	}
	
	/**
	 * A null map is ignored; each entry goes through withParameter, so keys already present are
	 * overwritten.
	 */
	public NetworkRequest withParameters(Map<String, String> params) {
		if (null != params) {
			for (String key : params.keySet()) {
				this.withParameter(key, params.get(key));
			}
		}
		return this;
	}
	
	/**
	 * Wraps the bytes in an attachment named after the field; an existing attachment under that
	 * field is replaced.
	 */
	public NetworkRequest withAttachment(String field, byte[] data) {
		this.attachments.put(field, new NetworkRequestAttachment(field, data, null));
		return this;
	}
	
	public NetworkRequest withAttachment(NetworkRequestAttachment attachment) {
		// Keyed by the attachment's own name, so of two attachments with the same name only the
		// last is kept.
		this.attachments.put(attachment.getName(), attachment);
		return this;
	}
	
	public NetworkRequest withCachePolicy(CachePolicy cachePolicy) {
		this.cachePolicy = cachePolicy;
		return this;
	}

	public NetworkRequest withPinResponseIntoCache(boolean pinResponseIntoCache) {
		this.pinResponseIntoCache = pinResponseIntoCache;
		return this;
	}

	public NetworkRequest withRetryOnFailOverwritingCache(boolean retryOnFailOverwritingCache) {
		this.retryOnFailOverwritingCache = retryOnFailOverwritingCache;
		return this;
	}

	public NetworkRequest withSaveResponseLocallyForOfflineUse(boolean saveResponseForOfflineUse) {
		this.saveResponseForOfflineUse = saveResponseForOfflineUse;
		return this;
	}
	
	public NetworkRequest withLoadDataInResponse(boolean loadDataInResponse) {
		this.loadDataInResponse = loadDataInResponse;
		return this;
	}
	
	public NetworkRequest withContentType(ContentType contentType) {
		this.contentType = contentType;
		return this;
	}
	
	public NetworkRequest withPriority(Priority priority) {
		this.priority = priority;
		return this;
	}

	/**
	 * Wraps the string in a NetworkUrl, which gets the default INTERNAL_BROWSER target.
	 */
	public static NetworkRequest create(String urlAsString) {
		return NetworkRequest.create(new NetworkUrl(urlAsString));
	}
	
	/**
	 * Starts from all defaults: GET, APPLICATION_JSON, USE_CACHE_NORMALLY, 180 and 1800 second
	 * delays, empty maps, false flags and no priority.
	 */
	public static NetworkRequest create(NetworkUrl url) {
		NetworkRequest request = new NetworkRequest();
		request.setUrl(url);
		return request;
	}
	
	public static NetworkRequest createFrom(NetworkRequest other) {
		// Copies the URL, cache policy, display name, both delays, method, the pin, retry and
		// offline flags, and priority. Content type, JSON content, attachments and the load-data
		// flag stay at their defaults. A null priority on the source is copied as an explicit
		// NORMAL because it is read through getPriority.
		NetworkRequest request = NetworkRequest.create(other.getUrl())
				.withCachePolicy(other.getCachePolicy())
				.withDisplayName(other.getDisplayName())
				.withIfMissingInResponseCacheExpirationDelayInSeconds(other.getIfMissingInResponseCacheExpirationDelayInSeconds())
				.withIfMissingInResponseCacheRefreshDelayInSeconds(other.getIfMissingInResponseCacheRefreshDelayInSeconds())
				.withMethod(other.getMethod())
				.withPinResponseIntoCache(other.isPinResponseIntoCache())
				.withRetryOnFailOverwritingCache(other.isRetryOnFailOverwritingCache())
				.withSaveResponseLocallyForOfflineUse(other.isSaveResponseForOfflineUse())
				.withPriority(other.getPriority())
				;
		// The header and parameter map objects are shared with the source rather than copied, so a
		// later withHeader or withParameter on either request shows up in both.
		request.setHeaders(other.getHeaders());
		request.setParameters(other.getParameters());
		return request;
	}

	
	/**
	 * Folds each field into a multiply-by-31 chain over the same fields equals compares, so equal
	 * requests get equal hashes.
	 */
	@Override
	public int hashCode() {
		// Booleans add 1231 or 1237, the same values Boolean.hashCode uses. Attachments are hashed
		// by their keys only.
		final int prime = 31;
		int result = 1;
		result = prime * result + ((attachments == null) ? 0 : attachments.keySet().hashCode());
		result = prime * result + ((cachePolicy == null) ? 0 : cachePolicy.hashCode());
		result = prime * result + ((contentType == null) ? 0 : contentType.hashCode());
		result = prime * result + ((displayName == null) ? 0 : displayName.hashCode());
		result = prime * result + ((headers == null) ? 0 : headers.hashCode());
		result = prime * result + ifMissingInResponseCacheExpirationDelayInSeconds;
		result = prime * result + ifMissingInResponseCacheRefreshDelayInSeconds;
		result = prime * result + ((jsonContent == null) ? 0 : jsonContent.hashCode());
		result = prime * result + (loadDataInResponse ? 1231 : 1237);
		result = prime * result + ((method == null) ? 0 : method.hashCode());
		result = prime * result + ((parameters == null) ? 0 : parameters.hashCode());
		result = prime * result + (pinResponseIntoCache ? 1231 : 1237);
		result = prime * result + ((priority == null) ? 0 : priority.hashCode());
		result = prime * result + (retryOnFailOverwritingCache ? 1231 : 1237);
		result = prime * result + (saveResponseForOfflineUse ? 1231 : 1237);
		result = prime * result + ((url == null) ? 0 : url.hashCode());
		return result;
	}

	/**
	 * Attachments are compared by their keys only.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		if (getClass() != obj.getClass()) {
			return false;
		}
		NetworkRequest other = (NetworkRequest) obj;
		if (attachments == null) {
			if (other.attachments != null) {
				return false;
			}
		} else {
			if (other.attachments == null) {
				return false;
			}
			// Passes when both requests have the same attachment keys.
			// Attachment values are not compared.
			if (!attachments.keySet().equals(other.attachments.keySet())) {
				return false;
			}
		}
		// Enum fields are compared by identity, which is exact for enum constants.
		if (cachePolicy != other.cachePolicy) {
			return false;
		}
		if (contentType != other.contentType) {
			return false;
		}
		if (displayName == null) {
			if (other.displayName != null) {
				return false;
			}
		} else if (!displayName.equals(other.displayName)) {
			return false;
		}
		if (headers == null) {
			if (other.headers != null) {
				return false;
			}
		} else if (!headers.equals(other.headers)) {
			return false;
		}
		if (ifMissingInResponseCacheExpirationDelayInSeconds != other.ifMissingInResponseCacheExpirationDelayInSeconds) {
			return false;
		}
		if (ifMissingInResponseCacheRefreshDelayInSeconds != other.ifMissingInResponseCacheRefreshDelayInSeconds) {
			return false;
		}
		if (jsonContent == null) {
			if (other.jsonContent != null) {
				return false;
			}
		} else if (!jsonContent.equals(other.jsonContent)) {
			return false;
		}
		if (loadDataInResponse != other.loadDataInResponse) {
			return false;
		}
		if (method != other.method) {
			return false;
		}
		if (parameters == null) {
			if (other.parameters != null) {
				return false;
			}
		} else if (!parameters.equals(other.parameters)) {
			return false;
		}
		if (pinResponseIntoCache != other.pinResponseIntoCache) {
			return false;
		}
		if (priority != other.priority) {
			return false;
		}
		if (retryOnFailOverwritingCache != other.retryOnFailOverwritingCache) {
			return false;
		}
		if (saveResponseForOfflineUse != other.saveResponseForOfflineUse) {
			return false;
		}
		// NetworkUrl equality includes its target, so the same address with another target makes
		// the requests unequal.
		if (url == null) {
			if (other.url != null) {
				return false;
			}
		} else if (!url.equals(other.url)) {
			return false;
		}
		return true;
	}
	
}
