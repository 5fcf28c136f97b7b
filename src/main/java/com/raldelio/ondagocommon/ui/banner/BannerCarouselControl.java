/*
 * Drives a banner carousel view from a banner group. The group's sequence items, or its plain
 * banner list when it has none, are expanded into a flat list of sequence elements, and the view
 * reads that list through a datasource. setBannerGroup is the entry point: it drops
 * premium-removable banners when the feature check says so, applies the registered filters, and
 * then either starts auto-scroll or tells the delegate the carousel is empty. Each auto-scroll
 * step is a one-shot Timer that waits for the focused element's duration. When the view finishes
 * scrolling it calls back here, and the next timer is scheduled. Touches reported by the view open
 * the banner's URL or its alternate content in the current display language.
 */
package com.raldelio.ondagocommon.ui.banner;

import com.raldelio.ondagocommon.Environment;
import com.raldelio.ondagocommon.asset.AssetManager;
import com.raldelio.ondagocommon.error.OndagoError;
import com.raldelio.ondagocommon.model.Banner;
import com.raldelio.ondagocommon.model.BannerContent;
import com.raldelio.ondagocommon.model.BannerGroup;
import com.raldelio.ondagocommon.model.BannerSequenceItem;
import com.raldelio.ondagocommon.navigation.NavigationManager;
import com.raldelio.ondagocommon.network.NetworkManager;
import com.raldelio.ondagocommon.network.NetworkUrl;
import com.raldelio.ondagocommon.security.FeatureAvailabilityManager;
import com.raldelio.ondagocommon.settings.SettingsManager;
import com.raldelio.ondagocommon.ui.UIControl;
import com.raldelio.ondagocommon.ui.UIViewFactory;
import com.raldelio.ondagocommon.ui.banner.content.BannerCarouselContentChooser;
import com.raldelio.ondagocommon.ui.banner.content.BySizeBannerCarouselContentChooser;
import com.raldelio.ondagocommon.ui.banner.filter.BannerCarouselBannerFilter;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

/**
 * BannerCarousel
 */
public class BannerCarouselControl extends UIControl<BannerCarouselView> implements BannerCarouselViewDelegate {

    // Dependencies
    private final NavigationManager navigationManager;
    private final NetworkManager networkManager;
    private final SettingsManager settingsManager;
    private final FeatureAvailabilityManager featureAvailabilityManager;

    // Delegate
    private BannerCarouselControlDelegate delegate;

    // Runtime state
    private BannerGroup bannerGroup;
    /**
     * Flat list built by processBannersSequence and shared by the datasource, the auto-scroll
     * checks and the empty-carousel checks; the datasource's clear() empties it in place. It stays
     * null until a group with banners is set while a view exists.
     */
    private List<BannerSequenceElement> processedSequence;
    /**
     * Weighted pool for random picks. It is kept between picks and refilled only once it is empty;
     * setting a group clears it.
     */
    private List<Banner> randomPool;
    /**
     * Holds either the pending scroll timer or the 500 ms retry timer; it is replaced on each
     * reset and set to null by stopAutoScroll.
     */
    private Timer autoScrollTimer;
    private boolean showLoadingIndicator = true;
    /**
     * Passed to every scrollNext call; when a scroll ends it schedules the next timer, which keeps
     * auto-scroll going.
     */
    private BannerCarouselViewOnScrollCallback defaultScrollCallback = new BannerCarouselViewOnScrollCallback() {
        @Override
        public void handleAutoScrollEnded() {
            resetAutoScroll();
        }
    };

    /**
     * Defaults to choosing content by size.
     */
    private BannerCarouselContentChooser contentChooser;
    private BannerSequenceElementLoader defaultBannerSequenceElementLoader;
    /**
     * A banner is shown only if every filter accepts it; an empty list accepts all banners.
     */
    private List<BannerCarouselBannerFilter> bannerFilters;

