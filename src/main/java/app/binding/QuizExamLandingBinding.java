/*
 * Binds the quiz exam landing screen: exam area name and required-score texts, an areas
 * RecyclerView, a content layout, a message text, a ProgressBar, a start-exam Button and a title.
 * Only bind is offered, so the caller inflates the layout and passes its RelativeLayout root. bind
 * looks up the eight children in a fixed order and returns an instance only when each one is
 * present, throwing otherwise with the first absent id.
 */
package app.binding;

import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBindings;

import com.qa.application.R;

public final class QuizExamLandingBinding {
  private final RelativeLayout rootView;

  /**
   * Each public field is assigned once in the constructor, and since bind rejects nulls, none is
   * null on a returned instance.
   */
  public final TextView examAreaItemName;

  public final TextView examAreaItemReqScore;

  public final RecyclerView quizExamLandingAreasList;

  public final LinearLayout quizExamLandingLayout;

  public final TextView quizExamLandingMessage;

  public final ProgressBar quizExamLandingProgress;

  public final Button quizExamLandingStartExam;

  public final TextView quizExamLandingTitle;

  private QuizExamLandingBinding(RelativeLayout rootView, TextView examAreaItemName,
      TextView examAreaItemReqScore, RecyclerView quizExamLandingAreasList,
      LinearLayout quizExamLandingLayout, TextView quizExamLandingMessage,
      ProgressBar quizExamLandingProgress, Button quizExamLandingStartExam,
      TextView quizExamLandingTitle) {
    this.rootView = rootView;
    this.examAreaItemName = examAreaItemName;
    this.examAreaItemReqScore = examAreaItemReqScore;
    this.quizExamLandingAreasList = quizExamLandingAreasList;
    this.quizExamLandingLayout = quizExamLandingLayout;
    this.quizExamLandingMessage = quizExamLandingMessage;
    this.quizExamLandingProgress = quizExamLandingProgress;
    this.quizExamLandingStartExam = quizExamLandingStartExam;
    this.quizExamLandingTitle = quizExamLandingTitle;
  }

  public static QuizExamLandingBinding bind(View rootView) {
    // Leaves the block with id set to the first required view that is missing.
    int id;
    missingId: {
      // The id variable is reassigned before every lookup; it is the only state shared between the
      // lookup steps and the throw after the block.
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

      id = R.id.quizExamLandingAreasList;
      RecyclerView quizExamLandingAreasList = ViewBindings.findChildViewById(rootView, id);
      if (quizExamLandingAreasList == null) {
        break missingId;
      }

      id = R.id.quizExamLandingLayout;
      LinearLayout quizExamLandingLayout = ViewBindings.findChildViewById(rootView, id);
      if (quizExamLandingLayout == null) {
        break missingId;
      }

      id = R.id.quizExamLandingMessage;
      TextView quizExamLandingMessage = ViewBindings.findChildViewById(rootView, id);
      if (quizExamLandingMessage == null) {
        break missingId;
      }

      id = R.id.quizExamLandingProgress;
      ProgressBar quizExamLandingProgress = ViewBindings.findChildViewById(rootView, id);
      if (quizExamLandingProgress == null) {
        break missingId;
      }

      id = R.id.quizExamLandingStartExam;
      // Declared as android.widget.Button, so a subclass of Button in the layout is still accepted
      // by this typed lookup.
      Button quizExamLandingStartExam = ViewBindings.findChildViewById(rootView, id);
      if (quizExamLandingStartExam == null) {
        break missingId;
      }

      id = R.id.quizExamLandingTitle;
      TextView quizExamLandingTitle = ViewBindings.findChildViewById(rootView, id);
      if (quizExamLandingTitle == null) {
        break missingId;
      }

      // Constructed only after all eight checks pass; the root cast is the last step that can
      // still fail.
      return new QuizExamLandingBinding((RelativeLayout) rootView, examAreaItemName,
          examAreaItemReqScore, quizExamLandingAreasList, quizExamLandingLayout,
          quizExamLandingMessage, quizExamLandingProgress, quizExamLandingStartExam,
          quizExamLandingTitle);
    }
    // For example, if quizExamLandingProgress is absent, id was last set to that id and the
    // message ends with its resource name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
