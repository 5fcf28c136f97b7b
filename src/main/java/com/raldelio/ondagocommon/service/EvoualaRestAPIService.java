/*
 * Talks to a remote data server over HTTPS for application lists, application descriptions,
 * datasource features and forms. It keeps an offline copy of responses and edited records in
 * OfflineDataStorage, so reads and writes still work without a network. Queries go through
 * executeQuery, which reads matching local records and picks response processors.
 * executeNetworkRequest then either sends the request and caches the decoded JSON, or, without a
 * good connection, returns the cached response stored under the same request key. Saves go through
 * internalSaveToDatasource, which posts insert, update and delete batches with attachments, or
 * stores the records as dirty when offline. syncOfflineDataNew later replays dirty records one by
 * one, refreshes cached requests, clears temporary ids and notifies the queued callbacks and the
 * listeners.
 */
package com.raldelio.ondagocommon.service;

import com.raldelio.ondagocommon.Environment;
import com.raldelio.ondagocommon.analytics.AnalyticsManager;
import com.raldelio.ondagocommon.asset.AssetManager;
import com.raldelio.ondagocommon.async.AsyncManager;
import com.raldelio.ondagocommon.async.AsyncManagerTask;
import com.raldelio.ondagocommon.authentication.AuthenticatedUser;
import com.raldelio.ondagocommon.authentication.AuthenticationManager;
import com.raldelio.ondagocommon.config.ApplicationConfiguration;
import com.raldelio.ondagocommon.data.offline.OfflineDataStorage;
import com.raldelio.ondagocommon.data.offline.OfflineDataStorage.LoadCallback;
import com.raldelio.ondagocommon.data.offline.OfflineRecord;
import com.raldelio.ondagocommon.data.offline.OfflineRecordFieldValue;
import com.raldelio.ondagocommon.data.offline.OfflineRecordQueryFilter;
import com.raldelio.ondagocommon.data.offline.OfflineRecordQueryFilter.Operator;
import com.raldelio.ondagocommon.error.OndagoError;
import com.raldelio.ondagocommon.error.OndagoErrors;
import com.raldelio.ondagocommon.file.GenericFile;
import com.raldelio.ondagocommon.file.GenericFileFactory;
import com.raldelio.ondagocommon.gps.tracker.GPSTracker;
import com.raldelio.ondagocommon.graphics.GenericBitmap;
import com.raldelio.ondagocommon.graphics.GenericBitmapFactory;
import com.raldelio.ondagocommon.job.JobManager;
import com.raldelio.ondagocommon.json.JSONList;
import com.raldelio.ondagocommon.json.JSONMap;
import com.raldelio.ondagocommon.json.JSONParser;
import com.raldelio.ondagocommon.json.SimpleJSONList;
import com.raldelio.ondagocommon.json.SimpleJSONMap;
import com.raldelio.ondagocommon.model.Integration;
import com.raldelio.ondagocommon.model.NotificationTopic;
import com.raldelio.ondagocommon.network.NetworkManager;
import com.raldelio.ondagocommon.network.NetworkManager.NetworkConnectionQuality;
import com.raldelio.ondagocommon.network.NetworkManager.NetworkManagerCallback;
import com.raldelio.ondagocommon.network.NetworkManager.NetworkQualityCallback;
import com.raldelio.ondagocommon.network.NetworkRequest;
import com.raldelio.ondagocommon.network.NetworkRequest.CachePolicy;
import com.raldelio.ondagocommon.network.NetworkRequest.ContentType;
import com.raldelio.ondagocommon.network.NetworkRequest.Method;
import com.raldelio.ondagocommon.network.NetworkRequestAttachment;
import com.raldelio.ondagocommon.network.NetworkResponse;
import com.raldelio.ondagocommon.promise.Promise;
import com.raldelio.ondagocommon.promise.Promise.PromiseCallback;
import com.raldelio.ondagocommon.promise.Promise.PromiseErrorBlock;
import com.raldelio.ondagocommon.promise.Promise.PromiseRunnable;
import com.raldelio.ondagocommon.promise.Promise.PromiseThenBlock;
import com.raldelio.ondagocommon.service.evouala.EvoualaAPIResponseProcessor;
import com.raldelio.ondagocommon.service.evouala.EvoualaAPITransformer;
import com.raldelio.ondagocommon.service.evouala.EvoualaParsedRoute;
import com.raldelio.ondagocommon.service.evouala.EvoualaRouteParser;
import com.raldelio.ondagocommon.service.evouala.FormEvoualaAPITransformer;
import com.raldelio.ondagocommon.service.evouala.filter.EvoualaFilter;
import com.raldelio.ondagocommon.service.evouala.module.EvoualaRestAPIUtils;
import com.raldelio.ondagocommon.service.evouala.module.TemporaryIdHandler;
import com.raldelio.ondagocommon.service.evouala.responseprocessor.FeatureIdsFilterEvoualaAPIResponseProcessor;
import com.raldelio.ondagocommon.service.evouala.responseprocessor.FileCachingJobEvoualaAPIResponseProcessor;
import com.raldelio.ondagocommon.service.evouala.responseprocessor.ImageFieldEvoualaAPIResponseProcessor;
import com.raldelio.ondagocommon.service.evouala.responseprocessor.OfflineDataStorageEvoualaAPIResponseProcessor;
import com.raldelio.ondagocommon.service.evouala.transformer.ApplicationDescriptionEvoualaAPITransformer;
import com.raldelio.ondagocommon.service.evouala.transformer.ApplicationListEvoualaAPITransformer;
import com.raldelio.ondagocommon.service.evouala.transformer.DatasourceFeatureEvoualaAPITransformer;
import com.raldelio.ondagocommon.utils.ArrayUtils;
import com.raldelio.ondagocommon.utils.EnumUtils;
import com.raldelio.ondagocommon.utils.MapUtils;
import com.raldelio.tundra.utils.ObjectUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * An instance owns state shared across calls: the queue of pending sync callbacks, the datasource
 * ids synced in the current run and the sync listeners. Most public methods answer through
 * callbacks or promises rather than return values. The tenant id used for every local read and
 * write follows the authenticated user's server name.
 */
public class EvoualaRestAPIService {

	/**
	 * Last fallback in getCurrentTenantId, and also the tenant label under which internal errors
	 * are logged to analytics throughout this class.
	 */
	public static final String EVOUALA_API_DEFAULT_TENANT = "evoualaAPI";

	/**
	 * Field added to an offline record when it was stored with a forced content type. The sync
	 * reads it, removes it before sending and, when it holds MULTIPART, replays the record as a
	 * multipart request.
	 */
	private static final String FIELD_FORCED_SYNC_CONTENT_TYPE = "forcedSyncContentType";

	/**
	 * These three parameter names are written by executeNetworkRequest into every request it
	 * sends, next to the caller's own parameters.
	 */
	private static final String REQUEST_PARAM_BUILD_NUMBER = "_build";

	private static final String REQUEST_PARAM_USER_NAME = "_username";

	private static final String REQUEST_PARAM_DEVICE_ID = "_device_id";

	static final String EVOUALA_API_REQUEST_RECORD_ID_PREFIX = "evoualaAPIRequest:";

	/**
	 * Page size sent as per_page on list and datasource queries. It is also written into the cache
	 * keys built for child records in cacheDependenciesForOfflineUsage, so those keys carry the
	 * same value as a real request.
	 */
	private static final String PER_PAGE_PARAMETER = "10000";

	private final NetworkManager networkManager;

	private final OfflineDataStorage offlineDataStorage;

	private final AuthenticationManager authenticationManager;

	private final JSONParser jsonParser;

	private final AsyncManager asyncManager;

	private final ApplicationConfiguration appConfig;

	private final AssetManager assetManager;

	private final GenericBitmapFactory bitmapFactory;

	private final GPSTracker gpsTracker;

	private final GenericFileFactory fileFactory;

	private final JobManager jobManager;

	private AnalyticsManager analyticsManager;

	private final Environment environment;

	/**
	 * Generates temporary ids for records created offline and records the server ids that replace
	 * them after a save. It is built on the same storage instance as the service.
	 */
	private final TemporaryIdHandler temporaryIdHandler;

	/**
	 * Holds shared transformers for the two application types only; datasource and form
	 * transformers are built per id in transformerForType instead.
	 */
	private final Map<TransformerType, EvoualaAPITransformer> apiTransformers;

	/**
	 * Callbacks of the sync run in progress. A non-empty list marks a run as active: later callers
	 * are only queued, and the list is emptied when the run reports success or failure.
	 */
	private final List<SaveCallback> syncOfflineDataCallbacks;

	private final List<OfflineDataSyncListener> offlineDataSyncListeners;

	/**
	 * Datasource ids that had at least one record sent or removed during the current sync run. The
	 * list is cleared when a run starts with no queued callbacks, and it is handed to listeners at
	 * the end.
	 */
	private final List<String> syncedDatarsourceIds = new ArrayList<String>();

	private Lock syncLock = new ReentrantLock();

	public EvoualaRestAPIService(final NetworkManager networkManager, final OfflineDataStorage offlineDataStorage,
			final AuthenticationManager authenticationManager, final JSONParser jsonParser,
			final AsyncManager asyncManager, final ApplicationConfiguration appConfig, AssetManager assetManager,
			GenericBitmapFactory bitmapFactory, GPSTracker gpsTracker, GenericFileFactory fileFactory,
			JobManager jobManager, Environment environment, AnalyticsManager analyticsManager) {
		super();
		this.networkManager = networkManager;
		this.offlineDataStorage = offlineDataStorage;
		this.authenticationManager = authenticationManager;
		this.jsonParser = jsonParser;
		this.asyncManager = asyncManager;
		this.appConfig = appConfig;
		this.assetManager = assetManager;
		this.bitmapFactory = bitmapFactory;
		this.gpsTracker = gpsTracker;
		this.fileFactory = fileFactory;
		this.jobManager = jobManager;
		this.analyticsManager = analyticsManager;
		this.environment = environment;
		this.temporaryIdHandler = new TemporaryIdHandler(offlineDataStorage);
		// Only APPLICATION_LIST and APPLICATION_DESCRIPTION are looked up in this map; the other
		// two transformer types are built on demand.
		this.apiTransformers = MapUtils.newMap(TransformerType.APPLICATION_LIST,
				new ApplicationListEvoualaAPITransformer(jsonParser), TransformerType.APPLICATION_DESCRIPTION,
				new ApplicationDescriptionEvoualaAPITransformer(jsonParser));
		this.syncOfflineDataCallbacks = new ArrayList<>();
		this.offlineDataSyncListeners = new ArrayList<>();
	}

	// ----
	// ----------------- Offline data synchronization methods ------------------
	// ----

	public void addOfflineDataSyncListener(final OfflineDataSyncListener listener) {
		// A listener is registered only once, so adding it again has no effect and each sync
		// notifies it a single time.
		if(!this.offlineDataSyncListeners.contains(listener)) {
			this.offlineDataSyncListeners.add(listener);
		}
	}

	public void removeOfflineDataSyncListener(final OfflineDataSyncListener listener) {
		this.offlineDataSyncListeners.remove(listener);
	}

	// ----
	// ----------------- Concrete (internal) queries methods -------------
	// ----

	public void queryApplicationsList(final QueryCallback callback) {
		// Asks for up to 10000 resources of the three listed types. The local records whose id
		// starts with 'application:' are read only so that executeQuery can pick out dirty ones
		// for a response processor.
		this.executeQuery(null, "/api/resource/list", MapUtils.newMap("resource_types",
				"application,dataapplication,mobile_app_enabled", "per_page", PER_PAGE_PARAMETER),
				ArrayUtils.newList(ArrayUtils.newList(new OfflineRecordQueryFilter[] { new OfflineRecordQueryFilter(
						"offlineRecordId_field", OfflineRecordQueryFilter.Operator.LIKE,
						"application:%") })), new String[] { "name" }, TransformerType.APPLICATION_LIST, null, null,
				new QueryCallback() {

					@Override
					public void handleSuccess(final JSONMap response, final boolean fromOfflineStorage) {
						// After the list arrives, the cached description requests are looked up by
						// key prefix (the prefix, the context URL and ':'), so that each listed
						// entry with a cached description can be flagged.
						queryOfflineDataStorage(
								ArrayUtils.newList(ArrayUtils.newList(new OfflineRecordQueryFilter(
										"offlineRecordId_field",
										OfflineRecordQueryFilter.Operator.LIKE, EVOUALA_API_REQUEST_RECORD_ID_PREFIX
												+ buildUrlForAPIPath(null, "/api/resource/context") + ":%"))), null,
								false, new OfflineDataStorage.LoadCallback() {

									@Override
									public void handleSuccess(final List<OfflineRecord> images) {
										if(images != null && images.size() > 0) {
											// Add info about which application data are available
											// offline
											if(response != null) {
												// Entries may sit under data.records, data.features,
												// or at the top level when the response has no data
												// map; records is taken before features.
												JSONMap data = response.getMap("data");
												JSONList entries = null;
												if(data != null) {
													entries = data.getList("records");
													if(entries == null) {
														entries = data.getList("features");
													}
												}
												else {
													entries = response.getList("records");
													if(entries == null) {
														entries = response.getList("features");
													}
												}
												if(entries != null) {
													for(int i = 0; i < entries.size(); i++) {
														JSONMap entry = entries.getMap(i);
														// An entry with id 5 matches a cached key that ends
														// with 'id=5' or contains 'id=5&', the two places a
														// sorted id parameter can sit in the key.
														String idParameter = "id=" + entry.getInt("id");
														for(OfflineRecord image : images) {
															if(image.getId().endsWith(idParameter)
																	|| image.getId().contains(idParameter + "&")) {
																entry.put("availableOffline", true);
															}
														}
													}
												}
											}
										}
										// Called whether or not anything was flagged, including
										// when no cached description exists or the response is
										// null.
										callback.handleSuccess(response, fromOfflineStorage);
									}

									@Override
									public void handleFailure(final OndagoError error) {
										// A failure to read local storage is logged and passed on,
										// even though the network query itself succeeded.
										analyticsManager.logInternalError(EVOUALA_API_DEFAULT_TENANT, error);

										callback.handleFailure(error);
									}

								});
					}

					@Override
					public void handleFailure(final OndagoError error) {
						analyticsManager.logInternalError(EVOUALA_API_DEFAULT_TENANT, error);

						callback.handleFailure(error);
					}

				});
	}

	public void queryAllApplicationDescriptions(final QueryCallback callback) {
		// Queries the context route without an id. Local records whose id starts with
		// 'applicationDescription:' are read only to find dirty ones, and results are sorted by
		// name.
		this.executeQuery(null, "/api/resource/context", null,
				ArrayUtils.newList(ArrayUtils.newList(new OfflineRecordQueryFilter[] { new OfflineRecordQueryFilter(
						"offlineRecordId_field", OfflineRecordQueryFilter.Operator.LIKE,
						"applicationDescription:%") })), new String[] { "name" }, TransformerType.APPLICATION_LIST,
				null, null, callback);
	}

	public void queryApplicationDescription(final Integer appId, final QueryCallback callback) {
		this.queryApplicationDescription(null, appId, callback);
	}

