/*
 * Binds the full-screen video player layout: a FrameLayout root containing a close ImageView, an
 * error RelativeLayout with two TextViews, and a CAExtendedVideoPlayer. Both inflate overloads end
 * in bind, which resolves each child by id in a fixed order. It builds the binding only when all
 * children are found, and otherwise throws NullPointerException naming the first id that failed.
 * The contentFrame field is not looked up by id; it is the root view itself.
 */
package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBindings;

import com.galmenia.cloudacademyapp.views.player.CAExtendedVideoPlayer;
import com.qa.application.R;

public final class CavideoPlayerBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final ImageView closeButton;

  @NonNull
  public final TextView errorText;

  @NonNull
  public final RelativeLayout errorView;

  @NonNull
  public final CAExtendedVideoPlayer fullscreenPlayer;

  /**
   * Same object as the view returned by getRoot, typed as FrameLayout; bind assigns it from the
   * root without any id lookup.
   */
  @NonNull
  public final FrameLayout contentFrame;

  @NonNull
  public final TextView userErrorDescription;

  private CavideoPlayerBinding(@NonNull FrameLayout rootView, @NonNull ImageView closeButton,
      @NonNull TextView errorText, @NonNull RelativeLayout errorView,
      @NonNull CAExtendedVideoPlayer fullscreenPlayer, @NonNull FrameLayout contentFrame,
      @NonNull TextView userErrorDescription) {
    this.rootView = rootView;
    this.closeButton = closeButton;
    this.errorText = errorText;
    this.errorView = errorView;
    this.fullscreenPlayer = fullscreenPlayer;
    this.contentFrame = contentFrame;
    this.userErrorDescription = userErrorDescription;
  }

  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static CavideoPlayerBinding inflate(@NonNull LayoutInflater inflater) {
    // With a null parent and false, addView is never reached, so the view is created unattached
    // and without parent layout parameters.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static CavideoPlayerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater never attaches the view itself; when attachToParent is true the view is added
    // manually, which requires a non-null parent.
    View root = inflater.inflate(R.layout.activity_cavideo_player, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static CavideoPlayerBinding bind(@NonNull View rootView) {
    int id;
    // A failed lookup jumps past the constructor call with id holding that lookup's id, so the
    // error path below can name it.
    missingId: {
      id = R.id.close_button;
      ImageView closeButton = ViewBindings.findChildViewById(rootView, id);
      if (closeButton == null) {
        break missingId;
      }

      id = R.id.errorThrowable;
      TextView errorText = ViewBindings.findChildViewById(rootView, id);
      if (errorText == null) {
        break missingId;
      }

      id = R.id.error_view;
      RelativeLayout errorView = ViewBindings.findChildViewById(rootView, id);
      if (errorView == null) {
        break missingId;
      }

      id = R.id.fullscreen_content;
      CAExtendedVideoPlayer fullscreenPlayer = ViewBindings.findChildViewById(rootView, id);
      if (fullscreenPlayer == null) {
        break missingId;
      }

      // Taken from the root by a cast rather than a search, so this step cannot take the
      // missing-id path. It throws ClassCastException instead if the root is not a FrameLayout.
      FrameLayout contentFrame = (FrameLayout) rootView;

      id = R.id.userErrorDescription;
      TextView userErrorDescription = ViewBindings.findChildViewById(rootView, id);
      if (userErrorDescription == null) {
        break missingId;
      }

      return new CavideoPlayerBinding((FrameLayout) rootView, closeButton, errorText, errorView,
          fullscreenPlayer, contentFrame, userErrorDescription);
    }
    // Resolves the failed id to its package:id/entry name for the exception message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
