/*
 * Drives a panel for recording a GPS track, then reviewing, editing, saving, deleting or sharing
 * the resulting activity, and for viewing an activity another user shared. State changes go
 * through the switchTo methods, which copy currentState into lastState, set the new State, show or
 * hide view controls and tell the listener. restoreUI, collapseUI, totallyCollapseUI and expandUI
 * re-show or fold the panel for the state already held. The recorder's published state starts and
 * stops a timer that refreshes the live labels four times a second. The constructor only stores
 * collaborators, setup must run before any button works, and unsetup detaches the observer and the
 * timer.
 */
package com.raldelio.ondagocommon.application.recordedactivity;

import com.raldelio.ondagocommon.analytics.AnalyticsManager;
import com.raldelio.ondagocommon.application.helper.MediaServicePhotoControllerHelper;
import com.raldelio.ondagocommon.async.AsyncManager;
import com.raldelio.ondagocommon.authentication.AuthenticatedUser;
import com.raldelio.ondagocommon.authentication.AuthenticationManager;
import com.raldelio.ondagocommon.camera.CameraManager;
import com.raldelio.ondagocommon.config.ApplicationConfiguration;
import com.raldelio.ondagocommon.controller.form.FormBinding;
import com.raldelio.ondagocommon.error.OndagoError;
import com.raldelio.ondagocommon.gps.GPSRecorder;
import com.raldelio.ondagocommon.gps.GPSRecorderState;
import com.raldelio.ondagocommon.graphics.GenericBitmap;
import com.raldelio.ondagocommon.graphics.GenericBitmapFactory;
import com.raldelio.ondagocommon.graphics.GenericBitmapRepository;
import com.raldelio.ondagocommon.model.Color;
import com.raldelio.ondagocommon.model.Media;
import com.raldelio.ondagocommon.model.MultiValue;
import com.raldelio.ondagocommon.model.activity.Equipment;
import com.raldelio.ondagocommon.model.activity.RecordedActivity;
import com.raldelio.ondagocommon.model.activity.SharedRecordedActivity;
import com.raldelio.ondagocommon.model.form.FormField;
import com.raldelio.ondagocommon.navigation.DeepLinkingBuilder;
import com.raldelio.ondagocommon.navigation.NavigationManager;
import com.raldelio.ondagocommon.network.NetworkManager;
import com.raldelio.ondagocommon.reactive.BaseObserver;
import com.raldelio.ondagocommon.reactive.ObjectData;
import com.raldelio.ondagocommon.reactive.Observer;
import com.raldelio.ondagocommon.resource.ResourceManager;
import com.raldelio.ondagocommon.service.BaseOndagoAPIService;
import com.raldelio.ondagocommon.service.EquipmentService;
import com.raldelio.ondagocommon.service.GPXService;
import com.raldelio.ondagocommon.service.MediaService;
import com.raldelio.ondagocommon.service.RecordedActivityService;
import com.raldelio.ondagocommon.settings.SettingsManager;
import com.raldelio.ondagocommon.social.ShareInformationManager;
import com.raldelio.ondagocommon.token.TokenResolver;
import com.raldelio.ondagocommon.ui.alert.AlertManager;
import com.raldelio.ondagocommon.ui.control.AlertWithOkButtonControl;
import com.raldelio.ondagocommon.ui.control.AlertWithSingleSelectorControl;
import com.raldelio.ondagocommon.ui.control.AlertWithYesNoButtonControl;
import com.raldelio.ondagocommon.ui.control.ButtonControl;
import com.raldelio.ondagocommon.ui.control.GroupControl;
import com.raldelio.ondagocommon.ui.control.LabelControl;
import com.raldelio.ondagocommon.ui.control.LoadingIndicatorControl;
import com.raldelio.ondagocommon.ui.control.verticalscrolllayout.VSLButtonRow;
import com.raldelio.ondagocommon.ui.control.verticalscrolllayout.VSLImageGalleryRow;
import com.raldelio.ondagocommon.ui.control.verticalscrolllayout.VSLLabelRow;
import com.raldelio.ondagocommon.ui.control.verticalscrolllayout.VSLMultilineTextInputRow;
import com.raldelio.ondagocommon.ui.control.verticalscrolllayout.VSLSectionRow;
import com.raldelio.ondagocommon.ui.control.verticalscrolllayout.VSLSelectorRow;
import com.raldelio.ondagocommon.ui.control.verticalscrolllayout.VSLSingleSelectorRow;
import com.raldelio.ondagocommon.ui.control.verticalscrolllayout.VSLTextInputRow;
import com.raldelio.ondagocommon.ui.control.verticalscrolllayout.VerticalScrollLayoutControl;
import com.raldelio.ondagocommon.utils.ArrayUtils;
import com.raldelio.tundra.utils.ObjectUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

/**
 * Changes to the panel go through RecordActivityView and events for the host go through
 * RecordActivityListener, while alerts, navigation, sharing and analytics go to the injected
 * managers, so the logic here is independent of how the view draws its controls.
 */
public class RecordActivityController {

	/**
	 * Values carried by the two choices of the share selector; onValueSelected compares the
	 * returned value against them with equals to pick link sharing or GPX export.
	 */
	public static final String SHARE_LINK = "share_link";
	public static final String SHARE_GPX = "share_gpx";

	/**
	 * Panel states. COLLAPSED is entered only from collapseUI, and expandUI leaves it by restoring
	 * lastState. CLOSED is also set directly by minimize, a successful save, discarding an update
	 * and userClosedPanel, so those paths skip the recorder reset and close event that
	 * switchToClosedActivity performs; save does its own reset.
	 */
	public enum State {
		CLOSED,
		SIGN_IN,
		READY_TO_RECORD,
		RECORDING,
		RECORDING_PAUSED,
		EDIT_ACTIVITY_DETAIL,
		UPDATE_ACTIVITY_DETAIL,
		VIEW_ACTIVITY_DETAIL,
		VIEW_ACTIVITY_SUMMARY,
		VIEW_ACTIVITY_SUMMARY_BEING_UPDATED,
		COLLAPSED
	}

	/**
	 * Host callback set by setup. It may be null, and the code checks it before each notification,
	 * so a controller without a listener still changes state on most paths, but the minimize
	 * button then leaves the state unchanged.
	 */
	private RecordActivityListener listener;
	private final RecordActivityView view;
	private final RecordedActivityService recordedActivityService;
	private final EquipmentService equipmentService;
	private final AuthenticationManager authenticationManager;
	private final NavigationManager navigationManager;
	private final ResourceManager resourceManager;
	private final GPSRecorder gpsRecorder;
	private final SettingsManager settingsManager;
	private final AsyncManager asyncManager;
	private final AnalyticsManager analyticsManager;
	private final TokenResolver tokenResolver;
	private final ApplicationConfiguration appConfig;
	private final CameraManager cameraManager;
	private final MediaService mediaService;
	private final AlertManager alertManager;
	private final NetworkManager networkManager;
	private final ShareInformationManager shareInformationManager;
	private final GPXService gpxService;
	private final GenericBitmapRepository genericBitmapRepository;
	private final GenericBitmapFactory bitmapFactory;
	/**
	 * True when the panel shows another user's shared activity; it lets
	 * switchToEditActivityDetailState and switchToViewActivitySummaryState proceed without a
	 * signed-in, non-anonymous user.
	 */
	private boolean sharedRecordedActivity;
	/**
	 * Activity being shown or edited. It stays null during a new recording until
	 * prepareUIFromGPSRecorderState or saveRecordedActivity builds one from the recorder state.
	 * When it is a SharedRecordedActivity the read-only detail layout is used and the save button
	 * is hidden. The form bindings are created against this instance, so replacing it reaches the
	 * detail rows only once setupActivityDetailVSL rebuilds them.
	 */
	private RecordedActivity recordedActivity;
	/**
	 * Equipment list of the signed-in user, reloaded by the terminate and details buttons and
	 * after returning from the equipment list. The equipment selector reads it both to list its
	 * choices and to turn a stored id back into a name; null leaves the selector empty.
	 */
	private List<Equipment> equipments;
	/**
	 * Photo helper for the gallery row of the current detail layout, replaced whenever that layout
	 * is rebuilt. Link sharing attaches its first media and email sharing walks all of them.
	 */
	private MediaServicePhotoControllerHelper photoControllerHelper;
	/**
	 * Map context passed to setup. It is logged with each analytics event and stamped onto the
	 * activity on save as where it was recorded.
	 */
	private String mapBundleId;
	private String mapId;
	/**
	 * When non-null, the shared link is built for this application id; when null, for the map
	 * bundle and map pair.
	 */
	private Integer evoualaApplicationId;
	/**
	 * Bindings between detail rows and fields of recordedActivity. Both detail builders unbind
	 * every entry before clearing the list and bind them all once the rows are added, so the old
	 * rows get their unbind call before being dropped.
	 */
	private final List<FormBinding<?, ?, ?>> bindings = new ArrayList<>();
	/**
	 * Live-label refresh timer, null when none runs. startUpdatingLiveFields cancels a running one
	 * before creating another, so at most one timer ticks.
	 */
	private Timer liveFieldsUpdateTimer;
	/**
	 * Current panel state, read by the button handlers and layout methods to pick what to show and
	 * do; the controller starts CLOSED.
	 */
	private State currentState = State.CLOSED;
	/**
	 * State held just before the last change. expandUI returns to it from COLLAPSED,
	 * switchToViewActivitySummaryState checks it for UPDATE_ACTIVITY_DETAIL to pick the
	 * being-updated summary, and restoreUI redraws the full ready layout only when it is CLOSED.
	 */
	private State lastState = State.CLOSED;
	/**
	 * Set by the host. When false, the ready state shows only the collapsed bar, and tapping the
	 * collapsed label shows a toast instead of expanding.
	 */
	private boolean expandAllowed = true;
	/**
	 * When true, userClosedPanel leaves the trace on the map and the state untouched. Minimize, a
	 * successful save, discarding an update and totallyCollapseUI in recorded-activity mode set
	 * it; entering a summary state clears it.
	 */
	private boolean keepTrace = false;
	/**
	 * Count of expansions reported to the host minus collapses. expandUI and restoreUI add one
	 * when they call handleExpand, collapseUI and the CLOSED branch of restoreUI subtract one with
	 * handleCollapse, and collapseUI folds only while it is above zero. Example with a listener:
	 * ready sets 1, starting a recording keeps 1, collapseUI drops it to 0 and enters COLLAPSED; a
	 * second collapseUI finds 0 and returns false.
	 */
	private int expendingCount = 1;
	/**
	 * Reacts to each state the recorder publishes: while recording and not paused it keeps the
	 * refresh timer running, otherwise it stops the timer, which also refreshes the labels once
	 * outside the summary and detail states.
	 */
	private final Observer<GPSRecorderState> gpsRecorderStateObserver = new BaseObserver<GPSRecorderState>() {
		@Override
		public void next(GPSRecorderState value) {
			super.next(value);
			// A paused recorder stops the timer whether or not it also reports isRecording, so no
			// branch refreshes a paused recording periodically.
			if (value.isRecording()) {
				if (value.isPaused()) {
					stopUpdatingLiveFields();
				} else {
					startUpdatingLiveFields();
				}
			} else {
				stopUpdatingLiveFields();
			}
		}
	};
	/**
	 * Tracks whether gpsRecorderStateObserver is subscribed. The ready state sets it, the summary
	 * state and unsetup clear it, and the recording and collapsed play paths check it before
	 * subscribing.
	 */
	private boolean gpsRecorderStateObserverSubscribed = false;

	/**
	 * Host side of the panel. The handleSwitchTo methods mirror state changes, handleCollapse,
	 * handleExpand and handleMinimize are called when the panel folds, unfolds or is minimized,
	 * handleClose when it closes, and the two activity methods report a save or a delete.
	 */
	public interface RecordActivityListener {
		void handleSwitchToSignInState();
		void handleSwitchToReadyToRecordState(GPSRecorderState gpsRecorderState);
		void handleSwitchToRecordingState(GPSRecorderState gpsRecorderState);
		void handleSwitchToRecordingPausedState(GPSRecorderState gpsRecorderState);
		void handleSwitchToEditActivityDetailState();
		void handleSwitchToViewActivitySummaryState();

		void handleClose();
		void handleCollapse();
		void handleExpand();
		void handleMinimize();

		/**
		 * When true, totallyCollapseUI minimizes the panel and keeps the trace instead of folding
		 * it.
		 */
		boolean isForRecordedActivity();
		/**
		 * Called from userClosedPanel unless keepTrace is set.
		 */
		void removeTraceOnTheMap();

		void handleNewRecordedActivitySaved(RecordedActivity recordedActivity);
		void handleRecordedActivityRemoved(RecordedActivity recordedActivity);


	}

	/**
	 * Everything the controller drives on screen. It reaches each control through these getters
	 * and changes it with show, hide, text, title, image, background colour and click-listener
	 * calls.
	 */
	public interface RecordActivityView {

		ButtonControl closeButton();
		LabelControl nameLabel();

		LoadingIndicatorControl loadingIndicator();
		GroupControl signInContainer();
		LabelControl navigateToLoginLabel();
		ButtonControl navigateToLoginButton();
		AlertWithYesNoButtonControl askForLoginAlert();

		GroupControl liveFieldsContainer();
		ButtonControl startRecordingButton();
		ButtonControl stopButton();
		ButtonControl resumeButton();
		ButtonControl terminateButton();
		ButtonControl settingsButton();
		LabelControl liveDistanceLabel();
		LabelControl liveDistanceValueLabel();
		LabelControl liveDurationLabel();
		LabelControl liveDurationValueLabel();
		LabelControl liveSpeedLabel();
		LabelControl liveSpeedValueLabel();
		LabelControl liveAverageSpeedLabel();
		LabelControl liveAverageSpeedValueLabel();

		GroupControl activityDetailContainer();
		VerticalScrollLayoutControl activityDetailVSL();
		ButtonControl detailsButton();
		ButtonControl deleteButton();
		ButtonControl saveButton();

		GroupControl collapsedContainer();
		ButtonControl collapsedLabelButton();
		ButtonControl collapsedPlayPauseButton();

		ButtonControl collapseButton();
		ButtonControl shareButton();

		AlertWithYesNoButtonControl discardActivityConfirmAlert();
		AlertWithOkButtonControl errorAlert();
		ButtonControl minimizeButton();

		LabelControl titleLabel();
		GroupControl recordActivityInterface();

		RecordActivityController getController();

		void hideKeyboard();

		/**
		 * Set to false by sign-in, the expanded ready layout, recording, paused and the edit of a
		 * new activity; set to true by the summary, view-detail and update-detail states.
		 */
		void setAllowUserDrag(boolean allowUserDrag);
	}

	/**
	 * Only stores the collaborators; nothing is subscribed, loaded or wired until setup runs, and
	 * the controller starts in CLOSED.
	 */
	public RecordActivityController(RecordActivityView view, RecordedActivityService recordedActivityService, EquipmentService equipmentService, AuthenticationManager authenticationManager, NavigationManager navigationManager, ResourceManager resourceManager, GPSRecorder gpsRecorder, SettingsManager settingsManager, AsyncManager asyncManager, AnalyticsManager analyticsManager, TokenResolver tokenResolver, ApplicationConfiguration appConfig, CameraManager cameraManager, MediaService mediaService, AlertManager alertManager, NetworkManager networkManager, ShareInformationManager shareInformationManager, GPXService gpxService, GenericBitmapRepository genericBitmapRepository, GenericBitmapFactory bitmapFactory) {
		this.view = view;
		this.recordedActivityService = recordedActivityService;
		this.equipmentService = equipmentService;
		this.authenticationManager = authenticationManager;
		this.navigationManager = navigationManager;
		this.resourceManager = resourceManager;
		this.gpsRecorder = gpsRecorder;
		this.settingsManager = settingsManager;
		this.asyncManager = asyncManager;
		this.analyticsManager = analyticsManager;
		this.tokenResolver = tokenResolver;
		this.appConfig = appConfig;
		this.cameraManager = cameraManager;
		this.mediaService = mediaService;
		this.alertManager = alertManager;
		this.networkManager = networkManager;
		this.shareInformationManager = shareInformationManager;
		this.gpxService = gpxService;
		this.genericBitmapRepository = genericBitmapRepository;
		this.bitmapFactory = bitmapFactory;
	}

