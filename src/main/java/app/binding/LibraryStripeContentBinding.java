/*
 * Binds the library_stripe_content layout, a LinearLayout root with a toolbar and a list. It
 * follows the same path as LibraryBinding: inflate without attaching, optionally add to the
 * parent, cast the root in bind, and resolve children through LibraryBinding.required, so a
 * missing id throws with its resource name.
 */
package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.qa.application.R;

/**
 * Holds typed references to the library_stripe_content views.
 */
public final class LibraryStripeContentBinding {
  private final LinearLayout rootView;

  public final Toolbar toolbar;

  public final RecyclerView recyclerView;

  /**
   * Both lookups run eagerly; reusing the toolbar id that LibraryBinding also binds is harmless
   * because each search is limited to this root's descendants.
   */
  private LibraryStripeContentBinding(LinearLayout rootView) {
    this.rootView = rootView;
    toolbar = LibraryBinding.required(rootView, R.id.toolbar);
    recyclerView = LibraryBinding.required(rootView, R.id.recycler_view);
  }

  public LinearLayout getRoot() {
    return rootView;
  }

  public static LibraryStripeContentBinding inflate(LayoutInflater inflater, ViewGroup parent,
      boolean attachToParent) {
    View root = inflater.inflate(R.layout.library_stripe_content, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  public static LibraryStripeContentBinding bind(View rootView) {
    return new LibraryStripeContentBinding((LinearLayout) rootView);
  }
}
