/*
 * Drives the screen where a signed-in user shares their live location with friends and manages
 * that friends list, through a view interface it fills and listens to. Setup picks signed-in or
 * signed-out controls, and activation starts loading received requests, sent requests and friends
 * once, with listener callbacks that store each list and redraw. One list control shows all three
 * kinds of row in a fixed order, so the index helpers at the end convert between row positions and
 * positions in each stored list. The master switch and the per-friend switches change sharing
 * state, while invites, accept, decline and delete actions call the user manager and then redraw
 * or show alerts.
 */
package com.raldelio.ondagocommon.application.sharelocation;

import com.raldelio.ondagocommon.application.resource.sharelocation.BaseShareYourLocationResources;
import com.raldelio.ondagocommon.application.resource.sharelocation.ShareYourLocationWithFriendsResources;
import com.raldelio.ondagocommon.async.AsyncManager;
import com.raldelio.ondagocommon.async.AsyncManagerTask;
import com.raldelio.ondagocommon.authentication.AuthenticatedUser;
import com.raldelio.ondagocommon.authentication.AuthenticationManager;
import com.raldelio.ondagocommon.config.ApplicationConfiguration;
import com.raldelio.ondagocommon.error.OndagoError;
import com.raldelio.ondagocommon.graphics.GenericBitmap;
import com.raldelio.ondagocommon.graphics.GenericBitmapFactory;
import com.raldelio.ondagocommon.iap.IAPManager;
import com.raldelio.ondagocommon.model.livedata.SharedLocation;
import com.raldelio.ondagocommon.model.user.FriendRequest;
import com.raldelio.ondagocommon.model.user.UserFriend;
import com.raldelio.ondagocommon.navigation.DeepLinkInfo;
import com.raldelio.ondagocommon.navigation.DeepLinkReceiver;
import com.raldelio.ondagocommon.navigation.NavigationManager;
import com.raldelio.ondagocommon.network.NetworkManager;
import com.raldelio.ondagocommon.resource.ResourceManager;
import com.raldelio.ondagocommon.resource.TextResource;
import com.raldelio.ondagocommon.security.FeatureAvailabilityManager;
import com.raldelio.ondagocommon.security.FeatureAvailabilityResources;
import com.raldelio.ondagocommon.settings.AppStateManager;
import com.raldelio.ondagocommon.settings.SettingsManager;
import com.raldelio.ondagocommon.social.ShareLocationManager;
import com.raldelio.ondagocommon.social.contact.Contact;
import com.raldelio.ondagocommon.ui.alert.AlertManager;
import com.raldelio.ondagocommon.ui.control.AlertWithButtonsControl;
import com.raldelio.ondagocommon.ui.control.AlertWithInputControl;
import com.raldelio.ondagocommon.ui.control.AlertWithYesNoButtonControl;
import com.raldelio.ondagocommon.ui.control.ButtonControl;
import com.raldelio.ondagocommon.ui.control.GroupControl;
import com.raldelio.ondagocommon.ui.control.LabelControl;
import com.raldelio.ondagocommon.ui.control.LoadingIndicatorControl;
import com.raldelio.ondagocommon.ui.control.SimpleListControl;
import com.raldelio.ondagocommon.ui.control.SwitchControl;
import com.raldelio.ondagocommon.user.UserManager;
import com.raldelio.ondagocommon.utils.GenericBitmapUtils;

import java.util.List;

public class ShareYourLocationWithFriendsController extends BaseShareYourLocationController implements DeepLinkReceiver {
	/**
	 * Controls this controller needs beyond the base view: sign-in and signed-out groups, the
	 * combined friends list, and the alerts for invites, requests, premium and deletes.
	 */
	public interface ShareYourLocationWithFriendsView extends BaseShareYourLocationView {
		void setTitle(String title);
		LoadingIndicatorControl loadingIndicator();
		GroupControl authenticatedUserControlsGroup();
		GroupControl unauthenticatedUserControlsGroup();
		LabelControl youMustFirstLoginLabel();
		ButtonControl loginFirstButton();
		LabelControl addedFriendsListLabel();
		SimpleListControl addedFriendsList();
		ButtonControl addNewFriendButton();
		AlertWithInputControl addNewFriendInputAlert();
		AlertWithYesNoButtonControl acceptFriendRequestAlert();
		AlertWithButtonsControl buyPremiumAlert();
		AlertWithYesNoButtonControl deleteFriendRequestAlert();
		AlertWithYesNoButtonControl deleteFriendAlert();
	}

