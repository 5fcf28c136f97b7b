/*
 * Gives typed access to the views of the activity_tutorial layout: a scalable background image,
 * next and skip buttons, a page indicator, a progress bar and a ViewPager. inflate builds the tree
 * and hands its root to bind, which looks up six children by id. bind stops at the first one that
 * is absent and throws a NullPointerException naming it. The root ConstraintLayout is exposed both
 * through getRoot and as tutorialContainer.
 */
package com.zaltavik.shared.mobile.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;
import androidx.viewpager.widget.ViewPager;

import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;
import com.zaltavik.shared.mobile.R;
import com.rd.PageIndicatorView;

public final class ActivityTutorialBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final SubsamplingScaleImageView backgroundImageView;

  @NonNull
  public final Button nextButton;

  @NonNull
  public final PageIndicatorView pageIndicator;

  @NonNull
  public final ProgressBar progressBar;

  @NonNull
  public final Button skipButton;

  /**
   * Refers to the same object as rootView, not to a child view.
   */
  @NonNull
  public final ConstraintLayout tutorialContainer;

  @NonNull
  public final ViewPager viewPager;

  private ActivityTutorialBinding(@NonNull ConstraintLayout rootView,
      @NonNull SubsamplingScaleImageView backgroundImageView, @NonNull Button nextButton,
      @NonNull PageIndicatorView pageIndicator, @NonNull ProgressBar progressBar,
      @NonNull Button skipButton, @NonNull ConstraintLayout tutorialContainer,
      @NonNull ViewPager viewPager) {
    this.rootView = rootView;
    this.backgroundImageView = backgroundImageView;
    this.nextButton = nextButton;
    this.pageIndicator = pageIndicator;
    this.progressBar = progressBar;
    this.skipButton = skipButton;
    this.tutorialContainer = tutorialContainer;
    this.viewPager = viewPager;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityTutorialBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityTutorialBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The layout is inflated unattached, so the returned view is always the layout root, even when
    // a parent is given.
    View root = inflater.inflate(R.layout.activity_tutorial, parent, false);
    // A true value requires a non-null parent, or addView throws.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityTutorialBinding bind(@NonNull View rootView) {
    // Each lookup records its id so that a missing view can be named in the error.
    int id;
    // A break leaves id holding the failing lookup. view_pager is checked last, so a missing pager
    // is reported only once the five views before it are all present.
    missingId: {
      id = R.id.background_image_view;
      SubsamplingScaleImageView backgroundImageView = ViewBindings.findChildViewById(rootView, id);
      if (backgroundImageView == null) {
        break missingId;
      }

      id = R.id.next_button;
      Button nextButton = ViewBindings.findChildViewById(rootView, id);
      if (nextButton == null) {
        break missingId;
      }

      id = R.id.page_indicator;
      PageIndicatorView pageIndicator = ViewBindings.findChildViewById(rootView, id);
      if (pageIndicator == null) {
        break missingId;
      }

      id = R.id.progress_bar;
      ProgressBar progressBar = ViewBindings.findChildViewById(rootView, id);
      if (progressBar == null) {
        break missingId;
      }

      id = R.id.skip_button;
      Button skipButton = ViewBindings.findChildViewById(rootView, id);
      if (skipButton == null) {
        break missingId;
      }

      // No lookup is done here because the container is the root itself. This cast throws a
      // ClassCastException if the root is not a ConstraintLayout.
      ConstraintLayout tutorialContainer = (ConstraintLayout) rootView;

      id = R.id.view_pager;
      ViewPager viewPager = ViewBindings.findChildViewById(rootView, id);
      if (viewPager == null) {
        break missingId;
      }

      return new ActivityTutorialBinding((ConstraintLayout) rootView, backgroundImageView,
          nextButton, pageIndicator, progressBar, skipButton, tutorialContainer, viewPager);
    }
    // The id is resolved to a name of the form package:id/entry, so the message reads like
    // ...id/view_pager instead of a bare number.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
