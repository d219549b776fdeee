/*
 * Binds a list-item layout whose root is a MaterialCardView, exposing the root and four
 * descendants as typed fields. inflate builds the tree from R.layout.exam_area_item and hands it
 * to bind. bind casts the root, looks up the descendants by id in order and throws a
 * NullPointerException naming the first id it cannot find. Code that already has an inflated item
 * view can call bind directly.
 */
package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.material.card.MaterialCardView;

import androidx.viewbinding.ViewBindings;

import com.qa.application.R;

public final class ExamAreaItemBinding {
  @NonNull
  private final MaterialCardView rootView;

  /**
   * Same object as rootView and getRoot(); bind stores the one cast root in both.
   */
  @NonNull
  public final MaterialCardView cardView;

  @NonNull
  public final TextView examAreaItemName;

  @NonNull
  public final TextView examAreaItemReqScore;

  @NonNull
  public final TextView examAreaItemScore;

  @NonNull
  public final LinearLayout scorePercentage;

  private ExamAreaItemBinding(@NonNull MaterialCardView rootView,
      @NonNull MaterialCardView cardView, @NonNull TextView examAreaItemName,
      @NonNull TextView examAreaItemReqScore, @NonNull TextView examAreaItemScore,
      @NonNull LinearLayout scorePercentage) {
    this.rootView = rootView;
    this.cardView = cardView;
    this.examAreaItemName = examAreaItemName;
    this.examAreaItemReqScore = examAreaItemReqScore;
    this.examAreaItemScore = examAreaItemScore;
    this.scorePercentage = scorePercentage;
  }

  @NonNull
  public MaterialCardView getRoot() {
    return rootView;
  }

  /**
   * Inflates with attachToParent false so that parent only supplies layout params, then adds the
   * view itself when asked. In that case parent must be non-null, or addView throws a
   * NullPointerException. Binding runs after the add, so a failed lookup leaves the view already
   * attached to parent.
   */
  @NonNull
  public static ExamAreaItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.exam_area_item, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ExamAreaItemBinding bind(@NonNull View rootView) {
    // Breaks out with the id of the first required view that is missing.
    int id;
    missingId: {
      // Casting first means a root that is not a MaterialCardView fails with ClassCastException
      // before any child is searched.
      MaterialCardView cardView = (MaterialCardView) rootView;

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

      id = R.id.examAreaItemScore;
      TextView examAreaItemScore = ViewBindings.findChildViewById(rootView, id);
      if (examAreaItemScore == null) {
        break missingId;
      }

      id = R.id.score_percentage;
      LinearLayout scorePercentage = ViewBindings.findChildViewById(rootView, id);
      if (scorePercentage == null) {
        break missingId;
      }

      return new ExamAreaItemBinding((MaterialCardView) rootView, cardView, examAreaItemName,
          examAreaItemReqScore, examAreaItemScore, scorePercentage);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
