/*
 * Reads, writes and deletes map object status templates and map object statuses in Firestore under
 * a publisher's path, and fetches live statuses as JSON from an external status service URL. A
 * service URL comes from a status entry or from the application configuration; the body is fetched
 * through the asset manager with retries. A row parser is chosen from the column names in the
 * response, and it turns each positional row into a MapObjectStatus styled by the configured
 * status mappings. The result is merged into any list the caller already holds. All results arrive
 * through callbacks, and the token resolver must be set before any service load because every
 * service URL is passed through it.
 */
package com.raldelio.ondagocommon.service;

import com.raldelio.ondagocommon.Environment;
import com.raldelio.ondagocommon.asset.AssetManager;
import com.raldelio.ondagocommon.async.AsyncManager;
import com.raldelio.ondagocommon.config.ApplicationConfiguration;
import com.raldelio.ondagocommon.database.firebase.FirebaseManager;
import com.raldelio.ondagocommon.database.firebase.FirestoreQuery;
import com.raldelio.ondagocommon.datasource.converter.V2.V2MapObjectStatusTemplateConverter;
import com.raldelio.ondagocommon.datasource.converter.api_1.MapObjectStatusConverter;
import com.raldelio.ondagocommon.error.OndagoError;
import com.raldelio.ondagocommon.error.OndagoErrors;
import com.raldelio.ondagocommon.graphics.GenericBitmapFactory;
import com.raldelio.ondagocommon.json.JSONList;
import com.raldelio.ondagocommon.json.JSONMap;
import com.raldelio.ondagocommon.json.JSONParser;
import com.raldelio.ondagocommon.json.SimpleJSONList;
import com.raldelio.ondagocommon.json.SimpleJSONMap;
import com.raldelio.ondagocommon.model.EvoualaStatus;
import com.raldelio.ondagocommon.model.EvoualaStatusMapping;
import com.raldelio.ondagocommon.model.Map;
import com.raldelio.ondagocommon.model.MapObjectStatusTemplate;
import com.raldelio.ondagocommon.model.MultiValue;
import com.raldelio.ondagocommon.model.Predicate;
import com.raldelio.ondagocommon.model.livedata.MapObjectStatus;
import com.raldelio.ondagocommon.network.NetworkManager;
import com.raldelio.ondagocommon.platform.DateFormatter;
import com.raldelio.ondagocommon.predicate.PredicateProcessor;
import com.raldelio.ondagocommon.token.TokenResolver;
import com.raldelio.ondagocommon.utils.Clock;
import com.raldelio.tundra.utils.ObjectUtils;

import java.nio.charset.Charset;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

public class MapObjectStatusService extends BaseOndagoAPIService {

	private final ApplicationConfiguration applicationConfig;
	private final GenericBitmapFactory bitmapFactory;
	private final Clock clock;
	private final AssetManager assetManager;
	private final JSONParser jsonParser;
	private final DateFormatter dateFormatter;

	/**
	 * Not final and only set through the setter; used to resolve URL tokens and handed to each row
	 * parser, so it has to be assigned before a service-backed status load runs.
	 */
	private TokenResolver tokenResolver;

	public MapObjectStatusService(NetworkManager networkManager, Environment environment, FirebaseManager firebaseManager,
	                              AsyncManager asyncManager, ApplicationConfiguration applicationConfig, Clock clock,
	                              GenericBitmapFactory bitmapFactory, AssetManager assetManager, JSONParser jsonParser,
								  DateFormatter dateFormatter) {
		super(networkManager, environment, firebaseManager, asyncManager, applicationConfig);
		this.applicationConfig = applicationConfig;
		this.bitmapFactory = bitmapFactory;
		this.clock = clock;
		this.assetManager = assetManager;
		this.jsonParser = jsonParser;
		this.dateFormatter = dateFormatter;
	}

	public void setTokenResolver(TokenResolver tokenResolver) {
		this.tokenResolver = tokenResolver;
	}

	/**
	 * A null publisher id and a null collection result both report success with an empty list
	 * rather than a failure, so a successful callback never receives null here.
	 */
	public void loadMapObjectStatusTemplates(String publisherId, final ReadCallback<List<MapObjectStatusTemplate>> callback) {
		if (publisherId != null) {
			super.getCollectionFromFirestore("/publishers/" + publisherId + "/mapObjectStatusTemplates", new ReadCallback<JSONList>() {
				@Override
				public void handleSuccess(JSONList result) {
					if (result != null) {
						// A fresh converter is built per response; the whole collection is
						// converted in one call.
						List<MapObjectStatusTemplate> statusTemplates = new V2MapObjectStatusTemplateConverter(null, bitmapFactory).convert(result);
						callback.handleSuccess(statusTemplates);
					} else {
						callback.handleSuccess(new ArrayList<MapObjectStatusTemplate>());
					}
				}

				@Override
				public void handleFailure(OndagoError error) {
					callback.handleFailure(error);
				}
			});
		} else {
			callback.handleSuccess(new ArrayList<MapObjectStatusTemplate>());
		}
	}

	/**
	 * Same pattern as the collection load: missing ids, or a document that does not exist, report
	 * success with null instead of an error.
	 */
	public void loadMapObjectStatusTemplate(String publisherId, String mapObjectStatusTemplateId, final ReadCallback<MapObjectStatusTemplate> callback) {
		if (publisherId != null && mapObjectStatusTemplateId != null) {
			super.getDocumentFromFirestore("/publishers/" + publisherId + "/mapObjectStatusTemplates/" + mapObjectStatusTemplateId, new ReadCallback<JSONMap>() {
				@Override
				public void handleSuccess(JSONMap result) {
					if (result != null) {
						MapObjectStatusTemplate statusTemplate = new V2MapObjectStatusTemplateConverter(null, bitmapFactory).convert(result);
						callback.handleSuccess(statusTemplate);
					} else {
						callback.handleSuccess(null);
					}
				}

				@Override
				public void handleFailure(OndagoError error) {
					callback.handleFailure(error);
				}
			});
		} else {
			callback.handleSuccess(null);
		}
	}

