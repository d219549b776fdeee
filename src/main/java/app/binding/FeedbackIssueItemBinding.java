/*
 * Binds a RelativeLayout-rooted item with a single required title TextView. inflate builds it from
 * R.layout.feedback_issue_item and passes it to bind. bind casts the root into itemLayout and then
 * looks up the title, throwing a NullPointerException with the resource name if it is absent.
 */
package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import androidx.viewbinding.ViewBindings;

import com.qa.application.R;

public final class FeedbackIssueItemBinding {
  @NonNull
  private final RelativeLayout rootView;

  /**
   * Same object as rootView; bind fills both from the one cast root.
   */
  @NonNull
  public final RelativeLayout itemLayout;

  @NonNull
  public final TextView reportItemTitle;

  private FeedbackIssueItemBinding(@NonNull RelativeLayout rootView,
      @NonNull RelativeLayout itemLayout, @NonNull TextView reportItemTitle) {
    this.rootView = rootView;
    this.itemLayout = itemLayout;
    this.reportItemTitle = reportItemTitle;
  }

  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FeedbackIssueItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.feedback_issue_item, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FeedbackIssueItemBinding bind(@NonNull View rootView) {
    // Breaks out with the id of the required view if it is missing.
    int id;
    missingId: {
      // Casting before the lookup means a root of the wrong class fails with ClassCastException
      // even if the title is present.
      RelativeLayout itemLayout = (RelativeLayout) rootView;

      id = R.id.feedbackReportItemTitle;
      TextView reportItemTitle = ViewBindings.findChildViewById(rootView, id);
      if (reportItemTitle == null) {
        break missingId;
      }

      // The root is cast a second time here, for the rootView argument; both casts yield the same
      // object.
      return new FeedbackIssueItemBinding((RelativeLayout) rootView, itemLayout, reportItemTitle);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