    /**
     * The loader captures the display language and screen density once, here, so content is chosen
     * with those values for the control's lifetime. The control registers itself as the view's
     * delegate and turns manual scrolling on by default.
     */
    public BannerCarouselControl(BannerCarouselView bannerCarouselView, NavigationManager navigationManager, NetworkManager networkManager, SettingsManager settingsManager, Environment environment, FeatureAvailabilityManager featureAvailabilityManager, AssetManager assetManager) {
        super(bannerCarouselView);
        this.navigationManager = navigationManager;
        this.networkManager = networkManager;
        this.settingsManager = settingsManager;
        this.featureAvailabilityManager = featureAvailabilityManager;
        this.contentChooser = new BySizeBannerCarouselContentChooser();
        this.defaultBannerSequenceElementLoader = new BannerSequenceElementLoader(
                                                            assetManager,
                                                            settingsManager.getContentDisplayLanguage(),
                                                            environment.deviceScreenDensity());
        this.bannerFilters = new ArrayList<BannerCarouselBannerFilter>();

        bannerCarouselView.setDelegate(this);
        bannerCarouselView.setAllowManualScroll(true);
    }

    /**
     * Same as above, with a view made by the shared UIViewFactory.
     */
    public BannerCarouselControl(NavigationManager navigationManager, NetworkManager networkManager, SettingsManager settingsManager, Environment environment, FeatureAvailabilityManager featureAvailabilityManager, AssetManager assetManager) {
        this(
            UIViewFactory.getInstance().newBannerCarouselView(),
            navigationManager,
            networkManager,
            settingsManager,
            environment,
            featureAvailabilityManager,
            assetManager
        );
    }

    public BannerCarouselControlDelegate getDelegate() {
        return delegate;
    }

    /**
     * Adding a filter rebuilds the current group at once with the given crop flag. Removing or
     * clearing filters does not rebuild, so those changes take effect only on the next
     * setBannerGroup.
     */
    public void addBannerFilter(BannerCarouselBannerFilter bannerFilter, boolean cropBannerImages) {
        bannerFilters.add(bannerFilter);
        if(bannerGroup != null) {
            setBannerGroup(bannerGroup, cropBannerImages, null);
        }
    }

    public void removeBannerFilter(BannerCarouselBannerFilter bannerFilter) {
        bannerFilters.remove(bannerFilter);
    }

    public void clearBannerFilters() {
        bannerFilters.clear();
    }

    public void setDelegate(BannerCarouselControlDelegate delegate) {
        this.delegate = delegate;
    }

    /**
     * True if at least one banner in the group passes every filter. It checks the raw banner list,
     * not the built sequence, so a banner that no sequence item names still counts.
     */
    public boolean hasBannersToDisplay() {
        if(bannerGroup != null && bannerGroup.getBanners() != null && !bannerGroup.getBanners().isEmpty()) {
            for(Banner banner : bannerGroup.getBanners()) {
                boolean allOK = true;
                for(BannerCarouselBannerFilter bannerFilter : bannerFilters) {
                    if(!bannerFilter.isBannerToDisplay(banner)) {
                        allOK = false;
                        break;
                    }
                }

                if(allOK) {
                    return true;
                }
            }
        }

        return false;
    }

    public BannerGroup getBannerGroup() {
        return bannerGroup;
    }