	public void queryApplicationDescription(final String serverName, final Integer appId, final QueryCallback callback) {
		// Requests the extended context of one application: for appId 7 the parameters are id=7
		// and extended=true, and the local record looked at is 'applicationDescription:7'.
		this.executeQuery(serverName, "/api/resource/context", MapUtils.newMap("id", Integer.toString(appId),
				"extended", "true"),
				ArrayUtils.newList(ArrayUtils.newList(new OfflineRecordQueryFilter[] { new OfflineRecordQueryFilter(
						"offlineRecordId_field", Operator.EQUAL,
						"applicationDescription:" + appId) })), new String[] { "name" },
				TransformerType.APPLICATION_DESCRIPTION, null, null, new QueryCallback() {

					@Override
					public void handleSuccess(final JSONMap response, final boolean fromOfflineStorage) {
						// Before answering, the dependencies named in the description are loaded
						// so later offline use finds them cached. The caller gets its answer only
						// after that step has finished.
						cacheDependenciesForOfflineUsage(serverName, response, fromOfflineStorage,
								new QueryCallback() {

									@Override
									public void handleSuccess(final JSONMap data, final boolean fromOfflineStorage) {
										if(callback != null) {
											// The flag is set on the response map itself, so the
											// caller sees availableOffline in the map it receives.
											data.put("availableOffline", true);
											callback.handleSuccess(data, fromOfflineStorage);
										}
									}

									@Override
									public void handleFailure(final OndagoError error) {
										if(callback != null) {
											callback.handleSuccess(response, fromOfflineStorage);
										}
									}
								});
					}

					@Override
					public void handleFailure(final OndagoError error) {
						analyticsManager.logInternalError(EVOUALA_API_DEFAULT_TENANT, error);

						if(callback != null) {
							callback.handleFailure(error);
						}
					}
				});
	}

	/**
	 * Walks the datasources described in an application response and loads, through the normal
	 * query methods, the data their foreign-list fields refer to, so later offline queries find it
	 * cached. On every path the callback receives the original response through handleSuccess,
	 * whatever happens with the connection or the caching.
	 */
	private void cacheDependenciesForOfflineUsage(final String serverName, final JSONMap response,
			final boolean fromOfflineStorage, final QueryCallback callback) {
		networkManager.checkNetworkQuality(NetworkManager.TYPICAL_GOOD_QUALITY_PING_REQUEST_TIMEOUT_DELAY, new NetworkQualityCallback() {

			@Override
			public void handleSuccess(NetworkConnectionQuality quality) {
				// Any connection other than NONE is tried here, even a weak one, whereas the query
				// methods only go to the network on GOOD.
				if(!NetworkConnectionQuality.NONE.equals(quality)) {
					List<JSONMap> allDatasources = new ArrayList<JSONMap>();
					JSONMap data = response.getMap("data");
					if(data != null) {
						// The description may wrap its content in js_context. Both a single
						// datasource entry and a datasources list are gathered into
						// allDatasources.
						if(data.hasField("js_context")) {
							data = data.getMap("js_context");
						}
						JSONMap datasource = data.getMap("datasource");
						if(datasource != null) {
							allDatasources.add(datasource);
						}
						JSONList datasources = data.getList("datasources");
						if(datasources != null) {
							for(int p = 0; p < datasources.size(); p++) {
								allDatasources.add(datasources.getMap(p));
							}
						}
					}
					if(allDatasources.size() > 0) {
						List<Promise<Void>> promises = new ArrayList<>();
						for(JSONMap datasource : allDatasources) {
							JSONList fields = datasource.getList("attributes");
							if(fields != null && fields.size() > 0) {
								for(int i = 0; i < fields.size(); i++) {
									JSONMap field = fields.getMap(i);
									final JSONMap foreignList = field.getMap("foreign_list");
									if(foreignList != null) {
										final Integer childResourceId = foreignList.getInt("child_resource_id");
										if(childResourceId != null) {
											// Loads the child datasource so that its response gets
											// cached. The outcome does not matter: the promise
											// resolves on success and on failure.
											promises.add(new Promise<Void>(new PromiseRunnable<Void>() {

												@Override
												public void run(final PromiseCallback<Void> cb) {
													queryDatasource(serverName, childResourceId, null, null, null,
															new QueryCallback() {

																@Override
																public void handleSuccess(final JSONMap response,
																		final boolean fromOfflineStorage) {
																	cb.resolve(null);
																}

																@Override
																public void handleFailure(final OndagoError error) {
																	cb.resolve(null);
																}
															});
												}
											}));
										}
										final String getFormUrl = foreignList.getString("get_form_url");
										if(getFormUrl != null) {
											// Loads the form route so it gets cached. A failure
											// here rejects, which reaches the error block below,
											// and that block still answers with success.
											promises.add(new Promise<Void>(new PromiseRunnable<Void>() {

												@Override
												public void run(final PromiseCallback<Void> cb) {
													queryFormFromRoute(getFormUrl, new QueryCallback() {

														@Override
														public void handleSuccess(final JSONMap response,
																final boolean fromOfflineStorage) {
															cb.resolve(null);
														}

														@Override
														public void handleFailure(final OndagoError error) {
															cb.reject(error);
														}
													});
												}
											}));
										}
										final String getUrl = foreignList.getString("get_url");
										if(getUrl != null) {
											promises.add(new Promise<Void>(new PromiseRunnable<Void>() {

												@Override
												public void run(final PromiseCallback<Void> cb) {
													queryDatasourceFromRoute(getUrl, null, null, null, new QueryCallback() {

														@Override
														public void handleSuccess(final JSONMap response,
																final boolean fromOfflineStorage) {
															String childKey = foreignList.getString("child_key");
															if(childKey != null) {
																JSONMap responseData = response.getMap("data");
																if(responseData != null) {
																	JSONList features = responseData.getList("records");
																	if(features != null) {
																		// Divide features by the foreign list field
																		// and save each set in offline
																		// data, instead of saving all features at
																		// once.
																		Map<Integer, JSONList> foreignKeyValues = new HashMap<Integer, JSONList>();
																		for(int i = 0; i < features.size(); i++) {
																			JSONMap currentFeature = features.getMap(i);
																			Integer fkValue = currentFeature.getInt(childKey);
																			if(fkValue != null) {
																				JSONList corresponding = foreignKeyValues.get(fkValue);
																				if(corresponding == null) {
																					corresponding = new SimpleJSONList();
																					foreignKeyValues.put(fkValue, corresponding);
																				}
																				corresponding.add(currentFeature);
																			}
																		}
																		// Records are stored under the current tenant id.
																		// For child_key parent_id and records with parent_id
																		// 4, 4 and 9, two records are saved: one keyed with
																		// ':per_page=10000&s=parent_id:eq:4', holding the
																		// two matching records with total_items 2, and one
																		// for 9 with total_items 1. Records with no integer
																		// value for the child key are left out of these
																		// copies.
																		String evoualaServerName = getCurrentTenantId();
																		List<OfflineRecord> dataSaves = new ArrayList<OfflineRecord>();
																		for(Integer fkValue : foreignKeyValues.keySet()) {
																			JSONList currentList = foreignKeyValues.get(fkValue);
																			JSONMap currentData = response
																					.getMap("data");
																			if(currentData != null) {
																				JSONMap newResponse = SimpleJSONMap
																						.fromJSONMap(response, true);
																				JSONMap newData = SimpleJSONMap.fromJSONMap(
																						currentData, true);
																				newResponse.put("data", newData);
																				newData.set("records", currentList);
																				newData.set("total_items",
																						currentList.size());
																				// The key has the same shape as the key
																				// executeNetworkRequest builds for this route
																				// filtered by one s parameter on the child key, so a
																				// later filtered query can read this group offline.
																				OfflineRecord record = new OfflineRecord(
																						buildOfflineRecordIdForAPIRoute(getUrl
																								+ ":per_page=" + PER_PAGE_PARAMETER
																								+ "&s=" + childKey + ":eq:"
																								+ fkValue),
																						ArrayUtils
																								.newList(new OfflineRecordFieldValue(
																										"response",
																										"JSONMap",
																										newResponse)));
																				dataSaves.add(record);
																			}
																		}
																		// Saved without the dirty flag. The storage result
																		// is not used: the promise resolves whether the
																		// write succeeds or fails.
																		offlineDataStorage.save(evoualaServerName, dataSaves,
																				false, true,
																				new OfflineDataStorage.SaveCallback() {

																					@Override
																					public void handleSuccess() {
																						cb.resolve(null);
																					}

																					@Override
																					public void handleFailure(
																							OndagoError error) {
																						cb.resolve(null);
																					}
																				});
																	}
																	else {
																		cb.resolve(null);
																	}
																}
																else {
																	cb.resolve(null);
																}
															}
															else {
																cb.resolve(null);
															}
														}

														@Override
														public void handleFailure(final OndagoError error) {
															cb.reject(error);
														}
													});
												}
											}));
										}
									}
								}
							}
						}

						// Answers once all dependency promises are done. The error block below
						// gives the same answer, so caching never changes the result.
						Promise.all(promises).then(new PromiseThenBlock<List<Void>>() {

							@Override
							public void run(final List<Void> promisesResult) {
								callback.handleSuccess(response, fromOfflineStorage);
							}

						}).error(new PromiseErrorBlock() {

							@Override
							public void run(final OndagoError error) {
								// Caching failures are ignored
								callback.handleSuccess(response, fromOfflineStorage);
							}
						});
					}
					else if(callback != null) {
						// No datasource was found in the response, so the original response is
						// returned at once.
						callback.handleSuccess(response, fromOfflineStorage);
					}
				}
				else if(callback != null) {
					// There is no connection, so nothing is cached and the response is returned as
					// it is.
					callback.handleSuccess(response, fromOfflineStorage);
				}
			}

			@Override
			public void handleFailure(final OndagoError error) {
				// A failed connection check is treated like having no connection.
				if(callback != null) {
					callback.handleSuccess(response, fromOfflineStorage);
				}
			}
		});
	}

	/**
	 * Same query without restricting it to particular feature ids.
	 */
	public void queryDatasource(final String serverName, final Integer datasourceId,
			final List<EvoualaAPIResponseProcessor> additionalResponseProcessors,
			final List<EvoualaFilter> additionalFilters, final String formId, final QueryCallback callback) {
		this.queryDatasource(serverName, datasourceId, null, additionalResponseProcessors, additionalFilters, formId,
				callback);
	}

	public void queryDatasource(final String serverName, final Integer datasourceId, final List<String> features,
			final List<EvoualaAPIResponseProcessor> additionalResponseProcessors,
			final List<EvoualaFilter> additionalFilters, final String formId, final QueryCallback callback) {
		if(datasourceId != null) {
			// Base parameters: for datasource 3 they are rid=3, format=geojson and per_page=10000.
			final Map<String, String> params = MapUtils.newMap("rid", Integer.toString(datasourceId), "format",
					"geojson", "per_page", PER_PAGE_PARAMETER);
			if(features != null && features.size() > 0) {
				// Joins the requested ids with commas: ['a','b'] becomes feature_ids=a,b.
				// executeQuery then skips caching the response and adds a processor that keeps
				// only these ids.
				StringBuilder featuresParameter = new StringBuilder();
				for(Iterator<String> i = features.iterator(); i.hasNext();) {
					featuresParameter.append(i.next());
					if(i.hasNext()) {
						featuresParameter.append(",");
					}
				}
				params.put("feature_ids", featuresParameter.toString());
			}
			if(formId != null) {
				params.put("form_id", formId);
			}
			if(additionalFilters != null) {
				// Filter parameters are added last, so a filter whose id is rid, format or
				// per_page replaces the base value.
				for(EvoualaFilter additionalFilter : additionalFilters) {
					params.put(additionalFilter.getId(), additionalFilter.getValue());
				}
			}
			// Two groups of local records are queried separately and merged: the features (each
			// requested id exactly, or all of them with 'datasource:3:uuid:%') and the field
			// records ('datasource:3:field:%').
			List<List<OfflineRecordQueryFilter>> offlineDataQueryFilters = new ArrayList<List<OfflineRecordQueryFilter>>();
			List<OfflineRecordQueryFilter> featuresQueryFilter = new ArrayList<OfflineRecordQueryFilter>();
			if(features != null && features.size() > 0) {
				for(String feature : features) {
					featuresQueryFilter.add(new OfflineRecordQueryFilter("offlineRecordId_field",
							OfflineRecordQueryFilter.Operator.EQUAL, buildOfflineRecordIdForFeature(datasourceId, feature)));
				}
			}
			else {
				featuresQueryFilter.add(new OfflineRecordQueryFilter("offlineRecordId_field",
						OfflineRecordQueryFilter.Operator.LIKE, buildOfflineRecordIdForFeature(datasourceId, "%")));
			}
			offlineDataQueryFilters.add(featuresQueryFilter);
			offlineDataQueryFilters.add(ArrayUtils.newList(new OfflineRecordQueryFilter[] { new OfflineRecordQueryFilter(
					"offlineRecordId_field", OfflineRecordQueryFilter.Operator.LIKE,
					buildOfflineRecordIdForField(datasourceId, "%")) }));
			// Dirty local records are pushed first when the connection is GOOD.
			// internalSyncOfflineDataIfPossible continues with handleSuccess even when that sync
			// fails, so the query still runs.
			this.internalSyncOfflineDataIfPossible(serverName, new SaveCallback() {

				@Override
				public void handleSuccess() {
					// The sort fields go to local storage in this order: properties.uuid,
					// properties.id, id, then uuid.
					executeQuery(serverName, "/api/v1/datasource/" + datasourceId + "/query", params,
							offlineDataQueryFilters, new String[] { "properties.uuid", "properties.id", "id", "uuid" },
							TransformerType.DATASOURCE_FEATURE, datasourceId, additionalResponseProcessors, callback);
				}

				@Override
				public void handleFailure(final OndagoError error) {
					if(callback != null) {
						callback.handleFailure(error);
					}
				}
			});
		}
		else {
			callback.handleFailure(new OndagoError("no_datasource_specified", null));
		}
	}

	public void queryDatasourceWithFilters(final Integer datasourceId, final List<QueryFilter> filters,
			final QueryCallback callback) {
		if(datasourceId != null) {
			final Map<String, String> params = MapUtils.newMap("rid", Integer.toString(datasourceId), "format",
					"geojson", "per_page", PER_PAGE_PARAMETER);
			if(filters != null) {
				// All filters go into one s parameter separated by commas: status EQUAL open and
				// size GREATER_THAN 3 give s=status:eq:open,size:gt:3. The substring call drops
				// the trailing comma.
				StringBuilder sQueryBuilder = new StringBuilder();
				for(final QueryFilter queryFilter : filters) {
					sQueryBuilder.append(queryFilter.getFieldName());
					switch(queryFilter.getOperator()) {
						case EQUAL: {
							sQueryBuilder.append(":eq:");
							break;
						}
						case GREATER_OR_EQUAL_THAN: {
							sQueryBuilder.append(":ge:");
							break;
						}
						case GREATER_THAN: {
							sQueryBuilder.append(":gt:");
							break;
						}
						case LESS_OR_EQUAL_THAN: {
							sQueryBuilder.append(":le:");
							break;
						}
						case LESS_THAN: {
							sQueryBuilder.append(":lt:");
							break;
						}
						case LIKE: {
							sQueryBuilder.append(":eq:");
							break;
						}
					}
					sQueryBuilder.append(queryFilter.getValue().toString());
					sQueryBuilder.append(",");
				}
				String sQuery = sQueryBuilder.toString();
				sQuery = sQuery.substring(0, sQuery.length() - 1);
				try {
					params.put("s", sQuery);
				}
				catch(Exception e) {
					params.put("s", sQuery);
				}
			}
			// No local filters are given, so executeQuery finds no dirty local records to pass on.
			// The sync and the query use the user's server, because no server name is passed.
			this.internalSyncOfflineDataIfPossible(null, new SaveCallback() {

				@Override
				public void handleSuccess() {
					executeQuery(null, "/api/v1/datasource/" + datasourceId + "/query", params, null,
							new String[] { "properties.uuid", "properties.id", "id", "uuid" },
							TransformerType.DATASOURCE_FEATURE, datasourceId, null, callback);
				}

				@Override
				public void handleFailure(final OndagoError error) {
					if(callback != null) {
						callback.handleFailure(error);
					}
				}
			});
		}
		else {
			callback.handleFailure(new OndagoError("no_datasource_specified", null));
		}
	}

