/*
 * Wraps the activity_screen layout so callers get typed references to its eight child views
 * instead of looking each one up by id. The inflate overloads build the view tree and pass its
 * root to bind. bind finds every required child, throws a NullPointerException naming the first
 * one missing, and otherwise builds a holder whose fields are all final. getRoot returns the
 * ConstraintLayout at the top of the tree, which is the view to add to a window or parent.
 */
package com.zaltavik.shared.mobile.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TableLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.zaltavik.shared.mobile.R;
import com.zaltavik.shared.mobile.ui.control.view.FrameLayoutEx;

public final class ActivityScreenBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final TextView emptyScreenLabel;

  @NonNull
  public final Button retryButton;

  @NonNull
  public final ProgressBar screenLoadingIndicator;

  @NonNull
  public final BottomNavigationView screenNavigationView;

  @NonNull
  public final FrameLayoutEx screenPageContainer;

  @NonNull
  public final MaterialToolbar screenTopBar;

  @NonNull
  public final TableLayout searchContainer;

  @NonNull
  public final ImageView toolbarBackground;

  private ActivityScreenBinding(@NonNull ConstraintLayout rootView,
      @NonNull TextView emptyScreenLabel, @NonNull Button retryButton,
      @NonNull ProgressBar screenLoadingIndicator,
      @NonNull BottomNavigationView screenNavigationView,
      @NonNull FrameLayoutEx screenPageContainer, @NonNull MaterialToolbar screenTopBar,
      @NonNull TableLayout searchContainer, @NonNull ImageView toolbarBackground) {
    this.rootView = rootView;
    this.emptyScreenLabel = emptyScreenLabel;
    this.retryButton = retryButton;
    this.screenLoadingIndicator = screenLoadingIndicator;
    this.screenNavigationView = screenNavigationView;
    this.screenPageContainer = screenPageContainer;
    this.screenTopBar = screenTopBar;
    this.searchContainer = searchContainer;
    this.toolbarBackground = toolbarBackground;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityScreenBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the layout parameters written on the layout's root element are not applied,
    // and the view is left unattached for the caller to add.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityScreenBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed so the inflater can build layout parameters for the root, but false
    // keeps it from attaching. That way bind always receives the layout's own root rather than the
    // parent, and attaching is done separately below.
    View root = inflater.inflate(R.layout.activity_screen, parent, false);
    // A true value needs a non-null parent, or addView throws a NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityScreenBinding bind(@NonNull View rootView) {
    // Each lookup records its id so that a missing view can be named in the error.
    int id;
    // Each failed lookup breaks out of this labelled block with id still holding the id that
    // failed, so only the first missing view in this order is reported. The block returns only
    // when all eight lookups succeed.
    missingId: {
      id = R.id.empty_screen_label;
      TextView emptyScreenLabel = ViewBindings.findChildViewById(rootView, id);
      if (emptyScreenLabel == null) {
        break missingId;
      }

      id = R.id.retry_button;
      Button retryButton = ViewBindings.findChildViewById(rootView, id);
      if (retryButton == null) {
        break missingId;
      }

      id = R.id.screen_loading_indicator;
      ProgressBar screenLoadingIndicator = ViewBindings.findChildViewById(rootView, id);
      if (screenLoadingIndicator == null) {
        break missingId;
      }

      id = R.id.screen_navigation_view;
      BottomNavigationView screenNavigationView = ViewBindings.findChildViewById(rootView, id);
      if (screenNavigationView == null) {
        break missingId;
      }

      id = R.id.screen_page_container;
      FrameLayoutEx screenPageContainer = ViewBindings.findChildViewById(rootView, id);
      if (screenPageContainer == null) {
        break missingId;
      }

      id = R.id.screen_top_bar;
      MaterialToolbar screenTopBar = ViewBindings.findChildViewById(rootView, id);
      if (screenTopBar == null) {
        break missingId;
      }

      id = R.id.search_container;
      TableLayout searchContainer = ViewBindings.findChildViewById(rootView, id);
      if (searchContainer == null) {
        break missingId;
      }

      id = R.id.toolbar_background;
      ImageView toolbarBackground = ViewBindings.findChildViewById(rootView, id);
      if (toolbarBackground == null) {
        break missingId;
      }

      // The cast requires the layout root to be a ConstraintLayout; any other root type throws a
      // ClassCastException here, after every child was found.
      return new ActivityScreenBinding((ConstraintLayout) rootView, emptyScreenLabel, retryButton,
          screenLoadingIndicator, screenNavigationView, screenPageContainer, screenTopBar,
          searchContainer, toolbarBackground);
    }
    // getResourceName turns the numeric id into a readable name of the form package:id/entry. For
    // example, a missing retry button gives a message ending in id/retry_button.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
