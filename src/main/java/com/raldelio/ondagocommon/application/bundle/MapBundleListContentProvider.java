/*
 * Loads the catalog's sections and bundles in parallel and hands them to a callback, after adding
 * or refreshing a distance-based near-you section. loadContent starts a section task and a bundle
 * task through the AsyncManager. When both finish, onPostExecute either reports the first error or
 * computes user distances, builds the near-you section from the GPS manager's last known location
 * and the settings range, and delivers the lists. Both tasks fall back to local files when the
 * network is unreachable. Further tasks and section builders for friend requests and location
 * sharing put banner-carousel sections at the top of a list.
 */
package com.raldelio.ondagocommon.application.bundle;

import com.raldelio.ondagocommon.async.AsyncManager;
import com.raldelio.ondagocommon.async.AsyncManagerSyncTask;
import com.raldelio.ondagocommon.authentication.AuthenticatedUser;
import com.raldelio.ondagocommon.authentication.AuthenticationManager;
import com.raldelio.ondagocommon.config.ApplicationConfiguration;
import com.raldelio.ondagocommon.datasource.MapBundleDatasource;
import com.raldelio.ondagocommon.datasource.MapBundleQuery;
import com.raldelio.ondagocommon.datasource.MapBundleSectionDatasource;
import com.raldelio.ondagocommon.error.OndagoError;
import com.raldelio.ondagocommon.gps.GPSManager;
import com.raldelio.ondagocommon.model.Location;
import com.raldelio.ondagocommon.model.MapBundle;
import com.raldelio.ondagocommon.model.MapBundleSection;
import com.raldelio.ondagocommon.model.MultiValue;
import com.raldelio.ondagocommon.model.user.FriendRequest;
import com.raldelio.ondagocommon.resource.ResourceManager;
import com.raldelio.ondagocommon.settings.SettingsManager;
import com.raldelio.ondagocommon.social.ShareLocationManager;
import com.raldelio.ondagocommon.user.UserManager;
import com.raldelio.ondagocommon.utils.GPSUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

public class MapBundleListContentProvider {

	/**
	 * Id under which the generated near-you section is looked up, created and removed.
	 */
	public static final String NEAR_YOU_SECTION_ID = "nearYou";

	/**
	 * Cap on how many bundles the near-you section lists.
	 */
	private static final int MAX_NUMBER_OF_BUNDLES_IN_NEAR_YOU_SECTION = 10;

	private GPSManager gpsManager;

	private ResourceManager resourceManager;

	private SettingsManager settingsManager;

	private AsyncManager asyncManager;

	private AuthenticationManager authenticationManager;

	private UserManager userManager;

	private ShareLocationManager shareLocationManager;

	private ApplicationConfiguration applicationConfig;

	private MapBundleSectionDatasource mapBundleSectionDatasource;

	private MapBundleDatasource mapBundleDatasource;

	public MapBundleListContentProvider(GPSManager gpsManager, ResourceManager resourceManager, SettingsManager settingsManager,
			AsyncManager asyncManager, MapBundleSectionDatasource mapBundleSectionDatasource, MapBundleDatasource mapBundleDatasource,
			AuthenticationManager authenticationManager, UserManager userManager, ShareLocationManager shareLocationManager,
			ApplicationConfiguration applicationConfig) {
		this.gpsManager = gpsManager;
		this.resourceManager = resourceManager;
		this.settingsManager = settingsManager;
		this.asyncManager = asyncManager;
		this.authenticationManager = authenticationManager;
		this.userManager = userManager;
		this.shareLocationManager = shareLocationManager;
		this.applicationConfig = applicationConfig;
		this.mapBundleSectionDatasource = mapBundleSectionDatasource;
		this.mapBundleDatasource = mapBundleDatasource;
	}