	/**
	 * The same view and several managers are also passed to the base class, and the fields below
	 * keep typed references for this class's own use.
	 */
	private final ShareYourLocationWithFriendsView view;
	private final ShareLocationManager shareLocationManager;
	private final ResourceManager resourceManager;
	private final AuthenticationManager authenticationManager;
	private final UserManager userManager;
	private final AsyncManager asyncManager;
	private final GenericBitmapFactory genericBitmapFactory;
	private final NavigationManager navigationManager;
	private final IAPManager iapManager;
	private final NetworkManager networkManager;
	private final AppStateManager appStateManager;
	private final ApplicationConfiguration applicationConfig;
	private final FeatureAvailabilityManager featureAvailabilityManager;
	private final AlertManager alertManager;
	/**
	 * Null until the first load result arrives; each load callback replaces its list wholesale and
	 * then calls reloadList.
	 */
	private List<UserFriend> friends;
	private List<FriendRequest> receivedFriendRequests;
	private List<FriendRequest> sentFriendRequests;
	/**
	 * The request that the accept alert or the list's accept and decline buttons act on;
	 * acceptFriendRequest and declineFriendRequest clear it once their call is issued.
	 */
	private FriendRequest pendingFriendRequest;
	/**
	 * Kept from setup so that startSharingLocation can pass it on each time sharing starts.
	 */
	private String fromDeepLink;
	
	/**
	 * Only the view, share manager, resources, network and settings go to the base constructor;
	 * the rest are stored here for the friends, alert and navigation logic.
	 */
	public ShareYourLocationWithFriendsController(ShareYourLocationWithFriendsView view,
												  ShareLocationManager shareLocationManager, ResourceManager resourceManager,
												  AuthenticationManager authenticationManager, UserManager userManager,
												  AsyncManager asyncManager, NetworkManager networkManager, SettingsManager settingsManager, GenericBitmapFactory genericBitmapFactory, NavigationManager navigationManager, IAPManager iapManager, AppStateManager appStateManager, ApplicationConfiguration applicationConfig, FeatureAvailabilityManager featureAvailabilityManager, AlertManager alertManager) {
		super(view, shareLocationManager, resourceManager, networkManager, settingsManager);
		this.view = view;
		this.shareLocationManager = shareLocationManager;
		this.resourceManager = resourceManager;
		this.authenticationManager = authenticationManager;
		this.userManager = userManager;
		this.asyncManager = asyncManager;
		this.genericBitmapFactory = genericBitmapFactory;
		this.navigationManager = navigationManager;
		this.iapManager = iapManager;
		this.networkManager = networkManager;
		this.appStateManager = appStateManager;
		this.applicationConfig = applicationConfig;
		this.featureAvailabilityManager = featureAvailabilityManager;
		this.alertManager = alertManager;
	}

	@Override
	public String getBasePathForHTMLContent() {
		// Returns null because this screen shows no HTML content.
		return null;
	}

	@Override
	public boolean processUrlIfLinkLeadsHere(DeepLinkInfo deepLinkInfo) {
		// Claims a deep link only when it is both a share-location link and the with-friends
		// variant.
		return deepLinkInfo.isForShareLocation() && deepLinkInfo.isForShareLocationWithFriends();
	}
	/**
	 * Stores fromDeepLink before internalSetup so later sharing calls see it; when a request id is
	 * given, the request is loaded and, if found, the accept alert is shown for it.
	 */
	public void setup(final String friendRequestId, String fromDeepLink) {
		this.fromDeepLink = fromDeepLink;
		internalSetup();
		if (friendRequestId != null) {
			userManager.loadFriendRequest(friendRequestId, new UserManager.LoadFriendRequestCallback() {
				@Override
				public void handleSuccess(List<FriendRequest> friendRequests) {
					// Only the first returned request is used; an empty or null result shows
					// nothing.
					if (friendRequests != null && friendRequests.size() > 0) {
						pendingFriendRequest = friendRequests.get(0);
						askForPendingFriendRequest();
					}
				}

				@Override
				public void handleFailure(OndagoError error) {
					// fail silently
				}
			});
		}
	}

	/**
	 * Each activation goes through loadContent, which registers the load callbacks only the first
	 * time and always redraws the list.
	 */
	public void handleControllerActivated() {
		loadContent();
	}

	public void handleControllerDismissed() {
		// The same callback objects given to the load calls are passed here so the user manager
		// can drop them; the friends listener is keyed on whoever is signed in now.
		userManager.stopListeningForFriendRequests(receivedFriendRequestCallback);
		userManager.stopListeningForFriendRequests(sentFriendRequestCallback);
		userManager.stopListeningForFriends(authenticationManager.getAuthenticatedUser(), friendsCallback);
		// Resetting the flag makes the next activation register the three load calls again.
		loadStarted = false;
	}

	@Override
	protected String getMasterSwitchLabelText(ResourceManager resourceManager) {
		return resourceManager.getString(ShareYourLocationWithFriendsResources.SHARE_MASTER_SWITCH_LABEL);
	}

	@Override
	protected String getUpdateIntervalLabelText(ResourceManager resourceManager) {
		return resourceManager.getString(ShareYourLocationWithFriendsResources.UPDATE_INTERVAL_LABEL);
	}

	@Override
	protected void startSharingLocation(ShareLocationManager shareLocationManager, ShareLocationManager.StartSharingCurrentLocationCallback callback) {
		// The first argument is always false here, and the stored deep link source goes with every
		// start request.
		shareLocationManager.startSharingCurrentLocation(false, fromDeepLink, callback);
	}