    /**
     * The timer is stopped first so an old timer cannot scroll while the new group is set up, and
     * the random pool is dropped so picks come only from the new group's banners. cleanUp runs the
     * callback below before it returns, so all setup is finished when this method returns. The
     * caller's callback runs last, even when there is no view.
     */
    public void setBannerGroup(final BannerGroup bannerGroup, final boolean cropBannerImages, final CleanUpCompletedCallback cleanUpCompletedCallback) {
        stopAutoScroll();

        this.bannerGroup = bannerGroup;
        this.randomPool = null;

        cleanUp(bannerGroup, new CleanUpCompletedCallback() {
            @Override
            public void handleCleanUpCompleted() {
                final BannerCarouselView bannerCarouselView = getView();
                // With no view, nothing is built and processedSequence keeps its previous
                // contents.
                if(bannerCarouselView != null) {
                    if (areBannersAvailable()) {
                        processBannersSequence();

                        BannerCarouselDatasource datasource = new BannerCarouselDatasource() {
                            @Override
                            public BannerSequenceElement getBannerAt(int index) {

                                // When not looping, an index at or past the sequence size yields
                                // null; when looping, every index is accepted and wrapped below.
                                if(!isValidBannerIndex(index)) {
                                    return null;
                                }

                                // loops
                                int bannersCount = processedSequence.size();
                                // Wraps the index into the real list: with 3 elements, index 7
                                // becomes 7 - 2*3 = 1.
                                index -= (int) Math.floor(index / bannersCount) * bannersCount; // returns values between 0 and bannersCount - 1

                                if (index < 0 || index >= processedSequence.size()) {
                                    return null;
                                }

                                return processedSequence.get(index);
                            }

                            @Override
                            public int getBannerCount() {
                                // When looping, the view is told there are 1000 slots so it can
                                // keep scrolling forward, and getBannerAt maps each slot back to a
                                // real element. Looping needs at least 2 elements.
                                return canAutoLoop() ? 1000 : processedSequence.size(); // Manually repeat the whole list, to allow loop
                            }

                            @Override
                            public int getRealBannerCount() {
                                return processedSequence.size();
                            }

                            @Override
                            public void clear() {
                                // Empties the shared list itself, which also turns off auto-scroll
                                // and looping because both need more than one element.
                                processedSequence.clear();
                            }
                        };
                        bannerCarouselView.setup(datasource, bannerGroup.getNbMaxVisibleBanners(), networkManager, settingsManager, showLoadingIndicator, cropBannerImages);
                        if (canAutoScroll()) {
                            resetAutoScroll();
                        } else {
                            stopAutoScroll();
                            // A count of 0 here means every banner was dropped while the sequence
                            // was built, by filters, unmatched ids or zero weights. A single
                            // element is simply shown without auto-scroll.
                            if(datasource.getBannerCount() == 0 && delegate != null) {
                                delegate.handleEmptyCarousel(BannerCarouselControl.this);
                            }
                        }

                    } else {
                        // No banners remain after clean-up: the delegate is told first, then the
                        // view is set up with no datasource.
                        if(delegate != null) {
                            delegate.handleEmptyCarousel(BannerCarouselControl.this);
                        }
                        bannerCarouselView.setup(null, 0, networkManager, settingsManager, showLoadingIndicator, cropBannerImages);
                        stopAutoScroll();
                    }
                }
                if(cleanUpCompletedCallback != null) {
                    cleanUpCompletedCallback.handleCleanUpCompleted();
                }
            }
        });
    }

    /**
     * Changes the view immediately; does nothing when there is no view.
     */
    public void setAllowManualScroll(boolean allowManualScroll) {
        BannerCarouselView bannerCarouselView = getView();
        if(bannerCarouselView != null) {
            bannerCarouselView.setAllowManualScroll(allowManualScroll);
        }
    }

    /**
     * Read only in setBannerGroup, so a change applies when the next group is set.
     */
    public void setShowLoadingIndicator(boolean showLoadingIndicator) {
        this.showLoadingIndicator = showLoadingIndicator;
    }

    public BannerCarouselContentChooser getContentChooser() {
        return contentChooser;
    }

    /**
     * Applies only to elements built after this call; existing elements keep the chooser they were
     * given.
     */
    public void setContentChooser(BannerCarouselContentChooser contentChooser) {
        this.contentChooser = contentChooser;
    }

    //
    // Private
    //

    private boolean areBannersAvailable() {
        return bannerGroup != null && bannerGroup.getBanners() != null && !bannerGroup.getBanners().isEmpty();
    }

    /**
     * With banners but no sequence items, processBannersSequence falls back to the plain banner
     * list.
     */
    private boolean isBannerSequenceAvailable() {
        return bannerGroup != null && bannerGroup.getSequenceItems() != null && !bannerGroup.getSequenceItems().isEmpty();
    }

    private boolean isValidBannerIndex(int index) {
        return processedSequence != null && ((bannerGroup != null && !canAutoLoop() && index < processedSequence.size()) ||
               canAutoLoop());
    }

    /**
     * Returns the first banner whose id equals the given one, or null for a null id, an empty
     * group or no match.
     */
    private Banner findBannerById(String bannerId) {
        if(bannerId == null) {
            return null;
        }

        Banner banner = null;

        if(areBannersAvailable()) {
            for(Banner cBanner : bannerGroup.getBanners()) {
                if(bannerId.equals(cBanner.getId())) {
                    banner = cBanner;
                    break;
                }
            }
        }

        return banner;
    }