	/**
	 * Entry point each time the panel opens. It stores the map context and listener, then loads a
	 * shared activity, or, when a session is still held in memory, expands the existing UI and
	 * re-derives the state from the recorder, or else rebuilds the UI and loads the user's
	 * activity or recorder state. Example: minimizing during RECORDING leaves CLOSED, so setup
	 * rebuilds and setupForRecordedActivity with a null id resumes the recording if the recorder
	 * reports a pending recording state.
	 */
	public void setup(String mapBundleId, String mapId, Integer evoualaApplicationId, String recordedActivityId, boolean sharedRecordedActivity, RecordActivityListener listener) {
		this.mapBundleId = mapBundleId;
		this.mapId = mapId;
		this.evoualaApplicationId = evoualaApplicationId;
		this.listener = listener;
		// Shared viewing rebuilds the UI on every call, whatever the current state.
		if (sharedRecordedActivity) {
			this.sharedRecordedActivity = true;
			setupUI();
			setupForSharedRecordedActivity(recordedActivityId);
		} else {
			this.sharedRecordedActivity = false;
			// Any other state, such as RECORDING, RECORDING_PAUSED, COLLAPSED or a detail state,
			// keeps its wired buttons and nothing is reloaded. Example: collapsed during
			// recording, setup finds COLLAPSED, expandUI restores RECORDING from lastState, and if
			// the recorder reports it is recording the state is entered again with a resume.
			if (!State.SIGN_IN.equals(this.currentState)
					&& !State.VIEW_ACTIVITY_SUMMARY.equals(this.currentState)
					&& !State.CLOSED.equals(this.currentState)
					&& !State.READY_TO_RECORD.equals(this.currentState)) {
				// Passing false keeps this call from notifying the listener, although a restore
				// from COLLAPSED does notify through its nested call.
				expandUI(false);
				switchToStateBasedOnGPSRecorderState();
			} else {
				setupUI();
				setupForRecordedActivity(recordedActivityId);
			}
		}
	}

	/**
	 * Detaches from the recorder and stops the refresh timer but leaves currentState,
	 * recordedActivity and the bindings as they are, so a later setup can pick the session up
	 * again.
	 */
	public void unsetup() {
		this.gpsRecorder.observe().unsubscribe(this.gpsRecorderStateObserver);
		this.gpsRecorderStateObserverSubscribed = false;
		if (this.liveFieldsUpdateTimer != null) {
			this.liveFieldsUpdateTimer.cancel();
			this.liveFieldsUpdateTimer = null;
		}
	}

	/**
	 * Loads the shared activity by id without a user id. A result carrying an id opens its
	 * summary; an empty result shows a not-found alert and falls back to the ready state; a
	 * failure shows an unexpected-error alert and leaves the state as it was.
	 */
	private void setupForSharedRecordedActivity(String recordedActivityId) {
		this.sharedRecordedActivity = true;
		this.view.loadingIndicator().show(true);
		this.recordedActivityService.loadSharedRecordedActivity(null, recordedActivityId, new BaseOndagoAPIService.ReadCallback<SharedRecordedActivity>() {
			@Override
			public void handleSuccess(SharedRecordedActivity recordedActivity) {
				RecordActivityController.this.view.loadingIndicator().hide(true);
				// A missing result, or one without an id, is treated as not found.
				if (recordedActivity != null && recordedActivity.getId() != null) {
					RecordActivityController.this.recordedActivity = recordedActivity;
					switchToViewActivitySummaryState();
				} else {
					RecordActivityController.this.view.errorAlert().show(
							RecordActivityController.this.resourceManager.getString(RecordActivityResources.ERROR_RECORDED_ACTIVITY_NOT_FOUND_TITLE),
							RecordActivityController.this.resourceManager.getString(RecordActivityResources.ERROR_RECORDED_ACTIVITY_NOT_FOUND_MESSAGE));
					switchToReadyToRecordState();
				}
			}

			@Override
			public void handleFailure(OndagoError e) {
				RecordActivityController.this.view.loadingIndicator().hide(true);
				RecordActivityController.this.view.errorAlert().show(
						RecordActivityController.this.resourceManager.getString(RecordActivityResources.ERROR_UNEXPECTED_TITLE),
						RecordActivityController.this.resourceManager.getString(RecordActivityResources.ERROR_UNEXPECTED_MESSAGE));
			}
		});
	}

	/**
	 * Requires a signed-in, non-anonymous user, otherwise switches to sign-in. Equipment loads
	 * first so the detail selector has its choices; then either the recorder state decides the
	 * panel when no id is given, or the stored activity is loaded and shown in summary. An
	 * equipment load failure falls back to the ready state without an alert.
	 */
	private void setupForRecordedActivity(String recordedActivityId) {
		final AuthenticatedUser user = this.authenticationManager.getAuthenticatedUser();
		// Anonymous users are treated the same as signed-out users.
		if (user != null && !user.isAnonymous()) {
			this.view.loadingIndicator().show(true);
			this.equipmentService.loadEquipments(this.authenticationManager.getAuthenticatedUser(), new BaseOndagoAPIService.ReadCallback<List<Equipment>>() {
				@Override
				public void handleSuccess(List<Equipment> equipments) {
					RecordActivityController.this.equipments = equipments;

					// No id means there is no stored activity to show, so any previous activity is
					// dropped and the panel follows whatever the recorder holds.
					if (recordedActivityId == null) {
						RecordActivityController.this.recordedActivity = null;
						RecordActivityController.this.view.loadingIndicator().hide(true);
						switchToStateBasedOnGPSRecorderState();
					} else {
						RecordActivityController.this.recordedActivityService.loadRecordedActivity(user.getUID(), recordedActivityId, new BaseOndagoAPIService.ReadCallback<RecordedActivity>() {
							@Override
							public void handleSuccess(RecordedActivity recordedActivity) {
								RecordActivityController.this.view.loadingIndicator().hide(true);
								if (recordedActivity != null) {
									RecordActivityController.this.recordedActivity = recordedActivity;
									// Any change the loaded activity publishes calls
									// switchToReEditActivityDetailState, which acts only in
									// VIEW_ACTIVITY_DETAIL and there turns the view into an update
									// with an update button.
									RecordActivityController.this.recordedActivity.subscribe(new BaseObserver<ObjectData<?, ?>>() {
										@Override
										public void next(ObjectData<?, ?> value) {
											switchToReEditActivityDetailState();
										}
									});
									switchToViewActivitySummaryState();
								} else {
									RecordActivityController.this.view.errorAlert().show(
											RecordActivityController.this.resourceManager.getString(RecordActivityResources.ERROR_RECORDED_ACTIVITY_NOT_FOUND_TITLE),
											RecordActivityController.this.resourceManager.getString(RecordActivityResources.ERROR_RECORDED_ACTIVITY_NOT_FOUND_MESSAGE));
									switchToReadyToRecordState();
								}
							}

							@Override
							public void handleFailure(OndagoError e) {
								RecordActivityController.this.view.loadingIndicator().hide(true);
								RecordActivityController.this.view.errorAlert().show(RecordActivityController.this.resourceManager.getString(RecordActivityResources.ERROR_UNEXPECTED_TITLE),
										RecordActivityController.this.resourceManager.getString(RecordActivityResources.ERROR_UNEXPECTED_MESSAGE));
								// Unlike the shared path, a load failure here also falls back to
								// the ready state after the alert.
								switchToReadyToRecordState();

							}
						});
					}
				}

				@Override
				public void handleFailure(OndagoError e) {
					RecordActivityController.this.view.loadingIndicator().hide(true);
					RecordActivityController.this.switchToReadyToRecordState();
				}
			});
		} else {
			switchToSignInState();
		}
	}

	/**
	 * True for states that hold nothing unsaved from a recording or an update. The close button
	 * skips its confirmation in these states, and switchToClosedActivity resets the recorder only
	 * outside them. COLLAPSED is not listed, so it counts as being edited.
	 */
	public boolean isNotBeingEdited() {
		return State.CLOSED.equals(this.currentState) ||
				(State.SIGN_IN.equals(this.currentState)) ||
				State.READY_TO_RECORD.equals(this.currentState) ||
				State.VIEW_ACTIVITY_SUMMARY.equals(this.currentState) ||
				State.VIEW_ACTIVITY_DETAIL.equals(this.currentState);
	}

	public boolean isClosed() {
		return State.CLOSED.equals(this.currentState);
	}

	public State getCurrentState() {
		return this.currentState;
	}

	public State getLastState() {
		return lastState;
	}

	public boolean isExpandAllowed() {
		return this.expandAllowed;
	}

	public void setExpandAllowed(boolean expandAllowed) {
		this.expandAllowed = expandAllowed;
	}