	@Override
	protected void setupView() {
		// Hides the loading indicator before choosing a layout; an anonymous user gets the
		// signed-out layout just like having no user.
		view.setTitle(resourceManager.getString(ShareYourLocationWithFriendsResources.SHARE_YOUR_LOCATION_TITLE));
		view.loadingIndicator().hide(false);
		AuthenticatedUser authenticatedUser = authenticationManager.getAuthenticatedUser();
		if (authenticatedUser == null || authenticatedUser.isAnonymous()) {
			setupForUnauthenticatedUser();
		} else {
			setupForAuthenticatedUser();
		}
	}

	@Override
	protected void loadContent() {
		loadCurrentlySharedLocations();
	}

	/**
	 * Hides the friends label, add button, signed-out group and friends list together.
	 */
	private void setupWhenNoNetworkConnection() {
		view.addedFriendsListLabel().hide(false);
		view.addNewFriendButton().hide(false);
		view.unauthenticatedUserControlsGroup().hide(false);
		view.addedFriendsList().hide(false);
	}

	/**
	 * Shows the signed-in controls, enables the master switch and wires every list, button and
	 * alert listener for this layout.
	 */
	private void setupForAuthenticatedUser() {
		view.authenticatedUserControlsGroup().show(false);
		view.unauthenticatedUserControlsGroup().hide(false);
		view.shareMasterSwitch().enable();
		view.shareMasterSwitch().setOnToggleListener(new SwitchControl.OnToggleListener() {
			@Override
			public void onToggle(SwitchControl switchControl) {
				// The indicator is shown at the start of every toggle and hidden again on each
				// branch.
				view.loadingIndicator().show(true);
				if (switchControl.isOn()) {
					// Turning sharing on needs friends management to be available; otherwise the
					// switch is forced back off and the premium alert is shown.
					if (featureAvailabilityManager.isFriendsManagementAvailable()) {
						if (friends != null) {
							// Friend rows follow all request rows, so the first friend row sits at
							// the combined request count; with 2 received and 1 sent requests,
							// friend 0 is row 3.
							int index = globalIndexForFriends(0);
							for (UserFriend friend : friends) {
								view.addedFriendsList().setSwitchEnabled(index, true);
								// Each friend row's switch comes back to that friend's stored
								// sharing flag rather than all on.
								view.addedFriendsList().setSwitchState(index, friend.isSharingLocationWith());
								index++;
							}
						}
						startSharingLocation();

						// The battery warning appears only once, since the app state flag is set
						// right after the first showing.
						if (!appStateManager.isUserInformedShareLocationUsingBattery()) {
							view.simpleAlert().show(resourceManager.getString(ShareYourLocationWithFriendsResources.WARNING), resourceManager.getString(BaseShareYourLocationResources.RESOURCE_SHARE_LOCATION_BATTERY_WARNING));
							appStateManager.setUserInformedShareLocationUsingBattery();
						}
						view.loadingIndicator().hide(true);
					} else {
						stopSharingLocation();
						view.shareMasterSwitch().setOn(false);
						view.buyPremiumAlert().show(resourceManager.getString(ShareYourLocationWithFriendsResources.BUY_ONDAGO_PREMIUM_TITLE), resourceManager.getString(ShareYourLocationWithFriendsResources.BUY_ONDAGO_PREMIUM_MESSAGE), resourceManager.getString(ShareYourLocationWithFriendsResources.BUY_ONDAGO_PREMIUM_LEARN_MORE), resourceManager.getString(ShareYourLocationWithFriendsResources.BUY_ONDAGO_PREMIUM_CANCEL));
						view.loadingIndicator().hide(true);
					}
					view.loadingIndicator().hide(true);
				} else {
					// Turning sharing off disables and clears the switch on every row, request
					// rows included, since the loop runs over the full row count.
					stopSharingLocation();
					for (int i = 0; i < view.addedFriendsList().getRowCount(); i++) {
						view.addedFriendsList().setSwitchEnabled(i, false);
						view.addedFriendsList().setSwitchState(i, false);
					}
					view.loadingIndicator().hide(true);
				}
			}
		});

		view.addedFriendsListLabel().setText(resourceManager.getString(ShareYourLocationWithFriendsResources.FRIENDS_LIST_LABEL));
		view.addedFriendsList().addOnRowSwitchToggled(new SimpleListControl.OnRowSwitchToggledListener() {
			@Override
			public void onRowSwitchToggled(final int rowIndex, boolean sharing) {
				// Turns the list row into a friends index by removing the request rows in front;
				// with 2 received and 1 sent requests, row 4 maps to friend 1.
				final int rowIndexToUse = localIndexForFriends(rowIndex);
				// The row switch stays disabled while its update is in flight and is enabled again
				// on success or failure.
				view.addedFriendsList().setSwitchEnabled(rowIndex, false);
				// Per-friend changes go to the server only while the master switch is on, and only
				// for rows that fall inside the friends list.
				if (view.shareMasterSwitch().isOn()) {
					if (rowIndexToUse < friends.size()) {
						shareWithFriend(friends.get(rowIndexToUse), sharing, new ShareWithFriendCallback() {
							@Override
							public void handleSuccess() {
								view.addedFriendsList().setSwitchEnabled(rowIndex, true);
							}

							@Override
							public void handleFailure(OndagoError error) {
								view.simpleAlert().show(resourceManager.getString(ShareYourLocationWithFriendsResources.ERROR_UNABLE_TO_START_SHARING_LOCATION_TITLE), resourceManager.getString(ShareYourLocationWithFriendsResources.ERROR_UNABLE_TO_START_SHARING_LOCATION_MESSAGE));
								view.addedFriendsList().setSwitchEnabled(rowIndex, true);
							}
						});
					}
				}
			}
		});

		view.addedFriendsList().addOnRowDeletedListener(new SimpleListControl.OnRowDeletedListener() {
			@Override
			public void onRowDeleted(int rowIndex) {
				// Deleting any row needs friends management; without it the subscribe prompt is
				// shown instead.
				if (featureAvailabilityManager.isFriendsManagementAvailable()) {
					deleteAtRowIndex(rowIndex);
				} else {
					showSubscribeToProAlert(FeatureAvailabilityResources.BUY_PRO_TO_MANAGE_FRIENDS_LIST);
				}
			}
		});
		
		view.addedFriendsList().addOnRowLeftButtonClickedListener(new SimpleListControl.OnRowLeftButtonClickedListener() {
			@Override
			public void onRowLeftButtonClicked(int rowIndex) {
				// Received requests are the first rows, so the row index is also the index into
				// receivedFriendRequests; the left button accepts.
				pendingFriendRequest = receivedFriendRequests.get(localIndexForReceivedFriendRequest(rowIndex));
				acceptFriendRequest();
			}	
		});
		
		view.addedFriendsList().addOnRowRightButtonClickedListener(new SimpleListControl.OnRowRightButtonClickedListener() {
			@Override
			public void onRowRightButtonClicked(int rowIndex) {
				// The right button declines the received request in the same row position.
				pendingFriendRequest = receivedFriendRequests.get(localIndexForReceivedFriendRequest(rowIndex));
				declineFriendRequest();
			}
		});

		view.addNewFriendInputAlert().addOnCloseListener(new AlertWithInputControl.OnCloseListener() {
			@Override
			public void onClose(String input) {
				// Whatever is typed goes to addFriend, which ignores blank input.
				addFriend(input);
			}

			@Override
			public void onCancel() {
				// do nothing
			}
		});

		view.addNewFriendButton().addClickListener(new ButtonControl.OnClickListener() {
			@Override
			public void onClick(ButtonControl buttonControl) {
				if (featureAvailabilityManager.isFriendsManagementAvailable()) {
					// Opens the contact selector with its titles; when it returns, the chosen
					// contact's email is invited, and a contact with no email or no contact at all
					// does nothing.
					navigationManager.navigateToContactSelector(resourceManager.getString(ShareYourLocationWithFriendsResources.INVITE_FRIEND_TITLE), resourceManager.getString(ShareYourLocationWithFriendsResources.CONTACT_SELECTOR_SELECTION_CONFIRMATION_TITLE), resourceManager.getString(ShareYourLocationWithFriendsResources.CONTACT_SELECTOR_SELECTION_CONFIRMATION_MESSAGE), new NavigationManager.NavigationManagerCallback<Contact>() {
						@Override
						public void handleNavigateBack(Contact contact) {
							if (contact != null) {
								if (contact.getEmail() != null) {
									addFriend(contact.getEmail());
								}
							}
						}
					});
				} else {
					showSubscribeToProAlert(FeatureAvailabilityResources.BUY_PRO_TO_MANAGE_FRIENDS_LIST);
				}
			}
		});

		// This alert is the one shown by askForPendingFriendRequest, so yes and no act on
		// pendingFriendRequest.
		view.acceptFriendRequestAlert().addOnCloseListener(new AlertWithYesNoButtonControl.OnCloseListener() {
			@Override
			public void onYes() {
				acceptFriendRequest();
			}

			@Override
			public void onNo() {
				declineFriendRequest();
			}
		});

		view.buyPremiumAlert().addOnCloseListener(new AlertWithButtonsControl.OnCloseListener() {
			@Override
			public void onCloseWithPositiveActionButton() {
				navigationManager.navigateToSubscribeToPro();
			}

			@Override
			public void onCloseWithNeutralActionButton() {
				//do_nothing
			}

			@Override
			public void onCloseWithCancelButton() {
				// Cancelling the premium offer leaves the master switch off.
				view.shareMasterSwitch().setOn(false);
			}
		});

	}

