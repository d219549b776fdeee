/*
 * Finds the five state views inside the entity_states root when bound: the error text, the error,
 * loading and empty layouts, and the placeholder. The root is the included view that
 * ActivityEntityViewPagerBinding finds and passes to bind.
 */
package app.binding;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.qa.application.R;

/**
 * Typed view handles for the entity_states layout (loading, error, empty and placeholder states),
 * whose root is a FrameLayout; only bind is provided.
 */
public final class EntityStatesBinding {
  private final FrameLayout rootView;
  public final TextView errorDescription;
  public final LinearLayout errorLayout;
  public final LinearLayout loadingLayout;
  /**
   * Kept as plain View, so any view class under these two ids binds.
   */
  public final View emptyStateLayout;
  public final View lpPlaceholderLayout;

  private EntityStatesBinding(FrameLayout rootView) {
    this.rootView = rootView;
    errorDescription = ActivityEntityViewPagerBinding.find(rootView, R.id.error_description);
    errorLayout = ActivityEntityViewPagerBinding.find(rootView, R.id.error_layout);
    loadingLayout = ActivityEntityViewPagerBinding.find(rootView, R.id.loading_layout);
    emptyStateLayout = ActivityEntityViewPagerBinding.find(rootView, R.id.empty_state_layout);
    lpPlaceholderLayout = ActivityEntityViewPagerBinding.find(rootView, R.id.lp_placeholder_layout);
  }

  public FrameLayout getRoot() {
    return rootView;
  }

  public static EntityStatesBinding bind(View rootView) {
    // Throws ClassCastException if the root is not a FrameLayout.
    return new EntityStatesBinding((FrameLayout) rootView);
  }
}
