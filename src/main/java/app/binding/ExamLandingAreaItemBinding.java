/*
 * Binds a LinearLayout-rooted item that shows an area name, a required-score label and a
 * ProgressBar. inflate builds the tree from R.layout.exam_landing_area_item and passes it to bind.
 * bind looks up the three children in order and only then casts the root, so a missing child is
 * reported by id before the root type is checked. A failed lookup ends in a NullPointerException
 * naming the resource.
 */
package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import androidx.viewbinding.ViewBindings;

import com.qa.application.R;

public final class ExamLandingAreaItemBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView examAreaItemName;

  @NonNull
  public final TextView examAreaItemReqScore;

  @NonNull
  public final ProgressBar examAreaItemReqScoreProgress;

  private ExamLandingAreaItemBinding(@NonNull LinearLayout rootView,
      @NonNull TextView examAreaItemName, @NonNull TextView examAreaItemReqScore,
      @NonNull ProgressBar examAreaItemReqScoreProgress) {
    this.rootView = rootView;
    this.examAreaItemName = examAreaItemName;
    this.examAreaItemReqScore = examAreaItemReqScore;
    this.examAreaItemReqScoreProgress = examAreaItemReqScoreProgress;
  }

  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * The view is not attached during inflation; it is added to parent afterwards only when
   * attachToParent is true, which requires a non-null parent.
   */
  @NonNull
  public static ExamLandingAreaItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.exam_landing_area_item, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ExamLandingAreaItemBinding bind(@NonNull View rootView) {
    // Breaks out with the id of the first required view that is missing.
    int id;
    missingId: {
      // These ids match the ones used by ExamAreaItemBinding, but each binding only searches under
      // the root it is given, so the two layouts do not clash.
      id = R.id.examAreaItemName;
      TextView examAreaItemName = ViewBindings.findChildViewById(rootView, id);
      if (examAreaItemName == null) {
        break missingId;
      }

      id = R.id.examAreaItemReqScore;
      TextView examAreaItemReqScore = ViewBindings.findChildViewById(rootView, id);
      if (examAreaItemReqScore == null) {
        break missingId;
      }

      id = R.id.examAreaItemReqScoreProgress;
      ProgressBar examAreaItemReqScoreProgress = ViewBindings.findChildViewById(rootView, id);
      if (examAreaItemReqScoreProgress == null) {
        break missingId;
      }

      // The root cast happens only here, after every child was found; a non-LinearLayout root
      // fails with ClassCastException at this point.
      return new ExamLandingAreaItemBinding((LinearLayout) rootView, examAreaItemName,
          examAreaItemReqScore, examAreaItemReqScoreProgress);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