	/**
	 * Shows only the sign-in prompt and button, and disables the master switch so sharing can't
	 * start while signed out.
	 */
	private void setupForUnauthenticatedUser() {
		view.unauthenticatedUserControlsGroup().show(false);
		view.authenticatedUserControlsGroup().hide(false);
		view.youMustFirstLoginLabel().setText(resourceManager.getString(ShareYourLocationWithFriendsResources.YOU_MUST_FIRST_SIGN_IN_LABEL));
		view.loginFirstButton().setTitle(resourceManager.getString(ShareYourLocationWithFriendsResources.SIGN_IN_BUTTON));
		view.loginFirstButton().addClickListener(new ButtonControl.OnClickListener() {
			@Override
			public void onClick(ButtonControl buttonControl) {
				navigationManager.navigateToAuthenticationSelector(new NavigationManager.NavigationManagerCallback<Boolean>() {
					@Override
					public void handleNavigateBack(Boolean success) {
						// Setup runs again with no friend request whatever the sign-in result was,
						// so the screen picks its layout from the current user.
						setup(null, fromDeepLink);
					}
				});
			}
		});
		view.shareMasterSwitch().disable();
	}

	/**
	 * Set once the three load calls are issued for a signed-in user, so later loads only redraw
	 * instead of registering the callbacks again; cleared on dismiss.
	 */
	private boolean loadStarted = false;