	public void queryDatasourceFromRoute(final String route, final List<QueryFilter> additionalFilters,
			final Integer idFallBack, final List<EvoualaAPIResponseProcessor> additionalResponseProcessors,
			final QueryCallback callback) {
		// The route is parsed to get the datasource id. An invalid route answers success with an
		// empty map, and nothing is sent.
		final EvoualaParsedRoute parsedRoute = EvoualaRouteParser.parse(route);
		if(parsedRoute.isValid()) {
			List<OfflineRecordQueryFilter> offlineDataQueryFilters = new ArrayList<>();
			// When idFallBack is given, it replaces the parsed datasource id in the local record
			// ids, but not in the transformer id passed to executeQuery.
			if(idFallBack != null) {
				offlineDataQueryFilters.add(new OfflineRecordQueryFilter("offlineRecordId_field",
						OfflineRecordQueryFilter.Operator.LIKE, buildOfflineRecordIdForFeature(idFallBack, "%")));
			}
			else {
				offlineDataQueryFilters.add(new OfflineRecordQueryFilter("offlineRecordId_field",
						OfflineRecordQueryFilter.Operator.LIKE, buildOfflineRecordIdForFeature(parsedRoute
								.getDatasourceId(), "%")));
			}
			final Map<String, String> params = new HashMap<String, String>();
			if(additionalFilters != null) {
				// Each filter becomes its own numbered parameter (s:0, s:1 and so on), so status
				// EQUAL open gives s:0=status:eq:open. It also becomes a local filter on
				// properties.status with the matching local operator. A null value is appended to
				// the parameter as the text 'null', but is passed as null to the local filter.
				int currentFilter = 0;
				for(final QueryFilter queryFilter : additionalFilters) {
					StringBuilder sQueryBuilder = new StringBuilder();
					sQueryBuilder.append(queryFilter.getFieldName());
					Operator offlineOperator = null;
					switch(queryFilter.getOperator()) {
						case EQUAL:
							sQueryBuilder.append(":eq:");
							offlineOperator = Operator.EQUAL;
							break;
						case GREATER_OR_EQUAL_THAN:
							sQueryBuilder.append(":ge:");
							offlineOperator = Operator.GREATER_OR_EQUAL_THAN;
							break;
						case GREATER_THAN:
							sQueryBuilder.append(":gt:");
							offlineOperator = Operator.GREATER_THAN;
							break;
						case LESS_OR_EQUAL_THAN:
							sQueryBuilder.append(":le:");
							offlineOperator = Operator.LESS_OR_EQUAL_THAN;
							break;
						case LESS_THAN:
							sQueryBuilder.append(":lt:");
							offlineOperator = Operator.LESS_THAN;
							break;
						case LIKE:
							sQueryBuilder.append(":eq:");
							offlineOperator = Operator.LIKE;
							break;
					}
					String value = null;
					if(queryFilter.getValue() != null) {
						value = queryFilter.getValue().toString();
					}
					sQueryBuilder.append(value);
					// The local filters join the id filter in the same group, so they are passed
					// together to a single storage query.
					offlineDataQueryFilters.add(new OfflineRecordQueryFilter("properties." + queryFilter.getFieldName(),
							offlineOperator, value));
					params.put("s:" + currentFilter, sQueryBuilder.toString());
					currentFilter++;
				}
			}
			params.put("per_page", PER_PAGE_PARAMETER);
			final List<List<OfflineRecordQueryFilter>> groupedQueryFilters = new ArrayList<List<OfflineRecordQueryFilter>>();
			groupedQueryFilters.add(offlineDataQueryFilters);
			if(idFallBack != null) {
				groupedQueryFilters.add(ArrayUtils.newList(new OfflineRecordQueryFilter[] { new OfflineRecordQueryFilter(
						"offlineRecordId_field", OfflineRecordQueryFilter.Operator.LIKE,
						buildOfflineRecordIdForField(idFallBack, "%")) }));
			}
			else {
				groupedQueryFilters.add(ArrayUtils.newList(new OfflineRecordQueryFilter[] { new OfflineRecordQueryFilter(
						"offlineRecordId_field", OfflineRecordQueryFilter.Operator.LIKE,
						buildOfflineRecordIdForField(parsedRoute.getDatasourceId(), "%")) }));
			}
			this.internalSyncOfflineDataIfPossible(null, new SaveCallback() {

				@Override
				public void handleSuccess() {
					// Here only properties.uuid and properties.id are given as sort fields.
					executeQuery(null, route, params, groupedQueryFilters, new String[] { "properties.uuid",
							"properties.id" }, TransformerType.DATASOURCE_FEATURE, parsedRoute.getDatasourceId(),
							additionalResponseProcessors, callback);
				}

				@Override
				public void handleFailure(final OndagoError error) {
					if(callback != null) {
						callback.handleFailure(error);
					}
				}
			});
		}
		else if(callback != null) {
			callback.handleSuccess(new SimpleJSONMap(), false);
		}
	}

	public void queryFormFromRoute(final String route, final QueryCallback callback) {
		final EvoualaParsedRoute parsedRoute = EvoualaRouteParser.parse(route);
		// This needs a valid route that names a form; otherwise it answers success with an empty
		// map. The request goes through executeQuery with no parameters, no local filters and no
		// transformer, so its response is cached under the route key like any other query.
		if(parsedRoute.isValid() && parsedRoute.getFormId() != null) {
			final List<OfflineRecordQueryFilter> offlineDataQueryFilters = new ArrayList<OfflineRecordQueryFilter>();
			offlineDataQueryFilters.add(new OfflineRecordQueryFilter("offlineRecordId_field",
					OfflineRecordQueryFilter.Operator.LIKE, buildOfflineRecordIdForForm(parsedRoute.getFormId())));
			this.executeQuery(null, route, null, null, null, null, null, null, callback);
		}
		else if(callback != null) {
			callback.handleSuccess(new SimpleJSONMap(), false);
		}
	}

	// ----
	// ----------------- Data insertion and update methods ------------------
	// ----

	public boolean isDataNeedToBeInserted(final JSONMap jsonRecord) {
		boolean createData = false;
		if(jsonRecord != null) {
			// The id is looked up in uuid, id, properties.uuid, then properties.id. For example,
			// {properties:{uuid:'temp_id_ab'}} and {name:'x'} need inserting, while {id:12} does
			// not. An id such as 0 is not checked any further here.
			String idValue = getStringId(jsonRecord);
			// Records without id or with a temporary id have to be inserted
			createData = idValue == null || idValue.startsWith("temp_id_");
		}
		return createData;
	}

	public void saveToDatasource(final Integration integration, final Integer datasourceId,
			final List<JSONMap> records, final List<JSONMap> recordsToDelete,
			final boolean saveToOfflineStorage, final boolean saveAsynchronously, final boolean forceMultipartSync,
			final SaveCallback callback) {
		// Same save with returnSavedData set to true, so the server sends the saved records back
		// and the real ids can be mapped.
		this.saveToDatasource(integration, datasourceId, records, recordsToDelete, saveToOfflineStorage,
				saveAsynchronously, forceMultipartSync, true, callback);
	}

	public void saveToDatasource(final Integration integration, final Integer datasourceId,
			final List<JSONMap> records, final List<JSONMap> recordsToDelete, final boolean saveToOfflineStorage,
			final boolean saveAsynchronously, final boolean forceMultipartSync, final boolean returnSavedData,
			final SaveCallback callback) {
		// The integration's server name and auth token are used as they are; the token goes into a
		// token header. With a null integration nothing is sent and the callback is not called.
		if(integration != null) {
			this.internalSaveToDatasource(integration.getServerName(), integration.getAuthToken(), datasourceId, null,
					records, recordsToDelete, saveToOfflineStorage, saveAsynchronously, false, forceMultipartSync,
					returnSavedData, callback);
		}
	}

	public void saveToDatasource(final String serverName,
			final Integer datasourceId, final String formId, final List<JSONMap> records,
			final List<JSONMap> recordsToDelete, final boolean saveToOfflineStorage, final boolean saveAsynchronously,
			final boolean forceMultipartSync, final SaveCallback callback) {
		this.saveToDatasource(serverName, datasourceId, formId, records, recordsToDelete, saveToOfflineStorage,
				saveAsynchronously, forceMultipartSync, true, callback);
	}

	public void saveToDatasource(
			final String serverName, final Integer datasourceId, final String formId, final List<JSONMap> records,
			final List<JSONMap> recordsToDelete,
			final boolean saveToOfflineStorage,
			final boolean saveAsynchronously,
			final boolean forceMultipartSync,
			final boolean returnSavedData,
			final SaveCallback callback) {
		String usedServerName;
		// The server name comes from the user, then from the config default, only when no name was
		// passed and a user is authenticated. A passed name is always used. With no user and no
		// name, null reaches internalSaveToDatasource, which fails with missing_server_name when a
		// connection is available.
		AuthenticatedUser user = this.authenticationManager.getAuthenticatedUser();
		if(user != null && serverName == null) {
			String evoualaServerName = user.getEvoualaServerName();
			if(evoualaServerName == null) {
				evoualaServerName = this.appConfig.getDefaultEvoualaServerName();
			}
			usedServerName = evoualaServerName;
		}
		else {
			usedServerName = serverName;
		}
		this.internalSaveToDatasource(usedServerName, null, datasourceId, formId, records, recordsToDelete,
				saveToOfflineStorage, saveAsynchronously, false, forceMultipartSync, returnSavedData, callback);
	}

	/**
	 * Sends records and deletions for one datasource in a single POST, or stores them as dirty
	 * when there is no connection. forceDirty becomes the dirty flag of the local copy written
	 * after a successful send. forceMultipartSync forces a multipart body and is kept with records
	 * stored while offline.
	 */
	private void internalSaveToDatasource(final String serverName, final String authToken, final Integer datasourceId,
			final String dynamicFormId, final List<JSONMap> records, final List<JSONMap> recordsToDelete,
			final boolean saveToOfflineStorage, final boolean saveAsynchronously, final boolean forceDirty,
			final boolean forceMultipartSync, final boolean returnSavedData, final SaveCallback callback) {
		if(datasourceId != null) {
			// Any connection other than NONE is used for the send, so a weak connection still
			// posts.
			networkManager.checkNetworkQuality(10000, new NetworkQualityCallback() {

				@Override
				public void handleSuccess(final NetworkConnectionQuality quality) {
					// Non-null only when multipart is forced. It is stored with records saved
					// locally, so a later sync resends them as multipart.
					ContentType syncContentType = null;
					if(forceMultipartSync) {
						syncContentType = ContentType.MULTIPART;
					}
					if(!NetworkConnectionQuality.NONE.equals(quality)) {
						if(serverName != null) {
							final NetworkRequest request = NetworkRequest.create(
									"https://" + serverName + "/api/v1/datasource/" + datasourceId + "/features")
									.withMethod(Method.POST).withContentType(ContentType.APPLICATION_JSON)
									.withCachePolicy(CachePolicy.RELOAD_IGNORING_LOCAL_CACHE);

							addAuthTokenToRequest(request, authToken);

							// Extract all images and audio files that need to be synchronized from
							// the record set
							final EvoualaAPITransformResult transformResult = new EvoualaAPITransformResult();
							// The features parameter holds one JSON string with insert, update and
							// delete lists. Building it fills transformResult with the bitmaps and
							// files found in the records, and replaces them in the JSON by their
							// ids.
							request.withParameter("features", transformJSONRecordToEvoualaCRUDApi(records, recordsToDelete,
									transformResult));

							// Re-parse json response, extract files ids and replace them by items
							final List<EvoualaAPIResponseProcessor> processors = new ArrayList<EvoualaAPIResponseProcessor>();
							// Use Multipart request in order to send images and/or audio records
							if(transformResult.getBitmapsToSave().size() > 0 || transformResult.getFilesToSave().size() > 0) {
								// Each attachment is named by the bitmap or file id, the same
								// string written into the record field, so attachments and field
								// values share one name.
								for(GenericBitmap bitmap : transformResult.getBitmapsToSave()) {
									String filePath = bitmap.getId();
									request.withAttachment(new NetworkRequestAttachment(filePath, bitmap
											.toByteArray(), "image/*"));
								}
								// Each file's bytes are read into the attachment. The file, and the
								// file at the same id path, are deleted once the server accepted the save.
								for(GenericFile file : transformResult.getFilesToSave()) {
									String filePath = file.getId();
									request.withAttachment(new NetworkRequestAttachment(filePath, file.getBytes(),
											file.getContentType()));
								}
								// Replace all image ids by images uploaded
								processors.add(new ImageFieldEvoualaAPIResponseProcessor(assetManager,
										transformResult.getBitmapsToSaveFieldIds()));
								request.withContentType(ContentType.MULTIPART);
							}
							else {
								if(forceMultipartSync) {
									request.withContentType(ContentType.MULTIPART);
								}
								else {
									request.withContentType(ContentType.APPLICATION_X_WWW_FORM_URLENCODED);
								}
							}
							// If there's no bitmap to send, the datasource and form ids are sent as parameters
							if(transformResult.getBitmapsToSave().size() == 0 && !forceMultipartSync) {
								// These parameters are added whenever no bitmap is attached and
								// multipart is not forced, so with only files attached they are
								// still sent with the multipart body.
								request.withParameter("rid", Integer.toString(datasourceId));
								if(dynamicFormId != null) {
									request.withParameter("form_id", dynamicFormId);
								}
							}
							if(returnSavedData) {
								// Asks the server to return the saved records; the real ids of
								// inserted records are read from that answer.
								request.withParameter("return_saved_data", "1");
							}
							final ContentType compoundMultipartSync = syncContentType;
							networkManager.send(request, new NetworkManagerCallback() {

								@Override
								public void handleSuccess(final NetworkResponse response) {
									// The response is handled in a task given to
									// asyncManager.executeOnce. Results reach the caller through
									// executeOnMainThread, except on the transport failure path.
									asyncManager.executeOnce(new AsyncManagerTask() {

										@Override
										protected void doExecute() {
											JSONMap jsonResponse = response.decodeJSONMap();
											// Processors, which hold the image field processor
											// when bitmaps were sent, run on the decoded map
											// before the status is checked.
											processJSONResponse(jsonResponse, processors);

											boolean success = false;
											if(jsonResponse != null && jsonResponse.hasField("status")) {
												int statusCode = jsonResponse.getInt("status");
												// Only status 1 counts as success; a missing status
												// or an undecodable body is a failure.
												if(statusCode == 1) {
													success = true;
												}
											}
											String errorDescription = null;
											if(success) {
												for(GenericFile file : transformResult.getFilesToSave()) {
													file.deleteSelf();
													fileFactory.createFileFromPath(file.getId()).deleteSelf();
												}
												if(saveToOfflineStorage) {
													Map<String, Integer> ids = null;
													if(jsonResponse != null && returnSavedData) {
														// ids maps each temporary id to the server id, for
														// example temp_id_ab to 41. Without returnSavedData
														// it stays null and is handed to saveRealIds as
														// null.
														ids = updateJSONRecordsFromEvoualaUpdateResponse(records, jsonResponse);
													}

													// Real ids are recorded first. Then the records,
													// which now carry the ids copied from the response,
													// are written locally with forceDirty as the dirty
													// flag.
													temporaryIdHandler.saveRealIds(ids)
															.then((PromiseThenBlock<Void>) v -> {
																saveEvoualaRecordsFromCRUDCallToOfflineStorage(
																		datasourceId, records, recordsToDelete,
																		forceDirty, saveAsynchronously, compoundMultipartSync,
																		new OfflineDataStorage.SaveCallback() {

																			@Override
																			public void handleSuccess() {
																				if(callback != null) {
																					asyncManager
																							.executeOnMainThread(() -> callback
																									.handleSuccess());
																				}
																			}

																			@Override
																			public void handleFailure(
																					final OndagoError error) {
																				analyticsManager.logInternalError(
																						EVOUALA_API_DEFAULT_TENANT,
																						error);

																				if(callback != null) {
																					asyncManager
																							.executeOnMainThread(() -> callback
																									.handleFailure(error));
																				}
																			}
																		});
															}).error((PromiseErrorBlock) err -> {
																if(callback != null) {
																	asyncManager.executeOnMainThread(() -> callback
																			.handleFailure(err));
																}
															});
												}
												else {
													// With saveToOfflineStorage false, nothing is
													// written locally and the caller is told of success.
													if(callback != null) {
														asyncManager
																.executeOnMainThread(() -> callback.handleSuccess());
													}
												}
											}
											else {
												// Use the first message content as error description
												JSONList messages = jsonResponse != null ? jsonResponse.getList("messages") : null;
												if(messages != null && messages.size() > 0) {
													for(int i = 0; i < messages.size(); i++) {
														String message = messages.getMap(i).getString("content");
														if(message != null) {
															errorDescription = message;
															break;
														}
													}
												}
												// Reported as evoualaSaveFailed with the first
												// message content found, or with null when there is
												// none.
												if(callback != null) {
													final String failureDescription = errorDescription;
													asyncManager.executeOnMainThread(() -> callback
															.handleFailure(OndagoErrors.evoualaSaveFailed(
																failureDescription)));
												}
											}
										}
									});
								}

								@Override
								public void handleProgress(final long bytesSent, final long bytesTotal) {
								}

								@Override
								public void handleFailure(final OndagoError error, final NetworkResponse response) {
									// Transport failures are logged and passed on as they are; on
									// this path the records are not stored locally.
									analyticsManager.logInternalError(EVOUALA_API_DEFAULT_TENANT, error);

									if(callback != null) {
										callback.handleFailure(error);
									}
								}
							});
						}
						else if(callback != null) {
							callback.handleFailure(new OndagoError("missing_server_name", null));
						}
					}
					else if(saveToOfflineStorage) {
						// No connection: the records are stored locally and marked dirty, with the
						// forced content type when multipart was requested, so
						// prepareDirtyRecordsToSend sends them later.
						saveEvoualaRecordsFromCRUDCallToOfflineStorage(datasourceId, records, recordsToDelete, true,
								saveAsynchronously, syncContentType, new OfflineDataStorage.SaveCallback() {

									@Override
									public void handleSuccess() {
										if(callback != null) {
											callback.handleSuccess();
										}
									}

									@Override
									public void handleFailure(final OndagoError error) {
										if(callback != null) {
											callback.handleFailure(error);
										}
									}
								});
					}
					else if(callback != null) {
						// With no connection and no local saving, the save fails with
						// noNetworkConnection.
						callback.handleFailure(OndagoErrors.noNetworkConnection());
					}
				}

				@Override
				public void handleFailure(final OndagoError error) {
					if(callback != null) {
						callback.handleFailure(error);
					}
				}
			});
		}
		else if(callback != null) {
			callback.handleFailure(new OndagoError("missing_datasource", null));
		}
	}

