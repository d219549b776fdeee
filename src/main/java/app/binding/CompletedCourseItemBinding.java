/*
 * Gives typed access to the views of a completed-course item: its title, the rewatch button, a
 * ProgressButton and the up-next block with its image and title. Only bind is offered, so the
 * caller supplies an already inflated view whose root is a RelativeLayout. bind checks the six
 * children in declaration order and stops at the first one that is absent.
 */
package app.binding;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galmenia.cloudacademyapp.views.ProgressButton;
import com.google.android.material.button.MaterialButton;
import androidx.viewbinding.ViewBindings;
import com.qa.application.R;

public final class CompletedCourseItemBinding {
  private final RelativeLayout rootView;

  public final TextView completedCourseTitle;

  public final ProgressButton nextEntity;

  public final MaterialButton rewatchButton;

  public final ImageView upNextImage;

  public final TextView upNextTitle;

  public final LinearLayout upNextView;

  private CompletedCourseItemBinding(RelativeLayout rootView, TextView completedCourseTitle,
      ProgressButton nextEntity, MaterialButton rewatchButton, ImageView upNextImage,
      TextView upNextTitle, LinearLayout upNextView) {
    this.rootView = rootView;
    this.completedCourseTitle = completedCourseTitle;
    this.nextEntity = nextEntity;
    this.rewatchButton = rewatchButton;
    this.upNextImage = upNextImage;
    this.upNextTitle = upNextTitle;
    this.upNextView = upNextView;
  }

  public RelativeLayout getRoot() {
    return rootView;
  }

  public static CompletedCourseItemBinding bind(View rootView) {
    // Leaves the block with id set to the first required view that is missing.
    int id;
    missingId: {
      // The order of these lookups decides which id the error reports: if both up_next_image and
      // up_next_title are missing, only up_next_image is named.
      id = R.id.completedCourseTitle;
      TextView completedCourseTitle = ViewBindings.findChildViewById(rootView, id);
      if (completedCourseTitle == null) {
        break missingId;
      }

      id = R.id.next_entity;
      ProgressButton nextEntity = ViewBindings.findChildViewById(rootView, id);
      if (nextEntity == null) {
        break missingId;
      }

      id = R.id.rewatch_btn;
      MaterialButton rewatchButton = ViewBindings.findChildViewById(rootView, id);
      if (rewatchButton == null) {
        break missingId;
      }

      id = R.id.up_next_image;
      ImageView upNextImage = ViewBindings.findChildViewById(rootView, id);
      if (upNextImage == null) {
        break missingId;
      }

      id = R.id.up_next_title;
      TextView upNextTitle = ViewBindings.findChildViewById(rootView, id);
      if (upNextTitle == null) {
        break missingId;
      }

      id = R.id.up_next_view;
      LinearLayout upNextView = ViewBindings.findChildViewById(rootView, id);
      if (upNextView == null) {
        break missingId;
      }

      // The root cast is unchecked, so a root that is not a RelativeLayout raises
      // ClassCastException here, after all child lookups have already succeeded.
      return new CompletedCourseItemBinding((RelativeLayout) rootView, completedCourseTitle,
          nextEntity, rewatchButton, upNextImage, upNextTitle, upNextView);
    }
    // Reached only after a break, so id holds the missing view's id; getResourceName turns it into
    // its package:type/name string for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