	/**
	 * Mutates the passed template by giving it a random UUID when it has no id, before conversion,
	 * so the id ends up both in the written data and in the document path. The publisher check
	 * comes first, so when both arguments are null the error is publisherIdNotSpecified.
	 */
	public void saveMapObjectStatusTemplate(String publisherId, MapObjectStatusTemplate mapObjectStatusTemplate, WriteCallback callback) {
		if (publisherId != null && mapObjectStatusTemplate != null) {
			if (mapObjectStatusTemplate.getId() == null) {
				mapObjectStatusTemplate.setId(UUID.randomUUID().toString());
			}
			JSONMap data = new V2MapObjectStatusTemplateConverter(null, bitmapFactory).convert(mapObjectStatusTemplate);
			writeDocumentToFirestore("/publishers/" + publisherId + "/mapObjectStatusTemplates/" + mapObjectStatusTemplate.getId(), data, callback);
		} else if (publisherId == null) {
			callback.handleFailure(OndagoErrors.publisherIdNotSpecified());
		} else {
			callback.handleFailure(OndagoErrors.nothingToWrite());
		}
	}

	/**
	 * A null template id is treated as nothing to delete and reports success; only a missing
	 * publisher id is a failure.
	 */
	public void deleteMapObjectStatusTemplate(String publisherId, String mapObjectStatusTemplateId, WriteCallback callback) {
		if (publisherId != null) {
			if (mapObjectStatusTemplateId != null) {
				super.deleteDocumentFromFirestore("/publishers/" + publisherId + "/mapObjectStatusTemplates/" + mapObjectStatusTemplateId, callback);
			} else {
				callback.handleSuccess();
			}
		} else {
			callback.handleFailure(OndagoErrors.publisherIdNotSpecified());
		}
	}

	/**
	 * Picks the status source: the external service when any URL can be found, otherwise
	 * Firestore, otherwise an empty success. The already-loaded list and its timestamp are only
	 * used on the service path, where they feed URL tokens and the merge.
	 */
	public void loadMapObjectStatuses(String publisherId, String defaultEvoualaUrl, Map map, EvoualaStatus evoualaStatus, boolean bypassLocalCache, final List<MapObjectStatus> alreadyLoadedMapObjectStatusList, long alreadyLoadedTimestamp, final MapObjectStatusCallback callback) {
		String mapId = map != null ? map.getId() : null;
		List<EvoualaStatusMapping> evoualaStatusMappings = null;
		List<String> layerIds = null;
		// The custom ID field name is only taken from the status that was passed in.
		String customMapObjectIdFieldName = evoualaStatus != null ? evoualaStatus.getCustomMapObjectIdFieldName() : null;
		// With no status passed in, the map's first configured status supplies the URL, mappings
		// and layer ids; this path reads the map's list, so a map is needed when no status is
		// given.
		if (evoualaStatus == null) {
			List<EvoualaStatus> evoualaStatusList = map.getEvoualaStatuses();
			if (evoualaStatusList != null && evoualaStatusList.size() > 0) {
				evoualaStatus = evoualaStatusList.get(0);
			}
		}

		String evoualaServiceUrl = null;
		if (evoualaStatus != null) {
			evoualaServiceUrl = evoualaStatus.getServiceUrl();
		}

		if (evoualaServiceUrl == null) {
			// The configured MultiValue is looked up with the key "default URL/map id"; for
			// example a default URL of "X" and map id "42" gives the key "X/42".
			evoualaServiceUrl = getEvoualaServiceUrl(applicationConfig.getEvoualaMapObjectStatusServiceUrl(), defaultEvoualaUrl, mapId);
		}

		if (evoualaServiceUrl != null) {
			evoualaStatusMappings = evoualaStatus != null ? evoualaStatus.getEvoualaStatusMappings() : null;
			layerIds = evoualaStatus != null ? evoualaStatus.getLayerIds() : null;
			loadMapObjectStatusesFromEvoualaService(evoualaServiceUrl, evoualaStatusMappings, layerIds, map, bypassLocalCache, customMapObjectIdFieldName, alreadyLoadedMapObjectStatusList, alreadyLoadedTimestamp, callback);
		} else {
			// Without a URL, Firestore is queried only when the map says statuses are available
			// there; otherwise the caller gets a null list with hasChanged and isFromLocalCache
			// both false.
			if (map.isStatusAvailableOnMap()) {
				loadMapObjectStatusesFromOndagoAPI(publisherId, mapId, callback);
			} else {
				callback.handleSuccess(null, false, false, System.currentTimeMillis());
			}
		}
	}

	/**
	 * The document is keyed by the map object id, not by the status id, so there is one status
	 * document per map object per publisher; a missing status id is still generated and stored in
	 * the data. The status argument itself is dereferenced, so it must not be null.
	 */
	public void saveMapObjectStatus(String publisherId, MapObjectStatus mapObjectStatus, WriteCallback callback) {
		if (publisherId != null && mapObjectStatus.getMapObjectId() != null) {
			if (mapObjectStatus.getId() == null) {
				mapObjectStatus.setId(UUID.randomUUID().toString());
			}
			JSONMap data = new MapObjectStatusConverter().convert(mapObjectStatus);
			super.writeDocumentToFirestore("/publishers/" + publisherId + "/mapObjectStatus/" + mapObjectStatus.getMapObjectId(), data, callback);
		} else {
			callback.handleFailure(new OndagoError("missing_parameters", "Missing parameters."));
		}
	}