	private void loadCurrentlySharedLocations() {
		if (!loadStarted) {
			AuthenticatedUser authenticatedUser = authenticationManager.getAuthenticatedUser();
			// No load call is made for a missing or anonymous user, and the flag stays false so a
			// later call can try again once signed in.
			if (authenticatedUser != null && !authenticatedUser.isAnonymous()) {
				userManager.loadReceivedFriendRequests(authenticatedUser, true, receivedFriendRequestCallback);
				userManager.loadSentFriendRequests(authenticatedUser, true, sentFriendRequestCallback);
				userManager.loadFriends(authenticatedUser, true, friendsCallback);
				loadStarted = true;
			}
		}
		// Redraws from whatever lists are held, even when no new load was started.
		reloadList();
	}

	/**
	 * Rebuilds every row in a fixed order: received requests, then sent requests, then friends.
	 * The index helpers depend on this order.
	 */
	private void reloadList() {
		view.addedFriendsList().clearRows(false);
		AuthenticatedUser authenticatedUser = authenticationManager.getAuthenticatedUser();
		if (receivedFriendRequests != null) {
			for (FriendRequest priv : receivedFriendRequests) {
				// Only requests whose invitee id equals the signed-in user's email become accept
				// and decline rows.
				if (priv.getInviteeId().equals(authenticatedUser.getEmail())) {
					GenericBitmap genericBitmap = GenericBitmapUtils.getFriendRequestAvatar(genericBitmapFactory, priv, 80);
					view.addedFriendsList().add2ButtonsRow(genericBitmap, priv.getSenderDisplayName(), resourceManager.getString(ShareYourLocationWithFriendsResources.INVITATION_RECEIVED), resourceManager.getString(ShareYourLocationWithFriendsResources.ACCEPT), resourceManager.getString(ShareYourLocationWithFriendsResources.DECLINE));
				}
			}
		}
		if (sentFriendRequests != null) {
			for (FriendRequest priv : sentFriendRequests) {
				// Only requests whose sender id equals the signed-in user's UID become
				// invitation-sent rows, labelled with the invitee id.
				if (priv.getSenderId().equals(authenticatedUser.getUID())) {
					GenericBitmap genericBitmap = GenericBitmapUtils.getFriendRequestAvatar(genericBitmapFactory, priv, 80);
					view.addedFriendsList().addRow(genericBitmap, priv.getInviteeId(), resourceManager.getString(ShareYourLocationWithFriendsResources.INVITATION_SENT), true);
				}
			}
		}
		if (friends != null) {
			boolean masterSwitchOn = view.shareMasterSwitch().isOn();
			for (UserFriend friend : friends) {
				GenericBitmap genericBitmap = GenericBitmapUtils.getFriendAvatar(genericBitmapFactory, friend, 80, true);
				// Falls back to the email when the display name is null, empty or only whitespace.
				String displayName = (friend.getUserDisplayName() != null && !friend.getUserDisplayName().trim().isEmpty()) ? friend.getUserDisplayName() : friend.getEmail();
				// A friend's switch shows on only when the master switch is on and that friend is
				// marked as shared with; every friend switch is enabled only while the master
				// switch is on.
				view.addedFriendsList().addRow(genericBitmap, displayName, null, true, masterSwitchOn && friend.isSharingLocationWith(), masterSwitchOn);
			}
		}
		// Rows were added after clearRows(false), and reloadData makes the control show the new
		// set.
		view.addedFriendsList().reloadData();					
	}
	
	private void askForPendingFriendRequest() {
		// The sender's display name goes into the alert title through a formatted string.
		String title = resourceManager.getFormattedString(ShareYourLocationWithFriendsResources.ACCEPT_FRIEND_REQUEST_TITLE, pendingFriendRequest.getSenderDisplayName());
		String message = resourceManager.getString(ShareYourLocationWithFriendsResources.ACCEPT_FRIEND_REQUEST_MESSAGE);
		view.acceptFriendRequestAlert().show(title, message);
	}