	public void isDataSyncNeeded(final DataSyncNeededCallback cb) {
		// A sync is needed when the current tenant holds at least one dirty record; an empty or
		// null list gives false.
		this.offlineDataStorage.loadDirtyRecords(this.getCurrentTenantId(), new LoadCallback() {

			public void handleSuccess(final List<OfflineRecord> records) {
				if(cb != null) {
					cb.handleSuccess(records != null && records.size() > 0);
				}
			}

			public void handleFailure(final OndagoError e) {
				if(cb != null) {
					cb.handleFailure(e);
				}
			}

		});
	}

	/**
	 * Runs a full sync before a query when the connection is GOOD. The callback always gets
	 * handleSuccess: a failed sync is only logged, and a weaker connection or a failed quality
	 * check skips the sync.
	 */
	private void internalSyncOfflineDataIfPossible(final String serverName, final SaveCallback cb) {
		this.networkManager.checkNetworkQuality(NetworkManager.TYPICAL_GOOD_QUALITY_PING_REQUEST_TIMEOUT_DELAY, new NetworkQualityCallback() {

			@Override
			public void handleSuccess(final NetworkConnectionQuality quality) {
				if(NetworkConnectionQuality.GOOD.equals(quality)) {
					syncOfflineDataNew(serverName, new SaveCallback() {

						public void handleSuccess() {
							if(cb != null) {
								cb.handleSuccess();
							}
						}

						public void handleFailure(final OndagoError e) {
							analyticsManager.logInternalError(EVOUALA_API_DEFAULT_TENANT, e);

							if(cb != null) {
								cb.handleSuccess();
							}
						}

					});
				}
				else if(cb != null) {
					cb.handleSuccess();
				}
			}

			@Override
			public void handleFailure(final OndagoError error) {
				if(cb != null) {
					cb.handleSuccess();
				}
			}
		});
	}

	public void syncOfflineDataNew(final String serverName, final SaveCallback cb) {
		// Ensure thread safety
		this.asyncManager.executeOnMainThread(new Runnable() {
			
			@Override
			public void run() {
				syncLock.lock();			
			}

		});

		// Ensure ids summary list is empty
		if(this.syncOfflineDataCallbacks.isEmpty()) {
			this.syncedDatarsourceIds.clear();
		}
		
		// A null callback is not queued, so it does not mark a run as active, and a following call
		// starts another run.
		if(cb != null) {
			this.syncOfflineDataCallbacks.add(cb);
		}

		if(this.syncOfflineDataCallbacks.size() > 1) {
			// The synchonization is already running => save callback for later
			return;
		}

		// Check the quality of internet connection before doing anything
		Promise.execute(new PromiseRunnable<NetworkConnectionQuality>() {

			@Override
			public void run(final PromiseCallback<NetworkConnectionQuality> callback) {
				networkManager.checkNetworkQuality(NetworkManager.TYPICAL_GOOD_QUALITY_PING_REQUEST_TIMEOUT_DELAY, new NetworkQualityCallback() {
					@Override
					public void handleSuccess(NetworkConnectionQuality quality) {
						callback.resolve(quality);
					}

					@Override
					public void handleFailure(final OndagoError error) {
						callback.reject(error);
					}
				});
			}

		}).then(new PromiseThenBlock<NetworkConnectionQuality>() {

			@Override
			public void run(NetworkConnectionQuality quality) {
				// Check that there is a good network connectivity and stop here if not
				if(!quality.equals(NetworkConnectionQuality.GOOD)) {
					callSyncSaveCallbacksForFailure(OndagoErrors.noNetworkConnection());
					return;
				}

				// Resolve the server name to synchronize with
				AuthenticatedUser currentUser = authenticationManager.getAuthenticatedUser();

				// The server name comes from the argument, then the user's server, then the config
				// default. With none of them, every queued callback fails with
				// missing_evouala_server_name.
				String evoualaServerName = serverName;
				if(evoualaServerName == null) {
					if(currentUser != null && currentUser.getEvoualaServerName() != null) {
						evoualaServerName = currentUser.getEvoualaServerName();
					}
					else {
						evoualaServerName = appConfig.getDefaultEvoualaServerName();
					}
				}
				if(evoualaServerName == null) {
					callSyncSaveCallbacksForFailure(new OndagoError("missing_evouala_server_name", null));
					return;
				}

				// From here the run ends in callSyncOfflineDataSaveCallbacksForSuccess or
				// callSyncSaveCallbacksForFailure, and both empty the callback queue.
				prepareDirtyRecordsToSend(evoualaServerName);
			}

		});
	}

	/**
	 * Sends every dirty record of the current tenant to evoualaServerName, updates and inserts
	 * first and deletions after, then refreshes cached requests and reports to the queued sync
	 * callbacks.
	 */
	public void prepareDirtyRecordsToSend(final String evoualaServerName) {
		// Load all dirty records, and update each of them one after another
		Promise.execute(new PromiseRunnable<List<OfflineRecord>>() {

			@Override
			public void run(final PromiseCallback<List<OfflineRecord>> callback) {
				offlineDataStorage.loadDirtyRecords(getCurrentTenantId(), new LoadCallback() {

					@Override
					public void handleSuccess(List<OfflineRecord> records) {
						callback.resolve(records);
					}

					@Override
					public void handleFailure(OndagoError error) {
						callback.reject(error);
					}
				});
			}

		  }).then(new PromiseThenBlock<List<OfflineRecord>>() {

			  @Override
			  public void run(final List<OfflineRecord> oldRecords) {
				  if(oldRecords != null && oldRecords.size() != 0) {
					  // Split dirty records into records to update and records to delete,
					  // the latter grouped by datasource id
					  final List<OfflineRecord> evoualaRecordsToUpdate = new ArrayList<>();
					  final Map<String, List<OfflineRecord>> evoualaRecordsToDelete = new HashMap<>();
					  for(OfflineRecord record : oldRecords) {
						  // The value read from the record id keys the deletion groups, and later
						  // it is parsed as the datasource id to send to.
						  String tenantId = EvoualaRestAPIUtils.getDatasourceIdFromRecordId(record.getId());
						  // A group is created for every record, deleted or not, so some groups
						  // stay empty; the delete loop skips those.
						  List<OfflineRecord> datasourceRecordsToDelete = evoualaRecordsToDelete.get(tenantId);
						  if(datasourceRecordsToDelete == null) {
							  datasourceRecordsToDelete = new ArrayList<>();
							  evoualaRecordsToDelete.put(tenantId, datasourceRecordsToDelete);
						  }
						  if(record.isDeleted()) {
							  datasourceRecordsToDelete.add(record);
						  }
						  else {
							  evoualaRecordsToUpdate.add(record);
						  }
					  }

					  List<Promise<Void>> promises = new ArrayList<>();

					  // Update a first list of records
					  for(OfflineRecord evoualaRecordToUpdate : evoualaRecordsToUpdate) {
						  // Each update is wrapped in its own promise, added in record order
						  // before any deletion, and the whole list is run through
						  // Promise.sequence below.
						  promises.add(new Promise<Void>(false, (PromiseRunnable<Void>) callback -> {
								  String datasourceId = EvoualaRestAPIUtils.getDatasourceIdFromRecordId(evoualaRecordToUpdate
										  .getId());
								  
								  // # Prepare and send a request for the following operations:
								  // - record insertion,
								  // - record update,
								  // - offline record information saving process (including temporary id handling).
								  ArrayList<OfflineRecord> records = new ArrayList<>();
								  records.add(evoualaRecordToUpdate);
								  // The single record goes through
								  // temporaryIdHandler.replaceTemporaryIdsByRealIds, and the
								  // records of its result are what get sent.
								  temporaryIdHandler.replaceTemporaryIdsByRealIds(records)
										  .then(replaceResult -> {
											  List<JSONMap> newRecords = new ArrayList<>();
											  boolean updateWithMultiPart = false;
											  for(OfflineRecord nr : replaceResult.getRecords()) {
												  // # If the current record contains a forcedSyncContentType and it's of
												  // MULTIPART, the multipart boolean should be set to true.
												  String forcedSyncContentType = nr.getFieldValue(FIELD_FORCED_SYNC_CONTENT_TYPE, null);
												  // The forced content type field is removed before
												  // conversion, so it is not sent to the server as a
												  // record field.
												  if(forcedSyncContentType != null
														  && ContentType.MULTIPART.toString().equals(forcedSyncContentType)) {
													  nr.removeFieldValue(FIELD_FORCED_SYNC_CONTENT_TYPE);
													  updateWithMultiPart = true;
												  }
												  newRecords.add(nr.toJSONMap(jsonParser));
											  }
											  // The copy saved once the server accepted the
											  // record is clean: an inserted record is stored
											  // again under the id the server gave it, a copy
											  // that resetDirtyRecord below (given the record
											  // under its temporary id) never reaches. A failure
											  // rejects and leaves the record dirty for the next
											  // sync.
											  internalSaveToDatasource(evoualaServerName, null, Integer.parseInt(datasourceId),
												  null, newRecords, null, true, false, false, updateWithMultiPart, true,
												  new SaveCallback() {

														@Override
														public void handleSuccess() {
															// Save datasourceId in synchedDatasourceIds list if not yet the case
															if(!syncedDatarsourceIds.contains(datasourceId)) {
																// Only a record the server accepted adds its
																// datasource id to the synced list, and each id is
																// listed once.
																syncedDatarsourceIds.add(datasourceId);
															}
															// The update promise resolves once the dirty flag is
															// reset or the temporary-id copy is deleted.
															Promise.all(
																  resetDirtyRecord(evoualaRecordToUpdate)).then(
																		  new PromiseThenBlock<List<Void>>() {

																@Override
																public void run(final List<Void> promisesResult2) {
																	callback.resolve(null);
																}

															}).error(new PromiseErrorBlock() {

																@Override
																public void run(final OndagoError error) {
																	// Ignored
																}
															});
														}

														@Override
														public void handleFailure(final OndagoError error) {
															callback.reject(error);
														}
													});
											})
										  .error(err -> callback.reject(err));
							  }));
					  }

					  // Update remaining record list => delete them
					  for(String currentTenantId : evoualaRecordsToDelete.keySet()) {
						  List<OfflineRecord> delRecords = evoualaRecordsToDelete.get(currentTenantId);
						  if(delRecords == null || delRecords.size() == 0) {
							  continue;
						  }
						  for(final OfflineRecord del : delRecords) {
							  // Each deletion is its own promise, queued after all updates and run
							  // in the same sequence.
							  promises.add(new Promise<Void>(false, (PromiseRunnable<Void>) callback -> {
								  String forcedSyncContentType = del.getFieldValue(FIELD_FORCED_SYNC_CONTENT_TYPE, null);
									boolean updateWithMultiPart = false;
									if(forcedSyncContentType != null && ContentType.MULTIPART.toString().equals(forcedSyncContentType)) {
										del.removeFieldValue(FIELD_FORCED_SYNC_CONTENT_TYPE);
										updateWithMultiPart = true;
									}
									final boolean multiPartSync = updateWithMultiPart;
									String uuid = getRecordUUIDFromRecordId(del.getId());
									// A record whose id still holds a temporary id was never on
									// the server, so it is only removed locally. Its datasource
									// still counts as synced.
									if(uuid != null && uuid.startsWith("temp_id_")) {
										// Save datasourceId in synchedDatasourceIds list if not yet the case
										if(!syncedDatarsourceIds.contains(currentTenantId)) {
											syncedDatarsourceIds.add(currentTenantId);
										}
										Promise.sequence(resetDirtyRecord(del)).then(wiped -> callback.resolve(null));
									}
									else {
										List<JSONMap> jsonRecordsToDelete = new ArrayList<>();
										jsonRecordsToDelete.add(del.toJSONMap(jsonParser));
										// Deletions are sent with forceDirty true, so the local
										// copy written after success is dirty. resetDirtyRecord
										// then clears it once the save callback has fired, which
										// happens after that write.
										internalSaveToDatasource(evoualaServerName, null, Integer.parseInt(currentTenantId), null,
												null, jsonRecordsToDelete, true, false, true, multiPartSync, true,
												new SaveCallback() {

													@Override
													public void handleSuccess() {
														// Save datasourceId in synchedDatasourceIds list if not yet the case
														if(!syncedDatarsourceIds.contains(currentTenantId)) {
															syncedDatarsourceIds.add(currentTenantId);
														}
														Promise.sequence(resetDirtyRecord(del)).then(
															wiped -> callback.resolve(null));
													}

													@Override
													public void handleFailure(final OndagoError error) {
														callback.reject(error);
													}
												});
									}
							  }));
						  }
					  }

					  // After every record promise, cached API responses are refetched and the
					  // temporary id table is cleared. Only then do the queued callbacks get
					  // success with the synced datasource ids. A rejection at any step fails the
					  // whole queue.
					  Promise.sequence(promises).then(new PromiseThenBlock<List<Void>>() {

						  @Override
						  public void run(final List<Void> promisesResult) {
							  updateCachedEvoualaAPIRequests().then((PromiseThenBlock<Void>) v -> {
								  temporaryIdHandler.deleteAllTemporaryIds().then(v2 -> {
									  callSyncOfflineDataSaveCallbacksForSuccess(syncedDatarsourceIds);
								  }).error(error -> {
									  callSyncSaveCallbacksForFailure(error);
								  });
							  }).error(error -> {
								  callSyncSaveCallbacksForFailure(error);
							  });
						  }

					  }).error(new PromiseErrorBlock() {

						  @Override
						  public void run(final OndagoError error) {
							  callSyncSaveCallbacksForFailure(error);
						  }
					  });
				  }
				  else {
					  // No dirty records: the run succeeds with an empty id list, and listeners
					  // are still notified.
					  callSyncOfflineDataSaveCallbacksForSuccess(new ArrayList<>());
				  }
			  }

		  });
	}