	/**
	 * Puts the panel into a neutral layout and attaches a handler to each button. It runs on each
	 * setup that does not resume a session, and the state methods later decide which controls are
	 * visible.
	 */
	private void setupUI() {
		this.view.signInContainer().hide(false);
		this.view.liveFieldsContainer().hide(false);
		this.view.activityDetailContainer().hide(false);

		this.view.nameLabel().setText("");
		this.view.navigateToLoginLabel().setText(this.resourceManager.getString(RecordActivityResources.YOU_MUST_BE_LOGGED_IN_MESSAGE));
		this.view.navigateToLoginButton().setTitle(this.resourceManager.getString(RecordActivityResources.CONNECT_BUTTON));
		this.view.navigateToLoginButton().setClickListener(new ButtonControl.OnClickListener() {
			@Override
			public void onClick(ButtonControl button) {
				// Closes the panel, reporting the close to the host, before opening the account
				// screen.
				switchToClosedActivity();
				navigationManager.navigateToUserAccountDetail();
				analyticsManager.logButtonTouched(RecordActivityController.this.mapBundleId, RecordActivityController.this.mapId, null, null, "loginFromRecordActivityButtonTouched");
			}
		});

		this.view.startRecordingButton().setTitle(this.resourceManager.getString(RecordActivityResources.START_RECORDING_BUTTON));
		this.view.startRecordingButton().setClickListener(new ButtonControl.OnClickListener() {
			@Override
			public void onClick(ButtonControl button) {
				// false starts a new recording rather than resuming a paused one.
				RecordActivityController.this.switchToRecordingState(false);
			}
		});


		this.view.stopButton().setTitle(this.resourceManager.getString(RecordActivityResources.STOP_BUTTON));
		this.view.stopButton().setClickListener(new ButtonControl.OnClickListener() {
			@Override
			public void onClick(ButtonControl button) {
				// The stop button pauses the recorder; the recording ends later through terminate
				// and save, or through a discard.
				switchToRecordingPausedState();
			}
		});

		this.view.resumeButton().setTitle(this.resourceManager.getString(RecordActivityResources.RESUME_BUTTON));
		this.view.resumeButton().setClickListener(new ButtonControl.OnClickListener() {
			@Override
			public void onClick(ButtonControl button) {
				// true resumes the current recording instead of starting a fresh one.
				switchToRecordingState(true);
			}
		});

		this.view.terminateButton().setTitle(this.resourceManager.getString(RecordActivityResources.TERMINATE_BUTTON));
		this.view.terminateButton().setClickListener(new ButtonControl.OnClickListener() {
			@Override
			public void onClick(ButtonControl button) {
				// Terminate reloads the equipment list before entering the detail form, so the
				// selector lists the user's current equipment. From RECORDING_PAUSED this lands in
				// EDIT_ACTIVITY_DETAIL; a load failure keeps the panel paused and shows an alert.
				RecordActivityController.this.equipmentService.loadEquipments(RecordActivityController.this.authenticationManager.getAuthenticatedUser(), new BaseOndagoAPIService.ReadCallback<List<Equipment>>() {
					@Override
					public void handleSuccess(List<Equipment> equipments) {
						RecordActivityController.this.view.loadingIndicator().hide(true);
						RecordActivityController.this.equipments = equipments;
						RecordActivityController.this.switchToEditActivityDetailState();
						// Logged after the switch, so the state string recorded is the detail
						// state just entered.
						RecordActivityController.this.analyticsManager.logRecordMyRide(
								"recordMyRideEditButton",
								mapBundleId,
								mapId,
								RecordActivityController.this.recordedActivity != null ? RecordActivityController.this.recordedActivity.getId() : null,
								RecordActivityController.this.currentState.toString(),
								RecordActivityController.this.recordedActivity != null ? RecordActivityController.this.recordedActivity.getTotalDistanceInMeters() : null,
								RecordActivityController.this.recordedActivity != null ? RecordActivityController.this.recordedActivity.getAverageSpeedInMetersPerHour() : null,
								RecordActivityController.this.recordedActivity != null ? RecordActivityController.this.recordedActivity.getEquipmentId() : null,
								RecordActivityController.this.recordedActivity != null ? RecordActivityController.this.recordedActivity.getRecordedDurationInMS() : null);
					}

					@Override
					public void handleFailure(OndagoError e) {
						RecordActivityController.this.view.loadingIndicator().hide(true);
						RecordActivityController.this.view.errorAlert().show(
								RecordActivityController.this.resourceManager.getString(RecordActivityResources.ERROR_UNABLE_TO_LOAD_EQUIPMENT_TITLE),
								RecordActivityController.this.resourceManager.getString(RecordActivityResources.ERROR_UNABLE_TO_LOAD_EQUIPMENT_MESSAGE));
					}
				});
			}
		});

		// Settings open without a state change; the accuracy chosen there is read when recording
		// starts or resumes, and the default equipment when a new activity is built.
		this.view.settingsButton().setClickListener(new ButtonControl.OnClickListener() {
			@Override
			public void onClick(ButtonControl button) {
				navigationManager.navigateToRecordActivitySettings();
				analyticsManager.logRecordMyRide(
						"recordMyRideSettingsButton",
						mapBundleId,
						mapId,
						RecordActivityController.this.recordedActivity != null ? RecordActivityController.this.recordedActivity.getId() : null,
						RecordActivityController.this.currentState.toString(),
						RecordActivityController.this.recordedActivity != null ? RecordActivityController.this.recordedActivity.getTotalDistanceInMeters() : null,
						RecordActivityController.this.recordedActivity != null ? RecordActivityController.this.recordedActivity.getAverageSpeedInMetersPerHour() : null,
						RecordActivityController.this.recordedActivity != null ? RecordActivityController.this.recordedActivity.getEquipmentId() : null,
						RecordActivityController.this.recordedActivity != null ? RecordActivityController.this.recordedActivity.getRecordedDurationInMS() : null);
			}
		});

		// Save works from the summary and detail states; see saveRecordedActivity for how a
		// missing activity is handled.
		this.view.saveButton().setClickListener(new ButtonControl.OnClickListener() {
			@Override
			public void onClick(ButtonControl button) {
				saveRecordedActivity();
			}
		});

		this.view.detailsButton().setTitle(this.resourceManager.getString(RecordActivityResources.SHOW_DETAILS_BUTTON));
		// Same equipment reload as terminate, without analytics. From VIEW_ACTIVITY_SUMMARY it
		// opens VIEW_ACTIVITY_DETAIL, and from VIEW_ACTIVITY_SUMMARY_BEING_UPDATED it opens
		// UPDATE_ACTIVITY_DETAIL.
		this.view.detailsButton().setClickListener(new ButtonControl.OnClickListener() {
			@Override
			public void onClick(ButtonControl button) {
				RecordActivityController.this.equipmentService.loadEquipments(RecordActivityController.this.authenticationManager.getAuthenticatedUser(), new BaseOndagoAPIService.ReadCallback<List<Equipment>>() {
					@Override
					public void handleSuccess(List<Equipment> equipments) {
						RecordActivityController.this.view.loadingIndicator().hide(true);
						RecordActivityController.this.equipments = equipments;
						RecordActivityController.this.switchToEditActivityDetailState();
					}

					@Override
					public void handleFailure(OndagoError e) {
						RecordActivityController.this.view.loadingIndicator().hide(true);
						RecordActivityController.this.view.errorAlert().show(
								RecordActivityController.this.resourceManager.getString(RecordActivityResources.ERROR_UNABLE_TO_LOAD_EQUIPMENT_TITLE),
								RecordActivityController.this.resourceManager.getString(RecordActivityResources.ERROR_UNABLE_TO_LOAD_EQUIPMENT_MESSAGE));
					}
				});
			}
		});

		// Close asks for confirmation only when a signed-in user would lose a recording or an
		// update.
		this.view.closeButton().setClickListener(new ButtonControl.OnClickListener() {
			@Override
			public void onClick(ButtonControl button) {
				AuthenticatedUser user = RecordActivityController.this.authenticationManager.getAuthenticatedUser();
				// Anonymous or signed-out users close without a confirmation.
				if (user != null && !user.isAnonymous()) {
					if (isNotBeingEdited()) {
						switchToClosedActivity();
					} else {
						RecordActivityController.this.alertManager.showAlertWithYesNoButton(
								RecordActivityController.this.resourceManager.getString(RecordActivityResources.ARE_YOU_SURE_TITLE),
								RecordActivityController.this.resourceManager.getString(RecordActivityResources.DISCARD_ACTIVITY_CONFIRMATION_MESSAGE),
								new AlertWithYesNoButtonControl.OnCloseListener() {
									@Override
									public void onYes() {
										// Confirming outside the update states discards through
										// switchToClosedActivity, which resets the recorder. The
										// update states hold an already stored activity, so the
										// else branch closes without that reset: it keeps the
										// trace, marks the panel closed, minimizes and reports the
										// activity to the host as saved.
										if (!RecordActivityController.this.currentState.equals(State.UPDATE_ACTIVITY_DETAIL)
												&& !RecordActivityController.this.currentState.equals(State.VIEW_ACTIVITY_SUMMARY_BEING_UPDATED)) {
											switchToClosedActivity();
										} else {
											RecordActivityController.this.keepTrace = true;
											RecordActivityController.this.view.hideKeyboard();
											RecordActivityController.this.lastState = RecordActivityController.this.currentState;
											RecordActivityController.this.currentState = State.CLOSED;
											if (RecordActivityController.this.listener != null) {
												RecordActivityController.this.listener.handleMinimize();
												RecordActivityController.this.listener.handleNewRecordedActivitySaved(RecordActivityController.this.recordedActivity);
											}
										}
									}

									@Override
									public void onNo() {}
								});
					}
				} else {
					RecordActivityController.this.switchToClosedActivity();
				}
			}
		});

		this.view.minimizeButton().setTitle(this.resourceManager.getString(RecordActivityResources.MINIMIZE_BUTTON));
		// Minimize hides the panel but keeps the session: the trace stays on the map and, with a
		// listener, the state becomes CLOSED, so the next setup rebuilds the UI and reads the
		// recorder state again.
		this.view.minimizeButton().setClickListener(new ButtonControl.OnClickListener() {
			@Override
			public void onClick(ButtonControl button) {
				RecordActivityController.this.keepTrace = true;
				analyticsManager.logRecordMyRide(
						"recordMyRideKeepTracePauseButton",
						mapBundleId,
						mapId,
						RecordActivityController.this.recordedActivity != null ? RecordActivityController.this.recordedActivity.getId() : null,
						RecordActivityController.this.currentState.toString(),
						RecordActivityController.this.recordedActivity != null ? RecordActivityController.this.recordedActivity.getTotalDistanceInMeters() : null,
						RecordActivityController.this.recordedActivity != null ? RecordActivityController.this.recordedActivity.getAverageSpeedInMetersPerHour() : null,
						RecordActivityController.this.recordedActivity != null ? RecordActivityController.this.recordedActivity.getEquipmentId() : null,
						RecordActivityController.this.recordedActivity != null ? RecordActivityController.this.recordedActivity.getRecordedDurationInMS() : null);
				// The state only changes when a host is there to minimize the panel; without one
				// the trace flag and the analytics event are the only effects.
				if (RecordActivityController.this.listener != null) {
					RecordActivityController.this.lastState = RecordActivityController.this.currentState;
					RecordActivityController.this.currentState = State.CLOSED;
					RecordActivityController.this.listener.handleMinimize();
				}
			}
		});

		this.view.deleteButton().setTitle(this.resourceManager.getString(RecordActivityResources.DELETE_BUTTON));
		// Delete needs a confirmation; after it the panel closes whether or not a user is signed
		// in.
		this.view.deleteButton().setClickListener(new ButtonControl.OnClickListener() {
			@Override
			public void onClick(ButtonControl button) {
				RecordActivityController.this.alertManager.showAlertWithYesNoButton(
						RecordActivityResources.ARE_YOU_SURE_DELETE_TITLE,
						RecordActivityResources.ARE_YOU_SURE_DELETE_MESSAGE,
						new AlertWithYesNoButtonControl.OnCloseListener() {
							@Override
							public void onYes() {
								final AuthenticatedUser user = RecordActivityController.this.authenticationManager.getAuthenticatedUser();
								if (user != null && !user.isAnonymous()) {
									// The delete is sent with no callback, so the host hears of
									// the removal at once, before the service reports any result.
									RecordActivityController.this.recordedActivityService.deleteRecordedActivity(user.getUID(), RecordActivityController.this.recordedActivity.getId(), null);
									if (RecordActivityController.this.listener != null) {
										RecordActivityController.this.listener.handleRecordedActivityRemoved(RecordActivityController.this.recordedActivity);
									}
								}
								// From VIEW_ACTIVITY_DETAIL, which counts as not being edited,
								// this close leaves the recorder alone.
								RecordActivityController.this.switchToClosedActivity();
							}

							@Override
							public void onNo() {}
						});
			}
		});

		// The collapsed bar expands back to the state held before collapsing, unless the host has
		// disallowed expansion, in which case a short toast is shown.
		this.view.collapsedLabelButton().setClickListener(new ButtonControl.OnClickListener() {
			@Override
			public void onClick(ButtonControl button) {
				if (RecordActivityController.this.expandAllowed) {
					expandUI(true);
				} else {
					RecordActivityController.this.alertManager.showToastAlert(RecordActivityResources.CANNOT_EXPAND_PANEL_LANDSCAPE, AlertManager.Duration.SHORT, AlertManager.Style.STANDARD);
				}
			}
		});

		// Play/pause on the collapsed bar, branching on currentState. Unlike
		// switchToRecordingState, it changes the state and the bar's look only once the recorder
		// confirms a start or resume, and it leaves the expanded layout untouched.
		this.view.collapsedPlayPauseButton().setClickListener(new ButtonControl.OnClickListener() {
			@Override
			public void onClick(ButtonControl button) {
				if (RecordActivityController.this.currentState.equals(State.READY_TO_RECORD)) {
					if (!RecordActivityController.this.gpsRecorderStateObserverSubscribed) {
						RecordActivityController.this.gpsRecorder.observe().subscribe(RecordActivityController.this.gpsRecorderStateObserver);
					}
					// Starts a new recording with the accuracy chosen in settings.
					RecordActivityController.this.gpsRecorder.startRecording(
							settingsManager.getRecordActivityGPSAccuracy(),
							new GPSRecorder.StartGPSRecorderCallback() {
								@Override
								public void handleDone(boolean succeeded) {
									if (succeeded) {
										RecordActivityController.this.lastState = RecordActivityController.this.currentState;
										RecordActivityController.this.currentState = State.RECORDING;
										RecordActivityController.this.view.collapsedPlayPauseButton().setImage(RecordActivityController.this.genericBitmapRepository.getOrCreateRecordActivityRecording());
										RecordActivityController.this.view.collapsedLabelButton().setBackgroundColor(Color.RED);
										RecordActivityController.this.analyticsManager.logRecordMyRide(
												"recordMyRideCollapsedPlayPauseButton",
												mapBundleId,
												mapId,
												RecordActivityController.this.recordedActivity != null ? RecordActivityController.this.recordedActivity.getId() : null,
												RecordActivityController.this.currentState.toString(),
												RecordActivityController.this.recordedActivity != null ? RecordActivityController.this.recordedActivity.getTotalDistanceInMeters() : null,
												RecordActivityController.this.recordedActivity != null ? RecordActivityController.this.recordedActivity.getAverageSpeedInMetersPerHour() : null,
												RecordActivityController.this.recordedActivity != null ? RecordActivityController.this.recordedActivity.getEquipmentId() : null,
												RecordActivityController.this.recordedActivity != null ? RecordActivityController.this.recordedActivity.getRecordedDurationInMS() : null);
									}
								}
							});
					// The listener is told after startRecording returns rather than in its
					// callback, so the host gets the recorder state even when the start then
					// fails.
					if (RecordActivityController.this.listener != null) {
						RecordActivityController.this.gpsRecorder.getCurrentState()
								.then(state -> RecordActivityController.this.listener.handleSwitchToRecordingState(state));
					}
				} else if (RecordActivityController.this.currentState == State.RECORDING) {
					// Pausing needs no callback, so the state, icon and clear background change
					// straight away.
					RecordActivityController.this.gpsRecorder.pauseRecording();
					RecordActivityController.this.lastState = RecordActivityController.this.currentState;
					RecordActivityController.this.currentState = State.RECORDING_PAUSED;
					RecordActivityController.this.view.collapsedPlayPauseButton().setImage(RecordActivityController.this.genericBitmapRepository.getOrCreateRecordActivityPaused());
					RecordActivityController.this.view.collapsedLabelButton().setBackgroundColor(Color.CLEAR);
					RecordActivityController.this.analyticsManager.logRecordMyRide(
							"recordMyRideCollapsedPlayPauseButton",
							mapBundleId,
							mapId,
							RecordActivityController.this.recordedActivity != null ? RecordActivityController.this.recordedActivity.getId() : null,
							RecordActivityController.this.currentState.toString(),
							RecordActivityController.this.recordedActivity != null ? RecordActivityController.this.recordedActivity.getTotalDistanceInMeters() : null,
							RecordActivityController.this.recordedActivity != null ? RecordActivityController.this.recordedActivity.getAverageSpeedInMetersPerHour() : null,
							RecordActivityController.this.recordedActivity != null ? RecordActivityController.this.recordedActivity.getEquipmentId() : null,
							RecordActivityController.this.recordedActivity != null ? RecordActivityController.this.recordedActivity.getRecordedDurationInMS() : null);
				} else {
					// Every other state, RECORDING_PAUSED and also COLLAPSED, resumes; the
					// observer is subscribed first so the live refresh restarts once the recorder
					// reports recording.
					if (!RecordActivityController.this.gpsRecorderStateObserverSubscribed) {
						RecordActivityController.this.gpsRecorder.observe().subscribe(RecordActivityController.this.gpsRecorderStateObserver);
					}
					RecordActivityController.this.gpsRecorder.resumeRecording(
							settingsManager.getRecordActivityGPSAccuracy(),
							new GPSRecorder.StartGPSRecorderCallback() {
								@Override
								public void handleDone(boolean succeeded) {
									if (succeeded) {
										RecordActivityController.this.lastState = RecordActivityController.this.currentState;
										RecordActivityController.this.currentState = State.RECORDING;
										RecordActivityController.this.view.collapsedPlayPauseButton().setImage(RecordActivityController.this.genericBitmapRepository.getOrCreateRecordActivityRecording());
										RecordActivityController.this.view.collapsedLabelButton().setBackgroundColor(Color.RED);
										RecordActivityController.this.analyticsManager.logRecordMyRide(
												"recordMyRideCollapsedPlayPauseButton",
												mapBundleId,
												mapId,
												RecordActivityController.this.recordedActivity != null ? RecordActivityController.this.recordedActivity.getId() : null,
												RecordActivityController.this.currentState.toString(),
												RecordActivityController.this.recordedActivity != null ? RecordActivityController.this.recordedActivity.getTotalDistanceInMeters() : null,
												RecordActivityController.this.recordedActivity != null ? RecordActivityController.this.recordedActivity.getAverageSpeedInMetersPerHour() : null,
												RecordActivityController.this.recordedActivity != null ? RecordActivityController.this.recordedActivity.getEquipmentId() : null,
												RecordActivityController.this.recordedActivity != null ? RecordActivityController.this.recordedActivity.getRecordedDurationInMS() : null);
									}
								}
							});
				}
			}
		});

		// Collapse steps one level back rather than always folding; see collapseUI. The analytics
		// event logs the state after that step.
		this.view.collapseButton().setClickListener(new ButtonControl.OnClickListener() {
			@Override
			public void onClick(ButtonControl button) {
				collapseUI();
				RecordActivityController.this.analyticsManager.logRecordMyRide(
						"recordMyRideCollapseButton",
						mapBundleId,
						mapId,
						RecordActivityController.this.recordedActivity != null ? RecordActivityController.this.recordedActivity.getId() : null,
						RecordActivityController.this.currentState.toString(),
						RecordActivityController.this.recordedActivity != null ? RecordActivityController.this.recordedActivity.getTotalDistanceInMeters() : null,
						RecordActivityController.this.recordedActivity != null ? RecordActivityController.this.recordedActivity.getAverageSpeedInMetersPerHour() : null,
						RecordActivityController.this.recordedActivity != null ? RecordActivityController.this.recordedActivity.getEquipmentId() : null,
						RecordActivityController.this.recordedActivity != null ? RecordActivityController.this.recordedActivity.getRecordedDurationInMS() : null);
			}
		});

		// With neither export enabled the share button stays hidden and gets no handler; otherwise
		// handleShareButtonTouched picks the flow from the same two flags.
		if (!this.appConfig.isExportRecordedActivitiesToGPXAllowed() && !this.appConfig.isExportRecordedActivitiesToOtherUsers()) {
			this.view.shareButton().hide(false);
		} else {
			this.view.shareButton().setClickListener(new ButtonControl.OnClickListener() {
				@Override
				public void onClick(ButtonControl button) {
					RecordActivityController.this.handleShareButtonTouched();
				}
			});
			this.view.shareButton().show(false);
		}

		this.view.liveDistanceLabel().setText(this.resourceManager.getString(RecordActivityResources.LIVE_DISTANCE_LABEL));
		this.view.liveDurationLabel().setText(this.resourceManager.getString(RecordActivityResources.LIVE_DURATION_LABEL));
		this.view.liveSpeedLabel().setText(this.resourceManager.getString(RecordActivityResources.LIVE_SPEED_LABEL));
		this.view.liveAverageSpeedLabel().setText(this.resourceManager.getString(RecordActivityResources.LIVE_AVERAGE_SPEED_LABEL));
		// Speed and average speed labels appear only when the configuration enables speed; the
		// editable detail form follows the same flag for its average speed row, while the shared
		// layout always adds it.
		if (this.appConfig.isRecordActivityDisplaySpeed()) {
			this.view.liveAverageSpeedLabel().show(false);
			this.view.liveAverageSpeedValueLabel().show(false);
			this.view.liveSpeedLabel().show(false);
			this.view.liveSpeedValueLabel().show(false);
		} else {
			this.view.liveAverageSpeedLabel().hide(false);
			this.view.liveAverageSpeedValueLabel().hide(false);
			this.view.liveSpeedLabel().hide(false);
			this.view.liveSpeedValueLabel().hide(false);
		}
	}

	/**
	 * Picks the layout by the runtime type of recordedActivity; a null activity gets the editable
	 * layout.
	 */
	private void setupActivityDetailVSL() {
		if (this.recordedActivity instanceof SharedRecordedActivity) {
			setupActivityDetailVSLForSharedRecordedActivity();
		} else {
			setupActivityDetailVSLForRecordedActivity();
		}
	}

