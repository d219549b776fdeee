package app.binding;

import android.view.View;
import android.widget.LinearLayout;

/**
 * The entity_locked_screen layout (shown over content the user may not open), whose root is a
 * LinearLayout; only bind is provided.
 */
public final class EntityLockedScreenBinding {
  private final LinearLayout rootView;

  private EntityLockedScreenBinding(LinearLayout rootView) {
    this.rootView = rootView;
  }

  public LinearLayout getRoot() {
    return rootView;
  }

  public static EntityLockedScreenBinding bind(View rootView) {
    return new EntityLockedScreenBinding((LinearLayout) rootView);
  }
}
