/*
 * Binds a RelativeLayout-rooted layout holding a TextView for the empty case and a RecyclerView
 * for the items. inflate builds it from R.layout.questions_overview_fragment and passes it to
 * bind. bind requires both children, so the empty-state view must exist even when the list is not
 * empty. A missing one ends in a NullPointerException naming its id.
 */
package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import androidx.viewbinding.ViewBindings;

import com.qa.application.R;

public final class QuestionsOverviewFragmentBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final TextView emptyQuestionView;

  @NonNull
  public final RecyclerView questionsList;

  private QuestionsOverviewFragmentBinding(@NonNull RelativeLayout rootView,
      @NonNull TextView emptyQuestionView, @NonNull RecyclerView questionsList) {
    this.rootView = rootView;
    this.emptyQuestionView = emptyQuestionView;
    this.questionsList = questionsList;
  }

  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  /**
   * attachToParent true with a null parent makes addView throw a NullPointerException. When
   * attaching does happen, it comes before bind, so a failed lookup leaves the view attached.
   */
  @NonNull
  public static QuestionsOverviewFragmentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.questions_overview_fragment, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static QuestionsOverviewFragmentBinding bind(@NonNull View rootView) {
    // Breaks out with the id of the first required view that is missing.
    int id;
    missingId: {
      // Checked before the list, so if both are missing the message names empty_question_view.
      id = R.id.empty_question_view;
      TextView emptyQuestionView = ViewBindings.findChildViewById(rootView, id);
      if (emptyQuestionView == null) {
        break missingId;
      }

      id = R.id.questions_list;
      RecyclerView questionsList = ViewBindings.findChildViewById(rootView, id);
      if (questionsList == null) {
        break missingId;
      }

      // A root that is not a RelativeLayout fails with ClassCastException only at this point.
      return new QuestionsOverviewFragmentBinding((RelativeLayout) rootView, emptyQuestionView,
          questionsList);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