	/**
	 * Rebuilds the editable detail form from scratch. Name, equipment and comments are bound to
	 * recordedActivity through FormBinding, while start time, duration, accuracy, distance and
	 * speed are copied into label rows once, so they show the values at the moment the form was
	 * built. It runs again after returning from the equipment list.
	 */
	private void setupActivityDetailVSLForRecordedActivity() {
		unbindAllRows();
		this.view.activityDetailVSL().removeAllRows();
		this.bindings.clear();

		VSLTextInputRow nameRow = new VSLTextInputRow(this.tokenResolver, null, this.resourceManager,
				this.resourceManager.getString(RecordActivityResources.NAME_FIELD_LABEL),
				this.resourceManager.getString(RecordActivityResources.NAME_FIELD_PLACE_HOLDER));
		nameRow.setRowDividerVisible(false);
		// Binds the name row to the activity's name property, named by string.
		this.bindings.add(new FormBinding(nameRow, this.recordedActivity, "name"));
		this.view.activityDetailVSL().addRow(nameRow);

		VSLSectionRow detailSectionRow = new VSLSectionRow(this.resourceManager.getString(RecordActivityResources.DETAILS_TITLE), null, null);
		this.view.activityDetailVSL().addRow(detailSectionRow);

		VSLLabelRow startTimeRow = new VSLLabelRow<Long>(this.tokenResolver, null, this.resourceManager,
				this.resourceManager.getString(RecordActivityResources.START_TIME_LABEL), null, false, FormField.DataFormatType.DATE_TIME);
		// Label values fall back to zero when there is no activity.
		startTimeRow.setValue(this.recordedActivity != null ? this.recordedActivity.getStartTime() : 0L);
		this.view.activityDetailVSL().addRow(startTimeRow);

		VSLLabelRow durationRow = new VSLLabelRow<Long>(this.tokenResolver, null, this.resourceManager,
				this.resourceManager.getString(RecordActivityResources.DURATION_LABEL), null, false, FormField.DataFormatType.DURATION);
		durationRow.setValue(this.recordedActivity != null ? this.recordedActivity.getRecordedDurationInMS() : 0L);
		this.view.activityDetailVSL().addRow(durationRow);

		VSLLabelRow gpsAccuracyRow = new VSLLabelRow<String>(this.tokenResolver, null, this.resourceManager,
				this.resourceManager.getString(RecordActivityResources.GPS_ACCURACY_LABEL), null, false, null);
		// Accuracy is shown as a localized word: HIGH, MEDIUM and LOW map to their own texts,
		// ONLY_SIGNIFICANT_CHANGES to the very-low text, and a missing activity, missing accuracy
		// or any other value to the not-available text.
		String gpsAccuracyValue;
		if (this.recordedActivity != null && this.recordedActivity.getGPSAccuracy() != null) {
			switch (this.recordedActivity.getGPSAccuracy()) {
				case HIGH:
					gpsAccuracyValue = this.resourceManager.getString(RecordActivityResources.GPS_ACCURACY_HIGH);
					break;
				case MEDIUM:
					gpsAccuracyValue = this.resourceManager.getString(RecordActivityResources.GPS_ACCURACY_MEDIUM);
					break;
				case LOW:
					gpsAccuracyValue = this.resourceManager.getString(RecordActivityResources.GPS_ACCURACY_LOW);
					break;
				case ONLY_SIGNIFICANT_CHANGES:
					gpsAccuracyValue = this.resourceManager.getString(RecordActivityResources.GPS_ACCURACY_VERY_LOW);
					break;
				default:
					gpsAccuracyValue = this.resourceManager.getString(RecordActivityResources.GPS_ACCURACY_NOT_AVAILABLE);
					break;
			}
		} else {
			gpsAccuracyValue = this.resourceManager.getString(RecordActivityResources.GPS_ACCURACY_NOT_AVAILABLE);
		}
		gpsAccuracyRow.setValue(gpsAccuracyValue);
		this.view.activityDetailVSL().addRow(gpsAccuracyRow);

		VSLLabelRow distanceRow = new VSLLabelRow<Double>(this.tokenResolver, null, this.resourceManager,
				this.resourceManager.getString(RecordActivityResources.DISTANCE_LABEL), null, false, FormField.DataFormatType.DISTANCE);
		distanceRow.setValue(this.recordedActivity != null ? this.recordedActivity.getTotalDistanceInMeters() : 0.0);
		this.view.activityDetailVSL().addRow(distanceRow);

		if (this.appConfig.isRecordActivityDisplaySpeed()) {
			VSLLabelRow speedRow = new VSLLabelRow<Double>(this.tokenResolver, null, this.resourceManager,
					this.resourceManager.getString(RecordActivityResources.AVERAGE_SPEED_LABEL), null, false, FormField.DataFormatType.SPEED);
			speedRow.setValue(this.recordedActivity != null ? this.recordedActivity.getAverageSpeedInMetersPerHour() : 0.0);
			this.view.activityDetailVSL().addRow(speedRow);
		}

		final VSLSingleSelectorRow equipmentRow =
				new VSLSingleSelectorRow<String, Equipment>(this.tokenResolver, null, this.resourceManager,
						this.resourceManager.getString(RecordActivityResources.EQUIPMENT_LABEL));
		// A null equipment list leaves the selector with no choices.
		if (this.equipments != null) {
			for (Equipment equipment : this.equipments) {
				equipmentRow.addPossibleValue(equipment);
			}
		}
		// Three converters connect the row to the model: a choice is shown by its localized name,
		// stored as its id, and a stored id is turned back into a name by searching the equipment
		// list.
		equipmentRow.setPossibleValueToDisplayValueConverter(new VSLSelectorRow.ValueConverter<Equipment, String>() {
			@Override
			public String toValue(Equipment value) {
				return RecordActivityController.this.resourceManager.getString(value.getName());
			}
		});
		equipmentRow.setPossibleValueToValueConverter(new VSLSelectorRow.ValueConverter<Equipment, String>() {
			@Override
			public String toValue(Equipment value) {
				return value.getId();
			}
		});
		equipmentRow.setValueToDisplayValueConverter(new VSLSelectorRow.ValueConverter<String, String>() {
			@Override
			public String toValue(String value) {
				if (RecordActivityController.this.equipments != null) {
					for (Equipment equipment : RecordActivityController.this.equipments) {
						if (ObjectUtils.areValuesEqual(equipment.getId(), value)) {
							return RecordActivityController.this.resourceManager.getString(equipment.getName());
						}
					}
				}
				// No match, for instance a default equipment id absent from the user's list, gives
				// a null display value.
				return null;
			}
		});
		// The add button opens the equipment list; on return, equipment is reloaded and the whole
		// form rebuilt so the new item appears as a choice. A reload failure keeps the old form
		// and shows an alert.
		equipmentRow.initiateAddButton(new VSLSingleSelectorRow.AddButtonListener() {
			@Override
			public void handleDone() {
				RecordActivityController.this.navigationManager.navigateToEquipmentList(new NavigationManager.NavigationManagerCallback<Void>() {
					@Override
					public void handleNavigateBack(Void result) {
						RecordActivityController.this.equipmentService.loadEquipments(RecordActivityController.this.authenticationManager.getAuthenticatedUser(), new BaseOndagoAPIService.ReadCallback<List<Equipment>>() {
							@Override
							public void handleSuccess(List<Equipment> equipments) {
								RecordActivityController.this.view.loadingIndicator().hide(true);
								RecordActivityController.this.equipments = equipments;
								setupActivityDetailVSLForRecordedActivity();
							}

							@Override
							public void handleFailure(OndagoError e) {
								RecordActivityController.this.view.loadingIndicator().hide(true);
								RecordActivityController.this.view.errorAlert().show(
										RecordActivityController.this.resourceManager.getString(RecordActivityResources.ERROR_UNABLE_TO_LOAD_EQUIPMENT_TITLE),
										RecordActivityController.this.resourceManager.getString(RecordActivityResources.ERROR_UNABLE_TO_LOAD_EQUIPMENT_MESSAGE));
							}
						});
					}
				});
			}
		});
		// The selector is bound to the activity's equipmentId property, so a choice stores the
		// equipment id.
		this.bindings.add(new FormBinding(equipmentRow, this.recordedActivity, "equipmentId"));
		this.view.activityDetailVSL().addRow(equipmentRow);

		VSLImageGalleryRow imageGalleryRow = new VSLImageGalleryRow(this.tokenResolver, null, this.resourceManager, null, true, true, null, null);
		this.view.activityDetailVSL().addRow(imageGalleryRow);
		// The helper is built with the current user's UID, so this layout needs a signed-in user
		// at the time it is built.
		this.photoControllerHelper = new MediaServicePhotoControllerHelper(
				this.mediaService,
				this.cameraManager,
				this.alertManager,
				this.resourceManager,
				this.networkManager,
				this.authenticationManager.getAuthenticatedUser().getUID(),
				imageGalleryRow,
				new MediaServicePhotoControllerHelper.MediaPhotoControllerHelperDelegate() {
					@Override
					public String getFirebaseMediaPath() {
						// A photo can be added before the activity has an id, so one is generated
						// on first demand and set on the activity; its photos then live under
						// /users/<uid>/recordedActivities/<id>.
						if (RecordActivityController.this.recordedActivity.getId() == null) {
							RecordActivityController.this.recordedActivity.setId(UUID.randomUUID().toString());
						}
						return "/users/"
								+ RecordActivityController.this.authenticationManager.getAuthenticatedUser().getUID()
								+ "/recordedActivities/"
								+ RecordActivityController.this.recordedActivity.getId();
					}
				},
				this.bitmapFactory,
				this.asyncManager
		);
		imageGalleryRow.setHelper(this.photoControllerHelper);
		// Photos are loaded only when there is an activity to look them up for.
		if (this.recordedActivity != null) {
			this.photoControllerHelper.loadPhotos();
		}
		// The email button appears only when the feature is on and a button title is configured;
		// it sends the gallery's loaded photos.
		if (this.appConfig.isShareRecordedActivityPhotosByEmailActivated()
				&& this.appConfig.getShareRecordedActivityPhotosByEmailActionButtonTitle() != null) {
			imageGalleryRow.setRowDividerVisible(false);
			VSLButtonRow buttonRow = new VSLButtonRow(this.resourceManager.getString(this.appConfig.getShareRecordedActivityPhotosByEmailActionButtonTitle()));
			buttonRow.setClickListener(new VSLButtonRow.OnClickListener() {
				@Override
				public void handleClick() {
					sharePhotosViaEmail();
				}
			});
			this.view.activityDetailVSL().addRow(buttonRow);
		}

		VSLMultilineTextInputRow commentsRow = new VSLMultilineTextInputRow(this.tokenResolver, null, this.resourceManager,
				this.resourceManager.getString(RecordActivityResources.COMMENT_LABEL), 10, null);
		this.bindings.add(new FormBinding(commentsRow, this.recordedActivity, "comments"));
		this.view.activityDetailVSL().addRow(commentsRow);

		// Binding happens once all rows are added, once per build.
		bindAllRows();
	}

	/**
	 * Read-only layout for another user's activity: each value is a label row, only the name keeps
	 * a binding, and equipment is shown by the name stored on the shared activity rather than from
	 * the viewer's own list.
	 */
	private void setupActivityDetailVSLForSharedRecordedActivity() {
		unbindAllRows();
		this.view.activityDetailVSL().removeAllRows();
		this.bindings.clear();

		VSLLabelRow nameRow = new VSLLabelRow<String>(this.tokenResolver, null, this.resourceManager,
				this.resourceManager.getString(RecordActivityResources.NAME_FIELD_LABEL),
				this.resourceManager.getString(RecordActivityResources.NAME_FIELD_PLACE_HOLDER),
				false, FormField.DataFormatType.NORMAL);
		nameRow.setRowDividerVisible(false);
		this.bindings.add(new FormBinding(nameRow, this.recordedActivity, "name"));
		this.view.activityDetailVSL().addRow(nameRow);

		VSLSectionRow detailSectionRow = new VSLSectionRow(this.resourceManager.getString(RecordActivityResources.DETAILS_TITLE), null, null);
		this.view.activityDetailVSL().addRow(detailSectionRow);

		VSLLabelRow startTimeRow = new VSLLabelRow<Long>(this.tokenResolver, null, this.resourceManager,
				this.resourceManager.getString(RecordActivityResources.START_TIME_LABEL), null, false, FormField.DataFormatType.DATE_TIME);
		startTimeRow.setValue(this.recordedActivity != null ? this.recordedActivity.getStartTime() : 0L);
		this.view.activityDetailVSL().addRow(startTimeRow);

		VSLLabelRow durationRow = new VSLLabelRow<Long>(this.tokenResolver, null, this.resourceManager,
				this.resourceManager.getString(RecordActivityResources.DURATION_LABEL), null, false, FormField.DataFormatType.DURATION);
		durationRow.setValue(this.recordedActivity != null ? this.recordedActivity.getRecordedDurationInMS() : 0L);
		this.view.activityDetailVSL().addRow(durationRow);

		VSLLabelRow gpsAccuracyRow = new VSLLabelRow<String>(this.tokenResolver, null, this.resourceManager,
				this.resourceManager.getString(RecordActivityResources.GPS_ACCURACY_LABEL), null, false, null);
		String gpsAccuracyValue;
		if (this.recordedActivity != null && this.recordedActivity.getGPSAccuracy() != null) {
			switch (this.recordedActivity.getGPSAccuracy()) {
				case HIGH:
					gpsAccuracyValue = this.resourceManager.getString(RecordActivityResources.GPS_ACCURACY_HIGH);
					break;
				case MEDIUM:
					gpsAccuracyValue = this.resourceManager.getString(RecordActivityResources.GPS_ACCURACY_MEDIUM);
					break;
				case LOW:
					gpsAccuracyValue = this.resourceManager.getString(RecordActivityResources.GPS_ACCURACY_LOW);
					break;
				case ONLY_SIGNIFICANT_CHANGES:
					gpsAccuracyValue = this.resourceManager.getString(RecordActivityResources.GPS_ACCURACY_VERY_LOW);
					break;
				default:
					gpsAccuracyValue = this.resourceManager.getString(RecordActivityResources.GPS_ACCURACY_NOT_AVAILABLE);
					break;
			}
		} else {
			gpsAccuracyValue = this.resourceManager.getString(RecordActivityResources.GPS_ACCURACY_NOT_AVAILABLE);
		}
		gpsAccuracyRow.setValue(gpsAccuracyValue);
		this.view.activityDetailVSL().addRow(gpsAccuracyRow);

		VSLLabelRow distanceRow = new VSLLabelRow<Double>(this.tokenResolver, null, this.resourceManager,
				this.resourceManager.getString(RecordActivityResources.DISTANCE_LABEL), null, false, FormField.DataFormatType.DISTANCE);
		distanceRow.setValue(this.recordedActivity != null ? this.recordedActivity.getTotalDistanceInMeters() : 0.0);
		this.view.activityDetailVSL().addRow(distanceRow);

		// Unlike the editable form, average speed is shown here regardless of the speed setting.
		VSLLabelRow speedRow = new VSLLabelRow<Double>(this.tokenResolver, null, this.resourceManager,
				this.resourceManager.getString(RecordActivityResources.AVERAGE_SPEED_LABEL), null, false, FormField.DataFormatType.SPEED);
		speedRow.setValue(this.recordedActivity != null ? this.recordedActivity.getAverageSpeedInMetersPerHour() : 0.0);
		this.view.activityDetailVSL().addRow(speedRow);

		// The cast holds because setupActivityDetailVSL routes only SharedRecordedActivity
		// instances here; with no equipment name the row is left out.
		MultiValue<String> equipmentNameMV = ((SharedRecordedActivity) this.recordedActivity).getEquipmentName();
		if (equipmentNameMV != null) {
			VSLLabelRow equipmentNameRow = new VSLLabelRow<String>(this.tokenResolver, null, this.resourceManager,
					this.resourceManager.getString(RecordActivityResources.EQUIPMENT_LABEL), null, false, FormField.DataFormatType.NORMAL);
			equipmentNameRow.setValue(this.resourceManager.getString(equipmentNameMV));
			this.view.activityDetailVSL().addRow(equipmentNameRow);
		}

		VSLImageGalleryRow imageGalleryRow = new VSLImageGalleryRow(this.tokenResolver, null, this.resourceManager, null, false, false, null, null);
		this.view.activityDetailVSL().addRow(imageGalleryRow);
		// The viewer may be signed out, in which case the UID is passed as null; photos are looked
		// up under /sharedRecordedActivities/<id>.
		this.photoControllerHelper = new MediaServicePhotoControllerHelper(
				this.mediaService,
				this.cameraManager,
				this.alertManager,
				this.resourceManager,
				this.networkManager,
				this.authenticationManager.getAuthenticatedUser() != null ? this.authenticationManager.getAuthenticatedUser().getUID() : null,
				imageGalleryRow,
				new MediaServicePhotoControllerHelper.MediaPhotoControllerHelperDelegate() {
					@Override
					public String getFirebaseMediaPath() {
						if (RecordActivityController.this.recordedActivity.getId() == null) {
							RecordActivityController.this.recordedActivity.setId(UUID.randomUUID().toString());
						}
						return "/sharedRecordedActivities/" + RecordActivityController.this.recordedActivity.getId();
					}
				},
				null,
				this.asyncManager
		);
		imageGalleryRow.setHelper(this.photoControllerHelper);
		if (this.recordedActivity != null) {
			this.photoControllerHelper.loadPhotos();
		}

		VSLLabelRow commentRow = new VSLLabelRow<String>(this.tokenResolver, null, this.resourceManager,
				this.resourceManager.getString(RecordActivityResources.COMMENT_LABEL), null, false, FormField.DataFormatType.NORMAL);
		// Comments are copied into a label and not bound.
		commentRow.setValue(this.recordedActivity.getComments());
		this.view.activityDetailVSL().addRow(commentRow);

		bindAllRows();
	}

