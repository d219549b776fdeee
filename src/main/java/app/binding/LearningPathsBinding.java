/*
 * Maps the learning paths screen to typed fields: an empty-state image and layout, an error text,
 * a progress layout, a SwipeRefreshLayout and a ViewPager. Only bind is offered, so the caller
 * inflates the layout and passes its RelativeLayout root. bind walks the six ids in a fixed order,
 * keeps each found view in a local, and builds the instance only once all six exist.
 */
package app.binding;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.ViewPager;
import androidx.viewbinding.ViewBindings;

import com.qa.application.R;

public final class LearningPathsBinding {
  private final RelativeLayout rootView;

  public final ImageView learningPathsEmpty;

  public final LinearLayout learningPathsEmptyLayout;

  public final TextView learningPathsErrorText;

  public final LinearLayout learningPathsProgress;

  public final SwipeRefreshLayout learningPathsSwipeRefresh;

  public final ViewPager learningPathsViewPager;

  private LearningPathsBinding(RelativeLayout rootView, ImageView learningPathsEmpty,
      LinearLayout learningPathsEmptyLayout, TextView learningPathsErrorText,
      LinearLayout learningPathsProgress, SwipeRefreshLayout learningPathsSwipeRefresh,
      ViewPager learningPathsViewPager) {
    this.rootView = rootView;
    this.learningPathsEmpty = learningPathsEmpty;
    this.learningPathsEmptyLayout = learningPathsEmptyLayout;
    this.learningPathsErrorText = learningPathsErrorText;
    this.learningPathsProgress = learningPathsProgress;
    this.learningPathsSwipeRefresh = learningPathsSwipeRefresh;
    this.learningPathsViewPager = learningPathsViewPager;
  }

  public static LearningPathsBinding bind(View rootView) {
    // Leaves the block with id set to the first required view that is missing.
    int id;
    missingId: {
      // Each step writes id before searching so that, on a break, id names exactly the view that
      // was not found; for example, if the first two lookups succeed and the third returns null,
      // the error names learningPathsErrorText.
      id = R.id.learningPathsEmpty;
      ImageView learningPathsEmpty = ViewBindings.findChildViewById(rootView, id);
      if (learningPathsEmpty == null) {
        break missingId;
      }

      id = R.id.learningPathsEmptyLayout;
      LinearLayout learningPathsEmptyLayout = ViewBindings.findChildViewById(rootView, id);
      if (learningPathsEmptyLayout == null) {
        break missingId;
      }

      id = R.id.learningPathsErrorText;
      TextView learningPathsErrorText = ViewBindings.findChildViewById(rootView, id);
      if (learningPathsErrorText == null) {
        break missingId;
      }

      id = R.id.learningPathsProgress;
      LinearLayout learningPathsProgress = ViewBindings.findChildViewById(rootView, id);
      if (learningPathsProgress == null) {
        break missingId;
      }

      id = R.id.learningPathsSwipeRefresh;
      SwipeRefreshLayout learningPathsSwipeRefresh = ViewBindings.findChildViewById(rootView, id);
      if (learningPathsSwipeRefresh == null) {
        break missingId;
      }

      id = R.id.learningPathsViewPager;
      ViewPager learningPathsViewPager = ViewBindings.findChildViewById(rootView, id);
      if (learningPathsViewPager == null) {
        break missingId;
      }

      // Only reached when every lookup returned a view; the unchecked cast means the root must
      // really be a RelativeLayout, or a ClassCastException follows.
      return new LearningPathsBinding((RelativeLayout) rootView, learningPathsEmpty,
          learningPathsEmptyLayout, learningPathsErrorText, learningPathsProgress,
          learningPathsSwipeRefresh, learningPathsViewPager);
    }
    // Turns the numeric id into its resource name for the message; the exception type is
    // NullPointerException even though nothing was dereferenced.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