	/**
	 * forceRefresh is passed to both datasources. installedBundlesOnly limits sections to
	 * icon-rendered ones and excludes remote bundles from the bundle query.
	 */
	public void loadContent(boolean forceRefresh, boolean installedBundlesOnly, final MapBundleListContentProviderCallback callback) {
		final LoadSectionListTask loadSectionsTask = new LoadSectionListTask(mapBundleSectionDatasource, forceRefresh, installedBundlesOnly);
		final LoadBundleListTask loadBundlesTask = new LoadBundleListTask(mapBundleDatasource, forceRefresh, installedBundlesOnly);

		asyncManager.executeInParallel(new AsyncManager.BatchCallback() {

			@Override
			public void onPreExecute() {
			}

			@Override
			public void onPostExecute() {
				OndagoError sectionsError = loadSectionsTask.getError();
				OndagoError bundlesError = loadBundlesTask.getError();
				// Section errors take precedence over bundle errors, and only one failure is
				// reported. The near-you section is built only when neither task failed.
				if (sectionsError != null) {
					callback.handleFailure(sectionsError);
				} else if (bundlesError != null) {
					callback.handleFailure(bundlesError);
				} else {
					List<MapBundleSection> sections = loadSectionsTask.getSections();
					List<MapBundle> bundles = loadBundlesTask.getBundles();
					// Changes the loaded lists in place, both the bundle distances and the section
					// list, before the callback sees them.
					createOrUpdateNearYouSection(sections, bundles);
					callback.handleContentLoaded(sections, bundles);
				}
			}
		}, loadSectionsTask, loadBundlesTask);

	}

	/**
	 * Sorts in place by the bundle name for the given locale, using case-sensitive
	 * String.compareTo. Null bundles and bundles with no name in that locale go to the end.
	 * getName() itself must not return null, since .get is called on it directly.
	 */
	public void sortMapBundles(List<MapBundle> mapBundles, final String locale) {
		Collections.sort(mapBundles, new Comparator<MapBundle>() {

			@Override
			public int compare(MapBundle lhs, MapBundle rhs) {
				if (lhs == null && rhs == null) {
					return 0;
				}
				if (lhs == null && rhs != null) {
					return 1;
				}
				if (lhs != null && rhs == null) {
					return -1;
				}
				String lhsName = lhs.getName().get(locale);
				String rhsName = rhs.getName().get(locale);
				if (lhsName == null && rhsName == null) {
					return 0;
				}
				if (lhsName == null && rhsName != null) {
					return 1;
				}
				if (lhsName != null && rhsName == null) {
					return -1;
				}
				return lhsName.compareTo(rhsName);
			}
		});
	}