	/**
	 * Maps the recorder's saved state onto the panel. Without a pending state the user's sign-in
	 * status decides between ready and sign-in; with one, the recorder is initialized and its
	 * current state picked. Paused is tested before recording, so a paused recorder stays paused
	 * instead of being resumed.
	 */
	public void switchToStateBasedOnGPSRecorderState() {
		this.gpsRecorder.hasPendingState().then(hasPendingState -> {
			if (!hasPendingState) {
				if (this.authenticationManager.isUserAuthenticated()) {
					this.switchToReadyToRecordState();
				} else {
					this.switchToSignInState();
				}
			} else {
				this.gpsRecorder.initialize();
				this.gpsRecorder.getCurrentState()
						.then(gpsRecorderState -> {
							// A missing or not-started recorder state counts as ready.
							if (gpsRecorderState == null) {
								this.switchToReadyToRecordState();
							} else if (gpsRecorderState.isNotStarted()) {
								this.switchToReadyToRecordState();
							} else if (gpsRecorderState.isPaused()) {
								this.switchToRecordingPausedState();
								// No timer runs while paused, so the labels are filled once here.
								RecordActivityController.this.updateLiveFieldsFromGPSRecorder();
							} else if (gpsRecorderState.isRecording()) {
								this.switchToRecordingState(true);
							} else if (gpsRecorderState.isStopped()) {
								// A stopped recording opens the summary, which itself falls back
								// to sign-in when no user is signed in and the activity is not
								// shared.
								this.switchToViewActivitySummaryState();
							}
						});
			}
		});
	}

	/**
	 * Shows only the sign-in container and the close button, with dragging off, and notifies the
	 * host.
	 */
	private void switchToSignInState() {
		this.lastState = this.currentState;
		this.currentState = State.SIGN_IN;
		this.view.setAllowUserDrag(false);
		this.view.shareButton().hide(false);
		this.view.nameLabel().hide(false);
		this.view.loadingIndicator().hide(false);
		this.view.signInContainer().show(false);
		this.view.liveFieldsContainer().hide(false);
		this.view.activityDetailContainer().hide(false);
		this.view.collapsedContainer().hide(false);
		this.view.recordActivityInterface().setBackgroundColor(Color.WHITE);
		this.view.collapseButton().hide(false);
		this.view.minimizeButton().hide(false);
		this.view.closeButton().show(false);
		adjustCloseButtonTitle();
		if (this.listener != null) {
			this.listener.handleSwitchToSignInState();
		}
	}

	/**
	 * Resets the recorder and the expansion count for a fresh recording, subscribes to recorder
	 * updates and refreshes the labels from the reset recorder. With expansion allowed the full
	 * panel with start and settings buttons is shown; otherwise only the collapsed bar with the
	 * stopped icon.
	 */
	private void switchToReadyToRecordState() {
		this.lastState = this.currentState;
		this.currentState = State.READY_TO_RECORD;
		// The ready layout counts as one expansion, so a recording started from here can be folded
		// once by collapseUI.
		this.expendingCount = 1;
		this.gpsRecorder.resetRecording(false);
		this.gpsRecorder.observe().subscribe(this.gpsRecorderStateObserver);
		this.gpsRecorderStateObserverSubscribed = true;
		adjustCloseButtonTitle();
		updateLiveFieldsFromGPSRecorder();
		if (this.isExpandAllowed()) {
			this.view.setAllowUserDrag(false);
			this.view.signInContainer().hide(false);
			this.view.liveFieldsContainer().show(false);
			this.view.activityDetailContainer().hide(false);
			this.view.collapsedContainer().hide(false);
			this.view.recordActivityInterface().setBackgroundColor(Color.WHITE);
			this.view.minimizeButton().hide(false);
			this.view.closeButton().show(false);
			this.view.deleteButton().hide(false);
			this.view.collapseButton().hide(false);
			this.view.nameLabel().hide(false);
			this.view.settingsButton().show(false);
			this.view.startRecordingButton().show(false);
			this.view.stopButton().hide(false);
			this.view.resumeButton().hide(false);
			this.view.terminateButton().hide(false);
			this.view.detailsButton().hide(false);
			this.view.shareButton().hide(false);
		} else {
			// With expansion disallowed only the collapsed bar shows, with the stopped icon and no
			// red background.
			this.view.signInContainer().hide(false);
			this.view.liveFieldsContainer().hide(false);
			this.view.activityDetailContainer().hide(false);
			this.view.collapsedContainer().show(false);
			this.view.recordActivityInterface().setBackgroundColor(Color.CLEAR);
			this.view.collapseButton().hide(false);
			this.view.closeButton().hide(false);
			this.view.nameLabel().hide(false);
			this.view.shareButton().hide(false);
			this.view.collapsedPlayPauseButton().setImage(this.genericBitmapRepository.getOrCreateRecordActivityStopped());
			this.view.collapsedLabelButton().setBackgroundColor(Color.CLEAR);
		}
		// The host receives the recorder state asynchronously, after the layout is already set.
		if (this.listener != null) {
			this.gpsRecorder.getCurrentState().then(state -> this.listener.handleSwitchToReadyToRecordState(state));
		}
	}

	/**
	 * Enters RECORDING before the recorder confirms, so the layout switches at once. resume
	 * chooses between continuing the current recording and starting a new one; a failed resume
	 * falls back to paused and a failed start back to ready.
	 */
	private void switchToRecordingState(boolean resume) {
		this.lastState = this.currentState;
		this.currentState = State.RECORDING;
		this.view.setAllowUserDrag(false);
		this.view.signInContainer().hide(false);
		this.view.liveFieldsContainer().show(false);
		this.view.activityDetailContainer().hide(false);
		this.view.collapsedContainer().hide(false);
		this.view.recordActivityInterface().setBackgroundColor(Color.WHITE);
		this.view.minimizeButton().hide(false);
		this.view.closeButton().show(false);
		this.view.deleteButton().hide(false);
		this.view.collapseButton().show(false);
		this.view.nameLabel().hide(false);
		this.view.settingsButton().hide(true);
		this.view.startRecordingButton().hide(true);
		this.view.stopButton().show(true);
		this.view.resumeButton().hide(true);
		this.view.terminateButton().hide(true);
		this.view.detailsButton().hide(true);
		this.view.shareButton().hide(false);
		// Subscribes when the flag is clear, so a recording entered without the ready state still
		// drives the refresh timer.
		if (!this.gpsRecorderStateObserverSubscribed) {
			this.gpsRecorder.observe().subscribe(this.gpsRecorderStateObserver);
		}
		if (resume) {
			this.gpsRecorder.resumeRecording(
					settingsManager.getRecordActivityGPSAccuracy(),
					new GPSRecorder.StartGPSRecorderCallback() {
						@Override
						public void handleDone(boolean succeeded) {
							// A resume that fails returns to paused, the state the resume started
							// from.
							if (!succeeded) {
								switchToRecordingPausedState();
							} else {
								analyticsManager.logRecordMyRide(
										"recordMyRidePausedButton",
										mapBundleId,
										mapId,
										RecordActivityController.this.recordedActivity != null ? RecordActivityController.this.recordedActivity.getId() : null,
										RecordActivityController.this.currentState.toString(),
										RecordActivityController.this.recordedActivity != null ? RecordActivityController.this.recordedActivity.getTotalDistanceInMeters() : null,
										RecordActivityController.this.recordedActivity != null ? RecordActivityController.this.recordedActivity.getAverageSpeedInMetersPerHour() : null,
										RecordActivityController.this.recordedActivity != null ? RecordActivityController.this.recordedActivity.getEquipmentId() : null,
										RecordActivityController.this.recordedActivity != null ? RecordActivityController.this.recordedActivity.getRecordedDurationInMS() : null);
							}
						}
					});
		} else {
			this.gpsRecorder.startRecording(
					settingsManager.getRecordActivityGPSAccuracy(),
					new GPSRecorder.StartGPSRecorderCallback() {
						@Override
						public void handleDone(boolean succeeded) {
							// A start that fails returns to ready.
							if (!succeeded) {
								switchToReadyToRecordState();
							} else {
								// Distance, speed and duration are logged as null for a new start
								// because nothing has been recorded yet.
								analyticsManager.logRecordMyRide(
										"recordMyRidePlayButton",
										mapBundleId,
										mapId,
										RecordActivityController.this.recordedActivity != null ? RecordActivityController.this.recordedActivity.getId() : null,
										RecordActivityController.this.currentState.toString(),
										null,
										null,
										RecordActivityController.this.recordedActivity != null ? RecordActivityController.this.recordedActivity.getEquipmentId() : null,
										null);
							}
						}
					});
		}
		// Called after the state is set, so the close button reads as discard.
		adjustCloseButtonTitle();
		updateLiveFieldsFromGPSRecorder();
		if (this.listener != null) {
			this.gpsRecorder.getCurrentState().then(state -> RecordActivityController.this.listener.handleSwitchToRecordingState(state));
		}
	}

	/**
	 * Shows resume and terminate, pauses the recorder and logs. It is also reached from a failed
	 * resume, from collapseUI out of EDIT_ACTIVITY_DETAIL and when restoring a paused recorder, so
	 * pauseRecording can run on a recorder that is already paused.
	 */
	private void switchToRecordingPausedState() {
		this.lastState = this.currentState;
		this.currentState = State.RECORDING_PAUSED;
		this.view.hideKeyboard();
		this.view.setAllowUserDrag(false);
		this.view.signInContainer().hide(false);
		this.view.liveFieldsContainer().show(false);
		this.view.activityDetailContainer().hide(false);
		this.view.collapsedContainer().hide(false);
		this.view.recordActivityInterface().setBackgroundColor(Color.WHITE);
		this.view.minimizeButton().hide(false);
		this.view.closeButton().show(false);
		this.view.deleteButton().hide(false);
		this.view.collapseButton().show(false);
		this.view.nameLabel().hide(false);
		this.view.settingsButton().hide(true);
		this.view.startRecordingButton().hide(true);
		this.view.stopButton().hide(true);
		this.view.resumeButton().show(true);
		this.view.terminateButton().show(true);
		this.view.detailsButton().hide(true);
		this.view.shareButton().hide(false);
		adjustCloseButtonTitle();
		// pauseRecording runs after the layout is updated, and the analytics event records
		// RECORDING_PAUSED.
		this.gpsRecorder.pauseRecording();
		this.analyticsManager.logRecordMyRide(
				"recordMyRidePausedButton",
				this.mapBundleId,
				this.mapId,
				this.recordedActivity != null ? this.recordedActivity.getId() : null,
				this.currentState.toString(),
				this.recordedActivity != null ? this.recordedActivity.getTotalDistanceInMeters() : null,
				this.recordedActivity != null ? this.recordedActivity.getAverageSpeedInMetersPerHour() : null,
				this.recordedActivity != null ? this.recordedActivity.getEquipmentId() : null,
				this.recordedActivity != null ? this.recordedActivity.getRecordedDurationInMS() : null);
		if (this.listener != null) {
			this.gpsRecorder.getCurrentState().then(state -> this.listener.handleSwitchToRecordingPausedState(state));
		}
	}

	/**
	 * Opens the detail form in one of three modes chosen from the current state, then applies the
	 * common layout and fills the form. Without a signed-in user, and unless the activity is
	 * shared, it goes to sign-in instead.
	 */
	public void switchToEditActivityDetailState() {
		final AuthenticatedUser user = this.authenticationManager.getAuthenticatedUser();
		if ((user != null && !user.isAnonymous()) || this.sharedRecordedActivity) {
			// From a summary of an activity being updated, the form opens as an update with an
			// update button and dragging on.
			if (this.currentState == State.VIEW_ACTIVITY_SUMMARY_BEING_UPDATED) {
				this.lastState = this.currentState;
				this.currentState = State.UPDATE_ACTIVITY_DETAIL;
				this.view.setAllowUserDrag(true);
				this.view.collapseButton().hide(false);
				this.view.titleLabel().setText(this.resourceManager.getString(RecordActivityResources.DETAILS_TITLE));
				this.view.shareButton().hide(false);
				this.view.deleteButton().hide(false);
				if (this.recordedActivity instanceof SharedRecordedActivity) {
					this.view.saveButton().hide(false);
				} else {
					this.view.saveButton().setTitle(this.resourceManager.getString(RecordActivityResources.UPDATE_ACTIVITY_BUTTON));
					this.view.saveButton().show(false);
				}
			} else if (this.currentState == State.RECORDING_PAUSED) {
				// From a paused recording, the form opens to save a new activity, with dragging
				// off and collapse shown so collapseUI can step back to the paused recording.
				this.lastState = this.currentState;
				this.currentState = State.EDIT_ACTIVITY_DETAIL;
				this.view.setAllowUserDrag(false);
				this.view.collapseButton().show(false);
				this.view.titleLabel().setText(this.resourceManager.getString(RecordActivityResources.SAVE_ACTIVITY_TITLE));
				this.view.shareButton().hide(false);
				this.view.deleteButton().hide(false);
				if (this.recordedActivity instanceof SharedRecordedActivity) {
					this.view.saveButton().hide(false);
				} else {
					this.view.saveButton().setTitle(this.resourceManager.getString(RecordActivityResources.SAVE_ACTIVITY_BUTTON));
					this.view.saveButton().show(false);
				}
			} else if (this.currentState != State.EDIT_ACTIVITY_DETAIL) {
				// Any other state apart from EDIT_ACTIVITY_DETAIL opens the detail view with
				// delete shown, and share shown when an export is enabled. In EDIT_ACTIVITY_DETAIL
				// the state and mode buttons stay as they are and only the common layout and data
				// are refreshed.
				this.lastState = this.currentState;
				this.currentState = State.VIEW_ACTIVITY_DETAIL;
				this.view.setAllowUserDrag(true);
				this.view.collapseButton().hide(false);
				this.view.titleLabel().setText(this.resourceManager.getString(RecordActivityResources.DETAILS_TITLE));
				this.view.saveButton().hide(false);
				if (this.appConfig.isExportRecordedActivitiesToGPXAllowed() || this.appConfig.isExportRecordedActivitiesToOtherUsers()) {
					this.view.shareButton().show(false);
				}
				this.view.deleteButton().show(false);
			}
			// Layout common to all three modes: only the detail container shows, with the
			// recording buttons hidden.
			this.view.signInContainer().hide(false);
			this.view.liveFieldsContainer().hide(false);
			this.view.activityDetailContainer().show(false);
			this.view.collapsedContainer().hide(false);
			this.view.recordActivityInterface().setBackgroundColor(Color.WHITE);
			this.view.minimizeButton().hide(false);
			this.view.closeButton().show(false);
			this.view.titleLabel().show(false);
			this.view.nameLabel().hide(false);
			this.view.settingsButton().hide(true);
			this.view.startRecordingButton().hide(true);
			this.view.stopButton().hide(true);
			this.view.resumeButton().hide(true);
			this.view.terminateButton().hide(true);
			this.view.detailsButton().hide(true);
			adjustCloseButtonTitle();
			// An existing activity is merged with the recorder state; a new recording has no
			// activity yet, so one is built from the recorder state.
			if (this.recordedActivity != null) {
				prepareUIFromRecordedActivity();
			} else {
				prepareUIFromGPSRecorderState();
			}
			if (this.listener != null) {
				this.listener.handleSwitchToEditActivityDetailState();
			}
		} else {
			this.switchToSignInState();
		}
	}

