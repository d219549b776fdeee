/*
 * Binds the download screen layout, whose root is a LinearLayout, to typed fields for its
 * downloads list, empty view, filter toolbar and a sync progress banner with percentage text and
 * bar. inflate creates the tree from download_fragment and passes it to bind, and bind can also be
 * called on a view inflated elsewhere. bind resolves nine children in a fixed order. It either
 * returns an instance with every field non-null or throws for the first id that is absent, so no
 * field of a returned binding is null.
 */
package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.qa.application.R;

public final class DownloadFragmentBinding {
  private final LinearLayout rootView;

  /**
   * Despite its name, this is a child found by id and is distinct from the rootView returned by
   * getRoot.
   */
  public final LinearLayout container;

  public final RecyclerView downloadsList;

  public final LinearLayout emptyView;

  public final RelativeLayout filterToolbar;

  public final RelativeLayout syncLabels;

  public final TextView synchPercentage;

  public final RelativeLayout synchProgressBanner;

  public final ProgressBar synchProgressBar;

  public final MaterialButton toolbarButton;

  private DownloadFragmentBinding(LinearLayout rootView, LinearLayout container,
      RecyclerView downloadsList, LinearLayout emptyView, RelativeLayout filterToolbar,
      RelativeLayout syncLabels, TextView synchPercentage, RelativeLayout synchProgressBanner,
      ProgressBar synchProgressBar, MaterialButton toolbarButton) {
    this.rootView = rootView;
    this.container = container;
    this.downloadsList = downloadsList;
    this.emptyView = emptyView;
    this.filterToolbar = filterToolbar;
    this.syncLabels = syncLabels;
    this.synchPercentage = synchPercentage;
    this.synchProgressBanner = synchProgressBanner;
    this.synchProgressBar = synchProgressBar;
    this.toolbarButton = toolbarButton;
  }

  public LinearLayout getRoot() {
    return rootView;
  }

  public static DownloadFragmentBinding inflate(LayoutInflater inflater, ViewGroup parent,
      boolean attachToParent) {
    // parent is passed even though attachment is deferred, so the inflated root takes layout
    // params from it; with attachToParent true, addView below attaches it once.
    View root = inflater.inflate(R.layout.download_fragment, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  public static DownloadFragmentBinding bind(View rootView) {
    // Leaves the block with id set to the first required view that is missing.
    int id;
    missingId: {
      // Lookups run top to bottom and each must succeed before the next starts. For example, if
      // empty_view and toolbar_button are both absent, the message names only empty_view, and
      // later fields are never searched.
      id = R.id.container;
      LinearLayout container = ViewBindings.findChildViewById(rootView, id);
      if (container == null) {
        break missingId;
      }

      id = R.id.downloads_list;
      RecyclerView downloadsList = ViewBindings.findChildViewById(rootView, id);
      if (downloadsList == null) {
        break missingId;
      }

      id = R.id.empty_view;
      LinearLayout emptyView = ViewBindings.findChildViewById(rootView, id);
      if (emptyView == null) {
        break missingId;
      }

      id = R.id.filterToolbar;
      RelativeLayout filterToolbar = ViewBindings.findChildViewById(rootView, id);
      if (filterToolbar == null) {
        break missingId;
      }

      id = R.id.sync_labels;
      RelativeLayout syncLabels = ViewBindings.findChildViewById(rootView, id);
      if (syncLabels == null) {
        break missingId;
      }

      id = R.id.synch_percentage;
      TextView synchPercentage = ViewBindings.findChildViewById(rootView, id);
      if (synchPercentage == null) {
        break missingId;
      }

      id = R.id.synch_progress_banner;
      RelativeLayout synchProgressBanner = ViewBindings.findChildViewById(rootView, id);
      if (synchProgressBanner == null) {
        break missingId;
      }

      id = R.id.synch_progress_bar;
      ProgressBar synchProgressBar = ViewBindings.findChildViewById(rootView, id);
      if (synchProgressBar == null) {
        break missingId;
      }

      id = R.id.toolbar_button;
      MaterialButton toolbarButton = ViewBindings.findChildViewById(rootView, id);
      if (toolbarButton == null) {
        break missingId;
      }

      // The cast of rootView happens last, so a root of another type throws ClassCastException
      // only after all nine children were found.
      return new DownloadFragmentBinding((LinearLayout) rootView, container, downloadsList, emptyView,
          filterToolbar, syncLabels, synchPercentage, synchProgressBanner, synchProgressBar,
          toolbarButton);
    }
    // id still holds the value set just before the failing break, which is why each step assigns
    // id before its lookup.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