	/**
	 * There are three outcomes. With sections, a known location and a catalog that is not
	 * user-based, the section is created if absent and then refilled. With no known location, an
	 * existing near-you section is removed. Otherwise, for instance with a user-based catalog, the
	 * sections are left as they are. Distances are refreshed first in every case.
	 */
	private void createOrUpdateNearYouSection(List<MapBundleSection> sections, List<MapBundle> mapBundles) {
		updateBundlesDistanceFromUser(mapBundles);
		if (sections != null && gpsManager.getLastKnownLocation() != null && !applicationConfig.isUserBasedCatalogService()) {
			MapBundleSection nearYouSection = findSection(NEAR_YOU_SECTION_ID, sections);
			if (nearYouSection == null) {
				nearYouSection = new MapBundleSection();
				nearYouSection.setId(NEAR_YOU_SECTION_ID);
				nearYouSection.setName(new MultiValue<String>(resourceManager.nearYouSectionTitle()));
				nearYouSection.setBundleRendererType("icon");
				nearYouSection.setSortable(false);
				// A new section goes after the run of leading banner or banner-carousel sections.
				// For example, [banner, carousel, icons] gives index 2, and a list made only of
				// banners puts the section at the end.
				int insertIndex = 0;
				// Place the section after the leading banner sections
				if (sections.size() > 0) {
					while (insertIndex < sections.size() && (sections.get(insertIndex).isRenderedAsBanners() || sections.get(insertIndex).isRenderedAsBannerCarousel())) {
						insertIndex++;
					}
				}
				sections.add(insertIndex, nearYouSection);
			}
			List<String> bundleIds;
			// The existing id list is cleared and refilled rather than replaced, so references to
			// that list held elsewhere see the new ids.
			if (nearYouSection.getBundles() != null) {
				bundleIds = nearYouSection.getBundles();
				bundleIds.clear();
			} else {
				bundleIds = new ArrayList<String>();
				nearYouSection.setBundles(bundleIds);
			}
			if (mapBundles != null) {
				int nearYouRangeInM = settingsManager.getNearYouRangeInMeter();
				ArrayList<MapBundle> bundlesInNearYouSection = new ArrayList<MapBundle>();
				// Picks qualifying bundles in list order, stops at the tenth, and then sorts only
				// those by distance. With more than ten candidates, the result is the first ten
				// found, not necessarily the ten nearest.
				for (MapBundle mapBundle : mapBundles) {
					if (!mapBundle.isShowInNearYouSection()) {
						continue;
					}
					// Written as a negated <= so that a NaN distance is also excluded. Bundles
					// without a center point carry Float.MAX_VALUE, which no int range reaches, so
					// they are always excluded.
					if (!(mapBundle.getDistanceFromUser() <= nearYouRangeInM)) {
						continue;
					}
					if (!isBundleIsInActiveDateRange(mapBundle)) {
						continue;
					}
					bundlesInNearYouSection.add(mapBundle);
					if (bundlesInNearYouSection.size() >= MAX_NUMBER_OF_BUNDLES_IN_NEAR_YOU_SECTION) {
						break;
					}
				}
				sortMapBundlesByDistanceFromUser(bundlesInNearYouSection);
				for (MapBundle mapBundle : bundlesInNearYouSection) {
					bundleIds.add(mapBundle.getId());
				}

			}
		} else if (gpsManager.getLastKnownLocation() == null) {
			// findSection accepts a null list, so a null sections list falls through here without
			// any removal.
			MapBundleSection nearYouSection = findSection(NEAR_YOU_SECTION_ID, sections);
			if (nearYouSection != null) {
				sections.remove(nearYouSection);
			}
		}
	}

	/**
	 * Adds a banner-carousel section of height 50 at the top, with content from a templated URL,
	 * only when at least one request is pending. Both insert branches place it the same way on an
	 * empty list.
	 */
	private void createPendingFriendRequestsSection(List<MapBundleSection> sections, List<FriendRequest> pendingFriendRequests) {
		if (pendingFriendRequests.size() > 0) {
			MapBundleSection friendsPendingSection = new MapBundleSection();
			friendsPendingSection.setContentUrl(new MultiValue<String>("$API_VERSION/catalog_pending_friend_requests.json"));
			friendsPendingSection.setBundleRendererType("bannerCarousel");
			friendsPendingSection.setHeight(50);
			if (sections.size() > 0) {
				sections.add(0, friendsPendingSection);
			} else {
				sections.add(friendsPendingSection);
			}
		}
	}

	/**
	 * Always adds the location-sharing banner-carousel section at the top, built the same way as
	 * the friend-request section.
	 */
	private void createIsSharingLocationSection(List<MapBundleSection> sections) {
		MapBundleSection isSharingLocationSection = new MapBundleSection();
		isSharingLocationSection.setContentUrl(new MultiValue<String>("$API_VERSION/catalog_currently_sharing_your_location.json"));
		isSharingLocationSection.setBundleRendererType("bannerCarousel");
		isSharingLocationSection.setHeight(50);
		if (sections.size() > 0) {
			sections.add(0, isSharingLocationSection);
		} else {
			sections.add(isSharingLocationSection);
		}
	}

	/**
	 * Bounds are exclusive and either may be missing. No dates means always active, only a start
	 * means after it, and only an end means before it. For example, with start 10:00 and end
	 * 12:00, 11:00 is active but exactly 10:00 is not.
	 */
	private boolean isBundleIsInActiveDateRange(MapBundle mapBundle) {
		Date now = new Date();
		Date eventStartDate = mapBundle.getEventStartDate();
		Date eventEndDate = mapBundle.getEventEndDate();
		if ((eventStartDate == null && eventEndDate == null) || (eventStartDate != null && eventEndDate == null && now.after(eventStartDate))
				|| (eventStartDate == null && eventEndDate != null && now.before(eventEndDate))
				|| (eventStartDate != null && eventEndDate != null && now.after(eventStartDate) && now.before(eventEndDate))) {
			return true;
		}
		return false;
	}

