/*
 * Runs a paged tutorial screen. Intent extras supply the pages, a default tint, a background
 * colour, an optional background image resource and a serializable listener. onCreate builds a
 * ViewPager of cached page fragments and wires up the page indicator and the skip and next
 * buttons. Each page change restyles the buttons through setupTintColor and setupButtons, then
 * notifies the listener. When a background image is given, its size is read after the first layout
 * and it is loaded as tiles; after that, every change in the pager's scroll state pans it sideways
 * in proportion to the page index.
 */
package com.zaltavik.shared.mobile.application.base.tutorial

import android.animation.ValueAnimator
import android.graphics.BitmapRegionDecoder
import android.graphics.Color
import android.graphics.PointF
import android.graphics.Rect
import android.graphics.drawable.BitmapDrawable
import android.os.Bundle
import android.view.View
import android.view.ViewTreeObserver
import android.view.Window
import android.view.animation.AccelerateDecelerateInterpolator
import android.widget.Button
import android.widget.ProgressBar
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter
import androidx.viewpager.widget.ViewPager
import com.davemorrissey.labs.subscaleview.ImageSource
import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView
import com.zaltavik.shared.mobile.R
import com.zaltavik.shared.mobile.application.base.Ondago_UIStyleKit
import com.zaltavik.shared.mobile.application.base.activity.BaseActivity
import com.zaltavik.shared.mobile.application.base.utils.ButtonUtils
import com.zaltavik.shared.mobile.application.base.utils.DensityUtils
import com.zaltavik.shared.mobile.application.tutorial.BaseTutorial
import com.zaltavik.shared.mobile.engine.EngineMobile
import com.rd.PageIndicatorView
import java.io.Serializable
import java.util.HashMap

/**
 * Acts as the listener for the page fragments' action buttons, and as the TutorialDelegate that
 * onResume hands to the listener.
 */