	/**
	 * Turns a view of a stored activity into an update once the activity reports a change. It does
	 * nothing in any state except VIEW_ACTIVITY_DETAIL, so further changes do not run it again.
	 */
	public void switchToReEditActivityDetailState() {
		if (this.currentState == State.VIEW_ACTIVITY_DETAIL) {
			this.lastState = this.currentState;
			this.currentState = State.UPDATE_ACTIVITY_DETAIL;
			// For a shared activity save stays hidden and delete is shown; for the user's own
			// activity the update button appears instead.
			if (this.recordedActivity instanceof SharedRecordedActivity) {
				this.view.saveButton().hide(false);
				this.view.deleteButton().show(false);
			} else {
				this.view.saveButton().setTitle(this.resourceManager.getString(RecordActivityResources.UPDATE_ACTIVITY_BUTTON));
				this.view.saveButton().show(false);
				this.view.deleteButton().hide(false);
			}
			this.view.shareButton().hide(false);
			adjustCloseButtonTitle();
		}
	}

	/**
	 * Shows the finished activity in the live-field area. Coming from UPDATE_ACTIVITY_DETAIL gives
	 * the being-updated summary without minimize; anything else gives the plain summary. The
	 * recorder observer is removed, the timer stopped and the expansion count reset.
	 */
	public void switchToViewActivitySummaryState() {
		final AuthenticatedUser user = this.authenticationManager.getAuthenticatedUser();
		if ((user != null && !user.isAnonymous()) || this.sharedRecordedActivity) {
			this.keepTrace = false;
			this.lastState = this.currentState;
			// lastState has just been set, so this tests the state being left.
			if (this.lastState == State.UPDATE_ACTIVITY_DETAIL) {
				this.currentState = State.VIEW_ACTIVITY_SUMMARY_BEING_UPDATED;
				this.view.minimizeButton().hide(false);
			} else {
				this.currentState = State.VIEW_ACTIVITY_SUMMARY;
				this.view.minimizeButton().show(false);
			}
			// The summary counts as no expansion.
			this.expendingCount = 0;
			this.gpsRecorder.observe().unsubscribe(this.gpsRecorderStateObserver);
			this.gpsRecorderStateObserverSubscribed = false;
			// The state is already a summary state here, so stopping the timer does not refresh
			// the labels from the recorder, which would overwrite the activity's stored figures.
			stopUpdatingLiveFields();
			this.view.hideKeyboard();
			this.view.setAllowUserDrag(true);
			this.view.signInContainer().hide(false);
			this.view.liveFieldsContainer().show(false);
			this.view.activityDetailContainer().hide(false);
			this.view.collapsedContainer().hide(false);
			this.view.recordActivityInterface().setBackgroundColor(Color.WHITE);
			this.view.closeButton().show(false);
			this.view.deleteButton().hide(false);
			this.view.collapseButton().hide(false);
			this.view.nameLabel().show(false);
			this.view.settingsButton().hide(true);
			this.view.startRecordingButton().hide(true);
			this.view.stopButton().hide(true);
			this.view.resumeButton().hide(true);
			this.view.terminateButton().hide(true);
			this.view.detailsButton().show(true);
			this.view.shareButton().hide(true);
			if (this.recordedActivity instanceof SharedRecordedActivity) {
				this.view.saveButton().hide(false);
			} else {
				this.view.saveButton().show(false);
			}
			adjustCloseButtonTitle();
			// In VIEW_ACTIVITY_SUMMARY this fills the labels from the activity; in the
			// being-updated summary it changes nothing, so the labels keep what they showed.
			prepareUIFromRecordedActivity();
			if (this.listener != null) {
				this.listener.handleSwitchToViewActivitySummaryState();
			}
		} else {
			this.switchToSignInState();
		}
	}

	/**
	 * Closes the panel. Leaving a state that is being edited resets the recorder and drops the
	 * recording; silently skips the host's close callback. The close is logged only when the panel
	 * was not already closed, and the logged state is always CLOSED.
	 */
	public void switchToClosedActivity(boolean silently) {
		this.view.hideKeyboard();
		// Tested before currentState is overwritten, so it judges the state being left.
		if (!isNotBeingEdited()) {
			this.gpsRecorder.resetRecording(true);
		}
		this.lastState = this.currentState;
		this.currentState = State.CLOSED;
		if (this.listener != null) {
			if (!silently) {
				this.listener.handleClose();
			}
		}
		// Avoids logging a close for a panel that was already closed.
		if (!this.lastState.equals(State.CLOSED)) {
			this.analyticsManager.logRecordMyRide(
					"recordMyRideClosed",
					this.mapBundleId,
					this.mapId,
					this.recordedActivity != null ? this.recordedActivity.getId() : null,
					this.currentState.toString(),
					this.recordedActivity != null ? this.recordedActivity.getTotalDistanceInMeters() : null,
					this.recordedActivity != null ? this.recordedActivity.getAverageSpeedInMetersPerHour() : null,
					this.recordedActivity != null ? this.recordedActivity.getEquipmentId() : null,
					this.recordedActivity != null ? this.recordedActivity.getRecordedDurationInMS() : null);
		}
	}

	/**
	 * Closes and tells the host.
	 */
	public void switchToClosedActivity() {
		this.switchToClosedActivity(false);
	}

	/**
	 * Host reports that the user dismissed the panel. Unless keepTrace is set, the panel is marked
	 * closed and the host is asked to remove the trace; with keepTrace nothing changes.
	 */
	public void userClosedPanel() {
		if (!this.keepTrace) {
			this.lastState = this.currentState;
			this.currentState = State.CLOSED;
			if (this.listener != null) {
				this.listener.removeTraceOnTheMap();
			}
		}
	}

	/**
	 * Re-shows the panel for the state it already holds and reports the expansion to the host.
	 * Detail states are re-entered through switchToEditActivityDetailState; CLOSED folds to the
	 * collapsed bar and reports a collapse. COLLAPSED has no branch and is left as it is.
	 */
	public void restoreUI() {
		if (this.currentState.equals(State.EDIT_ACTIVITY_DETAIL) || this.currentState.equals(State.UPDATE_ACTIVITY_DETAIL) || this.currentState.equals(State.VIEW_ACTIVITY_DETAIL)) {
			// The detail states start with a count of two. Example: UPDATE_ACTIVITY_DETAIL steps
			// to VIEW_ACTIVITY_SUMMARY_BEING_UPDATED and the first branch of
			// switchToEditActivityDetailState brings it back, rebuilding layout and data;
			// VIEW_ACTIVITY_DETAIL steps to VIEW_ACTIVITY_SUMMARY and returns through the third
			// branch.
			this.expendingCount = 2;
			// step back to the previous state so that switchToEditActivityDetailState re-enters the detail state
			if (this.currentState == State.EDIT_ACTIVITY_DETAIL) {
				this.currentState = State.RECORDING_PAUSED;
			} else if (this.currentState == State.UPDATE_ACTIVITY_DETAIL) {
				this.currentState = State.VIEW_ACTIVITY_SUMMARY_BEING_UPDATED;
			} else {
				this.currentState = State.VIEW_ACTIVITY_SUMMARY;
			}
			switchToEditActivityDetailState();
		} else if (this.currentState.equals(State.VIEW_ACTIVITY_SUMMARY_BEING_UPDATED) || this.currentState.equals(State.VIEW_ACTIVITY_SUMMARY)) {
			// Summary states get back their live-field layout and a collapse button.
			this.view.closeButton().show(false);
			this.view.nameLabel().show(false);
			this.view.signInContainer().hide(false);
			this.view.liveFieldsContainer().show(false);
			this.view.activityDetailContainer().hide(false);
			this.view.collapsedContainer().hide(false);
			this.view.recordActivityInterface().setBackgroundColor(Color.WHITE);
			this.view.collapseButton().show(false);
			if (this.listener != null) {
				this.expendingCount++;
				this.listener.handleExpand();
			}
		} else if (this.currentState.equals(State.RECORDING_PAUSED)) {
			this.view.hideKeyboard();
			this.view.setAllowUserDrag(false);
			this.view.signInContainer().hide(false);
			this.view.liveFieldsContainer().show(false);
			this.view.activityDetailContainer().hide(false);
			this.view.collapsedContainer().hide(false);
			this.view.recordActivityInterface().setBackgroundColor(Color.WHITE);
			this.view.minimizeButton().hide(false);
			this.view.closeButton().show(false);
			this.view.deleteButton().hide(false);
			this.view.collapseButton().show(false);
			this.view.nameLabel().hide(false);
			this.view.settingsButton().hide(true);
			this.view.startRecordingButton().hide(true);
			this.view.stopButton().hide(true);
			this.view.resumeButton().show(true);
			this.view.terminateButton().show(true);
			this.view.detailsButton().hide(true);
			this.view.shareButton().hide(false);
			adjustCloseButtonTitle();
			if (this.listener != null) {
				this.expendingCount++;
				this.listener.handleExpand();
			}
		} else if (this.currentState.equals(State.RECORDING)) {
			this.view.setAllowUserDrag(false);
			this.view.signInContainer().hide(false);
			this.view.liveFieldsContainer().show(false);
			this.view.activityDetailContainer().hide(false);
			this.view.collapsedContainer().hide(false);
			this.view.recordActivityInterface().setBackgroundColor(Color.WHITE);
			this.view.minimizeButton().hide(false);
			this.view.closeButton().show(false);
			this.view.deleteButton().hide(false);
			this.view.collapseButton().show(false);
			this.view.nameLabel().hide(false);
			this.view.settingsButton().hide(true);
			this.view.startRecordingButton().hide(true);
			this.view.stopButton().show(true);
			this.view.resumeButton().hide(true);
			this.view.terminateButton().hide(true);
			this.view.detailsButton().hide(true);
			this.view.shareButton().hide(false);
			if (this.listener != null) {
				this.expendingCount++;
				this.listener.handleExpand();
			}
		} else if (this.currentState.equals(State.READY_TO_RECORD)) {
			this.view.closeButton().show(false);
			this.view.nameLabel().show(false);
			this.view.signInContainer().hide(false);
			this.view.liveFieldsContainer().show(false);
			this.view.activityDetailContainer().hide(false);
			this.view.collapsedContainer().hide(false);
			this.view.recordActivityInterface().setBackgroundColor(Color.WHITE);
			// The full ready layout is redrawn only when the previous state was CLOSED; the name
			// label is then hidden again.
			if (this.lastState.equals(State.CLOSED)) {
				this.view.setAllowUserDrag(false);
				this.view.minimizeButton().hide(false);
				this.view.deleteButton().hide(false);
				this.view.collapseButton().hide(false);
				this.view.nameLabel().hide(false);
				this.view.settingsButton().show(false);
				this.view.startRecordingButton().show(false);
				this.view.stopButton().hide(false);
				this.view.resumeButton().hide(false);
				this.view.terminateButton().hide(false);
				this.view.detailsButton().hide(false);
				this.view.shareButton().hide(false);
			}
			if (this.listener != null) {
				this.expendingCount++;
				this.listener.handleExpand();
			}
		} else if (this.currentState.equals(State.CLOSED)) {
			// A closed panel comes back as the collapsed bar and counts as a collapse.
			this.view.signInContainer().hide(false);
			this.view.liveFieldsContainer().hide(false);
			this.view.activityDetailContainer().hide(false);
			this.view.collapsedContainer().show(false);
			this.view.recordActivityInterface().setBackgroundColor(Color.CLEAR);
			this.view.collapseButton().hide(false);
			this.view.closeButton().hide(false);
			this.view.nameLabel().hide(false);
			if (this.listener != null) {
				this.expendingCount--;
				this.listener.handleCollapse();
			}
		} else if (this.currentState.equals(State.SIGN_IN)) {
			this.view.closeButton().show(false);
			this.view.nameLabel().show(false);
			this.view.shareButton().hide(false);
			this.view.signInContainer().show(false);
			this.view.liveFieldsContainer().hide(false);
			this.view.activityDetailContainer().hide(false);
			this.view.collapsedContainer().hide(false);
			this.view.recordActivityInterface().setBackgroundColor(Color.WHITE);
			if (this.listener != null) {
				this.expendingCount++;
				this.listener.handleExpand();
			}
		}
	}

	/**
	 * Steps the panel back one level and returns whether it did so. Editing a new activity goes
	 * back to paused, a detail view or update goes back to the summary, ready and sign-in close
	 * the panel, and other states fold into COLLAPSED while the expansion count is above zero.
	 * false means nothing changed and leaves the next step to the caller.
	 */
	public boolean collapseUI() {
		boolean done = true;
		if (State.EDIT_ACTIVITY_DETAIL.equals(this.currentState)) {
			this.switchToRecordingPausedState();
		} else if (State.VIEW_ACTIVITY_DETAIL.equals(this.currentState) || State.UPDATE_ACTIVITY_DETAIL.equals(this.currentState)) {
			this.switchToViewActivitySummaryState();
		} else if (!State.READY_TO_RECORD.equals(this.currentState) && !State.SIGN_IN.equals(this.currentState)) {
			// CLOSED, or a count of zero, cannot fold further.
			if (this.expendingCount > 0 && this.currentState != State.CLOSED) {
				this.lastState = this.currentState;
				this.currentState = State.COLLAPSED;
				this.view.signInContainer().hide(false);
				this.view.liveFieldsContainer().hide(false);
				this.view.activityDetailContainer().hide(false);
				this.view.collapsedContainer().show(false);
				this.view.recordActivityInterface().setBackgroundColor(Color.CLEAR);
				this.view.collapseButton().hide(false);
				this.view.closeButton().hide(false);
				this.view.nameLabel().hide(false);
				if (this.listener != null) {
					this.expendingCount--;
					this.listener.handleCollapse();
				}
			} else {
				// Reports that nothing was folded.
				done = false;
			}
		} else {
			// Ready and sign-in have no lower level, so they close.
			this.switchToClosedActivity();
		}
		return done;
	}

	/**
	 * Folds the panel fully, regardless of level, and returns true only when it showed the
	 * collapsed bar. For a host showing a recorded activity it minimizes and keeps the trace; in
	 * sign-in it asks the host to close. Unlike collapseUI it leaves currentState unchanged.
	 */
	public boolean totallyCollapseUI() {
		boolean done = false;
		if ((this.listener != null) && (this.listener.isForRecordedActivity())) {
			this.keepTrace = true;
			this.listener.handleMinimize();
		} else if (this.currentState == State.SIGN_IN) {
			if (this.listener != null) {
				this.listener.handleClose();
			}
		} else if (this.expendingCount > 0 && this.currentState != State.CLOSED) {
			// The collapsed bar replaces the panel and the count drops straight to zero.
			this.view.signInContainer().hide(false);
			this.view.liveFieldsContainer().hide(false);
			this.view.activityDetailContainer().hide(false);
			this.view.collapsedContainer().show(false);
			this.view.recordActivityInterface().setBackgroundColor(Color.CLEAR);
			this.view.collapseButton().hide(false);
			this.view.closeButton().hide(false);
			this.view.nameLabel().hide(false);
			if (this.listener != null) {
				this.expendingCount = 0;
				this.listener.handleCollapse();
			}
			done = true;
		}
		return done;
	}

