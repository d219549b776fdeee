/*
 * Binds the login_error_view layout, a RelativeLayout with a back arrow image and an error
 * description text. inflate creates the view from the layout and passes it to bind. bind finds
 * both children in order and returns the binding, or throws naming back_arrow if that is absent
 * and error_description otherwise.
 */
package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.viewbinding.ViewBindings;

import com.qa.application.R;

public final class LoginErrorViewBinding {
  private final RelativeLayout rootView;

  public final ImageView backArrow;

  public final TextView errorDescription;

  private LoginErrorViewBinding(RelativeLayout rootView, ImageView backArrow,
      TextView errorDescription) {
    this.rootView = rootView;
    this.backArrow = backArrow;
    this.errorDescription = errorDescription;
  }

  public RelativeLayout getRoot() {
    return rootView;
  }

  public static LoginErrorViewBinding inflate(LayoutInflater inflater, ViewGroup parent,
      boolean attachToParent) {
    // Always inflates detached; if attachToParent is true, the root is added to parent afterwards,
    // which requires a non-null parent.
    View root = inflater.inflate(R.layout.login_error_view, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  public static LoginErrorViewBinding bind(View rootView) {
    // Leaves the block with id set to the first required view that is missing.
    int id;
    missingId: {
      id = R.id.back_arrow;
      ImageView backArrow = ViewBindings.findChildViewById(rootView, id);
      if (backArrow == null) {
        break missingId;
      }

      id = R.id.error_description;
      TextView errorDescription = ViewBindings.findChildViewById(rootView, id);
      if (errorDescription == null) {
        break missingId;
      }

      // The cast assumes the layout's root is a RelativeLayout; otherwise a ClassCastException is
      // thrown.
      return new LoginErrorViewBinding((RelativeLayout) rootView, backArrow, errorDescription);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