	/**
	 * Sets the friend's sharing flag on the held object before the update call, so a later redraw
	 * shows the new state. The callback may be null.
	 */
	private void shareWithFriend(final UserFriend friend, boolean share, final ShareWithFriendCallback callback) {		
		final AuthenticatedUser authenticatedUser = authenticationManager.getAuthenticatedUser();
		friend.setSharingLocationWith(share);
		userManager.updateFriend(authenticatedUser, friend, new UserManager.UpdateFriendCallback() {
				@Override
				public void handleSuccess() {
					if (callback != null) {
						callback.handleSuccess();
					}
				}

				@Override
				public void handleFailure(OndagoError error) {
					if (callback != null) {
						callback.handleFailure(error);
					}
				}
		});
			
	}
	
	/**
	 * Does nothing without a pending request. The request is handed to the call and the field
	 * cleared right away, so a second tap does not confirm it again. On success
	 * loadCurrentlySharedLocations redraws the list.
	 */
	private void acceptFriendRequest() {
		if (pendingFriendRequest != null) {
			userManager.confirmFriendship(authenticationManager.getAuthenticatedUser(), pendingFriendRequest, new UserManager.ConfirmFriendshipCallback() {
				@Override
				public void handleSuccess() {
					loadCurrentlySharedLocations();
				}

				@Override
				public void handleFailure(OndagoError error) {
					view.simpleAlert().show(resourceManager.getString(ShareYourLocationWithFriendsResources.ERROR_CONFIRM_FRIENDSHIP_TITLE), resourceManager.getString(ShareYourLocationWithFriendsResources.ERROR_CONFIRM_FRIENDSHIP_MESSAGE));
				}
			});
			pendingFriendRequest = null;
		}
	}

	/**
	 * Same flow as acceptFriendRequest but declines the pending request, showing its own error
	 * alert on failure.
	 */
	private void declineFriendRequest() {
		if (pendingFriendRequest != null) {
			userManager.declineFriendship(authenticationManager.getAuthenticatedUser(), pendingFriendRequest, new UserManager.DeclineFriendshipCallback() {
				@Override
				public void handleSuccess() {
					loadCurrentlySharedLocations();
				}

				@Override
				public void handleFailure(OndagoError error) {
					view.simpleAlert().show(resourceManager.getString(ShareYourLocationWithFriendsResources.ERROR_DECLINE_FRIENDSHIP_TITLE), resourceManager.getString(ShareYourLocationWithFriendsResources.ERROR_DECLINE_FRIENDSHIP_MESSAGE));
				}
			});
			pendingFriendRequest = null;
		}
	}

	/**
	 * Checks the lists in row order. With 2 received and 1 sent requests, rows 0 and 1 are
	 * received requests, row 2 is sent request 0, and row 3 is friend 0.
	 */
	private void deleteAtRowIndex(int rowIndex) {
		if (receivedFriendRequests != null && localIndexForReceivedFriendRequest(rowIndex) < receivedFriendRequests.size()) {
			deleteFriendRequest(receivedFriendRequests.get(localIndexForReceivedFriendRequest(rowIndex)));
		} else if (sentFriendRequests != null && localIndexForSentFriendRequest(rowIndex) < sentFriendRequests.size()) {
			deleteFriendRequest(sentFriendRequests.get(localIndexForSentFriendRequest(rowIndex)));
		} else if (friends != null && localIndexForFriends(rowIndex) < friends.size()) {
			deleteFriend(friends.get(localIndexForFriends(rowIndex)));
		}
	}