	/**
	 * Re-shows the layout for currentState without running a switch method, so button visibility
	 * from the last switch is reused, except in RECORDING and RECORDING_PAUSED, which set their
	 * buttons again. With newBecauseNewRecordCreated true the expansion is counted and reported to
	 * the host.
	 */
	@SuppressWarnings("deprecation")
	private void expandUI(boolean newBecauseNewRecordCreated) {
		this.view.closeButton().show(false);
		this.view.nameLabel().show(false);
		switch (this.currentState) {
			case COLLAPSED:
				// Restores the state held before collapsing; lastState is not changed, so
				// afterwards it equals currentState. When both already match, nothing is restored.
				if (!ObjectUtils.areValuesEqual(this.currentState, this.lastState)) {
					this.currentState = this.lastState;
					expandUI(true);
				}
				break;
			case SIGN_IN:
				this.view.shareButton().hide(false);
				this.view.signInContainer().show(false);
				this.view.liveFieldsContainer().hide(false);
				this.view.activityDetailContainer().hide(false);
				this.view.collapsedContainer().hide(false);
				this.view.recordActivityInterface().setBackgroundColor(Color.WHITE);
				break;
			case READY_TO_RECORD:
				this.view.signInContainer().hide(false);
				this.view.liveFieldsContainer().show(false);
				this.view.activityDetailContainer().hide(false);
				this.view.collapsedContainer().hide(false);
				this.view.recordActivityInterface().setBackgroundColor(Color.WHITE);
				break;
			case RECORDING:
				this.view.setAllowUserDrag(false);
				this.view.signInContainer().hide(false);
				this.view.liveFieldsContainer().show(false);
				this.view.activityDetailContainer().hide(false);
				this.view.collapsedContainer().hide(false);
				this.view.recordActivityInterface().setBackgroundColor(Color.WHITE);
				this.view.minimizeButton().hide(false);
				this.view.closeButton().show(false);
				this.view.deleteButton().hide(false);
				this.view.collapseButton().show(false);
				this.view.nameLabel().hide(false);
				this.view.settingsButton().hide(true);
				this.view.startRecordingButton().hide(true);
				this.view.stopButton().show(true);
				this.view.resumeButton().hide(true);
				this.view.terminateButton().hide(true);
				this.view.detailsButton().hide(true);
				this.view.shareButton().hide(false);
				break;
			case RECORDING_PAUSED:
				this.view.hideKeyboard();
				this.view.setAllowUserDrag(false);
				this.view.signInContainer().hide(false);
				this.view.liveFieldsContainer().show(false);
				this.view.activityDetailContainer().hide(false);
				this.view.collapsedContainer().hide(false);
				this.view.recordActivityInterface().setBackgroundColor(Color.WHITE);
				this.view.minimizeButton().hide(false);
				this.view.closeButton().show(false);
				this.view.deleteButton().hide(false);
				this.view.collapseButton().show(false);
				this.view.nameLabel().hide(false);
				this.view.settingsButton().hide(true);
				this.view.startRecordingButton().hide(true);
				this.view.stopButton().hide(true);
				this.view.resumeButton().show(true);
				this.view.terminateButton().show(true);
				this.view.detailsButton().hide(true);
				this.view.shareButton().hide(false);
				adjustCloseButtonTitle();
				break;
			case EDIT_ACTIVITY_DETAIL:
				this.view.signInContainer().hide(false);
				this.view.liveFieldsContainer().hide(false);
				this.view.activityDetailContainer().show(false);
				this.view.collapsedContainer().hide(false);
				this.view.recordActivityInterface().setBackgroundColor(Color.WHITE);
				break;
			case UPDATE_ACTIVITY_DETAIL:
				this.view.signInContainer().hide(false);
				this.view.liveFieldsContainer().hide(false);
				this.view.activityDetailContainer().show(false);
				this.view.collapsedContainer().hide(false);
				this.view.recordActivityInterface().setBackgroundColor(Color.WHITE);
				break;
			case VIEW_ACTIVITY_DETAIL:
				this.view.signInContainer().hide(false);
				this.view.liveFieldsContainer().hide(false);
				this.view.activityDetailContainer().show(false);
				this.view.collapsedContainer().hide(false);
				this.view.recordActivityInterface().setBackgroundColor(Color.WHITE);
				break;
			case VIEW_ACTIVITY_SUMMARY:
				this.view.signInContainer().hide(false);
				this.view.liveFieldsContainer().show(false);
				this.view.activityDetailContainer().hide(false);
				this.view.collapsedContainer().hide(false);
				this.view.recordActivityInterface().setBackgroundColor(Color.WHITE);
				this.view.collapseButton().show(false);
				break;
			case VIEW_ACTIVITY_SUMMARY_BEING_UPDATED:
				this.view.signInContainer().hide(false);
				this.view.liveFieldsContainer().show(false);
				this.view.activityDetailContainer().hide(false);
				this.view.collapsedContainer().hide(false);
				this.view.recordActivityInterface().setBackgroundColor(Color.WHITE);
				this.view.collapseButton().show(false);
				break;
			default:
				break;
		}
		// Counted only when requested, so the re-expansion done by setup stays silent unless it
		// restores from COLLAPSED.
		if (newBecauseNewRecordCreated) {
			if (this.listener != null) {
				this.expendingCount++;
				this.listener.handleExpand();
			}
		}
	}

	/**
	 * Discard for states that hold a recording or an update not yet saved, close otherwise;
	 * callers set currentState first.
	 */
	private void adjustCloseButtonTitle() {
		if (this.currentState == State.RECORDING
				|| this.currentState == State.RECORDING_PAUSED
				|| this.currentState == State.EDIT_ACTIVITY_DETAIL
				|| this.currentState == State.UPDATE_ACTIVITY_DETAIL
				|| this.currentState == State.VIEW_ACTIVITY_SUMMARY_BEING_UPDATED) {
			this.view.closeButton().setTitle(this.resourceManager.getString(RecordActivityResources.DISCARD_ACTIVITY_BUTTON));
		} else {
			this.view.closeButton().setTitle(this.resourceManager.getString(RecordActivityResources.CLOSE_BUTTON));
		}
	}

	/**
	 * Builds a new activity from the recorder's current state, stamps the accuracy and default
	 * equipment from settings, then builds the detail form. Either asynchronous step failing shows
	 * an unexpected-error alert.
	 */
	@SuppressWarnings("deprecation")
	private void prepareUIFromGPSRecorderState() {
		this.gpsRecorder.getCurrentState()
				.then(gpsRecorderState -> {
					this.recordedActivityService.createRecordedActivityFromGPSRecorderState(gpsRecorderState)
							.then(recordedActivity -> {
								RecordActivityController.this.recordedActivity = recordedActivity;
								RecordActivityController.this.recordedActivity.setGPSAccuracy(settingsManager.getRecordActivityGPSAccuracy());
								RecordActivityController.this.recordedActivity.setEquipmentId(settingsManager.getDefaultEquipmentId());
								setupActivityDetailVSL();
							})
							.error(e -> {
								this.alertManager.showAlertWithOKButton(RecordActivityResources.ERROR_UNEXPECTED_TITLE, RecordActivityResources.ERROR_UNEXPECTED_MESSAGE, null);
							});
				})
				.error(e -> {
					this.alertManager.showAlertWithOKButton(RecordActivityResources.ERROR_UNEXPECTED_TITLE, RecordActivityResources.ERROR_UNEXPECTED_MESSAGE, null);
				});
	}

	/**
	 * Fills the panel from the stored activity. In the view-detail and new-activity edit states
	 * the activity is first merged with the recorder state, then the labels and form are rebuilt;
	 * in the plain summary only the labels are updated; other states are left alone.
	 */
	@SuppressWarnings("deprecation")
	private void prepareUIFromRecordedActivity() {
		if (this.currentState == State.EDIT_ACTIVITY_DETAIL || this.currentState == State.VIEW_ACTIVITY_DETAIL) {
			this.gpsRecorder.getCurrentState()
					.then(gpsRecorderState -> {
						this.recordedActivityService.updateRecordedActivityFromGPSRecorderState(gpsRecorderState, this.recordedActivity)
								.then(updatedRecordedActivity -> {
									this.recordedActivity = updatedRecordedActivity;
									updateLiveFieldsFromRecordedActivity();
									setupActivityDetailVSL();
								})
								.error(e -> {
									this.alertManager.showAlertWithOKButton(RecordActivityResources.ERROR_UNEXPECTED_TITLE, RecordActivityResources.ERROR_UNEXPECTED_MESSAGE, null);
								});
					})
					.error(e -> {
						this.alertManager.showAlertWithOKButton(RecordActivityResources.ERROR_UNEXPECTED_TITLE, RecordActivityResources.ERROR_UNEXPECTED_MESSAGE, null);
					});
		} else if (this.currentState == State.VIEW_ACTIVITY_SUMMARY) {
			updateLiveFieldsFromRecordedActivity();
		}
	}

	/**
	 * Refreshes the labels four times a second, starting at once. A java.util.Timer runs its tasks
	 * on its own background thread, so each tick hands the refresh to the main thread.
	 */
	private void startUpdatingLiveFields() {
		stopUpdatingLiveFields();
		this.liveFieldsUpdateTimer = new Timer();
		this.liveFieldsUpdateTimer.scheduleAtFixedRate(new TimerTask() {
			@Override
			public void run() {
				RecordActivityController.this.asyncManager.executeOnMainThread(new Runnable() {
					@Override
					public void run() {
						RecordActivityController.this.updateLiveFieldsFromGPSRecorder();
					}
				});
			}
		}, 0, 250);
	}

	/**
	 * Stops the timer and, outside the summary and detail states, refreshes once from the recorder
	 * so the labels show the final figures.
	 */
	private void stopUpdatingLiveFields() {
		if (this.liveFieldsUpdateTimer != null) {
			this.liveFieldsUpdateTimer.cancel();
			this.liveFieldsUpdateTimer = null;
		}
		// In these states the labels come from the activity and are left alone.
		if (!ObjectUtils.areValuesEqual(this.currentState, State.VIEW_ACTIVITY_SUMMARY)
				&& !ObjectUtils.areValuesEqual(this.currentState, State.VIEW_ACTIVITY_DETAIL)
				&& !ObjectUtils.areValuesEqual(this.currentState, State.EDIT_ACTIVITY_DETAIL)
				&& !ObjectUtils.areValuesEqual(this.currentState, State.UPDATE_ACTIVITY_DETAIL)
				&& !ObjectUtils.areValuesEqual(this.currentState, State.VIEW_ACTIVITY_SUMMARY_BEING_UPDATED)) {
			updateLiveFieldsFromGPSRecorder();
		}
	}

	/**
	 * Reads the recorder state and its current stats asynchronously and writes them to the live
	 * labels and the collapsed bar. A failure in either step blanks the four values with dashes.
	 */
	@SuppressWarnings("deprecation")
	private void updateLiveFieldsFromGPSRecorder() {
		this.gpsRecorder.getCurrentState()
				.then(gpsRecorderState -> {
					// A null recorder state leaves the labels as they were.
					if (gpsRecorderState != null) {
						gpsRecorderState.computeCurrentStats()
								.then(stats -> {
									this.view.liveDistanceValueLabel().setText(this.resourceManager.formatDistance(stats.getDistanceInMeters()));
									this.view.liveDurationValueLabel().setText(this.resourceManager.formatMillisecondsToColumnDuration(stats.getDurationInMS()));
									// A stopped recorder has no current speed, so a double dash
									// replaces it.
									if (gpsRecorderState.isStopped()) {
										this.view.liveSpeedValueLabel().setText("--");
									} else {
										this.view.liveSpeedValueLabel().setText(this.resourceManager.formatSpeed(stats.getSpeedInMetersPerHour()));
									}
									String averageSpeedStr = this.resourceManager.formatSpeed(stats.getAverageSpeedInMetersPerHour());
									this.view.liveAverageSpeedValueLabel().setText(averageSpeedStr);
									if (gpsRecorderState.isRecording()) {
										this.view.collapsedPlayPauseButton().setImage(this.genericBitmapRepository.getOrCreateRecordActivityRecording());
										this.view.collapsedLabelButton().setBackgroundColor(Color.RED);
									} else if (gpsRecorderState.isPaused()) {
										this.view.collapsedPlayPauseButton().setImage(this.genericBitmapRepository.getOrCreateRecordActivityPaused());
										this.view.collapsedLabelButton().setBackgroundColor(Color.CLEAR);
									} else if (gpsRecorderState.isStopped()) {
										this.view.collapsedPlayPauseButton().setImage(this.genericBitmapRepository.getOrCreateRecordActivityStopped());
										this.view.collapsedLabelButton().setBackgroundColor(Color.CLEAR);
									}
									// The collapsed bar shows distance and duration on two lines.
									this.view.collapsedLabelButton().setTitle(
											this.resourceManager.formatDistance(stats.getDistanceInMeters()) + "\n" +
													this.resourceManager.formatMillisecondsToColumnDuration(stats.getDurationInMS()));
								})
								.error(e -> emptyDataFields());
					}
				})
				.error(e -> emptyDataFields());
	}

	/**
	 * Single dashes mark values that could not be read, as opposed to the double dash shown for a
	 * speed with no current value; the collapsed bar is not touched.
	 */
	private void emptyDataFields() {
		this.view.liveDistanceValueLabel().setText("-");
		this.view.liveDurationValueLabel().setText("-");
		this.view.liveSpeedValueLabel().setText("-");
		this.view.liveAverageSpeedValueLabel().setText("-");
	}

	/**
	 * Shows a stored activity's figures. Current speed has no meaning for a finished activity and
	 * shows a double dash.
	 */
	private void updateLiveFieldsFromRecordedActivity() {
		if (this.recordedActivity != null) {
			this.view.nameLabel().setText(this.recordedActivity.getName());
			this.view.liveDistanceValueLabel().setText(this.resourceManager.formatDistance(this.recordedActivity.getTotalDistanceInMeters()));
			this.view.liveDurationValueLabel().setText(this.resourceManager.formatMillisecondsToColumnDuration(this.recordedActivity.getRecordedDurationInMS()));
			this.view.liveSpeedValueLabel().setText("--");
			String averageSpeedStr = this.resourceManager.formatSpeed(this.recordedActivity.getAverageSpeedInMetersPerHour());
			this.view.liveAverageSpeedValueLabel().setText(averageSpeedStr);
			this.view.collapsedLabelButton().setTitle(
					this.resourceManager.formatDistance(this.recordedActivity.getTotalDistanceInMeters()) + "\n" +
							this.resourceManager.formatMillisecondsToColumnDuration(this.recordedActivity.getRecordedDurationInMS()));
		} else {
			// With no activity the values turn to single dashes and the name label is not changed.
			this.view.liveDistanceValueLabel().setText("-");
			this.view.liveDurationValueLabel().setText("-");
			this.view.liveSpeedValueLabel().setText("-");
			this.view.liveAverageSpeedValueLabel().setText("-");
		}
	}

	/**
	 * Binds every entry of bindings in list order.
	 */
	private void bindAllRows() {
		for (FormBinding<?, ?, ?> binding : this.bindings) {
			binding.bind();
		}
	}

	/**
	 * Called before the rows are removed, while the list still holds the old bindings.
	 */
	private void unbindAllRows() {
		for (FormBinding<?, ?, ?> binding : this.bindings) {
			binding.unbind();
		}
	}

