/*
 * Drives the world map screen. Each time the view is displayed it checks network quality, starts
 * the content provider for the world map, and on the first success loads bundle sections, then
 * available bundles. It keeps only bundles that some section references and shows one marker per
 * bundle map, or per bundle, filtered by an optional keyword. It also serves as view factory and
 * map view for that content provider, tracking provider objects in mapObjectViewsById. It handles
 * deep links aimed at the world map by centering on a known object. mapBundles stays null until
 * loading succeeds, and centerOn and filterByKeyword store their input until then so it can be
 * applied after the load; setup must run once after construction to wire the listeners.
 */
package com.raldelio.ondagocommon.application.map.world;

import com.raldelio.ondagocommon.analytics.AnalyticsManager;
import com.raldelio.ondagocommon.application.map.world.WorldMapController.WorldMapView.WorldMapViewListener;
import com.raldelio.ondagocommon.application.resource.map.world.WorldMapResources;
import com.raldelio.ondagocommon.async.AsyncManager;
import com.raldelio.ondagocommon.async.AsyncManagerTask;
import com.raldelio.ondagocommon.authentication.AuthenticatedUser;
import com.raldelio.ondagocommon.authentication.AuthenticationManager;
import com.raldelio.ondagocommon.catalog.CategoryManager;
import com.raldelio.ondagocommon.config.ApplicationConfiguration;
import com.raldelio.ondagocommon.controller.map.MapContentProvider;
import com.raldelio.ondagocommon.controller.map.MapObjectView;
import com.raldelio.ondagocommon.controller.map.MapObjectViewFactory;
import com.raldelio.ondagocommon.controller.map.MapView;
import com.raldelio.ondagocommon.datasource.MapBundleDatasource;
import com.raldelio.ondagocommon.datasource.MapBundleDatasource.ListMapBundlesDatasourceCallback;
import com.raldelio.ondagocommon.datasource.MapBundleSectionDatasource;
import com.raldelio.ondagocommon.datasource.MapBundleSectionDatasource.MapBundleSectionDatasourceCallback;
import com.raldelio.ondagocommon.error.OndagoError;
import com.raldelio.ondagocommon.gps.GPSManager;
import com.raldelio.ondagocommon.graphics.GenericBitmap;
import com.raldelio.ondagocommon.graphics.GenericBitmapFactory;
import com.raldelio.ondagocommon.model.BannerGroup;
import com.raldelio.ondagocommon.model.Category;
import com.raldelio.ondagocommon.model.Location;
import com.raldelio.ondagocommon.model.MapBundle;
import com.raldelio.ondagocommon.model.MapBundleMapInfo;
import com.raldelio.ondagocommon.model.MapBundleSection;
import com.raldelio.ondagocommon.model.MapObject;
import com.raldelio.ondagocommon.model.MapStyle;
import com.raldelio.ondagocommon.model.livedata.SharedLocation;
import com.raldelio.ondagocommon.model.trailhub.TrailHubActivitySummary;
import com.raldelio.ondagocommon.navigation.DeepLinkInfo;
import com.raldelio.ondagocommon.navigation.DeepLinkReceiver;
import com.raldelio.ondagocommon.navigation.DeepLinkingBuilder;
import com.raldelio.ondagocommon.navigation.NavigationManager;
import com.raldelio.ondagocommon.network.NetworkManager;
import com.raldelio.ondagocommon.network.NetworkManager.NetworkConnectionQuality;
import com.raldelio.ondagocommon.network.NetworkManager.NetworkQualityCallback;
import com.raldelio.ondagocommon.network.NetworkUrl;
import com.raldelio.ondagocommon.resource.ResourceManager;
import com.raldelio.ondagocommon.settings.SettingsManager;
import com.raldelio.ondagocommon.ui.control.ButtonControl;
import com.raldelio.ondagocommon.ui.control.LabelControl;
import com.raldelio.ondagocommon.ui.control.LoadingIndicatorControl;
import com.raldelio.ondagocommon.ui.control.MapControl;
import com.raldelio.ondagocommon.ui.control.MapControl.MapControlObject;
import com.raldelio.ondagocommon.ui.control.MapControl.OnUserLocationDisplayedListener;
import com.raldelio.ondagocommon.utils.GPSUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class WorldMapController
implements
MapContentProvider.MapContentProviderDelegate,
MapView,
MapObjectViewFactory,
DeepLinkReceiver
{
	/**
	 * Zoom used when centering on the user, except at setup time when the purchase option is
	 * unavailable, where the wider 3.25 level is used instead.
	 */
	private static final float DEFAULT_LEVEL_OF_ZOOM = 13f;
	private static final float MIN_LEVEL_OF_ZOOM_FOR_POIs_TO_SHOW = 3.25f;
	
	private final WorldMapView view;
	private final MapBundleDatasource mapBundleDatasource;
	private final SettingsManager settingsManager;
	private final GenericBitmapFactory bitmapFactory;
	private final GPSManager gpsManager;
	private final NavigationManager navigationManager;
	private final AsyncManager asyncManager;
	private final MapContentProvider mapContentProvider;
	private final CategoryManager categoryManager;
	private final NetworkManager networkManager;
	private final ResourceManager resourceManager;
	private final AnalyticsManager analyticsManager;
	private final AuthenticationManager authenticationManager;
	private final ApplicationConfiguration applicationConfig;
	private final MapBundleSectionDatasource mapBundleSectionDatasource;
	
	/**
	 * Null until the first successful load; centerOn, filterByKeyword and updateMapContent treat
	 * null as "not loaded yet".
	 */
	private List<MapBundle> mapBundles;
	/**
	 * Bundles whose markers have been requested; addMapBundle and removeMapBundle each move a
	 * bundle into one list and out of the other, so a bundle is never in both.
	 */
	private List<MapBundle> addedMapBundles;
	/**
	 * Bundles whose markers have been removed; the counterpart of addedMapBundles, used so
	 * repeated removals of the same bundle post no extra work.
	 */
	private List<MapBundle> removedMapBundles;
	
	/**
	 * Pending center target recorded by centerOn before bundles exist, consumed and reset to null
	 * on the main thread after loading.
	 */
	private String centerOnMapBundleId;
	private String centerOnMapId;
	/**
	 * Set in setup and cleared only by a deferred centerOn, so the first user-location fix does
	 * not override a pending bundle target.
	 */
	private boolean centerOnUserLocation;
	/**
	 * Null means no filter; the value is kept so a later load can reapply it.
	 */
	private String keywordFilter;
	
	/**
	 * Holds only views passed through addMapObjectView, that is, content-provider objects; bundle
	 * markers from addMapControlObject are not recorded here.
	 */
	private Map<String, MapObjectView> mapObjectViewsById;
	
	public WorldMapController(WorldMapView view, MapBundleDatasource mapBundleDatasource, SettingsManager settingsManager, GenericBitmapFactory bitmapFactory, GPSManager gpsManager, NavigationManager navigationManager, AsyncManager asyncManager, MapContentProvider mapContentProvider, CategoryManager categoryManager, NetworkManager networkManager, ResourceManager resourceManager, AnalyticsManager analyticsManager, AuthenticationManager authenticationManager, ApplicationConfiguration applicationConfig, MapBundleSectionDatasource mapBundleSectionDatasource)
	{
		this.view = view;
		this.mapBundleDatasource = mapBundleDatasource;
		this.settingsManager = settingsManager;
		this.bitmapFactory = bitmapFactory;
		this.gpsManager = gpsManager;
		this.navigationManager = navigationManager;
		this.asyncManager = asyncManager;
		this.mapContentProvider = mapContentProvider;
		this.categoryManager = categoryManager;
		this.networkManager = networkManager;
		this.resourceManager = resourceManager;
		this.analyticsManager = analyticsManager;
		this.authenticationManager = authenticationManager;
		this.applicationConfig = applicationConfig;
		this.mapBundleSectionDatasource = mapBundleSectionDatasource;
		
		// Registering here, before setup or start, lets the provider build world map objects
		// through this controller's createViewFromMapObject.
		this.mapContentProvider.registerMapObjectViewFactoryForMap(MapContentProvider.WORLD_MAP_BUNDLE_ID, MapContentProvider.WORLD_MAP_ID, this);
		
		this.addedMapBundles = new ArrayList<MapBundle>();
		this.removedMapBundles = new ArrayList<MapBundle>();
		
		this.mapObjectViewsById = new HashMap<String, MapObjectView>();
	}
	
	/**
	 * Wires all view and map listeners; the bundle loading itself only begins when the view
	 * reports it is displayed.
	 */
	public void setup()
	{
		this.centerOnUserLocation = true;		
		this.view.setWorldMapViewListener(new WorldMapViewListener() {
			
			@Override
			public void handleViewHidden()
			{
				WorldMapController.this.mapContentProvider.stop();
			}
			
			@Override
			public void handleViewDisplayed()
			{
				// Hidden up front so a stale "network required" message does not stay visible
				// while the quality check is pending.
				WorldMapController.this.view.networkConnectionRequiredLabel().hide(false);
				WorldMapController.this.networkManager.checkNetworkQuality(5000, new NetworkQualityCallback() {
					
					@Override
					public void handleSuccess(NetworkConnectionQuality connectionQuality)
					{
						WorldMapController.this.view.networkConnectionRequiredLabel().hide(false);
						WorldMapController.this.view.map().show(false);
						
						// Bundles are fetched only while none are held, so redisplaying the view
						// after a successful load skips the fetch, while the content provider
						// below is restarted on every display.
						if(WorldMapController.this.mapBundles == null || WorldMapController.this.mapBundles.isEmpty())
						{
							WorldMapController.this.view.loadingIndicator().show(false);
							// Sections are loaded first and bundles inside their callback, because
							// the filter below needs both lists at once.
							WorldMapController.this.mapBundleSectionDatasource.loadAllSections(false, false, new MapBundleSectionDatasourceCallback() {
								
								@Override
								public void handleSuccess(final List<MapBundleSection> sections)
								{
									WorldMapController.this.mapBundleDatasource.loadAllAvailableBundles(false, new ListMapBundlesDatasourceCallback() {
										
										@Override
										public void handleSuccess(List<MapBundle> bundles)
										{
											// Keep only the bundles referenced by at least one section
											List<MapBundle> filteredMapBundles = new ArrayList<MapBundle>();
											// The break leaves only the id loop; other sections
											// are still scanned. Example: sections A=[b1,b2] and
											// B=[b3] with bundles b1, b3, b4 keep b1 and b3 and
											// drop b4; a section whose bundle list is null matches
											// nothing.
											for(MapBundle bundle : bundles)
											{
												boolean foundAsBundle = false;
												for(MapBundleSection section : sections)
												{
													if(section.getBundles() != null)
													{
														for(String bundleId : section.getBundles())
														{
															if(bundleId.equals(bundle.getId()))
															{
																foundAsBundle = true;
																break;
															}
														}
													}
												}
												
												if(foundAsBundle)
												{
													filteredMapBundles.add(bundle);
												}
											}
											WorldMapController.this.mapBundles = filteredMapBundles;
											
											// Removes markers from any earlier load.
											// removeMapBundle moves each bundle out of
											// addedMapBundles, and no bundle is in both lists, so
											// the loop ends.
											while(WorldMapController.this.addedMapBundles.isEmpty() == false)
											{
												removeMapBundle(WorldMapController.this.addedMapBundles.get(0));
											}
											
											// Both lists are reset so every bundle of the new list
											// is treated as not yet shown.
											WorldMapController.this.addedMapBundles.clear();
											WorldMapController.this.removedMapBundles.clear();
											
											// filterByKeyword also centers on matching bundles
											// when the stored keyword is not blank; without a
											// keyword every bundle is added.
											if(WorldMapController.this.keywordFilter != null)
											{
												filterByKeyword(WorldMapController.this.keywordFilter);
											}
											else
											{
												updateMapContent();
											}
											
											// Loading indicator and pending centering are UI work,
											// so they are posted to the main thread.
											WorldMapController.this.asyncManager.executeOnMainThread(new Runnable() {
												
												@Override
												public void run()
												{
													WorldMapController.this.view.loadingIndicator().hide(false);
													
													// A target given to centerOn before loading is
													// applied once and then forgotten.
													if(WorldMapController.this.centerOnMapBundleId != null)
													{
														centerOn(WorldMapController.this.centerOnMapBundleId, WorldMapController.this.centerOnMapId);
														
														WorldMapController.this.centerOnMapBundleId = null;
														WorldMapController.this.centerOnMapId = null;
													}							
												}
											});						
										}
										
										// On failure mapBundles stays null, so the next display of
										// the view retries the whole load.
										@Override
										public void handleFailure(OndagoError error)
										{
											WorldMapController.this.asyncManager.executeOnMainThread(new Runnable() {
												
												@Override
												public void run()
												{
													WorldMapController.this.view.loadingIndicator().hide(false);
												}
											});
										}
									});
								}
								
								@Override
								public void handleFailure(OndagoError error)
								{
									WorldMapController.this.asyncManager.executeOnMainThread(new Runnable() {
										
										@Override
										public void run()
										{
											WorldMapController.this.view.loadingIndicator().hide(false);
										}
									});
								}
							});
						}
						
						// The provider only needs the world map id, so a bare Map object carrying
						// that id is enough.
						com.raldelio.ondagocommon.model.Map worldMap = new com.raldelio.ondagocommon.model.Map();
						worldMap.setId(MapContentProvider.WORLD_MAP_ID);
						
						WorldMapController.this.mapContentProvider.start(null, MapContentProvider.WORLD_MAP_BUNDLE_ID, worldMap, WorldMapController.this, WorldMapController.this);
					}
					
					// No usable connection: show the localized message and hide both the map and
					// the loading indicator.
					@Override
					public void handleFailure(OndagoError error)
					{
						WorldMapController.this.view.networkConnectionRequiredLabel().setText(WorldMapController.this.resourceManager.getString(WorldMapResources.NETWORK_CONNECTION_REQUIRED));
						WorldMapController.this.view.networkConnectionRequiredLabel().show(false);
						WorldMapController.this.view.map().hide(false);
						WorldMapController.this.view.loadingIndicator().hide(false);
					}
				});
			}
		});
		
		this.view.map().showUserCurrentLocation();
		// The initial zoom depends on the configuration flag; the closer default level is used
		// only when the purchase option is available.
		if(this.applicationConfig.isSettingsPurchaseOndagoPlusAvailable())
		{
			this.view.map().centerOnUserLocation(DEFAULT_LEVEL_OF_ZOOM);
		}
		else
		{
			this.view.map().centerOnUserLocation(MIN_LEVEL_OF_ZOOM_FOR_POIs_TO_SHOW);
		}
		
		this.view.map().setOnMapObjectCalloutListener(new MapControl.OnMapObjectCalloutListener() {
			
			@Override
			public void onMapObjectCalloutTouched(MapControlObject mapObject)
			{
				// Only bundle markers carry an action link; objects built by
				// createViewFromMapObject have none, so their callouts navigate nowhere.
				if(mapObject != null && mapObject.getActionLink() != null)
				{
					WorldMapController.this.navigationManager.navigateToURL(mapObject.getActionLink(), false);
				}
			}
		});
		this.view.map().setOnUserLocationDisplayedListener(new OnUserLocationDisplayedListener() {
			
			@Override
			public void onUserLocationDisplayed()
			{
				// Each user-location display recenters unless centerOn deferred a bundle target.
				if(WorldMapController.this.centerOnUserLocation)
				{
					WorldMapController.this.view.map().centerOnUserLocation(DEFAULT_LEVEL_OF_ZOOM);
				}
			}
		});
		this.view.map().setOnMapMoveListener(new MapControl.OnMapMoveListener() {
			
			@Override
			public void onMapMove()
			{
				WorldMapController.this.view.closePopovers();
			}
		});
		this.view.map().setOnMapTouchedListener(new MapControl.OnMapTouchListener() {
			
			@Override
			public void onMapTouched()
			{
				WorldMapController.this.view.closePopovers();
			}
		});
		this.view.centerOnUserLocationButton().setClickListener(new ButtonControl.OnClickListener() {
			
			@Override
			public void onClick(ButtonControl control)
			{
				WorldMapController.this.view.map().centerOnUserLocation(DEFAULT_LEVEL_OF_ZOOM);
				WorldMapController.this.view.closePopovers();
			}
		});
		this.view.shareLocationButton().setClickListener(new ButtonControl.OnClickListener() {
			
			@Override
			public void onClick(ButtonControl control)
			{
				// The provider's map is keyed by Boolean: TRUE holds locations that mirror
				// visibility, FALSE those that do not; both are handed to the selector as they
				// are.
				Map<Boolean, List<SharedLocation>> sharedLocationsMapByVisibility = WorldMapController.this.mapContentProvider.getSharedLocationsByVisiblity();
				
				List<SharedLocation> sharedLocationsMirroringVisibility = sharedLocationsMapByVisibility.get(Boolean.TRUE);
				List<SharedLocation> sharedLocationsNotMirroringVisibility = sharedLocationsMapByVisibility.get(Boolean.FALSE);
				
				DeepLinkingBuilder deepLinkingBuilder = DeepLinkingBuilder.create(WorldMapController.this.applicationConfig.getBaseAppDomain())
				.forWorldMap(null, null);				
				
				// When signed in, the link also names the user's UID as a map object, which
				// processUrlIfLinkLeadsHere can center on if that object is shown.
				AuthenticatedUser user = WorldMapController.this.authenticationManager.getAuthenticatedUser();
				if(user != null)
				{
					deepLinkingBuilder.forMapObject(user.getUID());
				}
				
				// The button toggles: with the share popover open it only closes it, otherwise it
				// opens the selector with the built link.
				if(WorldMapController.this.view.isShareLocationPopoverVisible())
				{
					WorldMapController.this.view.closePopovers();
				}
				else
				{
					WorldMapController.this.navigationManager.navigateToShareYourLocationSelector(null, null, deepLinkingBuilder.build(), sharedLocationsMirroringVisibility, sharedLocationsNotMirroringVisibility);
				}
			}
		});
	}
	
	/**
	 * The keyword is stored even before loading and reapplied after the load. Centering follows
	 * only for a non-blank keyword, so null or "  " just restores all bundles.
	 */
	public void filterByKeyword(String keyword)
	{
		this.keywordFilter = keyword;
		if(this.mapBundles != null)
		{
			updateMapContent();
			
			if(keyword != null && !keyword.trim().isEmpty())
			{
				centerOnAddedMapBundles();				
			}
		}
	}
	
	/**
	 * After loading, a map's own center is preferred and the bundle center is used when mapId is
	 * null or unknown; an unknown bundle id does nothing. Before loading, the request is stored
	 * and user centering is suppressed.
	 */
	public void centerOn(String mapBundleId, String mapId)
	{
		if(this.mapBundles != null)
		{
			MapBundle mapBundle = findMapBundle(mapBundleId);
			if(mapBundle != null)
			{
				MapBundleMapInfo mapInfo = findMap(mapBundle, mapId);
				if(mapInfo != null)
				{
					this.view.map().centerOnLocation(mapInfo.getCenterPoint(), 20000.0);					
				}
				else
				{
					this.view.map().centerOnLocation(mapBundle.getCenterPoint(), 20000.0);
				}
			}			
		}
		else
		{
			// Remember the target until the bundles are loaded
			this.centerOnMapBundleId = mapBundleId;
			this.centerOnMapId = mapId;
			this.centerOnUserLocation = false;
		}
	}
	
	/**
	 * A bundle is removed when a keyword is set and does not match, otherwise added. Because both
	 * helpers skip bundles already in the matching list, repeated calls only touch bundles whose
	 * match changed, and the map is refreshed once at the end.
	 */
	private void updateMapContent()
	{
		if(this.mapBundles != null)
		{
			String currentLanguageCode = this.settingsManager.getContentDisplayLanguage();
			for(MapBundle mapBundle : this.mapBundles)
			{
				if(this.keywordFilter != null && !mapBundle.containsKeyword(keywordFilter, currentLanguageCode))
				{
					removeMapBundle(mapBundle);
				}
				else
				{
					if(mapBundle.containsKeyword(this.keywordFilter, currentLanguageCode))
					{
						addMapBundle(mapBundle);
					}
					else
					{
						addMapBundle(mapBundle);
					}
				}
			}
			
			this.view.map().refresh();
		}
	}
	
	/**
	 * Centers on the bounding box of the shown bundles' center points. Example: a single bundle
	 * gives equal corners, distance 0, which is raised to 20000 so the view never zooms in closer
	 * than that.
	 */
	private void centerOnAddedMapBundles()
	{
		if(this.addedMapBundles.size() > 0)
		{
			this.asyncManager.executeOnce(new AsyncManagerTask() {
				
				@Override
				protected void doExecute()
				{
					// The extremes start at values any real coordinate replaces; they only mean
					// something once a point was seen, hence the early return on an empty list.
					double minLatitude = Double.MAX_VALUE;
					double minLongitude = Double.MAX_VALUE;
					double maxLatitude = Double.NEGATIVE_INFINITY;
					double maxLongitude = Double.NEGATIVE_INFINITY;
					List<Location> coords = new ArrayList<Location>();
					// Iterates a copy because this task runs asynchronously while addMapBundle and
					// removeMapBundle may still change the list.
					for(MapBundle mapBundle : new ArrayList<MapBundle>(WorldMapController.this.addedMapBundles))
					{
						if(mapBundle != null && mapBundle.getCenterPoint() != null)
						{
							minLatitude = Math.min(minLatitude, mapBundle.getCenterPoint().getLatitude());
							minLongitude = Math.min(minLongitude, mapBundle.getCenterPoint().getLongitude());
							maxLatitude = Math.max(maxLatitude, mapBundle.getCenterPoint().getLatitude());
							maxLongitude = Math.max(maxLongitude, mapBundle.getCenterPoint().getLongitude());
							coords.add(mapBundle.getCenterPoint());
						}
					}
					
					if(coords.isEmpty())
					{
						return;
					}
					
					double radiusInMeters = GPSUtils.getDistanceInMeters(new Location(minLatitude, minLongitude), new Location(maxLatitude, maxLongitude));
					
					// Never zoom closer than 20 km
					if(radiusInMeters < 20000)
					{
						radiusInMeters = 20000;
					}
					
					Location centerPoint = GPSUtils.computeCenterLocation(coords);
					
					WorldMapController.this.view.map().centerOnLocation(centerPoint, radiusInMeters);
				}
			});
		}
	}
	
	/**
	 * A bundle with map infos gets one marker per map info; without them it gets one marker at its
	 * center, or none if that center is null, yet it is still recorded as added so it is not
	 * processed again.
	 */
	private void addMapBundle(MapBundle mapBundle)
	{
		if(this.addedMapBundles.contains(mapBundle) == false)
		{
			if(mapBundle.getMapInfos() != null && mapBundle.getMapInfos().isEmpty() == false)
			{
				for(MapBundleMapInfo mapInfo : mapBundle.getMapInfos())
				{
					addMapBundle(mapBundle, mapInfo);
				}
			}
			else
			{
				if(mapBundle.getCenterPoint() != null)
				{
					addMapBundle(mapBundle, null);
				}
			}
			
			this.addedMapBundles.add(mapBundle);
			this.removedMapBundles.remove(mapBundle);
		}
	}
	
	/**
	 * The map removal is posted to the main thread, while the list bookkeeping happens at once, so
	 * a following addMapBundle sees the new state immediately.
	 */
	private void removeMapBundle(MapBundle mapBundle)
	{
		if(this.removedMapBundles.contains(mapBundle) == false)
		{
			this.asyncManager.executeOnMainThread(new Runnable() {
				
				@Override
				public void run()
				{
					if(WorldMapController.this.view != null && mapBundle != null)
					{
						WorldMapController.this.view.map().removeObject(mapBundle.getId());
					}
				}
			});
			this.removedMapBundles.add(mapBundle);
			this.addedMapBundles.remove(mapBundle);
		}
	}
	
	/**
	 * Builds one marker for a bundle or one of its maps. Every marker uses the bundle id as its
	 * object id, which is what removeMapBundle removes by.
	 */
	private void addMapBundle(final MapBundle mapBundle, MapBundleMapInfo mapInfo)
	{
		String mapBundleName = "";
		
		if(mapInfo != null && mapInfo.getName() != null)
		{
			// Example: map name "North" and bundle name "Alps" give "North - Alps"; without a
			// map-info name the bundle name alone is used, and with neither the name stays empty.
			mapBundleName = mapInfo.getName().get(this.settingsManager.getContentDisplayLanguage()) + (mapBundle.getName() != null ? " - " + mapBundle.getName().get(this.settingsManager.getContentDisplayLanguage()) : "");
		}
		else
		{
			if(mapBundle.getName() != null)
			{
				mapBundleName = mapBundle.getName().get(this.settingsManager.getContentDisplayLanguage());
			}
		}
		
		// The callout link opens the bundle and, when a map id exists, that specific map.
		DeepLinkingBuilder deepLinkingBuilder = DeepLinkingBuilder.create(this.applicationConfig.getBaseAppDomain())
		.forMapBundle(mapBundle.getId());
		
		if(mapInfo != null && mapInfo.getMapId() != null)
		{
			deepLinkingBuilder
			.forMap(mapInfo.getMapId());
		}
		
		final String actionLink = deepLinkingBuilder.build();
		Location currentLocation = this.gpsManager.getLastKnownLocation() != null ? this.gpsManager.getLastKnownLocation().getLocation() : null;
		// Distance falls back to 0 when there is no last known fix or no center point to measure
		// to; a map-info center takes priority over the bundle center.
		double distanceToCurrentLocation = currentLocation != null ? ((mapInfo != null && mapInfo.getCenterPoint() != null) ? GPSUtils.getDistanceInMeters(currentLocation, mapInfo.getCenterPoint()) : (mapBundle.getCenterPoint() == null ? 0 : GPSUtils.getDistanceInMeters(currentLocation, mapBundle.getCenterPoint()))) : 0;
		GenericBitmap mapBundleIcon = null;
		// The base64 icon is used only when the bundle has no URL icon map at all; a URL map with
		// no entry for the current language leaves the icon null.
		if(mapBundle.getIconImageUrl() != null)
		{
			NetworkUrl url = mapBundle.getIconImageUrl().get(this.settingsManager.getContentDisplayLanguage());
			if(url != null)
			{
				// URL icons are requested at 80 by 80.
				mapBundleIcon = this.bitmapFactory.createFromUrl(url.getResolvedUrl(), 80, 80, false, true, null);				
			}			
		}
		else
		{
			if(mapBundle.getIconImageBase64() != null)
			{
				String base64SourceIcon = mapBundle.getIconImageBase64().get(this.settingsManager.getContentDisplayLanguage());
				if(base64SourceIcon != null)
				{
					mapBundleIcon = this.bitmapFactory.createFromBase64String(base64SourceIcon);
				}
			}
		}
		
		// Runs before this bundle joins addedMapBundles, so the list holds only earlier bundles;
		// the center read just below is taken after this call.
		MapBundleCenterAdjuster.adjustMapBundleCenterPoint(mapBundle, this.addedMapBundles);
		
		// A map info's own non-empty category list wins; otherwise the bundle's categories are
		// used.
		List<String> categoryIds = (mapInfo != null && mapInfo.getCategoryIds() != null && mapInfo.getCategoryIds().isEmpty() == false) ? mapInfo.getCategoryIds() : mapBundle.getCategoryIds();
		final Location actualCenterPoint = mapInfo != null && mapInfo.getCenterPoint() != null ? mapInfo.getCenterPoint() : mapBundle.getCenterPoint();
		
		final double distanceToMapBundle = distanceToCurrentLocation;
		final GenericBitmap mapBundleIconFinal = mapBundleIcon;
		final String mapBundleNameFinal = mapBundleName;
		
		// The marker is added inside the callback, so it can appear after addMapBundle has already
		// recorded the bundle as added.
		this.categoryManager.getMostRelevantCategoryFromList(categoryIds, actualCenterPoint, new CategoryManager.CategoryLoadedCallback() {
			
			@Override
			public void handleSuccess(List<Category> categories)
			{			
				// An empty result or a failure still produces a marker, only without a category
				// label or category icon.
				if(categories.isEmpty())
				{
					addMapControlObject(mapBundle.getId(), mapBundleNameFinal, null, actionLink, actualCenterPoint, distanceToMapBundle, mapBundleIconFinal, null, true);
				}
				else
				{
					Category category = categories.get(0);
					if(category != null)
					{
						String mostRelevantCategory = category.getName().get(WorldMapController.this.settingsManager.getContentDisplayLanguage());
						// Category icons are requested at 20 by 20, and only when the category has
						// an icon URL.
						GenericBitmap categoryIcon = category.getMapIconAssetUrl() != null ? WorldMapController.this.bitmapFactory.createFromUrl(category.getMapIconAssetUrl(), 20, 20, false, true, null) : null;
						addMapControlObject(mapBundle.getId(), mapBundleNameFinal, mostRelevantCategory, actionLink, actualCenterPoint, distanceToMapBundle, mapBundleIconFinal, categoryIcon, true);
					}
				}
			}
			
			@Override
			public void handleFailure(OndagoError error)
			{
				addMapControlObject(mapBundle.getId(), mapBundleNameFinal, null, actionLink, actualCenterPoint, distanceToMapBundle, mapBundleIconFinal, null, true);
			}
		});	
	}
	
	/**
	 * The marker object is built on the calling thread and only attaching it to the map is posted
	 * to the main thread.
	 */
	private void addMapControlObject(String id, String name, String category, String actionLink, Location coords, double distanceToMapBundle, GenericBitmap iconBitmap, GenericBitmap categoryIconBitmap, boolean showCallout)
	{
		final MapControlObject mapMarker = this.view.map().newObject(id, name, category, actionLink, coords, distanceToMapBundle, iconBitmap, categoryIconBitmap, showCallout);
		this.asyncManager.executeOnMainThread(new Runnable() {			
			@Override
			public void run()
			{
				WorldMapController.this.view.map().addObject(mapMarker);
			}
		});
	}
	
	/**
	 * Linear search returning the first bundle with the id, or null; callers must ensure
	 * mapBundles is not null.
	 */
	private MapBundle findMapBundle(String id)
	{
		MapBundle matchingMapBundle = null;
		for(MapBundle mapBundle : this.mapBundles)
		{
			if(mapBundle.getId().equals(id))
			{
				matchingMapBundle = mapBundle;				
				break;
			}
		}
		
		return matchingMapBundle;
	}
	
	/**
	 * Returns null when mapId is null, the bundle has no map infos, or no id matches, which makes
	 * centerOn fall back to the bundle center.
	 */
	private MapBundleMapInfo findMap(MapBundle mapBundle, String mapId)
	{
		MapBundleMapInfo matchingMapInfo = null;
		if(mapBundle.getMapInfos() != null)
		{
			for(MapBundleMapInfo mapInfo : mapBundle.getMapInfos())
			{
				if(mapId != null && mapId.equals(mapInfo.getMapId()))
				{
					matchingMapInfo = mapInfo;
					break;
				}
			}
		}
		
		return matchingMapInfo;
	}

	/**
	 * Screen surface the controller drives: its controls, the popover state, and a listener for
	 * display and hide events.
	 */
	public static interface WorldMapView
	{
		public static interface WorldMapViewListener
		{			
			public void handleViewDisplayed();
			public void handleViewHidden();
		}
		
		public void setWorldMapViewListener(WorldMapViewListener listener);
		
		public ButtonControl shareLocationButton();
		
		public ButtonControl centerOnUserLocationButton();
		
		public MapControl map();
		
		public LabelControl networkConnectionRequiredLabel();
		
		public LoadingIndicatorControl loadingIndicator();
		
		public boolean isShareLocationPopoverVisible();
		
		public void closePopovers();
	}

	/**
	 * MapContentProvider delegate callbacks this screen does not react to.
	 */
	@Override
	public void handleMapDataReady(com.raldelio.ondagocommon.model.Map map)
	{
		// Not used
	}

	@Override
	public void handleMapObjectStatusLoaded()
	{
		// Not used
	}

	@Override
	public void handleNoBannerGroupAvailableForMap(OndagoError error)
	{
		// Not used
	}

	@Override
	public void handleBannerGroupLoaded(BannerGroup bannerGroup)
	{
		// Not used
	}

	@Override
	public void handleTrailHubActivitySummaryReceived(TrailHubActivitySummary activitySummary)
	{
		// Not used
	}

	@Override
	public String getBasePathForHTMLContent()
	{
		// Not used
		return null;
	}

	/**
	 * Provider objects get no category and no action link, and showCallout is false. Distance is 0
	 * without a location or a last known fix. The result is not recorded here; addMapObjectView
	 * does that.
	 */
	@Override
	public MapObjectView createViewFromMapObject(MapObject mapObject, com.raldelio.ondagocommon.model.Map map)
	{
		MapControlObject mapObjectView = null;
		
		if(mapObject != null)
		{
			String id = mapObject.getId();
			String name = mapObject.getName().get(this.settingsManager.getContentDisplayLanguage());
			Location location = mapObject.getLocation();
			double distance = location != null ? ((this.gpsManager.getLastKnownLocation() != null && this.gpsManager.getLastKnownLocation().getLocation() != null) ? GPSUtils.getDistanceInMeters(this.gpsManager.getLastKnownLocation().getLocation(), mapObject.getLocation()) : 0) : 0;
			GenericBitmap iconBitmap = mapObject.getIconBitmap();			
			MapStyle style = mapObject.getStyle().get(this.settingsManager.getContentDisplayLanguage());
			GenericBitmap styleBitmap = style != null ? style.getImageBitmap() : null;
			
			mapObjectView = view.map().newObject(id, name, null, null, location, distance, iconBitmap, styleBitmap, false);			
		}
		
		return mapObjectView;
	}

	/**
	 * Finds only views added through addMapObjectView; bundle markers are never found.
	 */
	@Override
	public MapObjectView getMapObjectView(String mapObjectId)
	{
		return this.mapObjectViewsById.get(mapObjectId);
	}

	/**
	 * Updates by replacing: the old view is removed by id and a freshly built one is added. Views
	 * that are not MapControlObject are ignored.
	 */
	@Override
	public void updateMapObjectView(MapObjectView mapObjectView, MapObject mapObject)
	{
		if(mapObjectView instanceof MapControlObject)
		{
			removeMapObjectView(((MapControlObject) mapObjectView).getId());
			addMapObjectView(createViewFromMapObject(mapObject, null));
		}
	}

	/**
	 * Adds to the map and records the view by id, so later updates, removals and deep links can
	 * find it.
	 */
	@Override
	public void addMapObjectView(MapObjectView mapObjectView)
	{
		if(mapObjectView instanceof MapControlObject)
		{
			MapControlObject mapObject = (MapControlObject) mapObjectView;
			this.view.map().addObject(mapObject);
			this.mapObjectViewsById.put(mapObject.getId(), mapObject);
		}
	}

	/**
	 * A null id is ignored; otherwise the entry is dropped from the index and from the map.
	 */
	@Override
	public void removeMapObjectView(String mapObjectId)
	{
		if(mapObjectId != null)
		{
			this.mapObjectViewsById.remove(mapObjectId);
			this.view.map().removeObject(mapObjectId);
		}
	}

	/**
	 * Claims links marked for the world map and links naming neither a bundle nor a map, returning
	 * true even if the named object is not shown. Only a tracked provider object is centered on,
	 * using 2000 as the distance.
	 */
	@Override
	public boolean processUrlIfLinkLeadsHere(DeepLinkInfo info)
	{
		boolean processed = false;
		
		if(info.isForWorldMap() || (info.getMapBundleId() == null && info.getMapId() == null))
		{
			processed = true;
			
			String mapObjectId = info.getMapObjectId();
			if(mapObjectId != null)
			{
				MapObjectView objectView = this.mapObjectViewsById.get(mapObjectId);
				if(objectView instanceof MapControlObject)
				{
					MapControlObject mapControlObject = (MapControlObject) objectView;
					Location location = mapControlObject.getLocation();
					this.view.map().centerOnLocation(location, 2000);
				}
			}
		}
		return processed;
	}
}
