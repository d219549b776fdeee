/*
 * Gives typed access to the password login page: an error label, a sign-in ProgressButton, the
 * password input with its TextInputLayout, and an AppCompat Toolbar. inflate builds login_psw_page
 * detached, optionally attaches it, and calls bind. bind searches the five children in the order
 * of its steps and builds the binding only when all are present; otherwise it throws for the first
 * gap.
 */
package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.galmenia.cloudacademyapp.views.ProgressButton;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import androidx.viewbinding.ViewBindings;
import com.qa.application.R;

public final class LoginPswPageBinding {
  private final LinearLayout rootView;

  public final TextView errorLabel;

  public final ProgressButton loginSignInButton;

  public final TextInputEditText password;

  public final TextInputLayout pswField;

  /**
   * Typed as the AppCompat Toolbar, so the psw_toolbar view must be of that class for the generic
   * lookup's result to be assigned without a cast error.
   */
  public final Toolbar pswToolbar;

  private LoginPswPageBinding(LinearLayout rootView, TextView errorLabel,
      ProgressButton loginSignInButton, TextInputEditText password, TextInputLayout pswField,
      Toolbar pswToolbar) {
    this.rootView = rootView;
    this.errorLabel = errorLabel;
    this.loginSignInButton = loginSignInButton;
    this.password = password;
    this.pswField = pswField;
    this.pswToolbar = pswToolbar;
  }

  public LinearLayout getRoot() {
    return rootView;
  }

  public static LoginPswPageBinding inflate(LayoutInflater inflater, ViewGroup parent,
      boolean attachToParent) {
    View root = inflater.inflate(R.layout.login_psw_page, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  public static LoginPswPageBinding bind(View rootView) {
    // Leaves the block with id set to the first required view that is missing.
    int id;
    missingId: {
      id = R.id.error_label;
      TextView errorLabel = ViewBindings.findChildViewById(rootView, id);
      if (errorLabel == null) {
        break missingId;
      }

      id = R.id.login_sign_in_button;
      ProgressButton loginSignInButton = ViewBindings.findChildViewById(rootView, id);
      if (loginSignInButton == null) {
        break missingId;
      }

      // The password field and its enclosing layout are checked separately, since finding password
      // does not guarantee that psw_field exists, so each has its own break.
      id = R.id.password;
      TextInputEditText password = ViewBindings.findChildViewById(rootView, id);
      if (password == null) {
        break missingId;
      }

      id = R.id.psw_field;
      TextInputLayout pswField = ViewBindings.findChildViewById(rootView, id);
      if (pswField == null) {
        break missingId;
      }

      id = R.id.psw_toolbar;
      Toolbar pswToolbar = ViewBindings.findChildViewById(rootView, id);
      if (pswToolbar == null) {
        break missingId;
      }

      return new LoginPswPageBinding((LinearLayout) rootView, errorLabel, loginSignInButton,
          password, pswField, pswToolbar);
    }
    // Converts the int id left at the break point into a readable resource name, such as the
    // psw_toolbar entry, before throwing.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
