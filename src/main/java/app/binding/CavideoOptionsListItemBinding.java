/*
 * Wraps the inflated options list item layout in an object whose public final fields give direct
 * access to its children: three TextViews, a ProgressBar and an ImageView under a LinearLayout
 * root. Callers either inflate the layout through inflate, which always finishes in bind, or pass
 * an already inflated view to bind. bind looks up every child once and never builds a partial
 * binding.
 */
package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBindings;

import com.qa.application.R;

public final class CavideoOptionsListItemBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView coverImage;

  @NonNull
  public final ProgressBar progressBar;

  @NonNull
  public final TextView timerView;

  @NonNull
  public final TextView titleView;

  @NonNull
  public final ImageView centerIcon;

  private CavideoOptionsListItemBinding(@NonNull LinearLayout rootView,
      @NonNull TextView coverImage, @NonNull ProgressBar progressBar,
      @NonNull TextView timerView, @NonNull TextView titleView, @NonNull ImageView centerIcon) {
    this.rootView = rootView;
    this.coverImage = coverImage;
    this.progressBar = progressBar;
    this.timerView = timerView;
    this.titleView = titleView;
    this.centerIcon = centerIcon;
  }

  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static CavideoOptionsListItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false keeps the inflater from attaching, so the parent only supplies layout
    // parameters and the addView below does the attach. When attachToParent is true, parent must
    // be non-null or addView throws NullPointerException.
    View root = inflater.inflate(R.layout.activity_cavideo_options_list_item, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static CavideoOptionsListItemBinding bind(@NonNull View rootView) {
    int id;
    // Each failed lookup breaks out of this labeled block with id still holding the id that
    // failed. The exception therefore names the first missing view in lookup order: if the
    // progress bar and the title are both absent, only the progressBar id is reported.
    missingId: {
      id = R.id.activity_cavideo_options_list_item_cover;
      TextView coverImage = ViewBindings.findChildViewById(rootView, id);
      if (coverImage == null) {
        break missingId;
      }

      id = R.id.activity_cavideo_options_list_item_progressBar;
      ProgressBar progressBar = ViewBindings.findChildViewById(rootView, id);
      if (progressBar == null) {
        break missingId;
      }

      id = R.id.activity_cavideo_options_list_item_timer;
      TextView timerView = ViewBindings.findChildViewById(rootView, id);
      if (timerView == null) {
        break missingId;
      }

      id = R.id.activity_cavideo_options_list_item_title;
      TextView titleView = ViewBindings.findChildViewById(rootView, id);
      if (titleView == null) {
        break missingId;
      }

      id = R.id.center_icon;
      ImageView centerIcon = ViewBindings.findChildViewById(rootView, id);
      if (centerIcon == null) {
        break missingId;
      }

      // The cast requires the inflated root to be a LinearLayout; any other root type throws
      // ClassCastException here, after all children were found.
      return new CavideoOptionsListItemBinding((LinearLayout) rootView, coverImage, progressBar,
          timerView, titleView, centerIcon);
    }
    // getResourceName turns the failed integer id into its full package:id/entry name, so the
    // message is readable.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
