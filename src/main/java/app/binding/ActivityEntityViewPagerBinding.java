/*
 * Looks up each required child of the entity screen's root once, in the private constructor, and
 * keeps the views as final fields; inflate and bind both lead there. Included layouts are wrapped
 * in their own bindings, EntityLockedScreenBinding and EntityStatesBinding. The static find helper
 * is shared by the other bindings in this package, so a missing id fails the same way in all of
 * them.
 */
package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.google.android.material.button.MaterialButton;
import com.qa.application.R;

/**
 * Typed view handles for the activity_entity_view_pager layout (an entity's screen), whose root is
 * a FrameLayout; the tabs, the pull-to-refresh and the pager are looked up by the activity.
 */
public final class ActivityEntityViewPagerBinding {
  private final FrameLayout rootView;
  public final Toolbar collapsingToolbar;
  public final MaterialButton entityStartButton;
  public final View headerBackground;
  public final LinearLayout headerInfo;
  public final CollapsingToolbarLayout headerLayout;
  public final EntityLockedScreenBinding includedLockedScreen;
  public final EntityStatesBinding includedStates;
  public final TextView lpDetailDifficulty;
  public final TextView lpDetailDuration;
  public final TextView lpDetailStudents;
  public final TextView lpDetailStudentsLabel;
  public final TextView lpDetailTitle;
  public final ImageButton lpNegativeFeedbackButton;
  public final ImageButton lpPositiveFeedbackButton;

  /**
   * Any id that is not found throws in find, so a layout lacking a view fails at bind time rather
   * than when the view is first used.
   */
  private ActivityEntityViewPagerBinding(FrameLayout rootView) {
    this.rootView = rootView;
    collapsingToolbar = find(rootView, R.id.collapsing_toolbar);
    entityStartButton = find(rootView, R.id.entity_start_button);
    headerBackground = find(rootView, R.id.header_background);
    headerInfo = find(rootView, R.id.header_info);
    headerLayout = find(rootView, R.id.header_layout);
    // The included layout's root, found by its include id, is passed to that binding's bind, which
    // casts it to LinearLayout.
    includedLockedScreen = EntityLockedScreenBinding.bind(find(rootView, R.id.included_locked_screen));
    // The same for the states include, whose bind casts its root to FrameLayout.
    includedStates = EntityStatesBinding.bind(find(rootView, R.id.included_states));
    lpDetailDifficulty = find(rootView, R.id.lp_detail_difficulty);
    lpDetailDuration = find(rootView, R.id.lp_detail_duration);
    lpDetailStudents = find(rootView, R.id.lp_detail_students);
    lpDetailStudentsLabel = find(rootView, R.id.lp_detail_students_label);
    lpDetailTitle = find(rootView, R.id.lp_detail_title);
    lpNegativeFeedbackButton = find(rootView, R.id.lpNegativeFeedbackButton);
    lpPositiveFeedbackButton = find(rootView, R.id.lpPositiveFeedbackButton);
  }

  public FrameLayout getRoot() {
    return rootView;
  }

  public static ActivityEntityViewPagerBinding inflate(LayoutInflater inflater) {
    // Inflated with no parent, so the root's XML layout parameters are not applied until it is
    // attached.
    return bind(inflater.inflate(R.layout.activity_entity_view_pager, null, false));
  }

  public static ActivityEntityViewPagerBinding bind(View rootView) {
    // Throws ClassCastException if the given root is not a FrameLayout.
    return new ActivityEntityViewPagerBinding((FrameLayout) rootView);
  }

  /** The view with this id below root; a missing one throws, naming its id. */
  static <T extends View> T find(View root, int id) {
    // Returns null when no view has the id, and the next check turns that into an exception. The
    // result is cast to T unchecked, so a view of another class fails where it is assigned.
    T view = ViewBindings.findChildViewById(root, id);
    if (view == null) {
      // The message carries the id's resource name, which shows which view the layout lacks.
      throw new NullPointerException("Missing required view with ID: ".concat(root.getResources().getResourceName(id)));
    }
    return view;
  }
}