	/**
	 * Builds the promises that delete the record stored under a temporary id, or else reset the
	 * dirty flag of the synced record.
	 */
	public List<Promise<Void>> resetDirtyRecord(final OfflineRecord syncedRecord) {
		final List<Promise<Void>> promises = new ArrayList<>();

		// For 'datasource:3:uuid:temp_id_ab' the uuid is 'temp_id_ab'.
		final String uuid = this.getRecordUUIDFromRecordId(syncedRecord.getId());

		// Delete the record stored under its temporary id
		if (uuid != null && uuid.startsWith("temp_id_")) {
			promises.add(new Promise<>((PromiseRunnable<Void>) callback -> {
				final ArrayList<String> uuids = new ArrayList<>();
				// The whole record id is deleted, not only its uuid part.
				uuids.add(syncedRecord.getId());
				this.offlineDataStorage.deleteRecords(
					this.getCurrentTenantId(),
					uuids,
					new OfflineDataStorage.SaveCallback() {

  						public void handleSuccess() {
  							callback.resolve(null);
  						}

  						public void handleFailure(final OndagoError err) {
  							callback.reject(err);
  						}
  					}
				);
			}));
		}
		else {
			// Reset the dirty flag of the synced record. A record under its temporary id is not
			// saved again, which would bring back the copy just deleted.
			promises.add(new Promise<>((PromiseRunnable<Void>) callback -> {
				offlineDataStorage.resetDirtyRecord(getCurrentTenantId(), syncedRecord, new OfflineDataStorage.SaveCallback() {
						@Override
						public void handleSuccess() {
							callback.resolve(null);
						}

						@Override
						public void handleFailure(final OndagoError error) {
							callback.reject(error);
						}
					});
			}));
		}

		return promises;
	}

	/**
	 * Answer of verifyAuthenticationToken; handleSuccess carries whether the check passed.
	 */
	public interface VerifyAuthenticationTokenCallback {

		public void handleSuccess(final boolean isAuthenticated);

		public void handleFailure(final OndagoError error);

	}

	public void verifyAuthenticationToken(final VerifyAuthenticationTokenCallback callback) {
		// Only a GOOD connection leads to a server check. Any other quality answers true without a
		// request, and a failed quality check answers handleFailure.
		this.networkManager.checkNetworkQuality(NetworkManager.TYPICAL_GOOD_QUALITY_PING_REQUEST_TIMEOUT_DELAY, new NetworkQualityCallback() {

			@Override
			public void handleSuccess(final NetworkConnectionQuality quality) {
				if(NetworkConnectionQuality.GOOD.equals(quality)) {
					AuthenticatedUser authenticatedUser = authenticationManager.getAuthenticatedUser();
					// A missing or anonymous user is reported as not authenticated, and nothing is
					// sent.
					if(authenticatedUser == null || authenticatedUser.isAnonymous()) {
						if(callback != null) {
							callback.handleSuccess(false);
						}
					}
					else {
						String evoualaServerName = authenticatedUser.getEvoualaServerName();
						if(evoualaServerName == null) {
							evoualaServerName = appConfig.getDefaultEvoualaServerName();
						}
						if(evoualaServerName != null) {
							final NetworkRequest request = NetworkRequest.create(
									"https://" + evoualaServerName + "/api/user/isauthenticated")
									.withMethod(Method.GET)
									.withCachePolicy(CachePolicy.RELOAD_IGNORING_LOCAL_CACHE);
							
							// Only the cookie is added; no token header is passed for this check.
							addAuthTokenToRequest(request, null);

							networkManager.send(request, new NetworkManagerCallback() {

								@Override
								public void handleSuccess(final NetworkResponse response) {
									if(callback != null) {
										// Any status other than 200 that still reaches
										// handleSuccess means false.
										if(response.getStatusCode() == 200) {
											callback.handleSuccess(true);
										}
										else {
											callback.handleSuccess(false);
										}
									}
								}

								@Override
								public void handleProgress(final long bytesSent, final long bytesTotal) {
								}

								@Override
								public void handleFailure(final OndagoError error, final NetworkResponse response) {
									analyticsManager.logInternalError(EVOUALA_API_DEFAULT_TENANT, error);

									if(callback != null) {
										callback.handleFailure(error);
									}
								}
							});
						}
						else if(callback != null) {
							callback.handleSuccess(false);
						}
					}
				}
				else if(callback != null) {
					callback.handleSuccess(true);
				}
			}

			@Override
			public void handleFailure(final OndagoError error) {
				if(callback != null) {
					callback.handleFailure(error);
				}
			}
		});
	}

	public Promise<JSONMap> describeCurrentUser() {
		return new Promise<>(promiseCallback -> {
			// Rejects with authNotAuthenticated for a missing or anonymous user, and with
			// missing_user_id when the user has no server user id. Otherwise it resolves with the
			// data map of /api/users/describe, or rejects with no_data when that map is absent.
			// Because the call goes through executeQuery, it can resolve from a cached response
			// when offline.
			AuthenticatedUser authenticatedUser = authenticationManager.getAuthenticatedUser();
			if(authenticatedUser == null || authenticatedUser.isAnonymous()) {
				promiseCallback.reject(OndagoErrors.authNotAuthenticated());
			}
			else if(authenticatedUser.getEvoualaUserId() == null) {
				promiseCallback.reject(new OndagoError("missing_user_id", null));
			}
			else {
				Map<String, String> params = new HashMap<>();
				params.put("id", authenticatedUser.getEvoualaUserId());
				executeQuery(null, "/api/users/describe", params, null, null, null, null, null, new QueryCallback() {
					@Override
					public void handleSuccess(JSONMap response, boolean fromOfflineStorage) {
						JSONMap data = response.getMap("data");
						if(data != null) {
							promiseCallback.resolve(data);
						}
						else {
							promiseCallback.reject(new OndagoError("no_data", null));
						}
					}

					@Override
					public void handleFailure(OndagoError error) {
						promiseCallback.reject(error);
					}
				});
			}
		});
	}

	public Promise<String> subscribeToGeometry(String APIServerUrl, String groupName, String geometry) {
		return new Promise<>(promiseCallback -> {
			// APIServerUrl is a full URL used as it is, unlike the routes given to executeQuery.
			if(APIServerUrl == null) {
				promiseCallback.reject(OndagoErrors.evoualaJSONServiceSubscriptionError("No API server URL provided.", null));
			}
			else if(geometry == null || geometry.isEmpty()) {
				promiseCallback.reject(OndagoErrors.evoualaJSONServiceSubscriptionError("Invalid geometry to subscribe.", null));
			}
			else {
				// Sends the geometry as route_geom with format polyline, and adds route_name only
				// for a non-empty group name.
				Map<String, String> params = MapUtils.newMap("route_geom", geometry, "format", "polyline");
				if(groupName != null && !groupName.isEmpty()) {
					params.put("route_name", groupName);
				}
				NetworkRequest request = NetworkRequest.create(APIServerUrl)
						.withMethod(NetworkRequest.Method.POST)
						.withContentType(NetworkRequest.ContentType.APPLICATION_X_WWW_FORM_URLENCODED)
						.withCachePolicy(NetworkRequest.CachePolicy.RELOAD_IGNORING_LOCAL_CACHE);
				addAuthTokenToRequest(request, null);
				request.setParameters(params);
				// Sent with keepLocalCopy false and no processors, so the answer is not cached.
				// When offline with no cached copy, the placeholder response has no topic and ends
				// as the invalid topic error.
				executeNetworkRequest(request, false, null, new QueryCallback() {
					@Override
					public void handleSuccess(JSONMap response, boolean fromOfflineStorage) {
						JSONMap data = response.getMap("data");
						if(data != null) {
							String topicId = data.getString("topic");
							if(topicId == null || topicId.isEmpty()) {
								promiseCallback.reject(OndagoErrors.evoualaJSONServiceSubscriptionError("Invalid topic id returned by API server.", null));
							}
							else {
								promiseCallback.resolve(topicId);
							}
						}
						else {
							promiseCallback.reject(OndagoErrors.evoualaJSONServiceSubscriptionError("Invalid topic id returned by API server.", null));
						}
					}

					@Override
					public void handleFailure(OndagoError error) {
						// Both the log entry and the rejection wrap the error under the code
						// subscription_server_answer_error, keeping its event, detail, sub-errors
						// and data.
						analyticsManager.logInternalError(EVOUALA_API_DEFAULT_TENANT,
								new OndagoError("subscription_server_answer_error", error.getEvent(), error.getDetail(), error.getSubErrors(), error.getData()));
						promiseCallback.reject(new OndagoError("subscription_server_answer_error", error.getEvent(), error.getDetail(), error.getSubErrors(), error.getData()));
					}
				});
			}
		});
	}

	public Promise<Void> unsubscribeFromTopic(NotificationTopic topic) {
		return new Promise<>(promiseCallback -> {
			// A null topic counts as already unsubscribed.
			if(topic == null) {
				promiseCallback.resolve(null);
			}
			else if(topic.getAPIServerUrl() == null) {
				promiseCallback.reject(OndagoErrors.evoualaJSONServiceUnsubscriptionError("No API server URL provided.", topic));
			}
			else if(topic.getId() == null) {
				promiseCallback.reject(OndagoErrors.evoualaJSONServiceUnsubscriptionError("Invalid topic id.", topic));
			}
			else {
				// The display language suffix is stripped: 'abc_fr' with language fr becomes
				// 'abc'. String.replace removes every occurrence of '_fr', not only a trailing
				// one.
				String topicId = topic.getId().replace("_" + topic.getDisplayLanguage(), "");
				if(topicId.isEmpty()) {
					promiseCallback.reject(OndagoErrors.evoualaJSONServiceUnsubscriptionError("Invalid topic id.", topic));
				}
				else {
					Map<String, String> params = MapUtils.newMap("topic", topicId);
					NetworkRequest request = NetworkRequest.create(topic.getAPIServerUrl())
							.withMethod(NetworkRequest.Method.GET)
							.withCachePolicy(NetworkRequest.CachePolicy.RELOAD_IGNORING_LOCAL_CACHE);
					addAuthTokenToRequest(request, null);
					request.setParameters(params);
					// Sent as GET with the topic parameter; any successful answer resolves,
					// whatever its content.
					executeNetworkRequest(request, false, null, new QueryCallback() {
						@Override
						public void handleSuccess(JSONMap response, boolean fromOfflineStorage) {
							promiseCallback.resolve(null);
						}

						@Override
						public void handleFailure(OndagoError error) {
							OndagoError unsubscriptionError = new OndagoError("subscription_server_answer_error", error.getEvent(), error.getDetail(), error.getSubErrors(), error.getData());
							analyticsManager.logInternalError(EVOUALA_API_DEFAULT_TENANT, unsubscriptionError);
							promiseCallback.reject(unsubscriptionError);
						}
					});
				}
			}
		});
	}

	public void gatherAvailableApplicationIds(final IdGatheredCallback callback) {
		this.queryApplicationsList(new QueryCallback() {

			@Override
			public void handleSuccess(final JSONMap response, final boolean fromOfflineStorage) {
				// Expects status 1 and data.records. Only entries with resource_type 'application'
				// are kept, so dataapplication entries are skipped. A status other than 1 fails
				// with the status as the error code and the first errors entry as the description.
				if(response.hasField("status")) {
					int statusCode = response.getInt("status");
					if(statusCode == 1) {
						// Success
						JSONMap data = response.getMap("data");
						if(data != null) {
							List<Integer> applicationIds = new ArrayList<>();
							JSONList entries = data.getList("records");
							if(entries != null) {
								for(int e = 0; e < entries.size(); e++) {
									JSONMap entry = entries.getMap(e);
									if("application".equals(entry.getString("resource_type"))) {
										applicationIds.add(entries.getMap(e).getInt("id"));
									}
								}
							}
							callback.handleSuccess(applicationIds);
						}
						else {
							callback.handleFailure(new OndagoError("missing_data", null));
						}
					}
					else {
						// Error
						JSONList errors = response.getList("errors");
						if(errors != null && errors.size() > 0) {
							callback.handleFailure(new OndagoError(Integer.toString(statusCode),
									errors.getString(0)));
						}
						else {
							callback.handleFailure(new OndagoError(Integer.toString(statusCode), "Unknown error."));
						}
					}
				}
				else {
					callback.handleFailure(new OndagoError("status_missing", "Unknown error."));
				}
			}

			@Override
			public void handleFailure(final OndagoError error) {
				callback.handleFailure(error);
			}
		});
	}

	private void callSyncOfflineDataSaveCallbacksForSuccess(List<String> savedActivityDatasourceIds) {
		// Callbacks are called from a copy of the queue, and the queue is then emptied so the next
		// syncOfflineDataNew call starts a new run.
		List<SaveCallback> cbs = new ArrayList<SaveCallback>(this.syncOfflineDataCallbacks);
		for(SaveCallback syncCb : cbs) {
			// Success
			syncCb.handleSuccess();
		}
		this.syncOfflineDataCallbacks.clear();

		// Order and notify listeners
		Collections.sort(savedActivityDatasourceIds, new Comparator<String>() {

			@Override
			public int compare(String o1, String o2) {
				// Sorts the ids in place as strings, nulls last: ['3', '12', null] becomes ['12',
				// '3', null]. After a real run this list is the syncedDatarsourceIds field itself.
				if(o1 == null && o2 == null) {
					return 0;
				}
				if(o1 == null && o2 != null) {
					return 1;
				}
				if(o1 != null && o2 == null) {
					return -1;
				}
				return o1.compareTo(o2);
			}

		});

		// Listeners are also called from a copy, so a listener may remove itself while being
		// notified.
		List<OfflineDataSyncListener> listners = new ArrayList<>(this.offlineDataSyncListeners);
		for(OfflineDataSyncListener listener : listners) {
			listener.handleDataSynced(savedActivityDatasourceIds);
		}

		// Remove lock
		this.asyncManager.executeOnMainThread(new Runnable() {

			@Override
			public void run() {
				syncLock.unlock();
			}
		
		});
	}

	private void callSyncSaveCallbacksForFailure(OndagoError error) {
		// The queue is handled as on success, but listeners are not notified of a failed run.
		List<SaveCallback> cbs = new ArrayList<SaveCallback>(this.syncOfflineDataCallbacks);
		for(SaveCallback syncCb : cbs) {
			syncCb.handleFailure(error);
		}

		this.syncOfflineDataCallbacks.clear();

		// Remove lock
		this.asyncManager.executeOnMainThread(new Runnable() {

			@Override
			public void run() {
				syncLock.unlock();
			}
		
		});
	}

	private void addAuthTokenToRequest(final NetworkRequest request, final String token) {
		// The cookie is the user's server token, or the configured default cookie when the user
		// has none; with no user, no cookie is set. A non-null token is sent in a separate token
		// header.
		AuthenticatedUser currentUser = this.authenticationManager.getAuthenticatedUser();
		if(currentUser != null) {
			String authenticationCookieValue = currentUser.getEvoualaAuthToken();
			if(authenticationCookieValue != null) {
				request.withHeader("Cookie", authenticationCookieValue);
			}
			else if(this.appConfig.getDefautlEvoualaAuthenticationCookie() != null) {
				request.withHeader("Cookie", this.appConfig.getDefautlEvoualaAuthenticationCookie());
			}
		}
		if(token != null) {
			request.withHeader("token", token);
		}
	}

	// ----
	// ---------------------- internal tasks ------------------------
	// ----