	/**
	 * Blank or null input does nothing; the trimmed email is sent through an async task, and each
	 * callback that shows an alert posts it to the main thread.
	 */
	private void addFriend(final String friendEmail) {
		if (friendEmail != null && !friendEmail.trim().isEmpty()) {
			asyncManager.executeOnce(new AsyncManagerTask() {
				@Override
				protected void doExecute() {
					final AuthenticatedUser authenticatedUser = authenticationManager.getAuthenticatedUser();
					userManager.ensureUsersAreFriends(authenticatedUser, friendEmail.trim(), UserManager.FriendshipAction.SHARE_LOCATION, new UserManager.EnsureUsersAreFriendsCallback() {
						@Override
						public void handleFriendRequestSent(FriendRequest friendRequest) {
							asyncManager.executeOnMainThread(new Runnable() {
								@Override
								public void run() {
									view.simpleAlert().show(resourceManager.getString(ShareYourLocationWithFriendsResources.INVITE_SENT_TITLE), resourceManager.getString(ShareYourLocationWithFriendsResources.INVITE_SENT_MESSAGE));
								}
							});
							// After a new invite is sent the list is loaded again so the sent
							// request row appears.
							loadCurrentlySharedLocations();
						}

						@Override
						public void handleFriendRequestAlreadySent() {
							asyncManager.executeOnMainThread(new Runnable() {
								@Override
								public void run() {
									view.simpleAlert().show(resourceManager.getString(ShareYourLocationWithFriendsResources.INVITE_ALREADY_SENT_TITLE), resourceManager.getString(ShareYourLocationWithFriendsResources.INVITE_ALREADY_SENT_MESSAGE));
								}
							});
						}

						@Override
						public void handleFailure(OndagoError error) {
							asyncManager.executeOnMainThread(new Runnable() {
								@Override
								public void run() {
									view.simpleAlert().show(resourceManager.getString(ShareYourLocationWithFriendsResources.ERROR_UNABLE_TO_SEND_INVITATION_MAIL_TITLE), resourceManager.getString(ShareYourLocationWithFriendsResources.ERROR_UNABLE_TO_SEND_INVITATION_MAIL_MESSAGE));
								}
							});
						}

						@Override
						public void handleAlreadyFriend(final UserFriend friend) {
							// For someone already a friend, saves a followed location that links
							// the user's UID to the friend's UID with the user's own name and
							// photo, and reloads the list on success.
							shareLocationManager.saveFollowedLocation(authenticatedUser.getUID(), friend.getUID(), authenticatedUser.getDisplayName(), authenticatedUser.getPhotoUrl(), true, new ShareLocationManager.FollowedSharedLocationAddedCallback() {
								@Override
								public void handleSuccess(SharedLocation sharedLocation) {
									loadCurrentlySharedLocations();
								}

								@Override
								public void handleFailure(OndagoError error) {
									asyncManager.executeOnMainThread(new Runnable() {
										@Override
										public void run() {
											view.simpleAlert().show(resourceManager.getString(ShareYourLocationWithFriendsResources.ERROR_UNABLE_TO_START_SHARING_LOCATION_TITLE), resourceManager.getString(ShareYourLocationWithFriendsResources.ERROR_UNABLE_TO_START_SHARING_LOCATION_MESSAGE));
										}
									});
								}
							});
							// This alert is posted at once and does not wait for the save above to
							// finish.
							asyncManager.executeOnMainThread(new Runnable() {
								@Override
								public void run() {
									view.simpleAlert().show(resourceManager.getString(ShareYourLocationWithFriendsResources.FRIEND_ALREADY_IN_YOUR_LIST_TITLE), resourceManager.getString(ShareYourLocationWithFriendsResources.FRIEND_ALREADY_IN_YOUR_LIST_MESSAGE));
								}
							});

														
						}
					});
				}
			});
		}
	}

	/**
	 * Sets, rather than adds, the close listener each time, so the confirm alert acts only on the
	 * request chosen last. Success leads to no redraw here, and a failure shows an error on the
	 * main thread.
	 */
	private void deleteFriendRequest(final FriendRequest friendRequest) {
		view.deleteFriendRequestAlert().setOnCloseListener(new AlertWithYesNoButtonControl.OnCloseListener() {
			@Override
			public void onYes() {
				userManager.deleteFriendRequest(friendRequest, new UserManager.UpdateFriendRequestCallback() {
					@Override
					public void handleSuccess() {
						// do nothing
					}

					@Override
					public void handleFailure(OndagoError error) {
						asyncManager.executeOnMainThread(new Runnable() {
							@Override
							public void run() {
								view.simpleAlert().show(resourceManager.getString(ShareYourLocationWithFriendsResources.ERROR_DELETING_FRIEND_REQUEST_TITLE), resourceManager.getString(ShareYourLocationWithFriendsResources.ERROR_DELETING_FRIEND_REQUEST_MESSAGE));
							}
						});
					}
				});
			}

			@Override
			public void onNo() {
				// do nothing
			}
		});
		view.deleteFriendRequestAlert().show(resourceManager.getString(ShareYourLocationWithFriendsResources.ARE_YOU_SURE_DELETE_FRIEND_REQUEST_TITLE), resourceManager.getString(ShareYourLocationWithFriendsResources.ARE_YOU_SURE_DELETE_FRIEND_REQUEST_MESSAGE));
	}

	/**
	 * On yes, sharing with the friend is turned off first and the friend is deleted only after
	 * that succeeds. Either step failing shows the same delete error alert.
	 */
	private void deleteFriend(final UserFriend friend) {
		view.deleteFriendAlert().setOnCloseListener(new AlertWithYesNoButtonControl.OnCloseListener() {
			@Override
			public void onYes() {
				shareWithFriend(friend, false, new ShareWithFriendCallback() {
					@Override
					public void handleSuccess() {
						userManager.deleteFriend(authenticationManager.getAuthenticatedUser(), friend, new UserManager.UpdateFriendCallback() {
							@Override
							public void handleSuccess() {
								// Redraws from the lists already held, without loading them again.
								reloadList();
							}

							@Override
							public void handleFailure(OndagoError error) {
								asyncManager.executeOnMainThread(new Runnable() {
									@Override
									public void run() {
										view.simpleAlert().show(resourceManager.getString(ShareYourLocationWithFriendsResources.ERROR_DELETING_FRIEND_TITLE), resourceManager.getString(ShareYourLocationWithFriendsResources.ERROR_DELETING_FRIEND_MESSAGE));
									}
								});
							}
						});
					}

					@Override
					public void handleFailure(OndagoError error) {
						asyncManager.executeOnMainThread(new Runnable() {
							@Override
							public void run() {
								view.simpleAlert().show(resourceManager.getString(ShareYourLocationWithFriendsResources.ERROR_DELETING_FRIEND_TITLE), resourceManager.getString(ShareYourLocationWithFriendsResources.ERROR_DELETING_FRIEND_MESSAGE));
							}
						});
					}
				});
			}

			@Override
			public void onNo() {
				// do nothing
			}
		});
		view.deleteFriendAlert().show(resourceManager.getString(ShareYourLocationWithFriendsResources.ARE_YOU_SURE_DELETE_FRIEND_TITLE), resourceManager.getString(ShareYourLocationWithFriendsResources.ARE_YOU_SURE_DELETE_FRIEND_MESSAGE));
	}