    /**
     * Calls the callback synchronously in both branches. When some banner is removable by premium
     * and the feature check returns true, the group's banners are replaced through setBanners with
     * a list that lacks those banners, in their original order.
     */
    private void cleanUp(BannerGroup bannerGroup, CleanUpCompletedCallback cleanUpCompletedCallback) {
        if(hasToBeCleanedUp(bannerGroup)) {
                if(featureAvailabilityManager.isAdMobDisabled()) {
                    List<Banner> banners = bannerGroup.getBanners();
                    List<Banner> bannersToKeep = new ArrayList<Banner>();
                    for (Banner banner : banners) {
                        if (!banner.isRemoveableByPremium()) {
                            bannersToKeep.add(banner);
                        }
                    }
                    bannerGroup.setBanners(bannersToKeep);
                }
                cleanUpCompletedCallback.handleCleanUpCompleted();
        } else {
            cleanUpCompletedCallback.handleCleanUpCompleted();
        }
    }

    /**
     * True if any banner is flagged removable by premium; a null group or null banner list needs
     * no clean-up.
     */
    private boolean hasToBeCleanedUp(BannerGroup bannerGroup) {
        if(bannerGroup != null && bannerGroup.getBanners() != null) {
            for(Banner banner : bannerGroup.getBanners()) {
                if(banner.isRemoveableByPremium()) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Rebuilds the list from scratch on each call. With sequence items, each item is expanded in
     * order. Without them, every banner with an id is added in list order, using its own duration
     * and the default transition.
     */
    private void processBannersSequence() {
        processedSequence = new ArrayList<BannerSequenceElement>();

        if(areBannersAvailable() && isBannerSequenceAvailable()) {
            for (BannerSequenceItem itemToProcess : bannerGroup.getSequenceItems()) {
                processSequenceItem(itemToProcess, processedSequence);
            }
        } else if(areBannersAvailable()) {
            // tries to create a sequence from the banners dataset only
            for(Banner banner : bannerGroup.getBanners()) {
                if(banner.getId() != null) {
                    addBannerToSequence(null, banner);
                }
            }
        }
    }

    /**
     * Dispatches on the item type; a type with no case here adds nothing. Loop items call back
     * into this method, so nested loops expand fully.
     */
    private void processSequenceItem(BannerSequenceItem itemToProcess, List<BannerSequenceElement> processedSequence) {
        switch (itemToProcess.getType()) {
            case SHOW_BANNER:
                processShowBannerSequenceItem(itemToProcess, processedSequence);
                break;
            case LOOP:
                processLoopBannerSequenceItem(itemToProcess, processedSequence);
                break;
            case CHOOSE_RANDOM_BANNER:
                processChooseRandomBannerSequenceItem(itemToProcess, processedSequence);
                break;
        }
    }

    /**
     * An id with no matching banner is skipped.
     */
    private void processShowBannerSequenceItem(BannerSequenceItem sequenceItem, List<BannerSequenceElement> processedSequence) {
        Banner banner = findBannerById(sequenceItem.getShowBannerId());
        if(banner != null) {
            addBannerToSequence(sequenceItem, banner);
        }
    }

    /**
     * Repeats the inner items loopCount times, in order: a loopCount of 2 over [A, B] yields A, B,
     * A, B. A count of 0 or less, or no inner items, adds nothing.
     */
    private void processLoopBannerSequenceItem(BannerSequenceItem sequenceItem, List<BannerSequenceElement> processedSequence) {
        List<BannerSequenceItem> loopedItems = sequenceItem.getLoopThroughItems();
        if(loopedItems != null && !loopedItems.isEmpty()) {
            int loopCount = sequenceItem.getLoopCount();
            for(int i = 0 ; i < loopCount ; i++) {
                for(BannerSequenceItem loopedItem : loopedItems) {
                    processSequenceItem(loopedItem, processedSequence);
                }
            }
        }
    }

    /**
     * Picks one banner from the weighted pool, then removes every copy of it, so later random
     * items pick a different banner until the pool runs out and is refilled. Example: weights A=2
     * and B=1 give the pool [A, A, B]; A is picked with chance 2/3, which leaves [B]. The pick
     * draws from all of the group's banners, so if a filter rejects the picked banner,
     * addBannerToSequence drops it and this item adds nothing.
     */
    private void processChooseRandomBannerSequenceItem(BannerSequenceItem sequenceItem, List<BannerSequenceElement> processedSequence) {
        prepareRandomPool();

        // nothing to choose from when every banner has a zero weight
        if(randomPool.isEmpty()) {
            return;
        }

        int randomValue = new Random().nextInt(randomPool.size());
        Banner banner = randomPool.get(randomValue);

        addBannerToSequence(sequenceItem, banner);

        while(randomPool.remove(banner)); // make sure we remove ALL instances of this banner
    }

    /**
     * Refilled only when the pool is null or has been emptied. Each banner is added as many times
     * as its weight, so a weight of zero or less adds none.
     */
    private void prepareRandomPool() {
        if(randomPool == null || randomPool.isEmpty()) {
            // Value is not here yet
            randomPool = new ArrayList<Banner>();
            for (Banner banner : bannerGroup.getBanners()) {
                for (int i = 0; i < banner.getWeight(); i++) { // This is done 0 times if weight = 0
                    randomPool.add(banner);
                }
            }
        }
    }

    /**
     * Filters are applied here, so every element in processedSequence has passed all of them.
     */
    private void addBannerToSequence(BannerSequenceItem sequenceItem, Banner banner) {
        if(isBannerToDisplay(banner)) {
            processedSequence.add(newSequenceElement(sequenceItem, banner));
        }
    }

    /**
     * A sequence item's delay replaces the banner's duration only when it is above 0, and its
     * transition replaces the default SCROLL_FROM_RIGHT only when it is set. With no item (the
     * fallback path) the banner's own duration and the default are used. The current content
     * chooser is fixed into the element.
     */
    public BannerSequenceElement newSequenceElement(BannerSequenceItem sequenceItem, Banner banner) {
        int duration = (sequenceItem != null && sequenceItem.getShowBannerDelayInSeconds() > 0) ? sequenceItem.getShowBannerDelayInSeconds() : banner.getDurationInSeconds();
        BannerSequenceItem.BannerTransition transition = (sequenceItem != null && sequenceItem.getTransition() != null) ? sequenceItem.getTransition() : BannerSequenceItem.BannerTransition.SCROLL_FROM_RIGHT;

        return new BannerSequenceElement(banner, duration, transition, defaultBannerSequenceElementLoader, getContentChooser());
    }

    private boolean isBannerToDisplay(Banner banner) {
        for(BannerCarouselBannerFilter bannerFilter : bannerFilters) {
            if(!bannerFilter.isBannerToDisplay(banner)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Runs from view events and from timer threads, so it is synchronized. With a focused element,
     * any old timer is cancelled and a one-shot timer fires after that element's duration (5 s
     * gives 5000 ms) to call scrollNext; the view then calls defaultScrollCallback, which comes
     * back here. Without a focused element yet, it retries every 500 ms for as long as auto-scroll
     * is allowed. When auto-scroll is not allowed, no timer is set and an empty sequence is
     * reported to the delegate.
     */
    private synchronized void resetAutoScroll() {
        BannerSequenceElement bannerSequenceElement = (getView() != null) ? getView().getFocusedBanner() : null;
        if(bannerSequenceElement != null) {
            if(autoScrollTimer != null) {
                autoScrollTimer.purge();
                autoScrollTimer.cancel();
            }
            if(canAutoScroll()) {
                final Timer timer = new Timer();
                autoScrollTimer = timer;
                timer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        // Cancelling the timer from inside its own task ends that timer's thread
                        // once this run finishes; each scroll gets a fresh Timer.
                        timer.cancel();
                        BannerCarouselView view = getView();
                        if(view != null) {
                            view.scrollNext(defaultScrollCallback);
                        }
                    }
                }, bannerSequenceElement.getDurationInSeconds() * 1000);
            } else {
                if(processedSequence != null && processedSequence.size() == 0 && delegate != null) {
                    delegate.handleEmptyCarousel(BannerCarouselControl.this);
                }
            }
        } else {
            if(autoScrollTimer != null) {
                autoScrollTimer.cancel();
            }
            if(canAutoScroll()) {
                autoScrollTimer = new Timer();

                autoScrollTimer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        resetAutoScroll();
                    }
                }, 500);
            } else {
                if(processedSequence != null && processedSequence.size() == 0 && delegate != null) {
                    delegate.handleEmptyCarousel(BannerCarouselControl.this);
                }
            }
        }
    }

    /**
     * Cancels the pending scroll or retry and forgets the timer; does nothing when no timer is
     * set.
     */
    private synchronized void stopAutoScroll() {
        if(autoScrollTimer != null) {
            autoScrollTimer.cancel();
            autoScrollTimer.purge();
            autoScrollTimer = null;
        }
    }

    /**
     * Auto-scroll and looping each need their group flag and more than one built element, so with
     * a single element the carousel neither moves nor wraps.
     */
    private boolean canAutoScroll() {
        return (bannerGroup != null && bannerGroup.isAutoScroll() && processedSequence != null && (processedSequence.size() > 1));
    }

    private boolean canAutoLoop() {
        return (bannerGroup != null && bannerGroup.isAutoLoop() && processedSequence != null && (processedSequence.size() > 1));
    }

    /**
     * A banner with neither an action URL nor alternate content ignores touches.
     */
    private boolean hasAction(Banner banner) {
        return (banner != null) && (banner.getActionUrl() != null || banner.getActionAlternateContent() != null);
    }

    /**
     * Alternate content is used when it exists and either no network connection is available or
     * there is no action URL. Example: with both set, being offline gives the alternate content
     * and being online gives the action URL. The banner must be non-null; hasAction checks that
     * first.
     */
    private boolean mustUseAlternateActionContent(Banner banner) {
        return (banner.getActionAlternateContent() != null && (!networkManager.isAnyNetworkConnectionAvailable() || banner.getActionUrl() == null));
    }

    //
    // BannerCarouselViewDelegate
    //

    @Override
    public void handleAttachedToUI() {
        // Attaching starts auto-scroll, or the 500 ms wait for a focused banner; detaching stops
        // it.
        resetAutoScroll();
    }

    @Override
    public void handleDetachedFromUI() {
        stopAutoScroll();
    }

    @Override
    public void handleBannerDisplayed(BannerSequenceElement bannerSequenceElement) {
        if(bannerSequenceElement != null && delegate != null) {
            delegate.handleBannerDisplayed(bannerSequenceElement.getBanner());
        }
    }

    @Override
    public void handleBannerTouched(BannerSequenceElement bannerSequenceElement) {
        if(bannerSequenceElement != null) {
            Banner banner = bannerSequenceElement.getBanner();
            // Both contents are looked up by the display language at touch time, and a null lookup
            // means the touch does nothing. Only the action URL path tells the delegate about the
            // touch.
            if(hasAction(banner)) {
                if (mustUseAlternateActionContent(banner)) {
                    String url = banner.getActionAlternateContent().get(settingsManager.getContentDisplayLanguage());
                    if (url != null) {
                        // browse the alternate content url
                        navigationManager.navigateToWebBrowser(url);
                    }
                } else {
                    NetworkUrl url = banner.getActionUrl().get(settingsManager.getContentDisplayLanguage());
                    if (url != null) {
                        // EXTERNALBROWSER selects the external browser; any other target opens in
                        // the internal one.
                        url.setTarget(banner.getActionTarget() == Banner.ActionTarget.EXTERNALBROWSER ? NetworkUrl.Target.EXTERNAL_BROWSER : NetworkUrl.Target.INTERNAL_BROWSER);
                        // navigate to url
                        navigationManager.navigateToURL(url);
                        if (delegate != null) {
                            delegate.handleBannerTouched(banner);
                        }
                    }
                }
            }
        }
    }

    @Override
    public void handleManualScrollHappened() {
        // A manual scroll restarts the timer so that the newly focused element gets its full
        // duration.
        resetAutoScroll();
    }

    //
    // BannerSequenceElement class
    //

    public static class BannerSequenceElementLoader {

        /**
         * Fetches content for elements using the language and density fixed at construction.
         */
        private final AssetManager assetManager;
        private final String contentDisplayLanguage;
        private final String deviceDensity;

        public BannerSequenceElementLoader(AssetManager assetManager, String contentDisplayLanguage, String deviceDensity) {
            this.assetManager = assetManager;
            this.contentDisplayLanguage = contentDisplayLanguage;
            this.deviceDensity = deviceDensity;
        }

        /**
         * The public entry always asks the asset manager to try its cache first.
         */
        public void load(final BannerSequenceElement bannerSequenceElement, int widthInPixels, int heightInPixels, BannerCarouselContentChooser contentChooser, final BannerSequenceElementListener listener) {
            load(bannerSequenceElement, widthInPixels, heightInPixels, contentChooser, listener, true);
        }

        /**
         * The listener receives the bytes on success, and null on failure or a null asset. It
         * receives null at once when no content URL is found. A null listener is allowed.
         */
        private void load(final BannerSequenceElement bannerSequenceElement, int widthInPixels, int heightInPixels, BannerCarouselContentChooser contentChooser, final BannerSequenceElementListener listener, boolean attemptFromCache) {
            NetworkUrl contentUrl = getProperContent(bannerSequenceElement.getBanner(), widthInPixels, heightInPixels, contentChooser);
            if(contentUrl != null) {
                assetManager.loadAsset(contentUrl, attemptFromCache, false, false, false, false, new AssetManager.AssetLoadedCallback() {
                    @Override
                    public void handleSuccess(AssetManager.Asset asset) {
                        if (listener != null) {
                            listener.handleDataLoaded(bannerSequenceElement, asset != null ? asset.getBytes() : null);
                        }
                    }

                    @Override
                    public void handleFailure(OndagoError error) {
                        if (listener != null) {
                            listener.handleDataLoaded(bannerSequenceElement, null);
                        }
                    }
                });
            } else if(listener != null) {
                listener.handleDataLoaded(bannerSequenceElement, null);
            }
        }

        /**
         * The chooser gets the language, density and pixel size. A null choice gives a null URL;
         * otherwise the chosen content's URL is looked up by language, and that lookup may also be
         * null.
         */
        private NetworkUrl getProperContent(Banner banner, int widthInPixels, int heightInPixels, BannerCarouselContentChooser contentChooser) {
            BannerContent content = contentChooser.chooseContent(banner, contentDisplayLanguage, deviceDensity, widthInPixels, heightInPixels);
            return (content != null) ? content.getContentUrl().get(contentDisplayLanguage) : null;
        }
    }

    /**
     * The data is null whenever no content could be loaded.
     */
    public interface BannerSequenceElementListener {
        void handleDataLoaded(BannerSequenceElement bannerSequenceElement, byte[] data);
    }

    /**
     * A non-static inner class, so each element is tied to the control that made it and reads that
     * control's view size when it loads; its fields are final.
     */
    public class BannerSequenceElement {

        private final Banner banner;
        private final int duration;
        private final BannerSequenceItem.BannerTransition transition;
        private final BannerSequenceElementLoader loader;
        private final BannerCarouselContentChooser contentChooser;

        BannerSequenceElement(Banner banner, int duration, BannerSequenceItem.BannerTransition transition, BannerSequenceElementLoader loader, BannerCarouselContentChooser contentChooser) {
            this.banner = banner;
            this.duration = duration;
            this.transition = transition;
            this.loader = loader;
            this.contentChooser = contentChooser;
        }

        public Banner getBanner() {
            return banner;
        }

        public int getDurationInSeconds() {
            return duration;
        }

        public BannerSequenceItem.BannerTransition getTransition() {
            return transition;
        }

        /**
         * Reads the control's current view size at call time, so the view must be set. The result
         * is passed straight to the given listener, which must not be null because it is called
         * directly.
         */
        public void loadContent(final BannerSequenceElementListener listener) {
            int w = BannerCarouselControl.this.getView().getWidthInPixels();
            int h = BannerCarouselControl.this.getView().getHeightInPixels();

            loader.load(this, w, h, contentChooser, new BannerSequenceElementListener() {
                @Override
                public void handleDataLoaded(BannerSequenceElement bannerSequenceElement, byte[] bytes) {
                    listener.handleDataLoaded(bannerSequenceElement, bytes);
                }
            });
        }
    }

    /**
     * In setBannerGroup, the caller's callback runs after the carousel has been rebuilt.
     */
    public interface CleanUpCompletedCallback {
        void handleCleanUpCompleted();
    }
}