	/**
	 * Matches documents whose mapIds field has this map id set to true. Results are always
	 * reported as changed and not cached, stamped with the current time, and failures report retry
	 * number 0.
	 */
	private void loadMapObjectStatusesFromOndagoAPI(String publisherId, String mapId, final MapObjectStatusCallback callback) {
		FirestoreQuery query = FirestoreQuery.create("/publishers/" + publisherId + "/mapObjectStatus")
				.where("mapIds." + mapId, FirestoreQuery.Operator.EQUALS, true);
		queryFirestore(query, new ReadCallback<JSONList>() {
			@Override
			public void handleSuccess(JSONList objectList) {
				List<MapObjectStatus> mapObjectStatuses = new MapObjectStatusConverter().convert(objectList);
				if (callback != null) {
					callback.handleSuccess(mapObjectStatuses, true, false, System.currentTimeMillis());
				}
			}

			@Override
			public void handleFailure(OndagoError error) {
				if (callback != null) {
					callback.handleFailure(error, 0);
				}
			}
		});
	}

	/**
	 * Retry driver around single attempts. Trace with 3 retries allowed: attempt 0 runs with
	 * doFinalRetry false; on failure 1 < 3 and 1 < 2 so attempt 1 is also not final; on failure 2
	 * < 3 and 2 >= 2 so attempt 2 is final; on failure 3 is not < 3 and the caller gets the error
	 * with retry number 2. With 1 retry allowed only attempt 0 runs, and it is not final; with 0
	 * or fewer it is final from the start.
	 */
	private void loadMapObjectStatusesFromEvoualaService(String evoualaServiceUrl, List<EvoualaStatusMapping> evoualaStatusMappings, List<String> layerIds, final Map map, final boolean bypassLocalCache, String customMapObjectIdFieldName, final List<MapObjectStatus> alreadyLoadedMapObjectStatusList, long alreadyLoadedMapObjectStatusTimestamp, final MapObjectStatusCallback callback) {
		int retryNo = 0;
		boolean doFinalRetry = getNbRetriesAllowed(map) <= 0;
		internalLoadMapObjectStatusesFromEvoualaService(evoualaServiceUrl, evoualaStatusMappings, layerIds, map, retryNo, bypassLocalCache, doFinalRetry, customMapObjectIdFieldName, alreadyLoadedMapObjectStatusList, alreadyLoadedMapObjectStatusTimestamp, new InternalMapObjectStatusCallback() {
			@Override
			public void handleSuccess(List<MapObjectStatus> mapObjectStatusList, boolean hasChanged, boolean isFromLocalCache, long cacheLastUpdate) {
				callback.handleSuccess(mapObjectStatusList, hasChanged, isFromLocalCache, cacheLastUpdate);
			}

			@Override
			public void handleFailure(OndagoError error, int retryNo, boolean bypassLocalCache, boolean isLastRetry) {
				// An expired local cache is handed straight to the caller without retrying; the
				// attempt reports it with retry number 0.
				if (error.equals(OndagoErrors.mapObjectStatusServiceCacheExpired())) {
					callback.handleFailure(error, retryNo);
				} else {
					int nbRetries = getNbRetriesAllowed(map);
					boolean doFinalRetry = false;
					int newRetryNo = retryNo + 1;
					if (newRetryNo < nbRetries) {
						if (newRetryNo >= nbRetries - 1) {
							doFinalRetry = true;
						}
						// Passing this reuses the same anonymous callback, so later failures keep
						// counting from newRetryNo; the bypass flag comes back from the failed
						// attempt and is forwarded unchanged.
						internalLoadMapObjectStatusesFromEvoualaService(evoualaServiceUrl, evoualaStatusMappings, layerIds, map, newRetryNo, bypassLocalCache, doFinalRetry, customMapObjectIdFieldName, alreadyLoadedMapObjectStatusList, alreadyLoadedMapObjectStatusTimestamp, this);
					} else {
						callback.handleFailure(error, retryNo);
					}
				}
			}
		});
	}

