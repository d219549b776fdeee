/*
 * Wraps a single RelativeLayout root with no children to look up. bind rejects null with a
 * NullPointerException whose message is "rootView", casts the view and stores it, and getRoot
 * returns it.
 */
package app.binding;

import android.view.View;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;

public final class SingleRootBinding {
  @NonNull
  private final RelativeLayout rootView;

  private SingleRootBinding(@NonNull RelativeLayout rootView) {
    this.rootView = rootView;
  }

  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static SingleRootBinding bind(@NonNull View rootView) {
    // Explicit check, since there are no lookups that would otherwise fail on a null root; passing
    // null yields this message rather than a failure inside a cast or lookup.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    return new SingleRootBinding((RelativeLayout) rootView);
  }
}