	/**
	 * Received-request results replace the held list and redraw; a failure shows the friends-list
	 * load error.
	 */
	private UserManager.LoadFriendRequestCallback receivedFriendRequestCallback = new UserManager.LoadFriendRequestCallback() {
				@Override
				public void handleSuccess(List<FriendRequest> receivedFriendRequests) {
					ShareYourLocationWithFriendsController.this.receivedFriendRequests = receivedFriendRequests;
					reloadList();
				}

				@Override
				public void handleFailure(OndagoError error) {
					view.simpleAlert().show(resourceManager.getString(ShareYourLocationWithFriendsResources.ERROR_UNABLE_TO_LOAD_FRIENDS_LIST_TITLE), resourceManager.getString(ShareYourLocationWithFriendsResources.ERROR_UNABLE_TO_LOAD_FRIENDS_LIST_MESSAGE));
				}
			};

	/**
	 * Sent-request results follow the same pattern as the received-request callback, sharing its
	 * error alert.
	 */
	private UserManager.LoadFriendRequestCallback sentFriendRequestCallback = new UserManager.LoadFriendRequestCallback() {
				@Override
				public void handleSuccess(List<FriendRequest> sentFriendRequests) {
					ShareYourLocationWithFriendsController.this.sentFriendRequests = sentFriendRequests;
					reloadList();
				}

				@Override
				public void handleFailure(OndagoError error) {
					view.simpleAlert().show(resourceManager.getString(ShareYourLocationWithFriendsResources.ERROR_UNABLE_TO_LOAD_FRIENDS_LIST_TITLE), resourceManager.getString(ShareYourLocationWithFriendsResources.ERROR_UNABLE_TO_LOAD_FRIENDS_LIST_MESSAGE));
				}
			};

	/**
	 * Every result replaces the stored list and redraws it.
	 */
	private UserManager.LoadFriendsCallback friendsCallback = new UserManager.LoadFriendsCallback() {
				@Override
				public void handleSuccess(List<UserFriend> friends) {
					ShareYourLocationWithFriendsController.this.friends = friends;
					reloadList();
				}

				@Override
				public void handleFailure(OndagoError error) {
					// A failed friends load still redraws, using the friends list held from
					// before.
					reloadList();
				}
			};

	/**
	 * Received requests are the first rows, so their index equals the row index.
	 */
	private int localIndexForReceivedFriendRequest(int rowIndex) {
		return (rowIndex);
	}

	/**
	 * Removes the received-request rows; with 2 received requests, row 2 maps to sent request 0. A
	 * null list counts as zero rows.
	 */
	private int localIndexForSentFriendRequest(int rowIndex) {
		if (receivedFriendRequests != null) {
			rowIndex -= receivedFriendRequests.size();
		}

		return (rowIndex);
	}

	/**
	 * Removes both request blocks; with 2 received and 1 sent requests, row 3 maps to friend 0.
	 */
	private int localIndexForFriends(int rowIndex) {
		if (receivedFriendRequests != null) {
			rowIndex -= receivedFriendRequests.size();
		}

		if (sentFriendRequests != null) {
			rowIndex -= sentFriendRequests.size();
		}

		return (rowIndex);
	}

	/**
	 * Does the reverse of localIndexForFriends by adding both request counts, with a null list
	 * counting as zero.
	 */
	private int globalIndexForFriends(int rowIndex) {
		if (receivedFriendRequests != null) {
			rowIndex += receivedFriendRequests.size();
		}

		if (sentFriendRequests != null) {
			rowIndex += sentFriendRequests.size();
		}

		return (rowIndex);
	}

	/**
	 * Shows a shared alert with no title, a subscribe button that opens the subscription screen,
	 * no neutral button and a later button that just closes it.
	 */
	private void showSubscribeToProAlert(TextResource messageResource) {
		alertManager.showAlertWithButtons(null, resourceManager.getString(messageResource),
				resourceManager.getString(FeatureAvailabilityResources.SUBSCRIBE_BUTTON),
				null, resourceManager.getString(FeatureAvailabilityResources.LATER_BUTTON), new AlertWithButtonsControl.OnCloseListener() {
					@Override
					public void onCloseWithPositiveActionButton() {
						navigationManager.navigateToSubscribeToPro();
					}

					@Override
					public void onCloseWithNeutralActionButton() {
						// do nothing
					}

					@Override
					public void onCloseWithCancelButton() {
						// do nothing
					}
				});
	}


	/**
	 * Reports the result of shareWithFriend's update so callers can re-enable controls or chain
	 * the friend deletion.
	 */
	public interface ShareWithFriendCallback {
		void handleSuccess();
		void handleFailure(OndagoError error);
	}
}
