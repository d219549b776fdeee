/*
 * Wraps the list_progress_item layout, a RelativeLayout holding one ProgressBar, as a binding.
 * inflate builds the tree without attaching it, optionally adds it to parent, then calls bind.
 * bind returns an instance only if the progress bar is found below rootView, and otherwise throws
 * naming its id.
 */
package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import androidx.viewbinding.ViewBindings;

import com.qa.application.R;

public final class ListProgressItemBinding {
  private final RelativeLayout rootView;

  public final ProgressBar listItemProgress;

  private ListProgressItemBinding(RelativeLayout rootView, ProgressBar listItemProgress) {
    this.rootView = rootView;
    this.listItemProgress = listItemProgress;
  }

  public RelativeLayout getRoot() {
    return rootView;
  }

  public static ListProgressItemBinding inflate(LayoutInflater inflater, ViewGroup parent,
      boolean attachToParent) {
    View root = inflater.inflate(R.layout.list_progress_item, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  public static ListProgressItemBinding bind(View rootView) {
    // Leaves the block with id set to the first required view that is missing.
    int id;
    missingId: {
      id = R.id.listItemProgress;
      ProgressBar listItemProgress = ViewBindings.findChildViewById(rootView, id);
      if (listItemProgress == null) {
        break missingId;
      }

      // With a single required child there is only one break path, so a failure always reports
      // listItemProgress.
      return new ListProgressItemBinding((RelativeLayout) rootView, listItemProgress);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