	/**
	 * Performs one fetch-and-parse attempt and reports through the internal callback. Both
	 * timestamp tokens are substituted only when the caller already holds a non-empty list, so a
	 * first load sends the URL with those tokens left for the token resolver. The third flag
	 * passed to loadAsset is true on every attempt except a final one that was not asked to bypass
	 * the cache.
	 */
	private void internalLoadMapObjectStatusesFromEvoualaService(String evoualaServiceUrl, List<EvoualaStatusMapping> evoualaStatusMappings, List<String> layerIds, final Map map, final int retryNo, boolean bypassLocalCache, boolean doFinalRetry, String customMapObjectIdFieldName, final List<MapObjectStatus> alreadyLoadedMapObjectStatusList, long alreadyLoadedMapObjectStatusTimestamp, final InternalMapObjectStatusCallback callback) {
		if (alreadyLoadedMapObjectStatusList != null && alreadyLoadedMapObjectStatusList.size() > 0 && evoualaServiceUrl != null) {
			evoualaServiceUrl = evoualaServiceUrl.replace("$[status_last_update_timestamp]", Long.toString(alreadyLoadedMapObjectStatusTimestamp));
			// The date token uses a '+' between date and time instead of a space, formatted
			// through the platform date formatter from the same millisecond timestamp as the
			// numeric token.
			evoualaServiceUrl = evoualaServiceUrl.replace("$[status_last_update]", dateFormatter.format(new Date(alreadyLoadedMapObjectStatusTimestamp), "yyyy-MM-dd+HH:mm:ss"));
		}
		evoualaServiceUrl = tokenResolver.resolveTextTokens(null, evoualaServiceUrl);
		assetManager.loadAsset(evoualaServiceUrl, true, bypassLocalCache || !doFinalRetry, true, false, true, new AssetManager.AssetLoadedCallback() {
			@Override
			public void handleSuccess(AssetManager.Asset asset) {
				List<MapObjectStatus> mapObjectStatusList = new ArrayList<MapObjectStatus>();
				if (asset != null && asset.getBytes() != null) {
					// A body served from the local cache is rejected when the caller asked to
					// bypass the cache or when it is older than the expiration delay; the driver
					// passes that error straight through.
					if (asset.isFromLocalCache() && (bypassLocalCache || cacheHasExpired(asset, map))) {
						callback.handleFailure(OndagoErrors.mapObjectStatusServiceCacheExpired(), 0, bypassLocalCache, doFinalRetry);
					} else {
						// The body is decoded as UTF-8; an empty string is a parse failure, as is
						// JSON that does not parse into an object.
						String jsonBody = new String(asset.getBytes(), Charset.forName("UTF-8"));
						if (!jsonBody.equals("")) {
							JSONMap jsonMap = jsonParser.parseObject(jsonBody);
							// A parsed object lacking data, a non-empty fields list or a
							// recognised parser still reaches the success call below with an empty
							// fresh list, which the merge then resolves.
							if (jsonMap != null) {
								JSONMap dataMap = jsonMap.getMap("data");
								if (dataMap != null) {
									JSONList fieldList = dataMap.getList("fields");
									if (fieldList != null && !fieldList.isEmpty()) {
										String lastModified = dataMap.getString("last_modified");
										// The parsed last_modified time is used only by the
										// partials parser; the hist-age parser derives times from
										// the clock instead.
										long lastModifiedTimestamp = parseLastModifiedString(lastModified);
										// A custom id column name wins; otherwise the top-level
										// "pk" value of the response names the id column, and the
										// parsers fall back to the literal "pk" only when both are
										// null.
										String mapObjectIdField = customMapObjectIdFieldName != null ? customMapObjectIdFieldName : jsonMap.getString("pk");
										EvoualaStatusParser evoualaStatusParser = getParser(fieldList, evoualaStatusMappings, lastModifiedTimestamp, mapObjectIdField);
										if (evoualaStatusParser != null) {
											// Records are looked up under "data", then "records",
											// then "rows", taking the first that is present.
											JSONList recordsList = dataMap.getList("data");
											if (recordsList == null) {
												recordsList = dataMap.getList("records");
												if (recordsList == null) {
													recordsList = dataMap.getList("rows");
												}
											}
											if (recordsList != null && !recordsList.isEmpty()) {
												// Each record is a positional array aligned with the
												// fields list; rows the parser rejects come back
												// null and are skipped, and every kept status gets
												// the layer ids of the chosen status entry.
												for (int i = 0, len = recordsList.size(); i < len; i++) {
													JSONList statusDataList = recordsList.getList(i);
													MapObjectStatus mapObjectStatus = evoualaStatusParser.parse(statusDataList);
													if (mapObjectStatus != null) {
														mapObjectStatus.setLayerIds(layerIds);
														mapObjectStatusList.add(mapObjectStatus);
													}
												}
											}
											// Let's see if there's total meters stuff.
											JSONMap totals = dataMap.getMap("totals");
											// Totals under keys "1" and "2" are summed with a
											// missing key counting as 0; for example 1200.5 and
											// 300 give 1500.5. The map's trail length is only
											// overwritten when a totals object is present.
											if (totals != null) {
												double totalMeters = 0;
												Double total = totals.getDouble("1");
												if (total != null) {
													totalMeters += total;
												}
												total = totals.getDouble("2");
												if (total != null) {
													totalMeters += total;
												}
												map.setNbMetersOfTrailsAvailable(totalMeters);
											}
										}
									}
								}
								// Reached for every parsed object, including those where nothing
								// matched, so an empty fresh list is still merged and reported.
								if (callback != null) {
									StatusListMergeResult mergeResult = mergeFreshlyLoadedStatusWithAlreadyLoadedStatus(mapObjectStatusList, alreadyLoadedMapObjectStatusList);
									// The cache flag and last-update time come from the asset, so
									// a fresh network response and a cached one are told apart
									// downstream.
									callback.handleSuccess(mergeResult.getStatusList(), mergeResult.hasChanged(), asset.isFromLocalCache(), asset.getCacheLastUpdate());
								}
							} else {
								callback.handleFailure(OndagoErrors.mapObjectStatusServiceUnableToParseResult(), retryNo, bypassLocalCache, doFinalRetry);
							}
						} else {
							callback.handleFailure(OndagoErrors.mapObjectStatusServiceUnableToParseResult(), retryNo, bypassLocalCache, doFinalRetry);
						}
					}
				} else {
					callback.handleFailure(OndagoErrors.mapObjectStatusServiceUnableToParseResult(), retryNo, bypassLocalCache, doFinalRetry);
				}
			}

			@Override
			public void handleFailure(OndagoError error) {
				// The asset manager's own error is replaced with a generic request-failed error,
				// and this failure goes through the retry driver.
				callback.handleFailure(OndagoErrors.mapObjectStatusServiceRequestFailed(), retryNo, bypassLocalCache, doFinalRetry);
			}
		});
	}

