/*
 * Binds the scrollable_page layout, whose root FrameLayout is also its only named view. bind does
 * no child lookups. It checks rootView for null and passes the same FrameLayout as both rootView
 * and scrollablePageContainer.
 */
package com.zaltavik.shared.mobile.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.zaltavik.shared.mobile.R;

public final class ScrollablePageBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  /**
   * Same object as rootView, so adding views to this container changes the root's own children.
   */
  @NonNull
  public final FrameLayout scrollablePageContainer;

  private ScrollablePageBinding(@NonNull FrameLayout rootView,
      @NonNull FrameLayout scrollablePageContainer) {
    this.rootView = rootView;
    this.scrollablePageContainer = scrollablePageContainer;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ScrollablePageBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent, leaving the root unattached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ScrollablePageBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated detached so the FrameLayout root is returned and handed to bind.
    View root = inflater.inflate(R.layout.scrollable_page, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ScrollablePageBinding bind(@NonNull View rootView) {
    // Without this check a null root would be cast and stored without error, since casting null
    // succeeds in Java.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }


    // Both arguments are the same cast root; the cast throws ClassCastException if the layout root
    // is not a FrameLayout.
    return new ScrollablePageBinding((FrameLayout) rootView, ((FrameLayout) rootView));
  }
}
