/*
 * Binds the fragment_search_view layout: a FrameLayout root holding a SearchView and an EditText,
 * both found by id. bind checks the search bar before the text area and throws a
 * NullPointerException naming the first one missing. getRoot returns the FrameLayout.
 */
package com.zaltavik.shared.mobile.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.SearchView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.zaltavik.shared.mobile.R;

public final class FragmentSearchViewBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final SearchView screenSearchBar;

  @NonNull
  public final EditText screenSearchBarTextArea;

  private FragmentSearchViewBinding(@NonNull FrameLayout rootView,
      @NonNull SearchView screenSearchBar, @NonNull EditText screenSearchBarTextArea) {
    this.rootView = rootView;
    this.screenSearchBar = screenSearchBar;
    this.screenSearchBarTextArea = screenSearchBarTextArea;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentSearchViewBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentSearchViewBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated unattached so that bind always sees the layout root; the parent is used only for
    // layout parameters and for the optional addView below.
    View root = inflater.inflate(R.layout.fragment_search_view, parent, false);
    // A true value requires a non-null parent, or addView throws.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentSearchViewBinding bind(@NonNull View rootView) {
    // Each lookup records its id so that a missing view can be named in the error.
    int id;
    // If both views are missing, only the search bar's id is reported, because the first failed
    // lookup breaks out of the block.
    missingId: {
      id = R.id.screen_search_bar;
      SearchView screenSearchBar = ViewBindings.findChildViewById(rootView, id);
      if (screenSearchBar == null) {
        break missingId;
      }

      id = R.id.screen_search_bar_text_area;
      EditText screenSearchBarTextArea = ViewBindings.findChildViewById(rootView, id);
      if (screenSearchBarTextArea == null) {
        break missingId;
      }

      // The cast throws a ClassCastException if the layout root is not a FrameLayout.
      return new FragmentSearchViewBinding((FrameLayout) rootView, screenSearchBar,
          screenSearchBarTextArea);
    }
    // Resolves the failing id into a package:id/entry name, such as one ending in
    // id/screen_search_bar_text_area.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
