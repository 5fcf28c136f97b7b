package com.zaltavik.ondago.engine.ui.banner;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.raldelio.ondagocommon.model.Banner;
import com.raldelio.ondagocommon.network.NetworkManager;
import com.raldelio.ondagocommon.settings.SettingsManager;
import com.raldelio.ondagocommon.ui.UIControl;
import com.raldelio.ondagocommon.ui.banner.BannerCarouselControl;
import com.raldelio.ondagocommon.ui.banner.BannerCarouselDatasource;
import com.raldelio.ondagocommon.ui.banner.BannerCarouselView;
import com.raldelio.ondagocommon.ui.banner.BannerCarouselViewDelegate;
import com.raldelio.ondagocommon.ui.banner.BannerCarouselViewOnScrollCallback;

/**
 * RecyclerView including the banner carousel, with the needed stuff to implement the BannerCarouselView
 * interface.
 */
public class BannerCarouselViewImpl extends RecyclerView implements BannerCarouselView {

    private final static String TAG = "BannerCarouselViewImpl";

    /**
     * Control of the view.
     */
    private BannerCarouselControl control;

    /**
     * Nb max of banners visible at a time
     */
    private int nbMaxVisibleBanners;

    /**
     * Interface between view and controller
     */
    private com.raldelio.ondagocommon.ui.banner.BannerCarouselViewDelegate delegate;

    /**
     * Indicates whether the user is allowed to scroll the carousel manually.
     */
    private boolean allowManualScroll;

    /**
     * Indicates whether the current scrolling operation has been initiated by the user instead of an automatic scroll.
     */
    private boolean manualScrollInitiated;

    /**
     * Indicates whether the current scrolling operation has been initiated by this class (an automatic scroll).
     */
    private boolean autoScrollInitiated;

    /**
     * Indicates which callback should be called once scrolling ends.
     */
    private BannerCarouselViewOnScrollCallback currentAutoScrollCallback;

    /**
     * Constructor
     *
     * @param context application context's
     */
    public BannerCarouselViewImpl(Context context) {
        super(context);

        this.init();
    }

    public BannerCarouselViewImpl(Context context, AttributeSet attrs) {
        super(context, attrs);

        this.init();
    }

    public BannerCarouselViewImpl(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        this.init();
    }

    /**
     * Allow manual scroll?
     *
     * @return
     */
    public boolean isAllowManualScroll() {
        return allowManualScroll;
    }

    /**
     * Set allow or forbid manual scroll.
     *
     * @param allowManualScroll
     */
    @Override
    public void setAllowManualScroll(boolean allowManualScroll) {
        this.allowManualScroll = allowManualScroll;
    }

    /**
     * Initializes the carousel, tells it to scroll horizontally, and implement
     * scroll state changed and touch listener.
     */
    private void init() {
        // create and apply the layout manager
        LinearLayoutManager llm = new LinearLayoutManager(this.getContext());
        // Banners are laid out side by side, and fling and scrollNext move along this axis.
        llm.setOrientation(LinearLayoutManager.HORIZONTAL);
        this.setLayoutManager(llm);

        // detect end of an automatic scroll operation to call its callback and the delegate
        this.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);