	/**
	 * Saves the activity, building it from the recorder first if needed. With an activity and a
	 * signed-in user the recorder is stopped and the activity saved with its map context; success
	 * closes and minimizes the panel, resets the recorder and reports the save, while failure
	 * alerts and leaves the state unchanged. Without a user a login prompt is shown instead.
	 */
	@SuppressWarnings("deprecation")
	private void saveRecordedActivity() {
		if (this.recordedActivity != null) {
			// The origin ids are stamped before the user check, so they are set even when the save
			// is refused.
			this.recordedActivity.setRecordedOnBundleId(this.mapBundleId);
			this.recordedActivity.setRecordedOnMapId(this.mapId);
			this.recordedActivity.setRecordedOnEvoualaApplicationId(this.evoualaApplicationId);
			final AuthenticatedUser user = this.authenticationManager.getAuthenticatedUser();
			// Saving needs the UID of a signed-in, non-anonymous user.
			if (user != null && !user.isAnonymous()) {
				this.view.loadingIndicator().show(true);
				// The recorder is stopped before the save request, so a failed save leaves it
				// stopped with the activity still in memory.
				this.gpsRecorder.stopRecording();
				this.recordedActivityService.saveRecordedActivity(user.getUID(), this.recordedActivity, new BaseOndagoAPIService.WriteCallback() {
					@Override
					public void handleSuccess() {
						// keepTrace is set so a later userClosedPanel keeps the saved trace on the
						// map.
						RecordActivityController.this.keepTrace = true;
						RecordActivityController.this.view.loadingIndicator().hide(true);
						RecordActivityController.this.view.hideKeyboard();
						// currentState is CLOSED before the host is asked to minimize.
						RecordActivityController.this.lastState = RecordActivityController.this.currentState;
						RecordActivityController.this.currentState = State.CLOSED;
						if (RecordActivityController.this.listener != null) {
							RecordActivityController.this.listener.handleMinimize();
						}
						// The recorder is reset only after minimizing and before the host is told
						// about the saved activity.
						RecordActivityController.this.gpsRecorder.resetRecording(true);
						if (RecordActivityController.this.listener != null) {
							RecordActivityController.this.listener.handleNewRecordedActivitySaved(RecordActivityController.this.recordedActivity);
						}
						RecordActivityController.this.analyticsManager.logRecordMyRide(
								"recordMyRideSaved",
								mapBundleId,
								mapId,
								RecordActivityController.this.recordedActivity != null ? RecordActivityController.this.recordedActivity.getId() : null,
								"saved",
								RecordActivityController.this.recordedActivity != null ? RecordActivityController.this.recordedActivity.getTotalDistanceInMeters() : null,
								RecordActivityController.this.recordedActivity != null ? RecordActivityController.this.recordedActivity.getAverageSpeedInMetersPerHour() : null,
								RecordActivityController.this.recordedActivity != null ? RecordActivityController.this.recordedActivity.getEquipmentId() : null,
								RecordActivityController.this.recordedActivity != null ? RecordActivityController.this.recordedActivity.getRecordedDurationInMS() : null);
					}

					@Override
					public void handleFailure(OndagoError e) {
						// A failed save keeps the current state, leaving the form open; the event
						// logs failed in place of the state.
						RecordActivityController.this.view.loadingIndicator().hide(true);
						RecordActivityController.this.view.errorAlert().show(
								RecordActivityController.this.resourceManager.getString(RecordActivityResources.ERROR_UNABLE_TO_SAVE_ACTIVITY_TITLE),
								RecordActivityController.this.resourceManager.getString(RecordActivityResources.ERROR_UNABLE_TO_SAVE_ACTIVITY_MESSAGE));
						RecordActivityController.this.analyticsManager.logRecordMyRide(
								"recordMyRideSaved",
								mapBundleId,
								mapId,
								RecordActivityController.this.recordedActivity != null ? RecordActivityController.this.recordedActivity.getId() : null,
								"failed",
								RecordActivityController.this.recordedActivity != null ? RecordActivityController.this.recordedActivity.getTotalDistanceInMeters() : null,
								RecordActivityController.this.recordedActivity != null ? RecordActivityController.this.recordedActivity.getAverageSpeedInMetersPerHour() : null,
								RecordActivityController.this.recordedActivity != null ? RecordActivityController.this.recordedActivity.getEquipmentId() : null,
								RecordActivityController.this.recordedActivity != null ? RecordActivityController.this.recordedActivity.getRecordedDurationInMS() : null);
					}
				});
			} else {
				// The yes-handler is set before each display, and yes opens the account screen;
				// the activity stays in memory.
				this.view.askForLoginAlert().setOnCloseListener(new AlertWithYesNoButtonControl.OnCloseListener() {
					@Override
					public void onYes() {
						RecordActivityController.this.navigationManager.navigateToUserAccountDetail();
					}

					@Override
					public void onNo() {}
				});
				this.view.askForLoginAlert().show(
						this.resourceManager.getString(RecordActivityResources.YOU_MUST_FIRST_LOGIN_TITLE),
						this.resourceManager.getString(RecordActivityResources.YOU_MUST_FIRST_LOGIN_MESSAGE));
			}
		} else {
			// No activity yet: one is built from the recorder state and the method calls itself
			// once, now taking the first branch. An empty build or a failure shows an
			// unexpected-error alert.
			this.gpsRecorder.getCurrentState()
					.then(gpsRecorderState -> {
						this.recordedActivityService.createRecordedActivityFromGPSRecorderState(gpsRecorderState)
								.then(recordedActivity -> {
									this.recordedActivity = recordedActivity;
									if (this.recordedActivity != null) {
										// stopRecording runs here and again in the nested call,
										// which then does the save.
										this.gpsRecorder.stopRecording();
										saveRecordedActivity();
									} else {
										this.view.errorAlert().show(
												this.resourceManager.getString(RecordActivityResources.ERROR_UNEXPECTED_TITLE),
												this.resourceManager.getString(RecordActivityResources.ERROR_UNEXPECTED_MESSAGE));
									}
								})
								.error(e -> {
									this.view.errorAlert().show(this.resourceManager.getString(RecordActivityResources.ERROR_UNEXPECTED_TITLE),
											this.resourceManager.getString(RecordActivityResources.ERROR_UNEXPECTED_MESSAGE));
								});
					})
					.error(e -> {
						this.view.errorAlert().show(this.resourceManager.getString(RecordActivityResources.ERROR_UNEXPECTED_TITLE),
								this.resourceManager.getString(RecordActivityResources.ERROR_UNEXPECTED_MESSAGE));
					});
		}
	}

	/**
	 * With both exports enabled the user chooses from a selector anchored at the share button;
	 * with one enabled, that export runs directly. Each choice logs its own analytics event, and
	 * cancelling does nothing.
	 */
	private void handleShareButtonTouched() {
		if (this.appConfig.isExportRecordedActivitiesToGPXAllowed() && this.appConfig.isExportRecordedActivitiesToOtherUsers()) {
			List<AlertWithSingleSelectorControl.PossibleValue<String>> possibleValues =
					ArrayUtils.newList(
							new AlertWithSingleSelectorControl.PossibleValue(this.resourceManager.getString(RecordActivityResources.SHARE_LINK), SHARE_LINK),
							new AlertWithSingleSelectorControl.PossibleValue(this.resourceManager.getString(RecordActivityResources.SHARE_GPX), SHARE_GPX));
			this.alertManager.showAlertWithSingleSelector(this.resourceManager.getString(RecordActivityResources.SHARE_RECORDED_ACTIVITY), possibleValues, this.view.shareButton(),
					new AlertWithSingleSelectorControl.OnCloseListener<String>() {
						@Override
						public void onValueSelected(String value) {
							if (SHARE_LINK.equals(value)) {
								shareRecordedActivityWithOtherApps();
								RecordActivityController.this.analyticsManager.logRecordMyRide(
										"recordMyRideShareLink",
										mapBundleId,
										mapId,
										RecordActivityController.this.recordedActivity != null ? RecordActivityController.this.recordedActivity.getId() : null,
										RecordActivityController.this.currentState.toString(),
										RecordActivityController.this.recordedActivity != null ? RecordActivityController.this.recordedActivity.getTotalDistanceInMeters() : null,
										RecordActivityController.this.recordedActivity != null ? RecordActivityController.this.recordedActivity.getAverageSpeedInMetersPerHour() : null,
										RecordActivityController.this.recordedActivity != null ? RecordActivityController.this.recordedActivity.getEquipmentId() : null,
										RecordActivityController.this.recordedActivity != null ? RecordActivityController.this.recordedActivity.getRecordedDurationInMS() : null);
							} else if (SHARE_GPX.equals(value)) {
								shareRecordedActivityAsGPX();
								RecordActivityController.this.analyticsManager.logRecordMyRide(
										"recordMyRideShareGPX",
										mapBundleId,
										mapId,
										RecordActivityController.this.recordedActivity != null ? RecordActivityController.this.recordedActivity.getId() : null,
										RecordActivityController.this.currentState.toString(),
										RecordActivityController.this.recordedActivity != null ? RecordActivityController.this.recordedActivity.getTotalDistanceInMeters() : null,
										RecordActivityController.this.recordedActivity != null ? RecordActivityController.this.recordedActivity.getAverageSpeedInMetersPerHour() : null,
										RecordActivityController.this.recordedActivity != null ? RecordActivityController.this.recordedActivity.getEquipmentId() : null,
										RecordActivityController.this.recordedActivity != null ? RecordActivityController.this.recordedActivity.getRecordedDurationInMS() : null);
							}
						}

						@Override
						public void onCancel() {
						}
					});
		} else if (this.appConfig.isExportRecordedActivitiesToGPXAllowed()) {
			shareRecordedActivityAsGPX();
			this.analyticsManager.logRecordMyRide(
					"recordMyRideShareGPX",
					mapBundleId,
					mapId,
					RecordActivityController.this.recordedActivity != null ? RecordActivityController.this.recordedActivity.getId() : null,
					RecordActivityController.this.currentState.toString(),
					RecordActivityController.this.recordedActivity != null ? RecordActivityController.this.recordedActivity.getTotalDistanceInMeters() : null,
					RecordActivityController.this.recordedActivity != null ? RecordActivityController.this.recordedActivity.getAverageSpeedInMetersPerHour() : null,
					RecordActivityController.this.recordedActivity != null ? RecordActivityController.this.recordedActivity.getEquipmentId() : null,
					RecordActivityController.this.recordedActivity != null ? RecordActivityController.this.recordedActivity.getRecordedDurationInMS() : null);
		} else if (this.appConfig.isExportRecordedActivitiesToOtherUsers()) {
			shareRecordedActivityWithOtherApps();
			this.analyticsManager.logRecordMyRide(
					"recordMyRideShareLink",
					mapBundleId,
					mapId,
					RecordActivityController.this.recordedActivity != null ? RecordActivityController.this.recordedActivity.getId() : null,
					RecordActivityController.this.currentState.toString(),
					RecordActivityController.this.recordedActivity != null ? RecordActivityController.this.recordedActivity.getTotalDistanceInMeters() : null,
					RecordActivityController.this.recordedActivity != null ? RecordActivityController.this.recordedActivity.getAverageSpeedInMetersPerHour() : null,
					RecordActivityController.this.recordedActivity != null ? RecordActivityController.this.recordedActivity.getEquipmentId() : null,
					RecordActivityController.this.recordedActivity != null ? RecordActivityController.this.recordedActivity.getRecordedDurationInMS() : null);
		}
	}

	/**
	 * Marks the activity shared and saves it before building a link, so the link points to a
	 * stored shared activity. The first gallery photo, if loaded, is shared with the link;
	 * otherwise only the URL is shared. A failed save clears the shared flag again.
	 */
	private void shareRecordedActivityWithOtherApps() {
		this.recordedActivity.setShared(true);
		this.recordedActivityService.saveRecordedActivity(this.authenticationManager.getAuthenticatedUser().getUID(), this.recordedActivity, new BaseOndagoAPIService.WriteCallback() {
			@Override
			public void handleSuccess() {
				String subject = null;
				String deepLinkToMap;
				// An application id takes precedence over the map bundle and map pair when
				// building the link.
				if (RecordActivityController.this.evoualaApplicationId != null) {
					deepLinkToMap = DeepLinkingBuilder.create(RecordActivityController.this.appConfig.getBaseAppDomain())
							.withTransformer(RecordActivityController.this.appConfig.getDeepLinkingTransformer())
							.forApplication(RecordActivityController.this.evoualaApplicationId.toString())
							.forSharedRecordedActivity(RecordActivityController.this.recordedActivity.getId())
							.build();
				} else {
					deepLinkToMap = DeepLinkingBuilder.create(RecordActivityController.this.appConfig.getBaseAppDomain())
							.withTransformer(RecordActivityController.this.appConfig.getDeepLinkingTransformer())
							.forMapBundle(RecordActivityController.this.mapBundleId)
							.forMap(RecordActivityController.this.mapId)
							.forSharedRecordedActivity(RecordActivityController.this.recordedActivity.getId())
							.build();
				}
				// Only the first media is tried, and only a photo the helper already holds is
				// attached.
				GenericBitmap photo = null;
				if (RecordActivityController.this.photoControllerHelper != null && RecordActivityController.this.photoControllerHelper.getMedias().size() > 0) {
					photo = RecordActivityController.this.photoControllerHelper.getPhotoForMedia(RecordActivityController.this.photoControllerHelper.getMedias().get(0));
				}
				if (photo != null) {
					RecordActivityController.this.shareInformationManager.shareBitmapWithOtherApps(deepLinkToMap, photo, null);
				} else {
					RecordActivityController.this.shareInformationManager.shareUrlWithOtherApps(subject, deepLinkToMap, null);
				}
			}

			@Override
			public void handleFailure(OndagoError e) {
				// Restores the flag so the in-memory activity matches the stored one that was not
				// updated.
				RecordActivityController.this.recordedActivity.setShared(false);
				RecordActivityController.this.view.errorAlert().show(
						RecordActivityController.this.resourceManager.getString(RecordActivityResources.ERROR_UNABLE_TO_SHARE_ACTIVITY_TITLE),
						RecordActivityController.this.resourceManager.getString(RecordActivityResources.ERROR_UnABLE_TO_SHARE_ACTIVITY_MESSAGE));
			}
		});
	}

	/**
	 * Generates GPX text for the activity and shares it as a file of type application/gpx.
	 */
	private void shareRecordedActivityAsGPX() {
		String gpxDocument = this.gpxService.generateGPXDocumentForRecordedActivity(this.recordedActivity);
		// The activity name is used as-is for the file name. Example: a name of Morning ride gives
		// Morning ride.gpx; with no name the file is activity.gpx.
		String filename = this.recordedActivity.getName() != null ? this.recordedActivity.getName() + ".gpx" : "activity.gpx";
		this.shareInformationManager.shareFile(filename, "application/gpx", gpxDocument);
	}

	/**
	 * Collects the gallery's loaded photos as .jpg attachments and opens an email with the
	 * configured address, subject and message. The button that calls this exists only in the
	 * editable form, where the photo helper has been built.
	 */
	private void sharePhotosViaEmail() {
		String address = this.resourceManager.getString(this.appConfig.getShareRecordedActivityPhotosByEmailToAddress());
		String subject = this.resourceManager.getString(this.appConfig.getShareRecordedActivityPhotosByEmailSubject());
		String message = this.resourceManager.getString(this.appConfig.getShareRecordedActivityPhotosByEmailMessage());
		List<ShareInformationManager.EmailAttachment> attachments = new ArrayList<>();
		// Photos are numbered only as they are attached, so with three media whose second is not
		// loaded the files are Photo 1.jpg and Photo 2.jpg.
		int photoNumber = 1;
		for (Media media : this.photoControllerHelper.getMedias()) {
			GenericBitmap photo = this.photoControllerHelper.getPhotoForMedia(media);
			if (photo != null) {
				ShareInformationManager.EmailAttachment attachment =
						new ShareInformationManager.EmailAttachment(photo, ("Photo " + photoNumber + ".jpg"));
				attachments.add(attachment);
				photoNumber++;
			}
		}
		if (attachments.size() > 0) {
			this.shareInformationManager.shareViaEmail(address, subject, message, attachments);
		} else {
			// With no attachment an alert is shown instead of an empty email.
			this.alertManager.showAlertWithOKButton(resourceManager.getString(RecordActivityResources.NO_PHOTO_TO_SHARE), null, null);
		}
	}
}
