/*
 * Holds typed references to a view tree whose root is a LinearLayout, exposing the root and eight
 * of its descendants as final fields so callers reach them without repeated lookups. bind is the
 * only way in: it takes a view that has already been inflated and looks up each required child by
 * resource id in a fixed order. It builds the object only once all children are found. The first
 * missing child stops the lookups and raises a NullPointerException naming that id.
 */
package app.binding;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.galmenia.cloudacademyapp.views.ProgressButton;
import com.google.android.material.button.MaterialButton;

import androidx.viewbinding.ViewBindings;

import com.qa.application.R;

public final class CertificateCompletionBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final MaterialButton addToProfileButton;

  @NonNull
  public final TextView assessmentPassedLabel;

  @NonNull
  public final TextView completedDescription;

  @NonNull
  public final TextView completedSubtitle;

  /**
   * Same object as rootView. bind casts the root itself into this field instead of looking up a
   * child, so anything done to it also affects the view returned by getRoot.
   */
  @NonNull
  public final LinearLayout completionContainer;

  @NonNull
  public final TextView completionLabel;

  @NonNull
  public final ProgressBar completionProgressBar;

  @NonNull
  public final View progressBarOverlay;

  @NonNull
  public final ProgressButton viewCertificateButton;

  private CertificateCompletionBinding(@NonNull LinearLayout rootView,
      @NonNull MaterialButton addToProfileButton, @NonNull TextView assessmentPassedLabel,
      @NonNull TextView completedDescription, @NonNull TextView completedSubtitle,
      @NonNull LinearLayout completionContainer, @NonNull TextView completionLabel,
      @NonNull ProgressBar completionProgressBar, @NonNull View progressBarOverlay,
      @NonNull ProgressButton viewCertificateButton) {
    this.rootView = rootView;
    this.addToProfileButton = addToProfileButton;
    this.assessmentPassedLabel = assessmentPassedLabel;
    this.completedDescription = completedDescription;
    this.completedSubtitle = completedSubtitle;
    this.completionContainer = completionContainer;
    this.completionLabel = completionLabel;
    this.completionProgressBar = completionProgressBar;
    this.progressBarOverlay = progressBarOverlay;
    this.viewCertificateButton = viewCertificateButton;
  }

  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * Each lookup goes through ViewBindings.findChildViewById, which searches the descendants of
   * rootView but not rootView itself. Its result is cast to the type of the local it is assigned
   * to, so a view of the wrong class under a matching id fails with ClassCastException rather than
   * with the missing-view error.
   */
  @NonNull
  public static CertificateCompletionBinding bind(@NonNull View rootView) {
    // Breaks out with the id of the first required view that is missing.
    int id;
    missingId: {
      id = R.id.add_to_profile;
      MaterialButton addToProfileButton = ViewBindings.findChildViewById(rootView, id);
      if (addToProfileButton == null) {
        break missingId;
      }

      id = R.id.assessment_passed_label;
      TextView assessmentPassedLabel = ViewBindings.findChildViewById(rootView, id);
      if (assessmentPassedLabel == null) {
        break missingId;
      }

      id = R.id.completed_description;
      TextView completedDescription = ViewBindings.findChildViewById(rootView, id);
      if (completedDescription == null) {
        break missingId;
      }

      id = R.id.completed_subtitle;
      TextView completedSubtitle = ViewBindings.findChildViewById(rootView, id);
      if (completedSubtitle == null) {
        break missingId;
      }

      // This cast sits between the lookups. If the root is not a LinearLayout, a
      // ClassCastException is thrown here, after the first four children were found and before the
      // last four are checked.
      LinearLayout completionContainer = (LinearLayout) rootView;

      id = R.id.completion_label;
      TextView completionLabel = ViewBindings.findChildViewById(rootView, id);
      if (completionLabel == null) {
        break missingId;
      }

      id = R.id.completion_progress_bar;
      ProgressBar completionProgressBar = ViewBindings.findChildViewById(rootView, id);
      if (completionProgressBar == null) {
        break missingId;
      }

      id = R.id.progress_bar_overlay;
      View progressBarOverlay = ViewBindings.findChildViewById(rootView, id);
      if (progressBarOverlay == null) {
        break missingId;
      }

      id = R.id.view_certificate;
      ProgressButton viewCertificateButton = ViewBindings.findChildViewById(rootView, id);
      if (viewCertificateButton == null) {
        break missingId;
      }

      // The rootView and completionContainer arguments receive the same root, cast to
      // LinearLayout.
      return new CertificateCompletionBinding((LinearLayout) rootView, addToProfileButton,
          assessmentPassedLabel, completedDescription, completedSubtitle, completionContainer,
          completionLabel, completionProgressBar, progressBarOverlay, viewCertificateButton);
    }
    // Reached only through a break, so id still holds the lookup that failed. getResourceName
    // turns that number into its full resource name for the message; it throws
    // Resources.NotFoundException instead if the id is unknown to these resources.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
