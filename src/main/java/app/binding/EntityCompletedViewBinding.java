/*
 * Wraps the completion card's root and finds its eight views at construction with
 * ActivityEntityViewPagerBinding.find, so a missing view throws when bind runs. There is no
 * inflate here; the card is bound from a view already inside another layout, as
 * LearningPathDetailBinding does.
 */
package app.binding;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.galmenia.cloudacademyapp.views.ProgressButton;
import com.google.android.material.button.MaterialButton;
import com.qa.application.R;

/**
 * Typed view handles for the entity_completed_view layout (the completion card: progress,
 * certificate and share buttons), whose root is a LinearLayout; only bind is provided.
 */
public final class EntityCompletedViewBinding {
  private final LinearLayout rootView;
  public final TextView assessmentPassedLabel;
  /**
   * Typed as the app's ProgressButton. Because find's return is cast unchecked, a view of another
   * class under this id fails with ClassCastException here, at bind time.
   */
  public final ProgressButton certificateButton;
  public final FrameLayout circleBackground;
  public final TextView description;
  public final ProgressBar progressCircle;
  public final TextView progressLabel;
  public final MaterialButton shareButton;
  public final TextView subtitle;

  private EntityCompletedViewBinding(LinearLayout rootView) {
    this.rootView = rootView;
    assessmentPassedLabel = ActivityEntityViewPagerBinding.find(rootView, R.id.assessment_passed_label);
    certificateButton = ActivityEntityViewPagerBinding.find(rootView, R.id.certificate_button);
    circleBackground = ActivityEntityViewPagerBinding.find(rootView, R.id.circle_background);
    description = ActivityEntityViewPagerBinding.find(rootView, R.id.description);
    progressCircle = ActivityEntityViewPagerBinding.find(rootView, R.id.progress_circle);
    progressLabel = ActivityEntityViewPagerBinding.find(rootView, R.id.progress_label);
    shareButton = ActivityEntityViewPagerBinding.find(rootView, R.id.share_button);
    subtitle = ActivityEntityViewPagerBinding.find(rootView, R.id.subtitle);
  }

  public LinearLayout getRoot() {
    return rootView;
  }

  public static EntityCompletedViewBinding bind(View rootView) {
    // Throws ClassCastException if the root is not a LinearLayout.
    return new EntityCompletedViewBinding((LinearLayout) rootView);
  }
}