	/**
	 * Three outcomes: no existing entries gives the fresh list with changed true, even when the
	 * fresh list is empty too; no fresh entries gives the existing list with changed false;
	 * otherwise existing objects are updated in place and new ones are appended. Fresh entries are
	 * indexed by getId and looked up with each existing entry's map object id, while the new-entry
	 * check compares ids on both sides. Because existing objects are mutated rather than replaced,
	 * references the caller holds see the new values. The merged list keeps existing order first
	 * and appends new entries after; duplicate ids keep the last entry in each index.
	 */
	private StatusListMergeResult mergeFreshlyLoadedStatusWithAlreadyLoadedStatus(List<MapObjectStatus> freshlyLoadedMapObjectStatusList, List<MapObjectStatus> mapObjectStatusList) {
		if (mapObjectStatusList != null && mapObjectStatusList.size() != 0) {
			if (freshlyLoadedMapObjectStatusList != null && freshlyLoadedMapObjectStatusList.size() != 0) {
				// We have to merge the two lists. We'll map the already loaded objects with their IDs, then loop through
				// the new objects. If they already have an ID, we'll update the existing objects. If not, we'll just add
				// them to the list.
				List<MapObjectStatus> mergedList = new ArrayList<MapObjectStatus>();
				boolean changed = false;
				java.util.Map<String, MapObjectStatus> mapOfAlreadyLoadedObjects = new HashMap<String, MapObjectStatus>();
				for (MapObjectStatus mapObjectStatus : mapObjectStatusList) {
					mapOfAlreadyLoadedObjects.put(mapObjectStatus.getId(), mapObjectStatus);
				}
				java.util.Map<String, MapObjectStatus> mapOfNewObjects = new HashMap<String, MapObjectStatus>();
				for (MapObjectStatus mapObjectStatus : freshlyLoadedMapObjectStatusList) {
					mapOfNewObjects.put(mapObjectStatus.getId(), mapObjectStatus);
				}
				for (MapObjectStatus mapObjectStatus : mapObjectStatusList) {
					MapObjectStatus newMapObjectStatus = mapOfNewObjects.get(mapObjectStatus.getMapObjectId());
					if (newMapObjectStatus != null) {
						// The comparison must happen before the copy below, since afterwards the
						// two objects would share these values and always look equal.
						if (!changed && !ObjectUtils.areValuesEqual(newMapObjectStatus, mapObjectStatus)) {
							changed = true;
						}
						mapObjectStatus.setCode(newMapObjectStatus.getCode());
						mapObjectStatus.setStatusString(newMapObjectStatus.getStatusString());
						mapObjectStatus.setLastUpdate(newMapObjectStatus.getLastUpdate());
						mapObjectStatus.setStartPointInMeters(newMapObjectStatus.getStartPointInMeters());
						mapObjectStatus.setEndPointInMeters(newMapObjectStatus.getEndPointInMeters());
						mapObjectStatus.setLengthAsDouble(newMapObjectStatus.getLengthAsDouble());
						mapObjectStatus.setMapObjectStatusTemplate(newMapObjectStatus.getMapObjectStatusTemplate());
						mapObjectStatus.setMapObjectStatusTemplateId(newMapObjectStatus.getMapObjectStatusTemplateId());
						mapObjectStatus.setPartials(newMapObjectStatus.getPartials());
						mapObjectStatus.setPolyline(newMapObjectStatus.getPolyline());
						mapObjectStatus.setMapObjectId(newMapObjectStatus.getMapObjectId());
						mapObjectStatus.setBundleIds(newMapObjectStatus.getBundleIds());
						mapObjectStatus.setLayerIds(newMapObjectStatus.getLayerIds());
						mapObjectStatus.setMapIds(newMapObjectStatus.getMapIds());
						mapObjectStatus.setStyleId(newMapObjectStatus.getStyleId());
					}
					// Existing entries are kept whether or not a fresh entry matched them, so
					// statuses missing from the new response are never dropped.
					mergedList.add(mapObjectStatus);
				}
				for (MapObjectStatus newMapObjectStatus : freshlyLoadedMapObjectStatusList) {
					MapObjectStatus alreadyLoadedMapObjectStatus = mapOfAlreadyLoadedObjects.get(newMapObjectStatus.getId());
					if (alreadyLoadedMapObjectStatus == null) {
						// Any fresh entry whose id is not among the existing ones marks the result
						// as changed.
						mergedList.add(newMapObjectStatus);
						changed = true;
					}
				}
				return new StatusListMergeResult(changed, mergedList);
			} else {
				// The new list is empty, we'll just return the old one.
				return new StatusListMergeResult(false, mapObjectStatusList);
			}
		} else {
			// The already loaded list is empty, we'll just return the new one.
			return new StatusListMergeResult(true, freshlyLoadedMapObjectStatusList);
		}
	}

	/**
	 * Returns null when no configured value exists; otherwise the value for the key "default
	 * URL/map id", which may itself be null.
	 */
	private String getEvoualaServiceUrl(MultiValue<String> multiValue, String defaultEvoualaUrl, String mapId) {
		if (multiValue == null) {
			return null;
		}
		return multiValue.get(defaultEvoualaUrl + "/" + mapId);
	}