	private void saveEvoualaRecordsFromCRUDCallToOfflineStorage(final Integer datasourceId,
			final List<JSONMap> records, final List<JSONMap> recordsToDelete, final boolean markAsDirty,
			final boolean saveAsynchronously, final ContentType syncContentType, final OfflineDataStorage.SaveCallback cb) {
		// Records to save and records to delete are converted in turn, with deletions flagged as
		// deleted, and all are written in one storage save. A conversion error goes to cb.
		this.buildOfflineRecordsFromJSONRecords(datasourceId, records, syncContentType)
				.then((PromiseThenBlock<List<OfflineRecord>>) newOfflineRecords -> {
					if(recordsToDelete != null) {
						buildOfflineRecordsFromJSONRecords(datasourceId, recordsToDelete, syncContentType)
								.then((PromiseThenBlock<List<OfflineRecord>>) deletedOfflineRecords -> {
									for(OfflineRecord deletedOfflineRecord : deletedOfflineRecords) {
										deletedOfflineRecord.setDeleted(true);
									}
									newOfflineRecords.addAll(deletedOfflineRecords);
									saveToOfflineStorage(newOfflineRecords, markAsDirty, saveAsynchronously, cb);
								}).error((PromiseErrorBlock) error -> {
								if(cb != null) {
									cb.handleFailure(error);
								}
							});
					}
					else {
						saveToOfflineStorage(newOfflineRecords, markAsDirty, saveAsynchronously, cb);
					}
				}).error((PromiseErrorBlock) error -> {
			if(cb != null) {
				cb.handleFailure(error);
			}
		});
	}

	private void saveToOfflineStorage(final List<OfflineRecord> newOfflineRecords, final boolean markAsDirty,
			final boolean saveAsynchronously, final OfflineDataStorage.SaveCallback cb) {
		// An empty list succeeds without touching storage.
		if(newOfflineRecords.size() > 0) {
			// In asynchronous mode the write is queued and cb succeeds at once, before the write
			// has run; the storage save itself gets no callback.
			if(saveAsynchronously) {
				this.asyncManager.executeOnce(new AsyncManagerTask() {

					@Override
					protected void doExecute() {
						offlineDataStorage.save(getCurrentTenantId(), newOfflineRecords, markAsDirty, false, null);
					}
				});
				if(cb != null) {
					cb.handleSuccess();
				}
			}
			else {
				// In synchronous mode cb is passed to storage, so it fires when the write
				// completes.
				this.offlineDataStorage.save(this.getCurrentTenantId(), newOfflineRecords, markAsDirty, true, cb);
			}
		}
		else if(cb != null) {
			cb.handleSuccess();
		}
	}

	/**
	 * Converts JSON records to offline records keyed "datasource:<id>:uuid:<record id>". The id is
	 * taken from uuid, id, properties.uuid, then properties.id. A record without one gets a
	 * temporary id written into properties.uuid, or into uuid for a flat record, which changes the
	 * passed record. Flat records have their fields stored under a "properties." prefix. For
	 * example, {id: 7, name: "x"} in datasource 3 becomes "datasource:3:uuid:7" with fields
	 * properties.id and properties.name.
	 */
	private Promise<List<OfflineRecord>> buildOfflineRecordsFromJSONRecords(final Integer datasourceId,
			final List<JSONMap> records, final ContentType multipartSync) {
		return new Promise<>(promiseResultCallback -> {
			if(records == null) {
				promiseResultCallback.resolve(new ArrayList<>());
			}
			else {
				List<Promise<OfflineRecord>> promises = new ArrayList<>();
				for(JSONMap jsonRecord : records) {
					promises.add(new Promise<>(promiseRecordCallback -> {
						OfflineRecord newOfflineRecord = new OfflineRecord();

						new Promise<>(promiseIdCallback -> {
							// If the feature does not already have an id, generate a temporary one
							Object id = jsonRecord.get("uuid");
							if(id == null) {
								id = jsonRecord.get("id");
								if(id == null && jsonRecord.hasValue("properties")) {
									JSONMap jsonRecordProperties = jsonRecord.getMap("properties");
									id = jsonRecordProperties.get("uuid");
									if(id == null) {
										id = jsonRecordProperties.get("id");
									}
								}
							}

							if(id == null) {
								// A temporary id is generated only when none of the four id fields
								// holds a value.
								temporaryIdHandler.generateTemporaryId()
										.then((PromiseThenBlock<String>) generatedTemporaryId -> {
											// Save generated temp id in the properties map, or in a flat record itself
											JSONMap props;
											if(jsonRecord.hasValue("properties")) {
												props = jsonRecord.getMap("properties");
											}
											else {
												props = jsonRecord;
											}
											props.put("uuid", generatedTemporaryId);
											promiseIdCallback.resolve(generatedTemporaryId);
										}).error((PromiseErrorBlock) error -> promiseIdCallback.reject(error));
							}
							else {
								// Ids of any type are turned into text, so a numeric id 7 gives
								// the key suffix '7'. A record without a properties field has all
								// its fields stored with a 'properties.' prefix, while a record
								// with one gets the same prefix from its nesting.
								promiseIdCallback.resolve(id.toString());
							}
						}).then((PromiseThenBlock<Object>) idValue -> {
							// Add information to new offline record
							newOfflineRecord.setId(buildOfflineRecordIdForFeature(datasourceId, idValue.toString()));

							// Add all value fields to offine record
							addOfflineRecordFieldValues(
									jsonRecord.hasField("properties") ? "" : "properties.", jsonRecord,
									newOfflineRecord);

							// # If a sync content type is forced, keep it with the record
							if(multipartSync != null) {
								// The forced content type is kept as a field of the record and
								// read back by prepareDirtyRecordsToSend.
								newOfflineRecord.addFieldValue(FIELD_FORCED_SYNC_CONTENT_TYPE, "boolean",
										multipartSync.toString());
							}

							promiseRecordCallback.resolve(newOfflineRecord);
						}).error((PromiseErrorBlock) error -> promiseRecordCallback.reject(error));
					}));
				}
				Promise.sequence(promises).then((PromiseThenBlock<List<OfflineRecord>>) offlineRecords -> promiseResultCallback
						.resolve(offlineRecords)).error((PromiseErrorBlock) err -> promiseResultCallback.reject(err));
			}
		});
	}

	private void addOfflineRecordFieldValues(final String currentPrefix, final JSONMap jsonRecord,
			final OfflineRecord newOfflineRecord) {
		// Nested JSON maps are flattened into dotted names, so {properties:{geo:{lat:1}}} gives
		// properties.geo.lat. Lists and other values are stored whole with type 'variant'.
		for(String currentFieldName : jsonRecord.keySet()) {
			Object newFieldValue = jsonRecord.get(currentFieldName);
			if(newFieldValue instanceof JSONMap) {
				this.addOfflineRecordFieldValues(currentPrefix + currentFieldName + ".", (JSONMap) newFieldValue,
						newOfflineRecord);
			}
			else {
				newOfflineRecord.addFieldValue(new OfflineRecordFieldValue(currentPrefix + currentFieldName,
						"variant", jsonRecord.get(currentFieldName)));
			}
		}
	}

	private String transformJSONRecordToEvoualaCRUDApi(final List<JSONMap> records,
			final List<JSONMap> recordsToDelete, final EvoualaAPITransformResult context) {
		// Builds the body of the features parameter. Records with a positive integer id are
		// updates; all others are inserts stripped of uuid and id; deletions form a third list.
		// {id:12,name:'a'} and {name:'b'} give {update:[{properties:{id:12,name:'a'}}],
		// insert:[{properties:{name:'b'}}]}, and empty lists are left out.
		JSONList featuresPostData = new SimpleJSONList();
		JSONList workoutsPutData = new SimpleJSONList();
		JSONList workoutsDeleteData = new SimpleJSONList();
		if(records != null) {
			for(JSONMap feature : records) {
				String id = getStringId(feature);
				JSONMap featureProperties = new SimpleJSONMap();
				for(String key : feature.keySet()) {
					Object value = feature.get(key);

					// Counting bitmaps and files before and after converting a value shows whether
					// this field produced an upload, so the field name can be recorded for the
					// response processor.
					final int nbBmpBeforeFieldSave = context.getBitmapsToSave().size();
					final int nbFlsBeforeFieldSave = context.getFilesToSave().size();
					value = this.transformRecordItemToEvoualaCRUDApi(value, context);

					// If transformRecordItemToEvoualaCRUDApi generated at least one new bitmap
					// saved,
					// store the id under imagesToSaveFieldIds
					if(nbBmpBeforeFieldSave < context.getBitmapsToSave().size()) {
						context.getBitmapsToSaveFieldIds().add(key);
					}

					// If transformRecordItemToEvoualaCRUDApi generated at least one new file
					// saved,
					// store the id under filesToSaveFieldIds
					if(nbFlsBeforeFieldSave < context.getFilesToSave().size()) {
						context.getFilesToSaveFieldIds().add(key);
					}

					featureProperties.put(key, value);
				}

				// isRecordIdValid decides the list, so a temporary id or an id of 0 goes to
				// insert.
				if(this.isRecordIdValid(id)) {
					if(featureProperties.hasValue("properties")) {
						workoutsPutData.add(featureProperties);
					}
					else {
						workoutsPutData.add(new SimpleJSONMap("properties", featureProperties));
					}
				}
				else {
					this.removeUUIDFieldFromRecord(featureProperties);
					if(featureProperties.hasValue("properties")) {
						featuresPostData.add(featureProperties);
					}
					else {
						featuresPostData.add(new SimpleJSONMap("properties", featureProperties));
					}
				}
				// Only records that already carry a properties field get geometry set to null. The
				// map is already in the output list, so the change shows there.
				if(featureProperties.hasField("properties") && !featureProperties.hasField("geometry")) {
					featureProperties.put("geometry", null);
				}
			}
		}
		if(recordsToDelete != null && recordsToDelete.size() > 0) {
			for(JSONMap feature2 : recordsToDelete) {
				// Deletions are sent whole, wrapped in properties when they have none.
				if(feature2.hasValue("properties")) {
					workoutsDeleteData.add(feature2);
				}
				else {
					workoutsDeleteData.add(new SimpleJSONMap("properties", feature2));
				}
				// After each addition, every delete entry collected so far is rescanned, and
				// bitmap, list and file values are dropped from its properties, so only plain
				// values are sent for deletions.
				for(Object value2 : workoutsDeleteData) {
					if(value2 instanceof JSONMap) {
						List<String> keysToRemove = new ArrayList<String>();
						final JSONMap properties = ((JSONMap) value2).getMap("properties");
						for(final String key2 : properties.keySet()) {
							final Object jsonValue = properties.get(key2);
							if(jsonValue instanceof GenericBitmap) {
								keysToRemove.add(key2);
							}
							else if(jsonValue instanceof List<?>) {
								keysToRemove.add(key2);
							}
							else if(jsonValue instanceof GenericFile) {
								keysToRemove.add(key2);
							}
						}
						for(String keyToRemove : keysToRemove) {
							properties.remove(keyToRemove);
						}
					}
				}
			}
		}

		JSONMap formattedData = new SimpleJSONMap();
		if(featuresPostData.size() > 0) {
			formattedData.set("insert", featuresPostData);
		}
		if(workoutsPutData.size() > 0) {
			formattedData.set("update", workoutsPutData);
		}
		if(workoutsDeleteData.size() > 0) {
			formattedData.set("delete", workoutsDeleteData);
		}

		// Returned as a JSON string built by jsonParser.
		return jsonParser.toString(formattedData);
	}

	private boolean isRecordIdValid(final String idValue) {
		boolean isIdValid = false;
		// '12' is valid; '0', '-3', 'abc' and anything containing temp_id_ are not. A non-numeric
		// id ends in the caught NumberFormatException.
		if(idValue != null) {
			// Temporary ids are never valid record ids
			if(!idValue.contains("temp_id_")) {
				try {
					if(Integer.parseInt(idValue) > 0) {
						isIdValid = true;
					}
				}
				catch(NumberFormatException numberFormatException) {
				}
			}
		}
		return isIdValid;
	}

	private JSONList transformListRecordItemToEvoualaCRUDApi(final List<?> value,
			final EvoualaAPITransformResult context) {
		// Converts each list item in order; field names are not recorded for list items.
		final JSONList formattedValue = new SimpleJSONList();
		for(Object item : value) {
			formattedValue.add(this.transformRecordItemToEvoualaCRUDApi(item, context));
		}
		return formattedValue;
	}

	private JSONMap transformMapRecordItemToEvoualaCRUDApi(final Map<String, ?> value,
			final EvoualaAPITransformResult context) {
		// Same as the JSONMap variant below, for plain Java maps; only bitmaps, not files, add
		// field names here.
		final JSONMap formattedValue = new SimpleJSONMap();
		for(final String key : value.keySet()) {
			Object item = value.get(key);
			// If transformRecordItemToEvoualaCRUDApi will generate at least one new bitmap save,
			// store the id under imagesToSaveFieldIds
			final int nbBitmapsBeforeSave = context.getBitmapsToSave().size();
			item = this.transformRecordItemToEvoualaCRUDApi(item, context);
			if(nbBitmapsBeforeSave < context.getBitmapsToSave().size()) {
				context.getBitmapsToSaveFieldIds().add(key);
			}
			formattedValue.put(key, item);
		}
		return formattedValue;
	}

	private JSONList transformJSONListRecordItemToEvoualaCRUDApi(final JSONList value,
			final EvoualaAPITransformResult context) {
		final JSONList formattedValue = new SimpleJSONList();
		for(Object item : value) {
			formattedValue.add(this.transformRecordItemToEvoualaCRUDApi(item, context));
		}
		return formattedValue;
	}

	private JSONMap transformJSONMapRecordItemToEvoualaCRUDApi(final JSONMap value,
			final EvoualaAPITransformResult context) {
		final JSONMap formattedValue = new SimpleJSONMap();
		for(final String key : value.keySet()) {
			Object item = value.get(key);
			// If transformRecordItemToEvoualaCRUDApi will generate at least one new bitmap save,
			// store the id under imagesToSaveFieldIds
			final int nbBitmapsBeforeSave = context.getBitmapsToSave().size();
			item = this.transformRecordItemToEvoualaCRUDApi(item, context);
			if(nbBitmapsBeforeSave < context.getBitmapsToSave().size()) {
				context.getBitmapsToSaveFieldIds().add(key);
			}
			formattedValue.put(key, item);
		}
		return formattedValue;
	}

