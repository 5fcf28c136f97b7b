/*
 * Binds the text widget item layout, whose root is the text cell class, to its single WebView
 * child; inflate supplies the tree and bind checks and wraps it.
 */
package com.zaltavik.shared.mobile.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.annotation.LayoutRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.zaltavik.shared.mobile.R;
import com.zaltavik.shared.mobile.screen.cell.widgetItem.TextWidgetItemCellImpl;

public final class TextWidgetItemBinding implements ViewBinding {
  @NonNull
  private final TextWidgetItemCellImpl rootView;

  @NonNull
  public final WebView textWidgetItem;

  private TextWidgetItemBinding(@NonNull TextWidgetItemCellImpl rootView,
      @NonNull WebView textWidgetItem) {
    this.rootView = rootView;
    this.textWidgetItem = textWidgetItem;
  }

  @Override
  @NonNull
  public TextWidgetItemCellImpl getRoot() {
    return rootView;
  }

  @NonNull
  public static TextWidgetItemBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static TextWidgetItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    @LayoutRes int resId = R.layout.text_widget_item;
    // The parent only shapes layout parameters here; attaching, if asked for, is done by addView
    // below and needs a non-null parent.
    View root = inflater.inflate(resId, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static TextWidgetItemBinding bind(@NonNull View rootView) {
    // With only one required child, a plain check takes the place of the labeled block used for
    // layouts with several children, and the exception message keeps the same form.
    int id = R.id.text_widget_item;
    WebView textWidgetItem = ViewBindings.findChildViewById(rootView, id);
    if (textWidgetItem == null) {
      String missingId = rootView.getResources().getResourceName(id);
      throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }

    // The root cast comes after the lookup, so a missing WebView is reported before a wrong root
    // type, which throws ClassCastException.
    return new TextWidgetItemBinding((TextWidgetItemCellImpl) rootView, textWidgetItem);
  }
}