abstract class BaseTutorialActivity : BaseActivity(),
        TutorialPageFragment.OnFragmentInteractionListener,
        TutorialDelegate {

    private var viewPager   : ViewPager? = null
    private var pageIndicator : PageIndicatorView? = null
    private var skipButton : Button? = null
    private var nextButton : Button? = null
    /**
     * Defaults to true. setSkippable called before onCreate only stores the flag; onCreate applies
     * it to the button once the button exists.
     */
    private var skippable = true
    private var pagerAdapter: TutorialPagerAdapter? = null
    private var tutorial : BaseTutorial? = null
    /**
     * Fallback tint for pages whose own tintColor is null. onCreate overwrites it from the intent.
     */
    private var tintColor = Color.BLACK
    private var listener : TutorialActivityListener? = null
    /**
     * A value of 0 means no background image; onCreate then hides the progress bar at once.
     */
    private var backgroundImage = 0
    /**
     * Set only by the image's onReady callback. Until then, scrollBackgroundImageIfNeeded does
     * nothing.
     */
    var backgroundImageReady = false
    /**
     * Both dimensions stay 0 if the resource cannot be decoded.
     */
    var backgroundImageWidth = 0
    var backgroundImageHeight = 0

    /**
     * fm!! throws if a null manager is passed in; onCreate passes supportFragmentManager.
     */
    private inner class TutorialPagerAdapter(fm: FragmentManager?, private val pages : List<NativeTutorialPage>) : FragmentStatePagerAdapter(fm!!) {

        /**
         * Caches one fragment per position, so getItem returns the same instance every time.
         * refreshCurrentPage depends on this to reach the fragment that is on screen.
         */
        private val createdFragments : MutableMap<Int, Fragment> = HashMap()

        fun getPage(position: Int) : NativeTutorialPage? {
            // Returns null for any position at or past the end, instead of throwing.
            return if (position < pages.size) pages[position] else null
        }

        override fun getItem(position: Int): Fragment {
            val page = pages[position]
            var fragment  = createdFragments[position]
            if(fragment == null) {
                // A page without its own tint takes the activity tint as it is when the fragment
                // is created. Later calls to setTintColor do not reach fragments that already
                // exist.
                fragment = TutorialPageFragment.newInstance(position, page.mainImage, page.stepImage, page.title, page.description, page.actionButtonLabel, page.leftActionButtonImage, page.rightActionButtonImage, page.backgroundColor, page.tintColor ?: tintColor)
                createdFragments[position] = fragment
            }
            return fragment
        }

        override fun getCount(): Int {
            return pages.size
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_tutorial)
        supportActionBar?.hide()

        // The listener arrives through the intent as a Serializable; the nullable cast gives null
        // when the extra is missing.
        listener = intent.getSerializableExtra(PARAM_LISTENER) as TutorialActivityListener?
        tintColor = intent.getIntExtra(PARAM_TINT_COLOR, Color.BLACK)
        // With no pages extra the pager is empty and count is 0.
        val pages = intent.getParcelableArrayListExtra<NativeTutorialPage>(PARAM_PAGES) ?: ArrayList()
        pagerAdapter = TutorialPagerAdapter(supportFragmentManager, pages)

        backgroundImage = intent.getIntExtra(PARAM_BACKGROUND_IMAGE, 0)
        if(backgroundImage != 0) {
            val backgroundImageView : SubsamplingScaleImageView = findViewById(R.id.background_image_view)!!
            backgroundImageView.setMinimumScaleType(SubsamplingScaleImageView.SCALE_TYPE_CUSTOM)
            backgroundImageView.setPanEnabled(true)

            val view : View = findViewById(Window.ID_ANDROID_CONTENT)!!
            // Waits for the first layout so that view.height is known before the scale is
            // computed.
            view.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener{
                override fun onGlobalLayout() {
                    // Removes itself right away, so this setup runs only once.
                    view.viewTreeObserver.removeOnGlobalLayoutListener(this)

                    try{
                        // The region decoder is used only to read the image's width and height and
                        // is recycled straight after; use closes the raw stream.
                        val decoder = resources.openRawResource(backgroundImage).use { BitmapRegionDecoder.newInstance(it, false) }
                        if(decoder != null) {
                            backgroundImageWidth = decoder.width
                            backgroundImageHeight = decoder.height
                            decoder.recycle()
                        }

                        // Scales the image so its height fills the content view. For example, a
                        // 2000 px tall image in a 1000 px view gives a scale of 0.5.
                        val backgroundScale = 1.0f * view.height / backgroundImageHeight
                        backgroundImageView.minScale = backgroundScale
                        // Tiling lets the large image load in regions instead of as one full
                        // bitmap.
                        backgroundImageView.setImage(ImageSource.resource(backgroundImage).tilingEnabled().region(Rect(0, 0, backgroundImageWidth, backgroundImageHeight)))
                        backgroundImageView.setScaleAndCenter(backgroundImageView.scale, PointF(0.0f, 0.0f))
                        backgroundImageView.setOnImageEventListener(object : SubsamplingScaleImageView.OnImageEventListener{
                            // Only this event allows panning; it also removes the spinner.
                            override fun onReady() {
                                backgroundImageReady = true
                                hideLoadingIndicator()
                            }

                            // Each error callback hides the spinner so it does not stay visible.
                            // backgroundImageReady stays false, so the background never pans.
                            override fun onPreviewLoadError(e: Exception) {
                                hideLoadingIndicator()
                            }

                            override fun onImageLoaded() {
                            }

                            override fun onImageLoadError(e: Exception) {
                                hideLoadingIndicator()
                            }

                            override fun onTileLoadError(e: Exception) {
                                hideLoadingIndicator()
                            }

                            override fun onPreviewReleased() {
                            }

                        })
                    }catch (e : Exception) {}
                }
            })
        }else{
            hideLoadingIndicator()
        }

        viewPager = findViewById(R.id.view_pager)
        viewPager?.adapter = pagerAdapter
        viewPager?.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            // Fires on every scroll-state change, not only when a swipe settles, so the background
            // may be animated to the same target more than once.
            override fun onPageScrollStateChanged(state: Int) {
                val currentPage = viewPager?.currentItem
                if (currentPage != null) {
                    scrollBackgroundImageIfNeeded(currentPage)
                }
            }

            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
                // Do nothing.
            }

            // onPageSelected is also triggered by the next button's setCurrentItem, so both ways
            // of moving restyle the buttons and notify the listener.
            override fun onPageSelected(position: Int) {
                setupTintColor()
                listener?.handlePageChanged(position)
            }

        })

        // Color.alpha(0) evaluates to 0, a fully transparent colour, when no background colour is
        // given.
        val backgroundColor = intent.getIntExtra(PARAM_BACKGROUND_COLOR, Color.alpha(0))
        val container : ConstraintLayout? = findViewById(R.id.tutorial_container)
        container?.setBackgroundColor(backgroundColor)

        pageIndicator = findViewById(R.id.page_indicator)
        pageIndicator?.setViewPager(viewPager)

        skipButton = findViewById(R.id.skip_button)
        skipButton?.setOnClickListener {
            handleSkipButtonTouched()
        }
        // Reapplies a skippable value set before the button existed.
        setSkippable(skippable)

        nextButton = findViewById(R.id.next_button)
        nextButton?.setOnClickListener {
            handleNextButtonTouched()
        }

        // The pager does not report the first page as selected, so page 0 is styled and announced
        // here by hand.
        setupTintColor()
        listener?.handlePageChanged(0)
    }

    override fun onResume() {
        super.onResume()
        // Runs on every resume, so the listener can receive handleSetupCompleted more than once.
        getListener()?.handleSetupCompleted(this)
    }

    /**
     * On the last page, the next button turns into a text close button with no background, sized
     * to its content. On every other page it shows a tinted arrow bitmap, and the same size sets
     * both the drawing and the button's width and height.
     */
    private fun setupButtons(tintColor: Int) {
        // Setup buttons (i.e. SkipButton & NextButton)
        nextButton?.setTextColor(tintColor)
        skipButton?.text = resources.getString(R.string.tutorial_skip_button)

        // We're at the end of the tutorial
        val currentPosition = viewPager?.currentItem
        // Skip visibility is hidden on the last page; elsewhere it follows the skippable flag.
        if(currentPosition == pagerAdapter?.count?.minus(1)) {
            skipButton?.visibility = View.INVISIBLE
            val currentLayoutParams = nextButton?.layoutParams as ConstraintLayout.LayoutParams
            nextButton?.apply {
                ButtonUtils.setButtonBackground(this, null)
                text = this@BaseTutorialActivity.resources.getString(R.string.tutorial_close_button)

                layoutParams.width = ConstraintLayout.LayoutParams.WRAP_CONTENT
                layoutParams.height = ConstraintLayout.LayoutParams.WRAP_CONTENT
                (layoutParams as ConstraintLayout.LayoutParams).rightMargin = DensityUtils.toPixel(8, this@BaseTutorialActivity)
                (layoutParams as ConstraintLayout.LayoutParams).bottomMargin = DensityUtils.toPixel(2, this@BaseTutorialActivity)
            }
        } else {
            skipButton?.visibility = if (skippable) View.VISIBLE else View.INVISIBLE
            // The same size value is used for the arrow image and for the layout width and height
            // below, so the bitmap fills the button exactly.
            val buttonSize = DensityUtils.toSizeInPixel(30, 26, this)
            val buttonImage = Ondago_UIStyleKit.imageOfRightArrow(buttonSize,
                    tintColor,
                    DensityUtils.toPixel(3, this).toFloat())

            val drawableButton = BitmapDrawable(resources, buttonImage)
            nextButton?.apply {
                ButtonUtils.setButtonBackground(this, drawableButton)
                text = null

                layoutParams.width = Math.round(buttonSize.x)
                layoutParams.height = Math.round(buttonSize.y)

                (layoutParams as ConstraintLayout.LayoutParams).rightMargin = DensityUtils.toPixel(20, this@BaseTutorialActivity)
                (layoutParams as ConstraintLayout.LayoutParams).bottomMargin = DensityUtils.toPixel(12, this@BaseTutorialActivity)
            }
        }
    }

    private fun setupTintColor() {
        // Gives null when there is no pager or adapter yet, which falls back to the activity tint.
        val page = viewPager?.currentItem?.let { pagerAdapter?.getPage(it) }
        val theTintColor = page?.tintColor ?: tintColor
        // skipButton is non-null only after onCreate, so calls made before then only store the
        // colour.
        if (skipButton != null && theTintColor != null) {
            skipButton!!.setTextColor(theTintColor)

            setupButtons(theTintColor)
        }
    }

    private fun handleSkipButtonTouched() {
        // true tells the listener the tutorial was left with the skip button.
        listener?.handleClosed(true)
        EngineMobile.navigationManager.navigateBack(null)
    }

    private fun handleNextButtonTouched() {
        val currentIndex = viewPager?.currentItem
        if(currentIndex != null) {
            // Moves forward on any page but the last; on the last page it closes with false,
            // meaning the close button was used and not skip.
            if(currentIndex < pagerAdapter!!.count - 1) {
                viewPager?.setCurrentItem(currentIndex + 1, true)
            } else {
                listener?.handleClosed(false)
                EngineMobile.navigationManager.navigateBack(null)
            }
        }
    }

    private fun showLoadingIndicator() {
        val progressBar : ProgressBar? = findViewById(R.id.progress_bar)
        progressBar?.visibility = View.VISIBLE
    }

    /**
     * Internal so that the image event callbacks in onCreate can call it.
     */
    internal fun hideLoadingIndicator() {
        val progressBar : ProgressBar? = findViewById(R.id.progress_bar)
        progressBar?.visibility = View.GONE
    }

    /**
     * Pans the image in equal steps per page. Example: view width 1080 and scale 0.5 give 2160
     * image pixels on screen; an image 6000 wide then has 3840 scrollable; the margin is 1080;
     * with 4 pages, page 2 gives 1920, so the centre moves to x = 3000. The last page reaches 3/4
     * of the scrollable width, not all of it.
     */
    private fun scrollBackgroundImageIfNeeded(currentPage : Int) {
        val backgroundImageView : SubsamplingScaleImageView = findViewById(R.id.background_image_view)!!
        if(backgroundImageReady) {
            val view : View = findViewById(Window.ID_ANDROID_CONTENT)!!
            val windowWidthAccountingForScale = 1.0f * view.width / backgroundImageView.scale
            val scrollableWidth = backgroundImageWidth - windowWidthAccountingForScale
            val marginLeft = windowWidthAccountingForScale / 2
            val positionWidth = scrollableWidth / pagerAdapter!!.count * currentPage
            val imagePositionX = positionWidth + marginLeft

            // Starts from the current centre, or from 0 if the view has no centre yet, so the move
            // continues smoothly from wherever the image is.
            val animator = ValueAnimator.ofFloat(backgroundImageView.center?.x ?: 0.0f, imagePositionX)
            animator.apply {
                interpolator = AccelerateDecelerateInterpolator()
                duration = 500
                addUpdateListener { animation ->
                    val animatedValue = animation.animatedValue as Float
                    // Keeps the current scale and y = 0; only x changes.
                    backgroundImageView.setScaleAndCenter(backgroundImageView.scale, PointF(animatedValue, 0.0f))
                }
            }
            animator.start()
        }
    }

    fun isSkippable(): Boolean {
        return skippable
    }

    /**
     * Hides the button with INVISIBLE rather than GONE, so the layout around it does not move.
     * setupButtons still hides it on the last page whatever this flag says.
     */
    fun setSkippable(isSkippable: Boolean) {
        this.skippable = isSkippable
        if(skipButton != null) {
            skipButton?.visibility = if (this.skippable) View.VISIBLE else View.INVISIBLE
        }
    }

    fun getTintColor(): Int {
        return tintColor
    }

    /**
     * Restyles the buttons at once. A page with its own tintColor still ignores this value.
     */
    fun setTintColor(tintColor: Int) {
        this.tintColor = tintColor
        setupTintColor()
    }

    /**
     * Open, and used by onResume and the fragment callbacks, so a subclass that overrides it
     * changes who receives every event.
     */
    open fun getListener(): TutorialActivityListener? {
        return listener
    }

    open fun setListener(listener: TutorialActivityListener?) {
        this.listener = listener
    }

    /**
     * Forwards the fragment's page index unchanged; nothing happens when there is no listener.
     */
    override fun onMainActionButtonTouched(index: Int) {
        getListener()?.handleMainActionButtonTouched(index)
    }

    override fun onLeftActionButtonTouched(index: Int) {
        getListener()?.handleLeftActionButtonTouched(index)
    }

    override fun onRightActionButtonTouched(index: Int) {
        getListener()?.handleRightActionButtonTouched(index)
    }

    /**
     * Gets the fragment for the current item through the adapter's cache, which creates one if
     * that position has none yet. A null page leaves the fragment as it is.
     */
    override fun refreshCurrentPage(page: NativeTutorialPage?) {
        val currentPage = viewPager?.currentItem
        val fragment = viewPager?.adapter?.let { adapter -> (adapter as TutorialPagerAdapter?)?.getItem(currentPage!!) }
        val relatedFragment = fragment as TutorialPageFragment
        page?.let { relatedFragment.refresh(it) }
    }

    /**
     * Extends Serializable so an implementation can be passed as the PARAM_LISTENER intent extra.
     */
    interface TutorialActivityListener : Serializable {
        fun handlePageChanged(index: Int)
        fun handleSetupCompleted(tutorialDelegate : TutorialDelegate)
        fun handleMainActionButtonTouched(index: Int)
        fun handleLeftActionButtonTouched(index: Int)
        fun handleRightActionButtonTouched(index: Int)
        fun handleClosed(usingSkipButton: Boolean)
    }

    /**
     * Intent extra keys read in onCreate. Pages must be a Parcelable list of NativeTutorialPage,
     * the tint and both background values are ints, and the listener is Serializable.
     */
    companion object {
        // Name of parameters used to provide the initial configuration
        const val PARAM_PAGES = "pages"
        const val PARAM_TINT_COLOR = "tintColor"
        const val PARAM_LISTENER = "listener"
        const val PARAM_BACKGROUND_IMAGE = "background"
        const val PARAM_BACKGROUND_COLOR = "background_color"
    }
}