	@SuppressWarnings("unchecked")
	private Object transformRecordItemToEvoualaCRUDApi(Object item, final EvoualaAPITransformResult context) {
		// Files and bitmaps are queued in context for upload and replaced by their id string. Maps
		// and lists are converted recursively, empty lists become null, and other values pass
		// through.
		if(item instanceof GenericFile) {
			final GenericFile file = (GenericFile) item;
			context.getFilesToSave().add(file);
			item = file.getId();
		}
		else if(item instanceof GenericBitmap) {
			final GenericBitmap bitmap = (GenericBitmap) item;
			if(bitmap.getId() == null) {
				// A bitmap without an id gets a random UUID name ending in .jpg, which then serves
				// as both attachment name and field value.
				bitmap.setId(UUID.randomUUID().toString() + ".jpg");
			}
			context.getBitmapsToSave().add(bitmap);
			item = bitmap.getId();
		}
		else if(item instanceof JSONMap) {
			item = this.transformJSONMapRecordItemToEvoualaCRUDApi((JSONMap) item, context);
		}
		else if(item instanceof JSONList) {
			final JSONList originalList = (JSONList) item;
			if(originalList.size() == 0) {
				item = null;
			}
			else {
				final int nbBmpBeforeProcess = context.getBitmapsToSave().size();
				item = this.transformJSONListRecordItemToEvoualaCRUDApi(originalList, context);
				// For a list [bitmap] exactly one bitmap is added, so the field becomes 'x.jpg'
				// instead of ['x.jpg']. A list of two bitmaps stays a list of two ids.
				if(context.getBitmapsToSave().size() == (nbBmpBeforeProcess + 1)
						&& originalList.get(0) instanceof GenericBitmap) {
					// Special case: for a single image in a list, the image id is used as the
					// field value
					item = ((GenericBitmap) originalList.get(0)).getId();
				}
			}
		}
		else if(item instanceof Map) {
			item = this.transformMapRecordItemToEvoualaCRUDApi((Map<java.lang.String, ?>) item, context);
		}
		else if(item instanceof List) {
			final List<?> originalList = (List<?>) item;
			if(originalList.size() == 0) {
				item = null;
			}
			else {
				final int nbBmpBeforeProcess = context.getBitmapsToSave().size();
				item = this.transformListRecordItemToEvoualaCRUDApi(originalList, context);
				if(context.getBitmapsToSave().size() == (nbBmpBeforeProcess + 1)
						&& originalList.get(0) instanceof GenericBitmap) {
					// Special case: for a single image in a list, the image id is used as the
					// field value
					item = ((GenericBitmap) originalList.get(0)).getId();
				}
			}
		}
		else if(item instanceof String) {
			if(((String) item).startsWith("bitmap://")) {
				final String referenceUrl = (String) item;
				GenericBitmap bitmap = this.bitmapFactory.createFromBytes(
						this.assetManager.loadLocalAsset(referenceUrl), 1.0f);
				bitmap.setId(referenceUrl.replace("bitmap://", "") + ".jpg");
				context.getBitmapsToSave().add(bitmap);
				item = bitmap.getId();
			}
			else if(((String) item).startsWith("recordings://")) {
				final String referenceUrl = (String) item;
				String fileName = referenceUrl.replace("recordings://", "");
				GenericFile file = this.fileFactory.createFileFromBytes(
						this.assetManager.loadLocalAsset(referenceUrl), fileName);
				context.getFilesToSave().add(file);
				item = file.getId();
			}
		}
		return item;
	}

	private String getStringId(final JSONMap jsonRecord) {
		String id = null;
		// Lookup order is uuid, id, properties.uuid, then properties.id, so top-level fields win.
		// The first that holds a value is returned as text, and null is returned when none does.
		if(jsonRecord.hasValue("uuid")) {
			id = jsonRecord.get("uuid").toString();
		}
		else if(jsonRecord.hasValue("id")) {
			id = jsonRecord.get("id").toString();
		}
		else if(jsonRecord.hasValue("properties")) {
			JSONMap jsonRecordProperties = jsonRecord.getMap("properties");
			if(jsonRecordProperties.hasValue("uuid")) {
				id = jsonRecordProperties.get("uuid").toString();
			}
			else if(jsonRecordProperties.hasValue("id")) {
				id = jsonRecordProperties.get("id").toString();
			}
		}
		return id;
	}

	private void removeUUIDFieldFromRecord(final JSONMap jsonRecord) {
		// Removes the top-level uuid and id, but only uuid inside properties, so properties.id is
		// still sent with an insert.
		jsonRecord.remove("uuid");
		jsonRecord.remove("id");
		if(jsonRecord.hasValue("properties")) {
			jsonRecord.getMap("properties").remove("uuid");
		}
	}

	private Map<String, Integer> updateJSONRecordsFromEvoualaUpdateResponse(final List<JSONMap> newRecords,
			final JSONMap jsonResponse) {
		// Matches the saved records in the response to newRecords by position: the first returned
		// record belongs to the first sent record. The returned map links each old id to the
		// server id wherever the two differ.
		final Map<String, Integer> idsMap = new HashMap<>();
		if(jsonResponse != null && newRecords != null) {
			JSONMap data = jsonResponse.getMap("data");
			if(data != null) {
				JSONList features = null;
				// Looks in data.inserted_features.features, data.updated_features.features,
				// data.insert_features, then data.update_features, and takes the first one found.
				JSONMap insertedFeatures = data.getMap("inserted_features");
				if(insertedFeatures != null) {
					features = insertedFeatures.getList("features");
				}
				if(features == null) {
					JSONMap updatedFeatures = data.getMap("updated_features");
					if(updatedFeatures != null) {
						features = updatedFeatures.getList("features");
					}
				}
				if(features == null) {
					features = data.getList("insert_features");
				}
				if(features == null) {
					features = data.getList("update_features");
				}
				if(features != null) {
					for(int i = 0; i < features.size(); i++) {
						if(i < newRecords.size()) {
							JSONMap newRecord = newRecords.get(i);
							JSONMap newRecordInfo = features.getMap(i);

							// Get temp and real ids and save them in idMap
							final String oldRecordStringId = this.getStringId(newRecord);
							String newRecordStringId = this.getStringId(newRecordInfo);
							// A sent record with temp_id_ab answered with id 41 adds temp_id_ab →
							// 41 to idsMap; equal ids add nothing.
							if(!ObjectUtils.areValuesEqual(oldRecordStringId, newRecordStringId)) {
								idsMap.put(oldRecordStringId, Integer.parseInt(newRecordStringId));
							}

							// A record with properties takes the returned fields through
							// mergeJSONMap. A flat record gets the returned top-level fields, and
							// the returned properties are copied to its top level.
							if(newRecord.hasField("properties")) {
								newRecord.mergeJSONMap(newRecordInfo);
							}
							else {
								for(String fieldKey : newRecordInfo.keySet()) {
									if(!"properties".equals(fieldKey)) {
										newRecord.put(fieldKey, newRecordInfo.get(fieldKey));
									}
									else {

										JSONMap properties = newRecordInfo.getMap(fieldKey);
										for(String propKey : properties.keySet()) {
											newRecord.put(propKey, properties.get(propKey));
										}
									}
								}
							}
						}
					}
				}
				else {

					// Without feature lists, insert_ids holds numbers and update_ids holds
					// strings, and only insert_ids fill idsMap. For sent records temp_id_a and
					// temp_id_b and insert_ids [41, 42], the map is {temp_id_a:41, temp_id_b:42}.
					JSONList ids = data.getList("insert_ids");
					boolean numberIds = true;
					if(ids == null) {
						ids = data.getList("update_ids");
						numberIds = false;
					}
					else {
						// Map the temporary ids to the inserted ids
						for(int i = 0; i < newRecords.size(); i++) {
							JSONMap newRecord = newRecords.get(i);
							final String oldRecordStringId = this.getStringId(newRecord);
							if(i < ids.size()) {
								idsMap.put(oldRecordStringId, (Integer) ids.get(i));
							}
						}
					}
					if(ids != null) {
						// Each matching record gets the id, plus properties.uuid when it has
						// properties; ids beyond the number of records are ignored.
						for(int i2 = 0; i2 < ids.size(); i2++) {
							int id = 0;
							if(numberIds) {
								id = ids.getNumber(i2).intValue();
							}
							else {
								id = Integer.valueOf(ids.getString(i2)).intValue();
							}
							if(i2 < newRecords.size()) {
								JSONMap newRecord2 = newRecords.get(i2);
								final String idField = "id";
								newRecord2.set(idField, id);
								if(newRecord2.hasValue("properties")) {
									JSONMap properties2 = newRecord2.getMap("properties");
									properties2.set("uuid", id);
								}
							}
						}
					}
				}
			}
		}

		return idsMap;
	}

	private void executeQuery(final String serverName, final String route,
			final Map<String, String> requestParameters, final List<List<OfflineRecordQueryFilter>> queryFilters,
			final String[] sortFieldPrecedence, final TransformerType type, final Integer typeId,
			final List<EvoualaAPIResponseProcessor> additionalResponseProcessors, final QueryCallback callback) {
		// Ensure that user is authenticated and has a server name set
		final AuthenticatedUser currentUser = this.authenticationManager.getAuthenticatedUser();
		// The server name comes from the argument, then the user, then the config default; with
		// none of them the query fails before any local read.
		if(currentUser != null) {
			String evoualaServerName = serverName;
			if(evoualaServerName == null) {
				evoualaServerName = currentUser.getEvoualaServerName();
			}
			if(evoualaServerName == null) {
				evoualaServerName = this.appConfig.getDefaultEvoualaServerName();
			}
			if(evoualaServerName != null) {
				final NetworkRequest request = NetworkRequest
						.create(this.buildUrlForAPIPath(serverName, route))
						.withMethod(Method.GET)
						.withCachePolicy(CachePolicy.RELOAD_IGNORING_LOCAL_CACHE);
				
				this.addAuthTokenToRequest(request, null);

				request.setParameters(requestParameters);

				final boolean keepInCache;
				if(requestParameters != null && requestParameters.containsKey("feature_ids")) {
					// Store in cache only if not filtering features !
					keepInCache = false;
				}
				else {
					keepInCache = true;
				}
				
				// The local records matched by the filter groups, deleted ones included, are read
				// only to pick out the dirty ones.
				this.queryOfflineDataStorage(queryFilters, sortFieldPrecedence, true, new LoadCallback() {
					@Override
					public void handleSuccess(final List<OfflineRecord> images) {
						List<OfflineRecord> dirtyRecords = new ArrayList<>();
						for(OfflineRecord image : images) {
							if(image.isDirty()) {
								dirtyRecords.add(image);
							}
						}

						final List<EvoualaAPIResponseProcessor> responseProcessors = new ArrayList<EvoualaAPIResponseProcessor>();
						if(additionalResponseProcessors != null) {
							responseProcessors.addAll(additionalResponseProcessors);
						}

						// Dirty local records go to an
						// OfflineDataStorageEvoualaAPIResponseProcessor together with the
						// transformer for the type; without a transformer they are not used.
						if(dirtyRecords.size() > 0) {
							EvoualaAPITransformer dataTransformer = transformerForType(type, typeId);
							if(dataTransformer != null) {
								responseProcessors.add(new OfflineDataStorageEvoualaAPIResponseProcessor(dirtyRecords,
										dataTransformer));
							}
						}

						// Add a job that will load all images used in the current response into a
						// local asset.
						responseProcessors.add(new FileCachingJobEvoualaAPIResponseProcessor(jobManager, assetManager));

						// Keep only the requested features
						if(requestParameters != null && requestParameters.containsKey("feature_ids")) {
							Object featureIds = requestParameters.get("feature_ids");
							if(featureIds instanceof String) {
								List<String> featureIdList = Arrays.asList(((String) featureIds).split(","));
								responseProcessors.add(new FeatureIdsFilterEvoualaAPIResponseProcessor(featureIdList));
							}
						}

						// The processors run in list order: any caller processors, then the
						// dirty-record processor, file caching, and last the feature id filter.
						executeNetworkRequest(request, keepInCache, responseProcessors, new QueryCallback() {

							@Override
							public void handleSuccess(final JSONMap response, final boolean cached) {
								callback.handleSuccess(response, cached);
							}

							@Override
							public void handleFailure(final OndagoError error) {
								callback.handleFailure(error);
							}
						});
					}

					@Override
					public void handleFailure(final OndagoError error) {
						callback.handleFailure(error);
					}
				});
			}
			else {
				callback.handleFailure(new OndagoError("missing_evouala_server_name", null));
			}
		}
		else {
			callback.handleFailure(new OndagoError("not_authenticated", null));
		}
	}

	private void executeNetworkRequest(final NetworkRequest request, final boolean keepLocalCopy,
			final List<EvoualaAPIResponseProcessor> responseProcessors,
			final QueryCallback callback) {
		// Add the device id and the user name to each request
		String deviceId = this.gpsTracker.getDeviceId();
		AuthenticatedUser user = this.authenticationManager.getAuthenticatedUser();
		// User may be authenticated but have no username field
		String username = user.getEvoualaUsername();
		if(username == null) {
			username = user.getEvoualaUserId();
			if(username == null) {
				username = user.getUID();
			}
		}
		Map<String, String> requestParameters = request.getParameters();
		if(requestParameters == null) {
			requestParameters = new HashMap<>();
			request.setParameters(requestParameters);
		}

		requestParameters.put(REQUEST_PARAM_DEVICE_ID, deviceId);
		requestParameters.put(REQUEST_PARAM_USER_NAME, username);
		
		final String buildNumber = this.environment.urlCompatibleVersionDetails();
		if(buildNumber != null) {
			requestParameters.put(REQUEST_PARAM_BUILD_NUMBER, buildNumber);
		}
		// Only a GOOD connection sends the request; every other quality reads the cached response
		// instead.
		this.networkManager.checkNetworkQuality(NetworkManager.TYPICAL_GOOD_QUALITY_PING_REQUEST_TIMEOUT_DELAY, new NetworkQualityCallback() {

			@Override
			public void handleSuccess(final NetworkConnectionQuality quality) {
				if(NetworkConnectionQuality.GOOD.equals(quality)) {
					networkManager.send(request, new NetworkManagerCallback() {

						@Override
						public void handleSuccess(final NetworkResponse response) {
							final JSONMap decodedResponse;
							decodedResponse = response.decodeJSONMap();
							if(decodedResponse != null) {
								int status = 0;
								if(decodedResponse.hasField("status")) {
									status = decodedResponse.getInt("status");
								}
								// Status 1 is success. A missing status counts as 0 and fails as
								// request_failed with 'status code: 0'.
								if(status == 1) {
									if(keepLocalCopy) {

										// The key is computed from the same request the offline
										// branch uses, so a later identical request finds this
										// copy. It is written in the background without the dirty
										// flag.
										String offlineRecordId = buildOfflineRecordIdForNetworkRequest(request);
										final OfflineRecord offlineRecord = new OfflineRecord(offlineRecordId,
												ArrayUtils.newList(new OfflineRecordFieldValue("response",
														"JSONMap", decodedResponse)));
										saveToOfflineStorage(ArrayUtils.newList(offlineRecord), false, true, null);
									}

									processJSONResponse(decodedResponse, responseProcessors);

									if(callback != null) {
										callback.handleSuccess(decodedResponse, false);
									}
								}
								else {
									callback.handleFailure(new OndagoError("request_failed", "status code: " + status));
								}
							}
							else {
								callback.handleFailure(new OndagoError("empty_response",
										null));
							}
						}

						@Override
						public void handleFailure(final OndagoError error, final NetworkResponse response) {
							callback.handleFailure(error);
						}

						@Override
						public void handleProgress(final long bytesSent, final long bytesTotal) {
						}
					});
				}
				else {
					// We're not connected to any network => try to load record from offline
					// storage
					String offlineRecordId = buildOfflineRecordIdForNetworkRequest(request);

					offlineDataStorage.load(getCurrentTenantId(), ArrayUtils.newList(offlineRecordId), null,
							new OfflineDataStorage.LoadCallback() {
								@Override
								public void handleSuccess(final List<OfflineRecord> images) {
									// Exactly one cached record is expected for the key; its
									// response is processed and returned with fromOfflineStorage
									// true.
									if(images != null && images.size() == 1) {
										OfflineRecord record = images.get(0);
										JSONMap jsonResponse = (JSONMap) record.getFieldValue("response", null);
										if(jsonResponse != null) {
											processJSONResponse(jsonResponse, responseProcessors);
											callback.handleSuccess(jsonResponse, true);
										}
										else {
											callback.handleSuccess(new SimpleJSONMap(), true);
										}
									}
									else {
										// Generate empty response and call responseProcessors
										SimpleJSONMap jsonResponse = new SimpleJSONMap("status", 1, "data",
												new SimpleJSONMap("features", new SimpleJSONList()));

										// A missing cache entry still succeeds, with status 1 and
										// an empty features list, so callers see no data rather
										// than an error.
										processJSONResponse(jsonResponse, responseProcessors);

										callback.handleSuccess(jsonResponse, true);
									}
								}

								@Override
								public void handleFailure(final OndagoError error) {
									callback.handleFailure(error);
								}
							});
				}
			}

			@Override
			public void handleFailure(final OndagoError error) {
				if(callback != null) {
					callback.handleFailure(error);
				}
			}
		});
	}