	private void sortMapBundlesByDistanceFromUser(List<MapBundle> mapBundles) {
		// Sorts ascending by distance in metres. Float.compare orders NaN after all other values.
		Collections.sort(mapBundles, new Comparator<MapBundle>() {

			@Override
			public int compare(MapBundle lhs, MapBundle rhs) {
				return Float.compare(lhs.getDistanceFromUser(), rhs.getDistanceFromUser());
			}
		});
	}

	/**
	 * Only runs when there is a last known location that yields a Location. Otherwise each bundle
	 * keeps whatever distance it already had. Bundles without a center point get Float.MAX_VALUE,
	 * so they sort after the measured ones.
	 */
	private void updateBundlesDistanceFromUser(List<MapBundle> mapBundles) {
		if (mapBundles != null) {
			Location userLocation = null;
			if (gpsManager.getLastKnownLocation() != null) {
				userLocation = gpsManager.getLastKnownLocation().getLocation();
			}
			if (userLocation != null) {
				for (MapBundle mapBundle : mapBundles) {
					Location centerPoint = mapBundle.getCenterPoint();
					if (centerPoint != null) {
						float distanceInM = GPSUtils.getDistanceInMeters(userLocation, centerPoint);
						mapBundle.setDistanceFromUser(distanceInM);
					} else {
						mapBundle.setDistanceFromUser(Float.MAX_VALUE);
					}
				}
			}
		}
	}

	/**
	 * Linear search by id that returns null for a null list or when no section matches. sectionId
	 * is the receiver of equals, so a section with a null id simply doesn't match.
	 */
	private MapBundleSection findSection(String sectionId, List<MapBundleSection> sections) {
		if (sections != null) {
			Iterator<MapBundleSection> iterator = sections.iterator();
			while (iterator.hasNext()) {
				MapBundleSection section = iterator.next();
				if (sectionId.equals(section.getId())) {
					return section;
				}
			}
		}
		return null;
	}

	/**
	 * onPostExecute calls exactly one of these: either the loaded sections and bundles, or a
	 * single error.
	 */
	public interface MapBundleListContentProviderCallback {

		public void handleContentLoaded(List<MapBundleSection> sections, List<MapBundle> bundles);

		public void handleFailure(OndagoError error);

	}

	/**
	 * Loads sections through the section datasource and keeps either the list or an error for
	 * onPostExecute to read.
	 */
	private class LoadSectionListTask extends AsyncManagerSyncTask {

		private List<MapBundleSection> sections;

		private OndagoError currentError;

		private boolean forceRefresh;

		private boolean installedBundlesOnly;

		private MapBundleSectionDatasource datasource;

		public LoadSectionListTask(MapBundleSectionDatasource datasource, boolean forceRefresh, boolean installedBundlesOnly) {
			this.forceRefresh = forceRefresh;
			this.installedBundlesOnly = installedBundlesOnly;
			this.datasource = datasource;
		}

		@Override
		protected void doExecute() {
			// Clears earlier results, so a rerun can't report stale sections or errors.
			sections = null;
			currentError = null;
			datasource.loadAllSections(forceRefresh, installedBundlesOnly, new MapBundleSectionDatasource.MapBundleSectionDatasourceCallback() {

				@Override
				public void handleSuccess(List<MapBundleSection> retrievedSections) {
					// In installed-only mode, only icon-rendered sections are kept, copied into a
					// new list.
					if (installedBundlesOnly) {
						sections = new ArrayList<MapBundleSection>();
						for (MapBundleSection section : retrievedSections) {
							if (section.isRenderedAsIcons()) {
								sections.add(section);
							}
						}
					} else {
						sections = retrievedSections;
					}
					System.out.println("Map bundle sections loaded.");
					terminate();
				}

				@Override
				public void handleFailure(OndagoError error) {
					// An unreachable network isn't treated as an error here: sections come from
					// the datasource's local file and currentError stays null. Any other failure
					// code is kept as the error, with sections left null.
					if (!"network_unable_to_connect".equals(error.getCode())) {
						currentError = error;
					} else {
						sections = datasource.loadSectionsLocalFile();
					}
					System.out.println("Error while loading map bundle sections.");
					terminate();
				}

			});
		}

