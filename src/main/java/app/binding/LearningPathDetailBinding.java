/*
 * Binds the learning path detail root and its four views. The completion card is wrapped in
 * EntityCompletedViewBinding, so its own lookups run as well and any missing view throws during
 * bind.
 */
package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.appcompat.widget.Toolbar;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.RecyclerView;

import com.qa.application.R;

/**
 * Typed view handles for the learning_path_detail layout (a learning path's steps and completion
 * card), whose root is a LinearLayout.
 */
public final class LearningPathDetailBinding {
  private final LinearLayout rootView;
  public final EntityCompletedViewBinding entityCompletedView;
  public final NestedScrollView scrollView;
  public final RecyclerView stepsList;
  public final Toolbar toolbar;

  private LearningPathDetailBinding(LinearLayout rootView) {
    this.rootView = rootView;
    // The card's root is found by its include id, then bound to reach the views inside it.
    entityCompletedView = EntityCompletedViewBinding.bind(ActivityEntityViewPagerBinding.find(rootView, R.id.entity_completed_view));
    scrollView = ActivityEntityViewPagerBinding.find(rootView, R.id.scroll_view);
    stepsList = ActivityEntityViewPagerBinding.find(rootView, R.id.steps_list);
    toolbar = ActivityEntityViewPagerBinding.find(rootView, R.id.toolbar);
  }

  public LinearLayout getRoot() {
    return rootView;
  }

  public static LearningPathDetailBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
    // Always inflated with attach set to false, so the parent only supplies layout parameters.
    // Attaching is then done by hand below.
    View root = inflater.inflate(R.layout.learning_path_detail, parent, false);
    // attachToParent true needs a non-null parent for addView.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  public static LearningPathDetailBinding bind(View rootView) {
    return new LearningPathDetailBinding((LinearLayout) rootView);
  }
}
