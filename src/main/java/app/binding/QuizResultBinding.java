/*
 * Binds the quiz result screen, a RelativeLayout with a message text, a ViewPager and a
 * ProgressBar. The caller inflates the layout and passes its root to bind. bind finds the three
 * children in order and returns the binding, or throws for the first one that is absent.
 */
package app.binding;

import android.view.View;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;
import androidx.viewbinding.ViewBindings;

import com.qa.application.R;

public final class QuizResultBinding {
  private final RelativeLayout rootView;

  public final TextView quizResultMessage;

  public final ViewPager quizResultPager;

  public final ProgressBar quizResultProgress;

  private QuizResultBinding(RelativeLayout rootView, TextView quizResultMessage,
      ViewPager quizResultPager, ProgressBar quizResultProgress) {
    this.rootView = rootView;
    this.quizResultMessage = quizResultMessage;
    this.quizResultPager = quizResultPager;
    this.quizResultProgress = quizResultProgress;
  }

  public static QuizResultBinding bind(View rootView) {
    // Leaves the block with id set to the first required view that is missing.
    int id;
    missingId: {
      id = R.id.quizResultMessage;
      TextView quizResultMessage = ViewBindings.findChildViewById(rootView, id);
      if (quizResultMessage == null) {
        break missingId;
      }

      // Searched only after quizResultMessage was found, so a missing message hides whether the
      // pager exists.
      id = R.id.quizResultPager;
      ViewPager quizResultPager = ViewBindings.findChildViewById(rootView, id);
      if (quizResultPager == null) {
        break missingId;
      }

      id = R.id.quizResultProgress;
      ProgressBar quizResultProgress = ViewBindings.findChildViewById(rootView, id);
      if (quizResultProgress == null) {
        break missingId;
      }

      return new QuizResultBinding((RelativeLayout) rootView, quizResultMessage, quizResultPager,
          quizResultProgress);
    }
    // Built from the id left by the break; the exception carries the full resource name, so logs
    // show which view the layout lacks.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