		public List<MapBundleSection> getSections() {
			return sections;
		}

		@Override
		public OndagoError getError() {
			return currentError;
		}

	}

	/**
	 * Follows the same pattern as the section task, for bundles. The query includes remote bundles
	 * unless installedBundlesOnly is set.
	 */
	private class LoadBundleListTask extends AsyncManagerSyncTask {

		private List<MapBundle> bundles;

		private OndagoError currentError;

		private boolean forceRefresh;

		private boolean installedBundlesOnly;

		private MapBundleDatasource datasource;

		public LoadBundleListTask(MapBundleDatasource datasource, boolean forceRefresh, boolean installedBundlesOnly) {
			this.forceRefresh = forceRefresh;
			this.installedBundlesOnly = installedBundlesOnly;
			this.datasource = datasource;
		}

		@Override
		protected void doExecute() {
			datasource.loadBundles(forceRefresh, MapBundleQuery.create().withIncludeRemoteBundles(!installedBundlesOnly), new MapBundleDatasource.ListMapBundlesDatasourceCallback() {

				@Override
				public void handleSuccess(List<MapBundle> retrievedBundles) {
					bundles = retrievedBundles;
					System.out.println("Map bundles loaded.");
					terminate();
				}

				@Override
				public void handleFailure(OndagoError error) {
					// Mirrors the section task: network_unable_to_connect falls back to all
					// bundles available in local files, and other codes become the error.
					if ("network_unable_to_connect".equals(error.getCode())) {
						bundles = datasource.loadAllAvailableBundlesFromLocalFiles();
					} else {
						currentError = error;
					}
					System.out.println("Error while loading map bundles.");
					terminate();
				}
			});

		}

		public List<MapBundle> getBundles() {
			return bundles;
		}

		@Override
		public OndagoError getError() {
			return currentError;
		}

	}

	/**
	 * Leaves pendingFriendRequests non-null in every path. No user, an anonymous user, a failed
	 * load or a null result all yield an empty list, and each path ends with terminate().
	 */
	private class LoadPendingFriendRequestsTask extends AsyncManagerSyncTask {

		private List<FriendRequest> pendingFriendRequests;

		@Override
		protected void doExecute() {
			AuthenticatedUser currentUser = authenticationManager.getAuthenticatedUser();

			if (currentUser != null && !currentUser.isAnonymous()) {
				userManager.loadReceivedFriendRequests(currentUser, false, new UserManager.LoadFriendRequestCallback() {

					@Override
					public void handleSuccess(List<FriendRequest> friendRequests) {
						pendingFriendRequests = friendRequests;
						if (pendingFriendRequests == null) {
							pendingFriendRequests = new ArrayList<FriendRequest>();
						}
						terminate();
					}

					@Override
					public void handleFailure(OndagoError error) {
						pendingFriendRequests = new ArrayList<FriendRequest>();
						terminate();
					}
				});
			} else {
				pendingFriendRequests = new ArrayList<FriendRequest>();
				terminate();
			}

		}

		public List<FriendRequest> getPendingFriendRequests() {
			return pendingFriendRequests;
		}
	}

	/**
	 * Reports whether location sharing has started. The flag stays false until the callback
	 * delivers a result.
	 */
	private class IsSharingLocationTask extends AsyncManagerSyncTask {

		private boolean isSharingLocation;

		@Override
		protected void doExecute() {
			shareLocationManager.isSharingCurrentLocationStarted(new ShareLocationManager.IsCurrentlySharingLocationCallback() {

				@Override
				public void handleIsSharingCurrentLocation(boolean result) {
					isSharingLocation = result;
					terminate();
				}
			});
		}

		public boolean isUserSharingLocation() {
			return isSharingLocation;
		}
	}
}
