/*
 * Binds the library layout's views to typed final fields. inflate builds the layout without
 * attaching it, adds it to the parent only when asked, then passes the root to bind. bind casts
 * the root to FrameLayout, and the constructor looks up each child by id through required. That
 * helper is package-visible and LibraryStripeContentBinding uses it too, so a missing id in either
 * layout stops construction with an exception that names the id, rather than leaving a null field.
 */
package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewbinding.ViewBindings;

import com.qa.application.R;

/**
 * Holds typed references to the library layout's views.
 */
public final class LibraryBinding {
  private final FrameLayout rootView;

  public final SwipeRefreshLayout swipeRefresh;

  public final Toolbar toolbar;

  public final FrameLayout lockedOverlay;

  public final TextView headerText;

  public final TextView headerExtra;

  public final RecyclerView contentList;

  public final RecyclerView stripesList;

  public final LinearLayout contentLayout;

  public final LinearLayout errorLayout;

  public final LinearLayout loadingLayout;

  public final TextView errorText;

  /**
   * Every field is resolved here in declaration order, and the first id that is not found throws,
   * so a binding never exists with one of its final fields unset.
   */
  private LibraryBinding(FrameLayout rootView) {
    this.rootView = rootView;
    swipeRefresh = required(rootView, R.id.swipe_refresh);
    toolbar = required(rootView, R.id.toolbar);
    lockedOverlay = required(rootView, R.id.locked_overlay);
    headerText = required(rootView, R.id.header_text);
    headerExtra = required(rootView, R.id.header_extra);
    contentList = required(rootView, R.id.content_list);
    stripesList = required(rootView, R.id.stripes_list);
    contentLayout = required(rootView, R.id.content_layout);
    errorLayout = required(rootView, R.id.error_layout);
    loadingLayout = required(rootView, R.id.loading_layout);
    errorText = required(rootView, R.id.error_text);
  }

  public FrameLayout getRoot() {
    return rootView;
  }

  public static LibraryBinding inflate(LayoutInflater inflater, ViewGroup parent,
      boolean attachToParent) {
    // Inflating with attachToParent false still lets a non-null parent supply layout params;
    // attachment is then done by hand, so parent must be non-null whenever attachToParent is true.
    View root = inflater.inflate(R.layout.library, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  public static LibraryBinding bind(View rootView) {
    // A root of any other class throws ClassCastException here, before any child lookup runs.
    return new LibraryBinding((FrameLayout) rootView);
  }

  /** The descendant with this id; a missing one is named in the exception. */
  static <T extends View> T required(View rootView, int id) {
    // The search covers the root's descendants and returns null when the id is absent; T is an
    // unchecked generic cast, so a view of the wrong class fails with ClassCastException where the
    // caller assigns it to its typed field.
    T view = ViewBindings.findChildViewById(rootView, id);
    if (view == null) {
      // getResourceName turns the int id into its package:type/name form, so the message reads
      // like ".../swipe_refresh" instead of a raw number.
      String missingId = rootView.getResources().getResourceName(id);
      throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
    return view;
  }
}