	/**
	 * Returns 0 for null or unparsable input, with the stack trace printed. The regex keeps only
	 * the first three fraction digits, so ".123456" becomes ".123" and is read as 123 ms by the
	 * SSSSSS pattern; a zone designator is required by the X pattern letter.
	 */
	private long parseLastModifiedString(String lastModified) {
		if (lastModified == null) {
			return 0;
		}
		long lastModifiedTimestamp = 0;
		try {
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSSSSX", Locale.US);
			Date utilDate = sdf.parse(lastModified.replaceFirst("(\\.\\d{3})\\d+", "$1"));
			lastModifiedTimestamp = utilDate.getTime();
		} catch (ParseException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return lastModifiedTimestamp;
	}

	/**
	 * The hist-age format is tested first and needs both the id column and "histage", while the
	 * partials format needs only the id column, so any list with a histage column always gets the
	 * hist-age parser. A null result means no rows are parsed.
	 */
	private EvoualaStatusParser getParser(JSONList fieldList, List<EvoualaStatusMapping> evoualaStatusMappings, long lastModified, String customMapObjectIdFieldName) {
		if (HistAgeStatusParser.isProperFormat(fieldList, customMapObjectIdFieldName)) {
			return new HistAgeStatusParser(evoualaStatusMappings, clock, fieldList.toList(), customMapObjectIdFieldName, tokenResolver);
		} else if (StatusPartialsStatusParser.isProperFormat(fieldList, customMapObjectIdFieldName)) {
			return new StatusPartialsStatusParser(evoualaStatusMappings, lastModified, fieldList.toList(), customMapObjectIdFieldName, tokenResolver);
		} else {
			return null;
		}
	}

	/**
	 * A map value of 0 means unset and falls back to the application configuration; a negative map
	 * value is used as is.
	 */
	private int getNbRetriesAllowed(Map map) {
		int nbRetries = map.getMapObjectStatusRequestNbRetries();
		if (nbRetries == 0) {
			nbRetries = applicationConfig.getMapObjectStatusRequestNbRetries();
		}
		return nbRetries;
	}

	/**
	 * Same 0-means-unset fallback as the retry count. The age is measured from the asset's cache
	 * timestamp against the system clock, and only an age strictly greater than the delay counts
	 * as expired.
	 */
	private boolean cacheHasExpired(AssetManager.Asset asset, Map map) {
		long expirationDelay = map.getMapObjectStatusCacheExpirationDelay();
		if (expirationDelay == 0) {
			expirationDelay = applicationConfig.getMapObjectStatusCacheExpirationDelay();
		}
		long timeSinceLastUpdate = System.currentTimeMillis() - asset.getCacheLastUpdate();
		return timeSinceLastUpdate > expirationDelay;
	}

	/**
	 * Holds the response's column names in order; subclasses resolve column indexes from it once
	 * at construction.
	 */
	private static abstract class EvoualaStatusParser {

		private final List<Object> fields;

		protected EvoualaStatusParser(List<Object> fields) {
			this.fields = fields;
		}

		public abstract MapObjectStatus parse(JSONList objectData);

		/**
		 * Turns a positional row into a one-element list holding a name-to-value map for predicate
		 * evaluation; for example fields ["pk", "histage"] and row [7, 30] give [{"pk": 7,
		 * "histage": 30}]. A row whose length differs from the field count yields a list holding
		 * an empty map.
		 */
		JSONList getFormattedData(JSONList objectData) {
			JSONMap jsonMap = new SimpleJSONMap();
			if (objectData.size() == fields.size()) {
				for (int i = 0; i < objectData.size(); i++) {
					jsonMap.put(String.valueOf(fields.get(i)), objectData.get(i));
				}
			}
			return new SimpleJSONList(jsonMap);
		}

		/**
		 * Returns -1 when the name is absent; matching uses equals against the field list's
		 * elements.
		 */
		int getFieldIndex(String fieldName) {
			return fields.indexOf(fieldName);
		}
	}

	/**
	 * Treats histage as the age of a status in seconds and styles each row by mappings whose
	 * hist-age range contains it. It does not set a status id, only the map object id.
	 */
	private static class HistAgeStatusParser extends EvoualaStatusParser {

		private final List<EvoualaStatusMapping> statusMappings;
		private final Clock clock;

		private final int idFieldIndex;
		private final int histageFieldIndex;

		private final PredicateProcessor predicateProcessor;

		public HistAgeStatusParser(List<EvoualaStatusMapping> statusMappings, Clock clock, List<Object> fields, String customMapObjectIdFieldName, TokenResolver tokenResolver) {
			super(fields);
			this.statusMappings = statusMappings;
			this.clock = clock;

			this.idFieldIndex = getFieldIndex(customMapObjectIdFieldName != null ? customMapObjectIdFieldName : "pk");
			this.histageFieldIndex = getFieldIndex("histage");

			predicateProcessor = new PredicateProcessor(tokenResolver);
		}

		private boolean isFormatValid() {
			return idFieldIndex >= 0 && histageFieldIndex >= 0;
		}

		public static boolean isProperFormat(JSONList fieldList, String customMapObjectIdFieldName) {
			List<Object> fields = fieldList.toList();
			return fields.contains(customMapObjectIdFieldName != null ? customMapObjectIdFieldName : "pk") && fields.contains("histage");
		}

		/**
		 * The id column is read as a number and turned into a string, so 7 becomes "7". Each
		 * candidate mapping is tried in order, and the first one that produces a style id also
		 * supplies the status string; if none does, both stay null.
		 */
		public MapObjectStatus parse(JSONList objectData) {
			if (isFormatValid()) {
				String mapObjectId = objectData.getNumber(idFieldIndex).toString();
				Number histageAsNumber = objectData.getNumber(histageFieldIndex);
				int histage = histageAsNumber != null ? histageAsNumber.intValue() : -1;
				MapObjectStatus mapObjectStatus = new MapObjectStatus();
				mapObjectStatus.setMapObjectId(mapObjectId);
				List<EvoualaStatusMapping> mappings = getMapping(histage);
				if (mappings.size() > 0) {
					MultiValue<String> statusString = null;
					String styleId = null;
					for (EvoualaStatusMapping mapping : mappings) {
						Predicate predicate = mapping.getPredicate();
						// A matching predicate yields the plain style; otherwise style predicates
						// are tried; otherwise a mapping without a predicate yields the plain
						// style. A mapping whose predicate fails and which has no style predicates
						// produces nothing and the loop moves on.
						if (predicate != null && predicateProcessor.isTrueForValue(predicate, getFormattedData(objectData))) {
							styleId = mapping.getStyleId();
						}
						// If both a predicate and style predicates are typed, we assume the regular predicate has precedence on the style predicates.
						if (styleId == null && mapping.getStylePredicates() != null && !mapping.getStylePredicates().isEmpty()) {
							styleId = mapping.getStyleId(getFormattedData(objectData));
						} else if (styleId == null && predicate == null) {
							styleId = mapping.getStyleId();
						}
						if (styleId != null) {
							statusString = mapping.getStatusString();
							break;
						}
					}
					mapObjectStatus.setStyleId(styleId);
					mapObjectStatus.setStatusString(statusString);
				}
				// Example: histage 90 with the clock at 1,000,000 ms gives a last update of
				// 910,000 ms. A missing histage becomes -1 and the last update is set to -1.
				if (histage >= 0) {
					long currentTimestamp = clock.currentTimeMillis();
					long lastUpdate = currentTimestamp - ((long) histage * 1000);
					mapObjectStatus.setLastUpdate(lastUpdate);
				} else {
					mapObjectStatus.setLastUpdate(-1);
				}
				return mapObjectStatus;
			}
			return null;
		}

		/**
		 * A mapping is a candidate when histage lies in its inclusive min-max range, or whenever
		 * it has style predicates, regardless of range; a missing histage of -1 only matches
		 * ranges that include -1.
		 */
		private List<EvoualaStatusMapping> getMapping(int histage) {
			List<EvoualaStatusMapping> validMappings = new ArrayList<EvoualaStatusMapping>();
			for (EvoualaStatusMapping statusMapping : statusMappings) {
				if ((statusMapping.getMinHistAge() <= histage && histage <= statusMapping.getMaxHistAge()) ||
						(statusMapping.getStylePredicates() != null && !statusMapping.getStylePredicates().isEmpty())
				) {
					validMappings.add(statusMapping);
				}
			}
			return validMappings;
		}
	}

	/**
	 * Parses rows carrying a status code, a length and optional partial segments, using the
	 * response's last_modified time for every status.
	 */
	private static class StatusPartialsStatusParser extends EvoualaStatusParser {

		private final List<EvoualaStatusMapping> statusMappings;
		private final long lastModified;

		private final int idFieldIndex;
		private final int statusIdFieldIndex;
		private final int lengthFieldIndex;
		private final int partialsFieldIndex;

		private final PredicateProcessor predicateProcessor;

		public StatusPartialsStatusParser(List<EvoualaStatusMapping> statusMappings, long lastModified, List<Object> fields, String customMapObjectIdFieldName, TokenResolver tokenResolver) {
			super(fields);
			this.statusMappings = statusMappings;
			this.lastModified = lastModified;

			this.idFieldIndex = getFieldIndex(customMapObjectIdFieldName != null ? customMapObjectIdFieldName : "pk");
			this.statusIdFieldIndex = getFieldIndex("status");
			this.lengthFieldIndex = getFieldIndex("length");
			this.partialsFieldIndex = getFieldIndex("partials");

			predicateProcessor = new PredicateProcessor(tokenResolver);
		}

		private boolean isFormatValid() {
			// Only the id column is required; status, length and partials columns are optional and
			// read only when present.
			return idFieldIndex >= 0;
		}

		public static boolean isProperFormat(JSONList fieldList, String customMapObjectIdFieldName) {
			List<Object> fields = fieldList.toList();
			return fields.contains(customMapObjectIdFieldName != null ? customMapObjectIdFieldName : "pk");
		}

		public MapObjectStatus parse(JSONList objectData) {
			if (isFormatValid()) {
				String mapObjectId = objectData.getNumber(idFieldIndex).toString();
				// Integer.MIN_VALUE marks a missing or null status column and is still written as
				// the code string.
				int statusId = Integer.MIN_VALUE;
				if (statusIdFieldIndex >= 0 && objectData.get(statusIdFieldIndex) != null) {
					statusId = objectData.getNumber(statusIdFieldIndex).intValue();
				}
				// The end point uses the truncated int length while the double keeps the fraction;
				// a length of 12.7 gives an end point of 12 and a double length of 12.7.
				int length = 0;
				if (lengthFieldIndex >= 0 && objectData.get(lengthFieldIndex) != null) {
					length = objectData.getNumber(lengthFieldIndex).intValue();
				}
				double lengthAsDouble = 0;
				if (lengthFieldIndex >= 0 && objectData.get(lengthFieldIndex) != null) {
					lengthAsDouble = objectData.getNumber(lengthFieldIndex).doubleValue();
				}
				MapObjectStatus mapObjectStatus = new MapObjectStatus();
				// Here the status id equals the map object id, which is what lets the merge match
				// these entries against existing ones.
				mapObjectStatus.setId(mapObjectId);
				mapObjectStatus.setCode(Integer.toString(statusId));
				mapObjectStatus.setMapObjectId(mapObjectId);
				mapObjectStatus.setStartPointInMeters(0);
				mapObjectStatus.setEndPointInMeters(length);
				mapObjectStatus.setLengthAsDouble(lengthAsDouble);
				mapObjectStatus.setLastUpdate(lastModified);
				// Candidates are mappings with a matching status id or with style predicates,
				// followed by mappings whose predicate is true for the row and that are not
				// already in the list.
				List<EvoualaStatusMapping> mappings = getMapping(statusId);
				if (statusMappings != null) {
					JSONList formattedData = getFormattedData(objectData);
					for (EvoualaStatusMapping mapping : statusMappings) {
						if (mapping.getPredicate() != null && !mappings.contains(mapping)) {
							boolean predicateIsTrue = predicateProcessor.isTrueForValue(mapping.getPredicate(), formattedData);
							if (predicateIsTrue) {
								mappings.add(mapping);
							}
						}
					}
				}
				if (mappings.size() > 0) {
					MultiValue<String> statusString = null;
					String styleId = null;
					// Unlike the hist-age parser, a predicate here only admits a mapping; the
					// style comes from style predicates when present, otherwise the plain style,
					// and the first non-null style wins.
					for (EvoualaStatusMapping mapping : mappings) {
						if (mapping.getStylePredicates() != null && !mapping.getStylePredicates().isEmpty()) {
							styleId = mapping.getStyleId(getFormattedData(objectData));
						} else {
							styleId = mapping.getStyleId();
						}
						if (styleId != null) {
							statusString = mapping.getStatusString();
							break;
						}
					}
					mapObjectStatus.setStyleId(styleId);
					mapObjectStatus.setStatusString(statusString);
				}
				// Partials are only set when the column exists and holds a non-empty list.
				if (partialsFieldIndex >= 0) {
					JSONList partialsList = objectData.getList(partialsFieldIndex);
					if (partialsList != null && !partialsList.isEmpty()) {
						List<MapObjectStatus> partials = parsePartials(partialsList, lastModified);
						mapObjectStatus.setPartials(partials);
					}
				}
				return mapObjectStatus;
			}
			return null;
		}

		/**
		 * Each partial must be a four-element array of id, polyline, status code and length;
		 * entries of any other size are skipped. Candidates come from the status code alone, with
		 * no predicate pass like the row's, and all partials share the row's last_modified time.
		 */
		private List<MapObjectStatus> parsePartials(JSONList partialsList, long lastModified) {
			List<MapObjectStatus> partials = new ArrayList<MapObjectStatus>();
			for (int i = 0; i < partialsList.size(); i++) {
				JSONList partialData = partialsList.getList(i);
				if (partialData.size() == 4) {
					String id = partialData.getString(0);
					String polyline = partialData.getString(1);
					int statusId = partialData.getNumber(2).intValue();
					int length = partialData.getNumber(3).intValue();
					MapObjectStatus mapObjectStatus = new MapObjectStatus();
					mapObjectStatus.setId(id);
					mapObjectStatus.setCode(Integer.toString(statusId));
					mapObjectStatus.setMapObjectId(id);
					mapObjectStatus.setStartPointInMeters(0);
					mapObjectStatus.setEndPointInMeters(length);
					mapObjectStatus.setLastUpdate(lastModified);
					mapObjectStatus.setPolyline(polyline);
					List<EvoualaStatusMapping> mappings = getMapping(statusId);
					if (mappings.size() > 0) {
						MultiValue<String> statusString = null;
						String styleId = null;
						for (EvoualaStatusMapping mapping : mappings) {
							Predicate predicate = mapping.getPredicate();
							// Same order as the hist-age parser: a true predicate gives the plain
							// style, then style predicates, then the plain style of a mapping
							// without a predicate.
							if (predicate != null && predicateProcessor.isTrueForValue(predicate, getFormattedData(partialData))) {
								styleId = mapping.getStyleId();
							}
							if (styleId == null && (mapping.getStylePredicates() != null && !mapping.getStylePredicates().isEmpty())) {
								styleId = mapping.getStyleId(getFormattedData(partialData));
							}
							else if (styleId == null && predicate == null) {
								styleId = mapping.getStyleId();
							}
							if (styleId != null) {
								statusString = mapping.getStatusString();
								break;
							}
						}
						mapObjectStatus.setStyleId(styleId);
						mapObjectStatus.setStatusString(statusString);
					}
					partials.add(mapObjectStatus);
				}
			}
			return partials;
		}

		/**
		 * Null mappings give an empty list; a status code of Integer.MIN_VALUE only matches a
		 * mapping with that id, while mappings with style predicates are always included.
		 */
		private List<EvoualaStatusMapping> getMapping(int statusId) {
			List<EvoualaStatusMapping> validMappings = new ArrayList<EvoualaStatusMapping>();
			if (statusMappings != null) {
				for (EvoualaStatusMapping statusMapping : statusMappings) {
					if (statusId == statusMapping.getStatusId() || (statusMapping.getStylePredicates() != null && !statusMapping.getStylePredicates().isEmpty())) {
						validMappings.add(statusMapping);
					}
				}
			}
			return validMappings;
		}
	}

	/**
	 * Pairs a merged list with whether it differs from what the caller already had.
	 */
	private static class StatusListMergeResult {

		private final boolean changed;
		private final List<MapObjectStatus> statusList;

		public StatusListMergeResult(boolean changed, List<MapObjectStatus> statusList) {
			this.changed = changed;
			this.statusList = statusList;
		}

		public boolean hasChanged() {
			return changed;
		}

		public List<MapObjectStatus> getStatusList() {
			return statusList;
		}
	}

	/**
	 * The retry number on failure is the index of the last attempt made, and 0 for the Firestore
	 * path and for an expired cache.
	 */
	public interface MapObjectStatusCallback {

		void handleSuccess(List<MapObjectStatus> mapObjectStatusList, boolean statusListHasChanged, boolean isFromLocalCache, long cacheLastUpdate);
		void handleFailure(OndagoError error, int retryNo);
	}

	/**
	 * Extends the failure report with the cache-bypass flag, which the retry driver forwards to
	 * the next attempt, and whether the attempt was the final one.
	 */
	private interface InternalMapObjectStatusCallback {

		void handleSuccess(List<MapObjectStatus> mapObjectStatusList, boolean statusListHasChanged, boolean isFromLocalCache, long cacheLastUpdate);
		void handleFailure(OndagoError error, int retryNo, boolean cacheByPassed, boolean isLastRetry);
	}
}
