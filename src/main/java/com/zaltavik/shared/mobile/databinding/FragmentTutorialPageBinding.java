/*
 * Holds typed references to the views of the fragment_tutorial_page layout, so callers use fields
 * instead of repeated id lookups. Both inflate overloads build the view tree and hand its root to
 * bind. bind finds each child by id, stops at the first required view it cannot find and throws
 * with that view's resource name, and otherwise calls the private constructor. Two views, the left
 * action button and the main image, are optional. bind stores whatever their lookup returns, so
 * those fields may be null and callers must check them before use.
 */
package com.zaltavik.shared.mobile.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Guideline;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.zaltavik.shared.mobile.R;
import com.zaltavik.shared.mobile.application.base.button.BorderedButton;

public final class FragmentTutorialPageBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final TextView descriptionLabel;

  /**
   * Null when the inflated tree holds no view with id left_action_button, because bind does not
   * reject that case.
   */
  @Nullable
  public final ImageButton leftActionButton;

  @NonNull
  public final BorderedButton mainActionButton;

  /**
   * Null when no main_image view is found, for the same reason as the left action button.
   */
  @Nullable
  public final ImageView mainImage;

  @NonNull
  public final ImageButton rightActionButton;

  @NonNull
  public final ImageView stepImage;

  @NonNull
  public final TextView titleLabel;

  /**
   * Required like the visible views, even though a guideline only positions other views; bind
   * throws if it is absent.
   */
  @NonNull
  public final Guideline verticalGuide;

  private FragmentTutorialPageBinding(@NonNull ConstraintLayout rootView,
      @NonNull TextView descriptionLabel, @Nullable ImageButton leftActionButton,
      @NonNull BorderedButton mainActionButton, @Nullable ImageView mainImage,
      @NonNull ImageButton rightActionButton, @NonNull ImageView stepImage,
      @NonNull TextView titleLabel, @NonNull Guideline verticalGuide) {
    this.rootView = rootView;
    this.descriptionLabel = descriptionLabel;
    this.leftActionButton = leftActionButton;
    this.mainActionButton = mainActionButton;
    this.mainImage = mainImage;
    this.rightActionButton = rightActionButton;
    this.stepImage = stepImage;
    this.titleLabel = titleLabel;
    this.verticalGuide = verticalGuide;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentTutorialPageBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent, so the root gets no layout params from a container and stays
    // unattached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentTutorialPageBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is always false here, so inflate returns the layout's own root rather than the
    // parent, which is what bind needs. Passing parent still lets the inflater derive layout
    // params from it.
    View root = inflater.inflate(R.layout.fragment_tutorial_page, parent, false);
    if (attachToParent) {
      // Attaching after inflation gives the same end result as inflating attached. parent must be
      // non-null whenever attachToParent is true.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentTutorialPageBinding bind(@NonNull View rootView) {
    // Required views are looked up in turn; the first missing one is reported below.
    int id;
    // Each break leaves id set to the lookup that failed, so the code after the block names
    // exactly that view. For example, if description_label is found but main_action_button is not,
    // the message names main_action_button and the later lookups never run.
    missingId: {
      id = R.id.description_label;
      TextView descriptionLabel = ViewBindings.findChildViewById(rootView, id);
      if (descriptionLabel == null) {
        break missingId;
      }

      // No null check follows: an absent left action button is accepted and passed on as null.
      id = R.id.left_action_button;
      ImageButton leftActionButton = ViewBindings.findChildViewById(rootView, id);

      id = R.id.main_action_button;
      BorderedButton mainActionButton = ViewBindings.findChildViewById(rootView, id);
      if (mainActionButton == null) {
        break missingId;
      }

      id = R.id.main_image;
      ImageView mainImage = ViewBindings.findChildViewById(rootView, id);

      id = R.id.right_action_button;
      ImageButton rightActionButton = ViewBindings.findChildViewById(rootView, id);
      if (rightActionButton == null) {
        break missingId;
      }

      id = R.id.step_image;
      ImageView stepImage = ViewBindings.findChildViewById(rootView, id);
      if (stepImage == null) {
        break missingId;
      }

      id = R.id.title_label;
      TextView titleLabel = ViewBindings.findChildViewById(rootView, id);
      if (titleLabel == null) {
        break missingId;
      }

      id = R.id.vertical_guide;
      Guideline verticalGuide = ViewBindings.findChildViewById(rootView, id);
      if (verticalGuide == null) {
        break missingId;
      }

      // The cast requires the layout root to be a ConstraintLayout; any other root type throws
      // ClassCastException here.
      return new FragmentTutorialPageBinding((ConstraintLayout) rootView, descriptionLabel,
          leftActionButton, mainActionButton, mainImage, rightActionButton, stepImage, titleLabel,
          verticalGuide);
    }
    // getResourceName gives the full package:type/entry name, so the message points at the layout
    // entry that lacks the view.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
