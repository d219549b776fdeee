/*
 * Inflates or wraps view_extended_video_player and resolves five of its views into public final
 * fields, with bind as the single path that both builds and validates the holder. inflate adds the
 * root to the parent itself when asked and then hands the root to bind. bind searches below that
 * root in a fixed order and fails on the first absent id.
 */
package databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBindings;

import com.google.android.exoplayer2.ui.PlayerControlView;
import com.google.android.exoplayer2.ui.PlayerView;
import com.qa.application.R;

/**
 * Binding for view_extended_video_player. exoPlayerProgress and exoPlayerMask live in the player
 * view's controls (view_extended_video_controls), which the player view has inflated by then.
 */
public final class ViewExtendedVideoPlayerBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final PlayerControlView castControlView;

  @NonNull
  public final FrameLayout exoPlayerProgress;

  @NonNull
  public final View exoPlayerMask;

  @NonNull
  public final PlayerView playerView;

  @NonNull
  public final ProgressBar playerViewProgress;

  private ViewExtendedVideoPlayerBinding(@NonNull FrameLayout rootView,
      @NonNull PlayerControlView castControlView, @NonNull FrameLayout exoPlayerProgress,
      @NonNull View exoPlayerMask, @NonNull PlayerView playerView,
      @NonNull ProgressBar playerViewProgress) {
    this.rootView = rootView;
    this.castControlView = castControlView;
    this.exoPlayerProgress = exoPlayerProgress;
    this.exoPlayerMask = exoPlayerMask;
    this.playerView = playerView;
    this.playerViewProgress = playerViewProgress;
  }

  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ViewExtendedVideoPlayerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // With attachToRoot false the returned view is the layout's own root. With true it would be
    // the parent, and bind would then search and cast the parent instead.
    View root = inflater.inflate(R.layout.view_extended_video_player, parent, false);
    // A true attachToParent needs a non-null parent, since addView is called on it.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ViewExtendedVideoPlayerBinding bind(@NonNull View rootView) {
    int id;
    // The id is set before each lookup, so breaking out leaves it on the missing view. The lookups
    // run from cast_control_view to player_view_progress, so a tree lacking both the mask and the
    // player view reports exo_player_mask.
    missingId: {
      id = R.id.cast_control_view;
      PlayerControlView castControlView = ViewBindings.findChildViewById(rootView, id);
      if (castControlView == null) {
        break missingId;
      }

      id = R.id.exo_player_progress;
      FrameLayout exoPlayerProgress = ViewBindings.findChildViewById(rootView, id);
      if (exoPlayerProgress == null) {
        break missingId;
      }

      id = R.id.exo_player_mask;
      View exoPlayerMask = ViewBindings.findChildViewById(rootView, id);
      if (exoPlayerMask == null) {
        break missingId;
      }

      id = R.id.player_view;
      PlayerView playerView = ViewBindings.findChildViewById(rootView, id);
      if (playerView == null) {
        break missingId;
      }

      id = R.id.player_view_progress;
      ProgressBar playerViewProgress = ViewBindings.findChildViewById(rootView, id);
      if (playerViewProgress == null) {
        break missingId;
      }

      // The root must be a FrameLayout for this cast to succeed, and it is reached only when all
      // five views were found.
      return new ViewExtendedVideoPlayerBinding((FrameLayout) rootView, castControlView,
          exoPlayerProgress, exoPlayerMask, playerView, playerViewProgress);
    }
    // Reached only by a break. The message carries the resource name of the id that failed.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
