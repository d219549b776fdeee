/*
 * Binds the login landing layout, whose RelativeLayout root holds two MaterialButtons, one for
 * exploring content and one for login. inflate produces the tree and then calls bind, so callers
 * can also bind a tree inflated elsewhere. bind requires both buttons, checking explore_content
 * before login_btn.
 */
package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.google.android.material.button.MaterialButton;
import androidx.viewbinding.ViewBindings;
import com.qa.application.R;

public final class LoginLandingFragmentBinding {
  private final RelativeLayout rootView;

  public final MaterialButton exploreContent;

  public final MaterialButton loginBtn;

  private LoginLandingFragmentBinding(RelativeLayout rootView, MaterialButton exploreContent,
      MaterialButton loginBtn) {
    this.rootView = rootView;
    this.exploreContent = exploreContent;
    this.loginBtn = loginBtn;
  }

  public RelativeLayout getRoot() {
    return rootView;
  }

  public static LoginLandingFragmentBinding inflate(LayoutInflater inflater, ViewGroup parent,
      boolean attachToParent) {
    View root = inflater.inflate(R.layout.login_landing_fragment, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  public static LoginLandingFragmentBinding bind(View rootView) {
    // Leaves the block with id set to the first required view that is missing.
    int id;
    missingId: {
      id = R.id.explore_content;
      MaterialButton exploreContent = ViewBindings.findChildViewById(rootView, id);
      if (exploreContent == null) {
        break missingId;
      }

      // Reached only when explore_content was found, so if both buttons are absent the error names
      // explore_content and never login_btn.
      id = R.id.login_btn;
      MaterialButton loginBtn = ViewBindings.findChildViewById(rootView, id);
      if (loginBtn == null) {
        break missingId;
      }

      return new LoginLandingFragmentBinding((RelativeLayout) rootView, exploreContent, loginBtn);
    }
    // The resource name lookup relies on id being one of this layout's ids, which holds because
    // every break follows an assignment.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
