/*
 * Wraps the flexbox_widget layout, whose root is a FlexBoxWidgetCellImpl. That root is exposed
 * both by getRoot and as flexboxWidget, so bind performs no id lookup. It only rejects a null root
 * and casts it.
 */
package com.zaltavik.shared.mobile.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.zaltavik.shared.mobile.R;
import com.zaltavik.shared.mobile.screen.cell.widget.FlexBoxWidgetCellImpl;

public final class FlexboxWidgetBinding implements ViewBinding {
  @NonNull
  private final FlexBoxWidgetCellImpl rootView;

  /**
   * Refers to the same object as rootView.
   */
  @NonNull
  public final FlexBoxWidgetCellImpl flexboxWidget;

  private FlexboxWidgetBinding(@NonNull FlexBoxWidgetCellImpl rootView,
      @NonNull FlexBoxWidgetCellImpl flexboxWidget) {
    this.rootView = rootView;
    this.flexboxWidget = flexboxWidget;
  }

  @Override
  @NonNull
  public FlexBoxWidgetCellImpl getRoot() {
    return rootView;
  }

  @NonNull
  public static FlexboxWidgetBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FlexboxWidgetBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated unattached so bind receives the layout root even when a parent is given.
    View root = inflater.inflate(R.layout.flexbox_widget, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FlexboxWidgetBinding bind(@NonNull View rootView) {
    // No child id exists to report, so a null root is named by its parameter.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // The root view is itself the flexbox widget.
    FlexBoxWidgetCellImpl flexboxWidget = (FlexBoxWidgetCellImpl) rootView;

    // Throws a ClassCastException if the layout root is not a FlexBoxWidgetCellImpl.
    return new FlexboxWidgetBinding((FlexBoxWidgetCellImpl) rootView, flexboxWidget);
  }
}