	private String buildUrlForAPIPath(final String serverName, final String path) {
		// The server name comes from the argument, then the user's server, then the config
		// default. Unlike getCurrentTenantId, the default is only consulted when a user is
		// authenticated. Returns null when no name is found.
		String evoualaServerName = serverName;
		if(evoualaServerName == null) {
			final AuthenticatedUser currentUser = this.authenticationManager.getAuthenticatedUser();
			if(currentUser != null) {
				evoualaServerName = currentUser.getEvoualaServerName();
				if(evoualaServerName == null) {
					evoualaServerName = this.appConfig.getDefaultEvoualaServerName();
				}
			}
		}

		String url = null;
		if(evoualaServerName != null) {
			url = "https://" + evoualaServerName + path;
		}
		return url;
	}

	private void queryOfflineDataStorage(List<List<OfflineRecordQueryFilter>> groupedQueryFilters,
			final String[] sortedFieldIds, final boolean deletedRecords, final OfflineDataStorage.LoadCallback cb) {
		// Runs one storage query per filter group and concatenates the results, skipping null
		// lists; a failure of any query fails the whole call. With null groups no storage query is
		// made.
		List<Promise<List<OfflineRecord>>> promises = new ArrayList<>();
		if(groupedQueryFilters != null) {
			for(final List<OfflineRecordQueryFilter> queryFilters : groupedQueryFilters) {
				promises.add(
					new Promise<List<OfflineRecord>>(
						(PromiseRunnable<List<OfflineRecord>>) quCallback ->
							this.offlineDataStorage.query(
								this.getCurrentTenantId(),
								queryFilters,
								sortedFieldIds,
								deletedRecords,
								new OfflineDataStorage.LoadCallback() {
									@Override
									public void handleSuccess(List<OfflineRecord> images) {
										quCallback.resolve(images);
									}
	
									@Override
									public void handleFailure(OndagoError error) {
										quCallback.reject(error);
									}
								}
							)
	
					)
				);
			}
		}
		Promise.all(promises).then((List<List<OfflineRecord>> listOfLists) -> {
			List<OfflineRecord> fullList = new ArrayList<>();
			if(listOfLists != null) {
				for(List<OfflineRecord> list : listOfLists) {
					if(list != null) {
						fullList.addAll(list);
					}
				}
			}
			cb.handleSuccess(fullList);
		}).error((PromiseErrorBlock) error -> {
			cb.handleFailure(error);
		});
	}

	private Promise<Void> updateCachedEvoualaAPIRequests() {
		// Refetches every cached API request of the tenant, rebuilding its URL from the record id.
		// A status 1 answer replaces the stored response without a dirty flag, any other answer
		// keeps the old one, and a network failure rejects.
		return new Promise<>(promiseCallback -> this.offlineDataStorage.query(
				this.getCurrentTenantId(),
				ArrayUtils.newList(new OfflineRecordQueryFilter("offlineRecordId_field",
						OfflineRecordQueryFilter.Operator.LIKE, EVOUALA_API_REQUEST_RECORD_ID_PREFIX + "%")),
				null, false, new OfflineDataStorage.LoadCallback() {

					@Override
					public void handleSuccess(final List<OfflineRecord> images) {
						if(images != null) {
							List<Promise<Void>> promises = new ArrayList<>();
							for(final OfflineRecord image : images) {
								final String offlineRecordId = image.getId();
								final String url = buildUrlFromOfflineRecordId(offlineRecordId);
								promises.add(new Promise<>(promiseNetworkRequestCallback ->
										networkManager.get(url,
												new NetworkManager.NetworkManagerCallback() {
													@Override
													public void handleSuccess(NetworkResponse response) {
														JSONMap decodedResponse = response.decodeJSONMap();
														if(decodedResponse != null && decodedResponse.hasField("status") && decodedResponse.getInt("status").intValue() == 1) {
															image.setFieldValues(ArrayUtils.newList(new OfflineRecordFieldValue(
																	"response",
																	"JSONMap", response.decodeJSONMap())));
		
															offlineDataStorage.save(getCurrentTenantId(),
																ArrayUtils.newList(image), false, true,
																new OfflineDataStorage.SaveCallback() {
																	@Override
																	public void handleSuccess() {
																		promiseNetworkRequestCallback.resolve(null);
																	}
			
																	@Override
																	public void handleFailure(final OndagoError error) {
																		promiseNetworkRequestCallback.reject(error);
																	}
																}
															);
														} else {
															promiseNetworkRequestCallback.resolve(null);
														}
													}
		
													@Override
													public void handleProgress(long bytesSent, long bytesTotal) {
													}
		
													@Override
													public void handleFailure(final OndagoError error, final NetworkResponse response) {
														promiseNetworkRequestCallback.reject(error);
													}
												}
											)
								));
							}
							// A rejection of any refetch reaches the error block and rejects the
							// returned promise.
							Promise.sequence(promises).then(pr -> promiseCallback.resolve(null))
									.error(error -> promiseCallback.reject(error));
						}
						else {
							promiseCallback.resolve(null);
						}
					}

					@Override
					public void handleFailure(final OndagoError error) {
						promiseCallback.reject(error);
					}
				}));
	}

	private void processJSONResponse(final JSONMap decodedResponse,
			final List<EvoualaAPIResponseProcessor> responseProcessors) {
		// Processors run in list order on the same map, and their return values are not used. A
		// null response or processor list does nothing.
		if(decodedResponse != null && responseProcessors != null) {
			for(final EvoualaAPIResponseProcessor responseProcessor : responseProcessors) {
				responseProcessor.processHttpResponse(decodedResponse);
			}
		}
	}

	private EvoualaAPITransformer transformerForType(final TransformerType type, final Integer typeId) {
		EvoualaAPITransformer transformer = null;
		// DATASOURCE_FEATURE and FORM get a new transformer bound to typeId on each call; the two
		// application types come from the shared map.
		if(TransformerType.DATASOURCE_FEATURE.equals(type)) {
			transformer = new DatasourceFeatureEvoualaAPITransformer(jsonParser, typeId);
		}
		else if(TransformerType.FORM.equals(type)) {
			transformer = new FormEvoualaAPITransformer(jsonParser, typeId);
		}
		else {
			transformer = this.apiTransformers.get(type);
		}
		return transformer;
	}

	private String buildOfflineRecordIdForFeature(final Integer datasourceId, final String recordId) {
		// Datasource 3 and record 7 give 'datasource:3:uuid:7'. A '%' in place of the record id
		// makes a LIKE pattern for all features of the datasource.
		return "datasource:" + Integer.toString(datasourceId) + ":uuid:" + recordId;
	}

	private String buildOfflineRecordIdForField(final Integer datasourceId, final String fieldId) {
		// For example, 'datasource:3:field:%' matches every field record of datasource 3.
		return "datasource:" + Integer.toString(datasourceId) + ":field:" + fieldId;
	}

	private String buildOfflineRecordIdForForm(final Integer formId) {
		// Form 5 gives 'form:5'.
		return "form:" + Integer.toString(formId);
	}

	private String buildOfflineRecordIdForAPIRoute(final String route) {
		// The URL is built with the current tenant id as the server name, so the key uses the same
		// server as local storage.
		return EVOUALA_API_REQUEST_RECORD_ID_PREFIX + this.buildUrlForAPIPath(this.getCurrentTenantId(), route);
	}

	private String buildOfflineRecordIdForNetworkRequest(final NetworkRequest request) {
		StringBuilder recordId = new StringBuilder();
		// Starts with the prefix and the resolved URL; a request with no URL gives the text
		// 'null'.
		recordId.append(EVOUALA_API_REQUEST_RECORD_ID_PREFIX + (request.getUrl() == null ? null : request.getUrl()
				.getResolvedUrl()));
		final Map<String, String> parameters = request.getParameters();
		if(parameters != null && parameters.size() > 0) {
			recordId.append(":");
			final List<String> keys = new ArrayList<String>(parameters.keySet());
			// Sort key ordered alphabetically in order to avoid using several caches for
			// semantically similar requests
			Collections.sort(keys, new Comparator<String>() {

				@Override
				public int compare(final String key1, final String key2) {
					return key1.compareTo(key2);
				}
			});
			boolean acceptableParamFound = false;
			for(int i = 0; i < keys.size(); i++) {
				String key = keys.get(i);
				// Evouala API specific: the same requests might be called with differences in field
				// "s"
				String picked = key;
				// A numbered key such as 's:0' is written as 's', so s:0=status:eq:open appears as
				// 's=status:eq:open'.
				if(key.contains(":")) {
					picked = key.substring(0, key.indexOf(":"));
				}
				// Feature ids and per-request device, user and build parameters are left out of the key
				if(key != "feature_ids" && key != REQUEST_PARAM_DEVICE_ID && key != REQUEST_PARAM_USER_NAME
						&& key != REQUEST_PARAM_BUILD_NUMBER) {
					recordId.append(picked + "=" + parameters.get(key));
					acceptableParamFound = true;
				}
				// An '&' follows a key only once some pair has been written and the key is not the
				// last one.
				if(i < keys.size() - 1 && acceptableParamFound) {
					recordId.append("&");
				}
			}
		}
		return recordId.toString();
	}

	private String buildUrlFromOfflineRecordId(final String offlineRecordId) {
		String url = null;
		if(offlineRecordId != null) {
			// Turns a cache key back into a URL by replacing the first ':' after the path with
			// '?', or with '&' when the URL already has a query. '...context:extended=true&id=5'
			// becomes '...context?extended=true&id=5'.
			url = offlineRecordId.replace(EVOUALA_API_REQUEST_RECORD_ID_PREFIX, "");
			// The parameters follow the path, so a server name's port (localhost:8089) is passed over.
			int indexBeforePort = url.indexOf("/", url.indexOf("://") + 3);
			int indexOfPortStart = url.indexOf(":", indexBeforePort);
			int indexOfParametersStart = url.indexOf("?", indexBeforePort);
			if(indexOfParametersStart < 0) {
				url = url.substring(0, indexOfPortStart) + "?" + url.substring(indexOfPortStart + 1);
			}
			else if(indexOfPortStart > indexOfParametersStart) {
				url = url.substring(0, indexOfPortStart) + "&" + url.substring(indexOfPortStart + 1);
			}
		}
		return url;
	}

	private String getRecordUUIDFromRecordId(final String recordId) {
		String uuid = null;
		if(recordId != null) {
			// Returns the fourth ':'-separated part, so 'datasource:3:uuid:temp_id_ab' gives
			// 'temp_id_ab'; fewer than four parts give null. A uuid that contains ':' is cut at
			// it.
			String[] recordIdComponents = recordId.split(":");
			if(recordIdComponents.length >= 4) {
				uuid = recordIdComponents[3];
			}
		}
		return uuid;
	}

	private String getCurrentTenantId() {
		// Serves as the storage tenant for all local reads and writes: the user's server name,
		// else the config default, else evoualaAPI, so it is never null.
		AuthenticatedUser user = this.authenticationManager.getAuthenticatedUser();
		String evoualaServerName = null;
		if(user != null) {
			evoualaServerName = user.getEvoualaServerName();
			if(evoualaServerName == null) {
				evoualaServerName = this.appConfig.getDefaultEvoualaServerName();
			}
		}
		else {
			evoualaServerName = this.appConfig.getDefaultEvoualaServerName();
		}
		if(evoualaServerName == null) {
			evoualaServerName = EVOUALA_API_DEFAULT_TENANT;
		}
		return evoualaServerName;
	}

	/**
	 * Answer of isDataSyncNeeded.
	 */
	public static interface DataSyncNeededCallback {

		public void handleSuccess(final boolean isSyncNeeded);

		public void handleFailure(final OndagoError error);

	}

	public static interface DoneCallback {

		public void handleDone();

	}

	public static interface BeforeSavingToOfflineStorageCallback {

		public void handleBeforeSaveToOfflineStorage(final DoneCallback done);

	}

	public static interface SaveCallback {

		public void handleSuccess();

		public void handleFailure(final OndagoError error);

	}

	/**
	 * fromOfflineStorage is true when the response was read from local storage because the
	 * connection was not GOOD.
	 */
	public static interface QueryCallback {

		public void handleSuccess(final JSONMap response, final boolean fromOfflineStorage);

		public void handleFailure(final OndagoError error);

	}

	/**
	 * Operators of QueryFilter; fromString maps a name through EnumUtils.
	 */
	public static enum QueryFilterOperator {
		EQUAL, GREATER_THAN, LESS_THAN, GREATER_OR_EQUAL_THAN, LESS_OR_EQUAL_THAN, LIKE;

		public static QueryFilterOperator fromString(final String op) {
			return EnumUtils.getEnumFromString(QueryFilterOperator.class, op);
		}

	}

	/**
	 * Immutable filter on one field. Its value's toString is what the query methods send to the
	 * server.
	 */
	public static final class QueryFilter {

		private final String fieldName;

		private final QueryFilterOperator operator;

		private final Object value;

		public QueryFilter(final String fieldName, final QueryFilterOperator operator, final Object value) {
			super();
			this.fieldName = fieldName;
			this.operator = operator;
			this.value = value;
		}

		public String getFieldName() {
			return this.fieldName;
		}

		public QueryFilterOperator getOperator() {
			return this.operator;
		}

		public Object getValue() {
			return this.value;
		}

		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			// A 31-based hash over the three fields, with null counting as 0, matching equals.
			result = prime * result + ((this.fieldName == null) ? 0 : this.fieldName.hashCode());
			result = prime * result + ((this.operator == null) ? 0 : this.operator.hashCode());
			result = prime * result + ((this.value == null) ? 0 : this.value.hashCode());
			return result;
		}

		@Override
		public boolean equals(final Object obj) {
			if(this == obj) {
				return true;
			}
			if(obj == null) {
				return false;
			}
			// An exact class match is required. The operator is compared by identity, which is
			// enough for enum constants.
			if(this.getClass() != obj.getClass()) {
				return false;
			}
			QueryFilter other = (QueryFilter) obj;
			if(this.fieldName == null) {
				if(other.fieldName != null) {
					return false;
				}
			}
			else if(!this.fieldName.equals(other.fieldName)) {
				return false;
			}
			if(this.operator != other.operator) {
				return false;
			}
			if(this.value == null) {
				if(other.value != null) {
					return false;
				}
			}
			else if(!this.value.equals(other.value)) {
				return false;
			}
			return true;
		}

	}

	/**
	 * Picks the transformer used for dirty local records in executeQuery.
	 */
	private static enum TransformerType {
		APPLICATION_LIST, APPLICATION_DESCRIPTION, DATASOURCE_FEATURE, FORM;
	}

	public static interface IdGatheredCallback {

		public void handleSuccess(final List<Integer> ids);

		public void handleFailure(final OndagoError error);

	}

	/**
	 * Called after each successful sync run with the sorted ids of the datasources that had
	 * records synced.
	 */
	public static interface OfflineDataSyncListener {

		public void handleDataSynced(final List<String> syncedDatasourceIds);

	}

	/**
	 * Filled while one features body is built: the files and bitmaps to attach, and the field
	 * names that produced them.
	 */
	private class EvoualaAPITransformResult {

		private final List<GenericFile> filesToSave;

		private final List<String> filesToSaveFieldIds;

		private final List<GenericBitmap> bitmapsToSave;

		private final List<String> bitmapsToSaveFieldIds;

		public EvoualaAPITransformResult() {
			super();
			this.filesToSave = new ArrayList<>();
			this.filesToSaveFieldIds = new ArrayList<>();
			this.bitmapsToSave = new ArrayList<>();
			this.bitmapsToSaveFieldIds = new ArrayList<>();
		}

		public List<GenericFile> getFilesToSave() {
			return this.filesToSave;
		}

		public List<String> getFilesToSaveFieldIds() {
			return this.filesToSaveFieldIds;
		}

		public List<GenericBitmap> getBitmapsToSave() {
			return this.bitmapsToSave;
		}

		public List<String> getBitmapsToSaveFieldIds() {
			return this.bitmapsToSaveFieldIds;
		}

	}

}