                // Only a scroll started by scrollNext reaches its callback: a user drag leaves
                // autoScrollInitiated false, so reaching idle after it calls nothing. The flag is
                // cleared before the callback runs.
                if (autoScrollInitiated && newState == RecyclerView.SCROLL_STATE_IDLE) {
                    autoScrollInitiated = false;
                    if(currentAutoScrollCallback != null) {
                        currentAutoScrollCallback.handleAutoScrollEnded();
                        currentAutoScrollCallback = null;

                        // The delegate hears about the settled banner only when a callback was
                        // registered with the scroll.
                        callDelegateForDisplayedBanner();
                    }
                }
            }
        });

        // detect if scrolling initiated by the user, and cancel touch move when manual
        // scrolling not allowed
        this.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // While manual scrolling is allowed, a MOVE marks a user drag until the matching
                // UP, and scrollNext skips its step during that time.
                if (allowManualScroll) {
                    if (motionEvent.getAction() == MotionEvent.ACTION_MOVE) {
                        manualScrollInitiated = true;
                    } else if (motionEvent.getAction() == MotionEvent.ACTION_UP
                            || motionEvent.getAction() == MotionEvent.ACTION_CANCEL) {
                        manualScrollInitiated = false;
                    }
                }
                else if (motionEvent.getAction() == MotionEvent.ACTION_MOVE) {
                    return true;
                }

                return false;
            }
        });
    }

    /**
     * Relays a holder click to the enclosing view together with the adapter position.
     */
    private interface OnItemClickListener {
        void onItemClicked(View view, int position);
    }

    /**
     * Handles a click on an item by notifying the delegate with the touched banner
     * @param view impacted view
     * @param position position of the view
     */
    private void handleOnItemClicked(View view, int position) {

        if(delegate != null) {
            BannerCarouselAdapter adapter = (BannerCarouselAdapter) this.getAdapter();
            if(adapter != null) {
                BannerCarouselControl.BannerSequenceElement bannerSequenceElement = adapter.getItem(position);
                if(bannerSequenceElement != null)
                    this.delegate.handleBannerTouched(bannerSequenceElement);
            }
        }
    }

    /**
     * Recyclerview class to configure banner carousel images / ads
     */
    private class BannerCarouselViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private View view;
        private BannerCarouselControl.BannerSequenceElement currentElement;
        private byte[] currentElementData;
        private BannerCarouselControl.BannerSequenceElement boundElement;
        private OnItemClickListener onItemClickListener;

        /**
         * Constructor
         * @param itemView view managed
         */
        public BannerCarouselViewHolder(View itemView) {
            super(itemView);
            this.view = itemView;
        }

        /**
         * Configure the view for banner and displays the banner
         * @param bannerSequenceElement loaded banner
         * @param showElementLoadingIndicator shows a loading indicator if set to true
         * @param cropBannerImage crops the image if set to true
         */
        public void setup(BannerCarouselControl.BannerSequenceElement bannerSequenceElement, boolean showElementLoadingIndicator, final boolean cropBannerImage) {

            this.boundElement = bannerSequenceElement;
            final BannerCarouselControl.BannerSequenceElement requestedElement = bannerSequenceElement;
            if (this.view instanceof BannerImageView) {
                // The view setup runs on every bind, because holders are recycled between
                // elements.
                this.setupBannerImageView((BannerImageView) this.view, showElementLoadingIndicator); // common setup work such as defining imageview layout and scale type...
                // if no changes
                if (currentElement != null && bannerSequenceElement == currentElement) {
                    ((BannerImageView) this.view).setImageData(currentElementData, cropBannerImage);
                } else {
                    Log.d(TAG, bannerSequenceElement.getBanner().getId());
                    bannerSequenceElement.loadContent(new BannerCarouselControl.BannerSequenceElementListener() {
                        @Override
                        public void handleDataLoaded(BannerCarouselControl.BannerSequenceElement bannerSequenceElement, byte[] bytes) {
                            if (requestedElement != boundElement)
                                return;
                            // Null or empty data leaves the current image in place, but it is
                            // still cached as the element's data.
                            if (bytes != null && bytes.length > 0)
                                ((BannerImageView) view).setImageData(bytes, cropBannerImage);

                            currentElement = bannerSequenceElement;
                            currentElementData = bytes;
                        }
                    });
                }
            } else if (this.view instanceof BannerAdMobView) {
                this.setupBannerAdMobView((BannerAdMobView) this.view, bannerSequenceElement.getBanner().getAdUnitId());
            }

            // The holder itself handles clicks and relays them to onItemClickListener.
            this.view.setOnClickListener(this);
        }

        /**
         * Sets the listener handling the click events
         * @param onItemClickListener listener handling the click events
         */
        public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
            this.onItemClickListener = onItemClickListener;
        }

        /**
         * Configure the view with layout and scale type.
         * @param bannerImageView impacted view
         * @param showElementLoadingIndicator shows a loading indicator if set to true
         */
        private void setupBannerImageView(final BannerImageView bannerImageView, boolean showElementLoadingIndicator) {
            bannerImageView.setup();
            bannerImageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            bannerImageView.setShowLoadingIndicator(showElementLoadingIndicator);
            bannerImageView.setLayoutParams(new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.MATCH_PARENT));
        }

        /**
         * Sets the layout of the AdMob view and its ad unit id
         * @param bannerAdMobView impacted view
         * @param adUnitId ad unit id
         */
        private void setupBannerAdMobView(final BannerAdMobView bannerAdMobView, String adUnitId) {
            bannerAdMobView.setLayoutParams(new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.MATCH_PARENT));
            bannerAdMobView.setAdUnitId(adUnitId);
        }

        @Override
        public void onClick(View v) {
            // The position is read at click time, not at bind time, so it follows items that moved
            // since binding.
            if(this.onItemClickListener != null)
                this.onItemClickListener.onItemClicked(v, this.getAdapterPosition());
        }
    }

    /**
     * Related recyclerview adapter enables to manage data to be displayed and to cooperate with the viewholder
     * configuring the view.
     */
    private class BannerCarouselAdapter extends RecyclerView.Adapter<BannerCarouselViewHolder> {
        /**
         * Type used to define view rendering, may be supported or not
         */
        private final static int TYPE_IMAGE = 1;
        /**
         * Type used to define view rendering, may be supported or not
         */
        private final static int TYPE_HTML = 2;
        /**
         * Type used to define view rendering, may be supported or not
         */
        private final static int TYPE_VIDEO = 3;
        /**
         * Type used to define view rendering, may be supported or not
         */
        private final static int TYPE_ADMOB_IMAGE = 4;

        /**
         * Reference to the banner carousel datasource
         */
        private BannerCarouselDatasource datasource;
        private boolean firstBind;
        private SettingsManager settingsManager;
        private NetworkManager networkManager;

        /**
         * Indicates whether to show a loading indicator while the content of the BannerSequenceElement
         * is being downloaded.
         */
        private boolean showLoadingIndicator;

        /**
         * Indicates if cropping the banner image (true) or scaling (false)
         */
        private boolean cropBannerImage;

        /**
         * Constructor
         * @param datasource datasource referenced
         */
        public BannerCarouselAdapter(BannerCarouselDatasource datasource, NetworkManager networkManager, SettingsManager settingsManager, boolean showLoadingIndicator, boolean cropBannerImage) {
            super();

            this.datasource = datasource;
            this.networkManager = networkManager;
            this.settingsManager = settingsManager;
            this.firstBind = true;
            this.showLoadingIndicator = showLoadingIndicator;
            this.cropBannerImage = cropBannerImage;
        }

        /**
         * Handles a banner at a specific position.
         * @param position position of the banner
         * @return banner
         */
        public BannerCarouselControl.BannerSequenceElement getItem(int position) {
            return this.datasource.getBannerAt(position);
        }

        @Override
        public int getItemCount() {
            // A null datasource gives an empty carousel. getItem, getItemViewType and
            // onBindViewHolder read the datasource without this check.
            return this.datasource != null? this.datasource.getBannerCount() : 0;
        }

        @Override
        public int getItemViewType(int position) {

            int type = TYPE_IMAGE;
            // Falls back to TYPE_IMAGE when the element or its banner is null. Image banners from
            // the AdMob provider get their own view type.
            BannerCarouselControl.BannerSequenceElement bannerSequenceElement = this.datasource.getBannerAt(position);
            if(bannerSequenceElement != null && bannerSequenceElement.getBanner() != null) {
                switch(bannerSequenceElement.getBanner().getType()) {
                    case HTML:
                        type = TYPE_HTML;
                        break;
                    case IMAGE:
                        type = TYPE_IMAGE;
                        break;
                    case VIDEO:
                        type = TYPE_VIDEO;
                        break;
                    default:
                        // Any other banner type takes the base adapter's default type.
                        type = super.getItemViewType(position);
                        break;
                }
                if(type == TYPE_IMAGE) {

                    if(bannerSequenceElement.getBanner().getProvider() == Banner.Provider.ADMOB) {
                        type = TYPE_ADMOB_IMAGE;
                    }
                }
            }
            return type;
        }

        @Override
        public void onBindViewHolder(BannerCarouselViewHolder holder, int position) {

            BannerCarouselControl.BannerSequenceElement bannerSequenceElement = this.datasource.getBannerAt(position);
            holder.setup(bannerSequenceElement, showLoadingIndicator, cropBannerImage);
            // A new listener is attached on every bind. It forwards to the enclosing view, which
            // resolves the banner and notifies the delegate.
            holder.setOnItemClickListener(new OnItemClickListener() {
                @Override
                public void onItemClicked(View view, int position) {
                    handleOnItemClicked(view, position);
                }
            });

            Log.d(TAG, "onBindViewHolder " + position);
            // No scroll event marks the banner shown at first layout, so position 0 is reported
            // here once per adapter. Each call to setup installs a new adapter and so reports it
            // again.
            if(firstBind && position == 0) {
                if((bannerSequenceElement != null) & (delegate != null)) {
                    delegate.handleBannerDisplayed(bannerSequenceElement);
                }
                firstBind = false;
            }
        }

        @Override
        public BannerCarouselViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

            View view = null;
            // Only TYPE_IMAGE and TYPE_ADMOB_IMAGE get a banner view, and every other type gets an
            // empty placeholder view.
            switch(viewType) {
                case TYPE_IMAGE:
                    view = new BannerImageView(getContext());
                    break;
                case TYPE_ADMOB_IMAGE:
                    view = new BannerAdMobView(getContext());
                    break;
                default:
                    view = new View(getContext());
                    break;
            }
            if(view != null)
                return new BannerCarouselViewHolder(view);
            else
                return null;
        }
    }

    //========================
    // SuperImpl
    //------------------------


    @Override
    public boolean fling(int velocityX, int velocityY) {
        // The default fling is never run. Each fling settles on a whole item instead of scrolling
        // freely, and false is returned only when manual scrolling is off.
        Log.d(TAG, "fling: "+ velocityX);
        if (allowManualScroll) {
            LinearLayoutManager llm = (LinearLayoutManager) this.getLayoutManager();
            int currentFirst = llm.findFirstVisibleItemPosition();
            int currentLast = llm.findLastVisibleItemPosition();
            if (velocityX < 0) { // fling to the left
                // Two items partly visible: settle back on the first one. One item filling the
                // view: move to the previous item, and stay put at position 0. Example: first 2,
                // last 3 scrolls to 2; first and last both 2 scrolls to 1.
                if (currentFirst != currentLast) {
                    this.smoothScrollToPosition(currentFirst);
                }
                else if (currentFirst > 0) {
                    this.smoothScrollToPosition(currentFirst - 1);
                }
            } else { // fling to the right
                // Two items partly visible: settle on the last one, otherwise move one further.
                // Example: first 2, last 3 scrolls to 3; first and last both 2 scrolls to 3.
                if (currentLast != currentFirst) {
                    this.smoothScrollToPosition(currentLast);
                }
                else if(this.getAdapter() != null
                     && currentLast < this.getAdapter().getItemCount()) {
                    this.smoothScrollToPosition(currentLast + 1);
                }
            }
            return true;
        }
        else {
            return false;
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        //call delegate for lifecyle management
        if(delegate != null) {
            delegate.handleAttachedToUI();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        //call delegate for lifecyle management
        if(delegate != null) {
            delegate.handleDetachedFromUI();
        }
    }

    //========================
    // Custom methods
    //------------------------

    /**
     * Gets the banner currently on focus and calls delegate.handleBannerDisplayed with it.
     */
    private void callDelegateForDisplayedBanner() {
        LinearLayoutManager llm = (LinearLayoutManager) this.getLayoutManager();

        // The first completely visible item is reported here, while getFocusedBanner prefers the
        // last one.
        int pos = llm.findFirstCompletelyVisibleItemPosition();

        BannerCarouselAdapter adapter = (BannerCarouselAdapter) this.getAdapter();

        if (adapter != null) {
            BannerCarouselControl.BannerSequenceElement bannerSequenceElement = adapter.getItem(pos);

            if (bannerSequenceElement != null && delegate != null) {
                delegate.handleBannerDisplayed(bannerSequenceElement);
            }
        }
    }

    //========================
    // Interface BannerCarouselView
    //------------------------

    @Override
    public BannerCarouselControl getControl() {
        return this.control;
    }

    @Override
    public void setControl(UIControl control) {
        // The cast fails for any control that is not a BannerCarouselControl.
        this.control = (BannerCarouselControl) control;
    }

    @Override
    public void setup(BannerCarouselDatasource datasource, int nbMaxVisibleBanners, NetworkManager networkManager, SettingsManager settingsManager, boolean showLoadingIndicator, boolean cropBannerImage) {
        // Only stored. Nothing here limits the visible banners by this value.
        this.nbMaxVisibleBanners = nbMaxVisibleBanners;

        // Each setup replaces the adapter, and with it the datasource and the first-display
        // report.
        BannerCarouselAdapter adapter = new BannerCarouselAdapter(datasource, networkManager, settingsManager, showLoadingIndicator, cropBannerImage);
        this.setAdapter(adapter);
    }

    @Override
    public void setDelegate(BannerCarouselViewDelegate delegate) {
        this.delegate = delegate;
    }
    
    @Override
    public void scrollNext(BannerCarouselViewOnScrollCallback callback) {
        // Auto-advance never fights a drag in progress.
        if(!this.manualScrollInitiated) {
            LinearLayoutManager llm = (LinearLayoutManager) this.getLayoutManager();

            int pos = llm.findLastVisibleItemPosition();
            // Nothing happens once the last banner is visible. The callback is then neither stored
            // nor called. Example: with 5 banners and position 4 visible, there is no scroll.
            if (pos < this.getAdapter().getItemCount() - 1) {
                this.smoothScrollToPosition(pos + 1);
                // The callback is held until the scroll listener sees the carousel go idle.
                this.autoScrollInitiated = true;
                this.currentAutoScrollCallback = callback;
            }
        }
    }

    @Override
    public BannerCarouselControl.BannerSequenceElement getFocusedBanner() {
        // determine item at position
        BannerCarouselAdapter adapter = (BannerCarouselAdapter) this.getAdapter();
        if(adapter != null) {
            LinearLayoutManager llm = (LinearLayoutManager) this.getLayoutManager();

            // Prefer a fully visible banner and fall back to a partly visible one. Both finders
            // return a negative position when no item is laid out, which gives null.
            int completeFocusPosition = llm.findLastCompletelyVisibleItemPosition();
            if(completeFocusPosition >= 0)
                return adapter.getItem(completeFocusPosition);

            int partialFocusPosition = llm.findLastVisibleItemPosition();
            if(partialFocusPosition >= 0)
                return adapter.getItem(partialFocusPosition);
        }
        return null;
    }

    @Override
    public int getWidthInPixels() {

        // Before layout the size is 0, so the parent's size is used instead. The result is still 0
        // when there is no View parent.
        int w = this.getWidth();
        if(w == 0) {
            //probably 0 because not attached yet, use width available in parent
            ViewParent vp = this.getParent();
            if(vp != null && vp instanceof View) {
                w = ((View) vp).getWidth();
            }
        }
        return w;
    }

    @Override
    public int getHeightInPixels() {
        int h = this.getHeight();
        if(h == 0) {
            //probably 0 because not attached yet, use height available in parent
            ViewParent vp = this.getParent();
            if(vp != null && vp instanceof View) {
                h = ((View) vp).getHeight();
            }
        }
        return h;
    }
}
