/*
 * Gives typed access to the email login screen: back arrow, email input and its layout, error
 * label, forgot-password text, continue and SSO ProgressButtons, and an included block of social
 * login buttons. inflate builds login_email_fragment and hands it to bind. bind resolves the plain
 * views first, then finds the include's root view and passes it to SocialLoginButtonsBinding.bind,
 * so the nested binding is created before this one. Any missing id aborts with a
 * NullPointerException naming it.
 */
package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galmenia.cloudacademyapp.views.ProgressButton;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import androidx.viewbinding.ViewBindings;
import com.qa.application.R;

public final class LoginEmailFragmentBinding {
  private final LinearLayout rootView;

  public final ImageView backArrow;

  public final TextInputEditText emailAddress;

  public final TextInputLayout emailField;

  public final TextView errorLabel;

  public final TextView forgotPassword;

  public final ProgressButton loginContinueButton;

  public final ProgressButton signInSso;

  /**
   * Holds a nested binding built from the included view, not the view itself.
   */
  public final SocialLoginButtonsBinding socialLoginButtons;

  private LoginEmailFragmentBinding(LinearLayout rootView, ImageView backArrow,
      TextInputEditText emailAddress, TextInputLayout emailField, TextView errorLabel,
      TextView forgotPassword, ProgressButton loginContinueButton, ProgressButton signInSso,
      SocialLoginButtonsBinding socialLoginButtons) {
    this.rootView = rootView;
    this.backArrow = backArrow;
    this.emailAddress = emailAddress;
    this.emailField = emailField;
    this.errorLabel = errorLabel;
    this.forgotPassword = forgotPassword;
    this.loginContinueButton = loginContinueButton;
    this.signInSso = signInSso;
    this.socialLoginButtons = socialLoginButtons;
  }

  public LinearLayout getRoot() {
    return rootView;
  }

  public static LoginEmailFragmentBinding inflate(LayoutInflater inflater, ViewGroup parent,
      boolean attachToParent) {
    // Inflating with attachToParent false and adding afterwards lets parent be null when the flag
    // is false; with the flag true, a null parent throws at addView.
    View root = inflater.inflate(R.layout.login_email_fragment, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  public static LoginEmailFragmentBinding bind(View rootView) {
    // Leaves the block with id set to the first required view that is missing.
    int id;
    missingId: {
      id = R.id.back_arrow;
      ImageView backArrow = ViewBindings.findChildViewById(rootView, id);
      if (backArrow == null) {
        break missingId;
      }

      id = R.id.email_address;
      TextInputEditText emailAddress = ViewBindings.findChildViewById(rootView, id);
      if (emailAddress == null) {
        break missingId;
      }

      id = R.id.email_field;
      TextInputLayout emailField = ViewBindings.findChildViewById(rootView, id);
      if (emailField == null) {
        break missingId;
      }

      id = R.id.error_label;
      TextView errorLabel = ViewBindings.findChildViewById(rootView, id);
      if (errorLabel == null) {
        break missingId;
      }

      id = R.id.forgot_psw;
      TextView forgotPassword = ViewBindings.findChildViewById(rootView, id);
      if (forgotPassword == null) {
        break missingId;
      }

      id = R.id.login_continue_button;
      ProgressButton loginContinueButton = ViewBindings.findChildViewById(rootView, id);
      if (loginContinueButton == null) {
        break missingId;
      }

      id = R.id.sign_in_sso;
      ProgressButton signInSso = ViewBindings.findChildViewById(rootView, id);
      if (signInSso == null) {
        break missingId;
      }

      // The include is looked up as a plain View because only its id is known here; this check
      // only proves that the included root exists, and its inner views are left to the nested
      // binding's bind.
      id = R.id.social_login_buttons;
      View socialLoginButtons = ViewBindings.findChildViewById(rootView, id);
      if (socialLoginButtons == null) {
        break missingId;
      }
      // Runs only after all eight lookups succeeded, so a failure inside the nested bind is not
      // reported through the missingId path below.
      SocialLoginButtonsBinding binding_socialLoginButtons = SocialLoginButtonsBinding.bind(socialLoginButtons);

      return new LoginEmailFragmentBinding((LinearLayout) rootView, backArrow, emailAddress,
          emailField, errorLabel, forgotPassword, loginContinueButton, signInSso,
          binding_socialLoginButtons);
    }
    // Reports the last id assigned, for example social_login_buttons when the include itself is
    // absent.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
