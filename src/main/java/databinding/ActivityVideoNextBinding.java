/*
 * Inflates or wraps the activity_video_next layout and resolves six of its views into public final
 * fields, so callers reach them without repeated lookups. Both inflate overloads end in bind. bind
 * searches below the given root in a fixed order and builds the holder only when every view is
 * found. The root stays private behind getRoot, and each bind call makes a new holder over
 * whatever tree it is given.
 */
package databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBindings;

import app.binding.CompletedCourseItemBinding;
import com.qa.application.R;

/** Binding for activity_video_next; courseCompletedLayout is the included completed_course_item. */
public final class ActivityVideoNextBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final ImageView closeButton;

  @NonNull
  public final CompletedCourseItemBinding courseCompletedLayout;

  @NonNull
  public final TextView courseTitle;

  @NonNull
  public final TextView countdownText;

  @NonNull
  public final Button nextButton;

  @NonNull
  public final TextView rewatchText;

  private ActivityVideoNextBinding(@NonNull FrameLayout rootView, @NonNull ImageView closeButton,
      @NonNull CompletedCourseItemBinding courseCompletedLayout, @NonNull TextView courseTitle,
      @NonNull TextView countdownText, @NonNull Button nextButton, @NonNull TextView rewatchText) {
    this.rootView = rootView;
    this.closeButton = closeButton;
    this.courseCompletedLayout = courseCompletedLayout;
    this.courseTitle = courseTitle;
    this.countdownText = countdownText;
    this.nextButton = nextButton;
    this.rewatchText = rewatchText;
  }

  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityVideoNextBinding inflate(@NonNull LayoutInflater inflater) {
    // A null parent means the root gets no layout params from a parent and is not attached
    // anywhere.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityVideoNextBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed only so the root's layout attributes resolve against it. Attaching is
    // left to the next step, so bind receives the layout's own root rather than the parent.
    View root = inflater.inflate(R.layout.activity_video_next, parent, false);
    // When attachToParent is true the parent must be non-null, since addView is called on it.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityVideoNextBinding bind(@NonNull View rootView) {
    int id;
    // Each step stores its id before searching, so a break out of this block leaves id naming the
    // first view not found. For example, a tree lacking both next_button and rewatch_text reports
    // next_button.
    missingId: {
      id = R.id.close_button;
      ImageView closeButton = ViewBindings.findChildViewById(rootView, id);
      if (closeButton == null) {
        break missingId;
      }

      id = R.id.course_completed_layout;
      View courseCompletedLayout = ViewBindings.findChildViewById(rootView, id);
      if (courseCompletedLayout == null) {
        break missingId;
      }
      CompletedCourseItemBinding binding_courseCompletedLayout = CompletedCourseItemBinding.bind(courseCompletedLayout);

      id = R.id.course_title;
      TextView courseTitle = ViewBindings.findChildViewById(rootView, id);
      if (courseTitle == null) {
        break missingId;
      }

      id = R.id.countdown_text;
      TextView countdownText = ViewBindings.findChildViewById(rootView, id);
      if (countdownText == null) {
        break missingId;
      }

      id = R.id.next_button;
      Button nextButton = ViewBindings.findChildViewById(rootView, id);
      if (nextButton == null) {
        break missingId;
      }

      id = R.id.rewatch_text;
      TextView rewatchText = ViewBindings.findChildViewById(rootView, id);
      if (rewatchText == null) {
        break missingId;
      }

      // The cast requires the given root to be a FrameLayout, and it is reached only after every
      // lookup succeeded.
      return new ActivityVideoNextBinding((FrameLayout) rootView, closeButton,
          binding_courseCompletedLayout, courseTitle, countdownText, nextButton, rewatchText);
    }
    // Reached only through a break. The resource name turns the numeric id into a readable name
    // for the exception message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
