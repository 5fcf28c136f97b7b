/*
 * Binds the local_page layout, rooted at LocalPageViewImpl, to the FrameLayout container inside
 * it. inflate builds the tree and bind looks up the container by id. bind throws with the id's
 * resource name when the container is missing.
 */
package com.zaltavik.shared.mobile.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.zaltavik.shared.mobile.R;
import com.zaltavik.shared.mobile.screen.LocalPageViewImpl;

public final class LocalPageBinding implements ViewBinding {
  @NonNull
  private final LocalPageViewImpl rootView;

  @NonNull
  public final FrameLayout localPageContainer;

  private LocalPageBinding(@NonNull LocalPageViewImpl rootView,
      @NonNull FrameLayout localPageContainer) {
    this.rootView = rootView;
    this.localPageContainer = localPageContainer;
  }

  @Override
  @NonNull
  public LocalPageViewImpl getRoot() {
    return rootView;
  }

  @NonNull
  public static LocalPageBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent and leaves the root unattached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static LocalPageBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The root is inflated detached so bind receives it directly; parent, if given, only supplies
    // layout params unless attachToParent adds it.
    View root = inflater.inflate(R.layout.local_page, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static LocalPageBinding bind(@NonNull View rootView) {
    // One required view, so the check and the error message are written inline.
    int id = R.id.local_page_container;
    FrameLayout localPageContainer = ViewBindings.findChildViewById(rootView, id);
    if (localPageContainer == null) {
      String missingId = rootView.getResources().getResourceName(id);
      throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }

    // The cast requires the layout root to be a LocalPageViewImpl; otherwise it throws
    // ClassCastException.
    return new LocalPageBinding((LocalPageViewImpl) rootView, localPageContainer);
  }
}
