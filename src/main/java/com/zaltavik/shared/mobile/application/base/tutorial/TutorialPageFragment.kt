/*
 * Shows one tutorial page. The factory packs the page data into an arguments Bundle, onCreate
 * unpacks it into fields, and prepareView pushes those fields into the inflated layout's images,
 * texts and buttons. refresh later overwrites the image and text fields from a NativeTutorialPage
 * and reruns prepareView on the existing view. Button taps are forwarded, with this page's index,
 * to the host activity, which onAttach requires to implement OnFragmentInteractionListener. A
 * resource id of 0 means "nothing to show", because integers left out of the Bundle read back as
 * 0.
 */
package com.zaltavik.shared.mobile.application.base.tutorial

import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.zaltavik.shared.mobile.R
import com.zaltavik.shared.mobile.application.base.button.BorderedButton
import com.zaltavik.shared.mobile.application.base.utils.DensityUtils

class TutorialPageFragment : Fragment() {
	/**
	 * This is the index reported with every button tap. It is set only from arguments and is never
	 * changed by refresh.
	 */
	private var pageIndex = 0
	private var mainImage: Int? = 0
	private var stepImage: Int? = 0
	private var title: String? = null
	private var description: String? = null
	private var leftActionButtonImage: Int? = 0
	private var rightActionButtonImage: Int? = 0
	private var actionButtonLabel: String? = null
	/**
	 * Background is applied only in onCreateView and tint only in prepareView, and refresh leaves
	 * both colors unchanged.
	 */
	private var backgroundColor: Int? = 0
	private var tintColor: Int? = 0
	private var listener: OnFragmentInteractionListener? = null

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		// getInt returns 0 for keys the factory left out because their value was null, so a
		// missing image or background becomes 0 rather than null. Tint instead defaults to
		// Color.BLACK.
		if (arguments != null) {
			pageIndex = requireArguments().getInt(ARG_PAGE_INDEX)
			mainImage = requireArguments().getInt(ARG_MAIN_IMAGE)
			stepImage = requireArguments().getInt(ARG_STEP_IMAGE)
			title = requireArguments().getString(ARG_TITLE)
			description = requireArguments().getString(ARG_DESCRITION)
			actionButtonLabel = requireArguments().getString(ARG_ACTION_BUTTON_LABEL)
			leftActionButtonImage = requireArguments().getInt(ARG_LEFT_ACTION_BUTTON_IMAGE)
			rightActionButtonImage = requireArguments().getInt(ARG_RIGHT_ACTION_BUTTON_IMAGE)
			backgroundColor = requireArguments().getInt(ARG_BACKGROUND_COLOR)
			tintColor = requireArguments().getInt(ARG_TINT_COLOR, Color.BLACK)
		}
	}

	override fun onCreateView(
		inflater: LayoutInflater,
		container: ViewGroup?,
		savedInstanceState: Bundle?
	): View? {
		val view = inflater.inflate(R.layout.fragment_tutorial_page, container, false)
		// After onCreate, a missing background reads as 0, which is the fully transparent ARGB
		// value, so the layout's own background is replaced by transparency.
		if (backgroundColor != null) {
			view?.setBackgroundColor(backgroundColor!!)
		}
		// This must run after inflation so prepareView can find the child views; onCreate has
		// already filled the fields.
		prepareView(view)
		return view
	}

	override fun onAttach(context: Context) {
		super.onAttach(context)
		// Throws as soon as the host is not the listener, so the tap handlers get a listener for
		// as long as the fragment is attached.
		if (context is OnFragmentInteractionListener) {
			listener = context
		} else {
			throw RuntimeException("$context must implement OnFragmentInteractionListener")
		}
	}

	override fun onDetach() {
		super.onDetach()
		// Cleared so that a detached fragment does not keep the activity, and taps after detaching
		// are dropped by the null checks in the handlers.
		listener = null
	}

	/**
	 * This interface must be implemented by activities that contain this
	 * fragment to allow an interaction in this fragment to be communicated
	 * to the activity.
	 */
	interface OnFragmentInteractionListener {
		fun onMainActionButtonTouched(pageIndex: Int)
		fun onLeftActionButtonTouched(pageIndex: Int)
		fun onRightActionButtonTouched(pageIndex: Int)
	}

	/**
	 * If the view does not exist yet, prepareView does nothing and the new values appear once
	 * onCreateView runs. Background and tint colors are not taken from the page.
	 */
	fun refresh(page: NativeTutorialPage) {
		mainImage = page.mainImage
		stepImage = page.stepImage
		title = page.title
		description = page.description
		leftActionButtonImage = page.leftActionButtonImage
		rightActionButtonImage = page.rightActionButtonImage
		actionButtonLabel = page.actionButtonLabel
		prepareView(view)
	}

	/**
	 * Rebuilds each child view from the fields and can run many times; each call sets the click
	 * listeners again, replacing the earlier ones. Views that are missing from the layout are
	 * skipped one by one.
	 */
	private fun prepareView(view: View?) {
		if (view != null) {
			// Main image
			val mainImageImageView = view.findViewById<ImageView>(R.id.main_image)
			if (mainImageImageView != null) {
				// Example: mainImage = 0 clears the image, and a non-zero id loads that drawable.
				// null also takes this first branch but sets no drawable, so the result matches 0
				// apart from the scale type.
				if (mainImage == null || mainImage != 0) {
					mainImageImageView.scaleType = ImageView.ScaleType.FIT_CENTER
					val drawable = if (mainImage != null) resources.getDrawable(mainImage!!) else null
					mainImageImageView.setImageDrawable(drawable)
				}
				else {
					mainImageImageView.setImageDrawable(null)
				}
			}
			// Step image
			val stepImageImageView = view.findViewById<ImageView>(R.id.step_image)
			if (stepImageImageView != null) {
				if (stepImage == null || stepImage != 0) {
					stepImageImageView.scaleType = ImageView.ScaleType.FIT_CENTER
					val drawable = if (stepImage != null) resources.getDrawable(stepImage!!) else null
					stepImageImageView.setImageDrawable(drawable)
				}
				else {
					stepImageImageView.setImageDrawable(null)
				}
			}
			// Title
			val titleTextView = view.findViewById<TextView>(R.id.title_label)
			if (titleTextView != null) {
				titleTextView.text = title
				if (tintColor != null) {
					titleTextView.setTextColor(tintColor!!)
				}
			}
			// Description
			val descriptionTextView = view.findViewById<TextView>(R.id.description_label)
			if (descriptionTextView != null) {
				descriptionTextView.text = description
				if (tintColor != null) {
					descriptionTextView.setTextColor(tintColor!!)
				}
			}
			// Left action button
			val leftActionButtonButton = view.findViewById<ImageButton>(R.id.left_action_button)
			if (leftActionButtonButton != null) {
				leftActionButtonButton.setOnClickListener { handleLeftActionButtonTouched() }
				// Here 0 hides the button with INVISIBLE, keeping its layout space, while null
				// leaves it visible without an image. The click listener is attached in either
				// case.
				if (leftActionButtonImage == null || leftActionButtonImage != 0) {
					val drawable =
						if (leftActionButtonImage != null) resources.getDrawable(leftActionButtonImage!!) else null
					leftActionButtonButton.setImageDrawable(drawable)
					leftActionButtonButton.visibility = View.VISIBLE
				}
				else {
					leftActionButtonButton.setImageDrawable(null)
					leftActionButtonButton.visibility = View.INVISIBLE
				}
			}
			// Right action button
			val rightActionButtonButton = view.findViewById<ImageButton>(R.id.right_action_button)
			if (rightActionButtonButton != null) {
				rightActionButtonButton.setOnClickListener { handleRightActionButtonTouched() }
				if (rightActionButtonImage == null || rightActionButtonImage != 0) {
					val drawable =
						if (rightActionButtonImage != null) resources.getDrawable(rightActionButtonImage!!) else null
					rightActionButtonButton.setImageDrawable(drawable)
					rightActionButtonButton.visibility = View.VISIBLE
				}
				else {
					rightActionButtonButton.setImageDrawable(null)
					rightActionButtonButton.visibility = View.INVISIBLE
				}
			}
			// Main action button
			val mainActionButtonButton = view.findViewById<BorderedButton>(R.id.main_action_button)
			if (mainActionButtonButton != null) {
				val context = context
				// The border width comes from DensityUtils.toPixel, which needs a context, so the
				// border is skipped while the fragment is not attached; text color still follows
				// tintColor.
				if (context != null) {
					val borderSize = DensityUtils.toPixel(3, context)
					if (tintColor != null) {
						mainActionButtonButton.setBorder(tintColor!!, borderSize)
					}
				}
				if (tintColor != null) {
					mainActionButtonButton.setTextColor(tintColor!!)
				}
				mainActionButtonButton.setOnClickListener { handleMainActionButtonTouched() }
				// A null label hides the main button, but an empty string still shows it.
				if (actionButtonLabel != null) {
					mainActionButtonButton.text = actionButtonLabel
					mainActionButtonButton.visibility = View.VISIBLE
				}
				else {
					mainActionButtonButton.text = null
					mainActionButtonButton.visibility = View.INVISIBLE
				}
			}
		}
	}

	/**
	 * Each handler reports the pageIndex from arguments, so the host identifies the page by
	 * position even after refresh has changed its content.
	 */
	private fun handleMainActionButtonTouched() {
		if (listener != null) {
			listener!!.onMainActionButtonTouched(pageIndex)
		}
	}

	private fun handleLeftActionButtonTouched() {
		if (listener != null) {
			listener!!.onLeftActionButtonTouched(pageIndex)
		}
	}

	private fun handleRightActionButtonTouched() {
		if (listener != null) {
			listener!!.onRightActionButtonTouched(pageIndex)
		}
	}

	companion object {
		private const val ARG_PAGE_INDEX = "pageIndex"
		private const val ARG_MAIN_IMAGE = "mainImage"
		private const val ARG_STEP_IMAGE = "stepImage"
		private const val ARG_TITLE = "title"
		private const val ARG_DESCRITION = "description"
		private const val ARG_LEFT_ACTION_BUTTON_IMAGE = "leftActionButtonImage"
		private const val ARG_RIGHT_ACTION_BUTTON_IMAGE = "rightActionButtonImage"
		private const val ARG_ACTION_BUTTON_LABEL = "actionButtonLabel"
		private const val ARG_BACKGROUND_COLOR = "backgroundColor"
		private const val ARG_TINT_COLOR = "tintColor"

		/**
		 * Use this factory method to create a new instance of
		 * this fragment using the provided parameters.
		 *
		 * @return A new instance of fragment TutorialPageFragment.
		 */
		fun newInstance(
			pageIndex: Int,
			mainImage: Int?,
			stepImage: Int?,
			title: String?,
			description: String?,
			actionButtonLabel: String?,
			leftActionButtonImage: Int?,
			rightActionButtonImage: Int?,
			backgroundColor: Int?,
			tintColor: Int?
		): TutorialPageFragment {
			val fragment = TutorialPageFragment()
			val args = Bundle()
			args.putInt(ARG_PAGE_INDEX, pageIndex)
			// Null integers are stored by leaving their key out, while strings are stored even
			// when null.
			if (mainImage != null) {
				args.putInt(ARG_MAIN_IMAGE, mainImage)
			}
			if (stepImage != null) {
				args.putInt(ARG_STEP_IMAGE, stepImage)
			}
			args.putString(ARG_TITLE, title)
			args.putString(ARG_DESCRITION, description)
			args.putString(ARG_ACTION_BUTTON_LABEL, actionButtonLabel)
			if (leftActionButtonImage != null) {
				args.putInt(ARG_LEFT_ACTION_BUTTON_IMAGE, leftActionButtonImage)
			}
			if (rightActionButtonImage != null) {
				args.putInt(ARG_RIGHT_ACTION_BUTTON_IMAGE, rightActionButtonImage)
			}
			if (backgroundColor != null) {
				args.putInt(ARG_BACKGROUND_COLOR, backgroundColor)
			}
			if (tintColor != null) {
				args.putInt(ARG_TINT_COLOR, tintColor)
			}

			// Arguments are restored when the system re-creates the fragment, so the page data is
			// kept here rather than in fields alone.
			fragment.arguments = args
			return fragment
		}
	}
}
