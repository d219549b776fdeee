/*
 * Binds the registration page: a RelativeLayout root with a back arrow, three TextInputLayout
 * fields, a redirection TextView inside a LinearLayout, a ProgressButton, and two included
 * sub-layouts. The privacy policy and social login views are found by id and then handed to their
 * own binding classes, so this binding exposes them as nested bindings rather than raw views.
 * inflate always delegates to bind. bind either returns a binding with every field set or throws
 * NullPointerException naming the first id it could not find.
 */
package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBindings;

import com.galmenia.cloudacademyapp.views.ProgressButton;
import com.google.android.material.textfield.TextInputLayout;
import com.qa.application.R;

public final class RegisterPageBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final ImageView backArrow;

  @NonNull
  public final TextInputLayout emailField;

  /**
   * Found by the id first_name, and lastNameField by last_name, rather than by ids that mirror the
   * field names.
   */
  @NonNull
  public final TextInputLayout firstNameField;

  @NonNull
  public final TextInputLayout lastNameField;

  /**
   * Nested binding built from the view found at privacy_policy_view; that view's own children are
   * reached through this object.
   */
  @NonNull
  public final PrivacyPolicyBinding privacyPolicy;

  @NonNull
  public final TextView redirectionButton;

  @NonNull
  public final LinearLayout redirectionView;

  @NonNull
  public final ProgressButton registerContinueButton;

  /**
   * Nested binding built from the view found at social_login_buttons, stored instead of the raw
   * view.
   */
  @NonNull
  public final SocialLoginButtonsBinding socialLoginButtons;

  private RegisterPageBinding(@NonNull RelativeLayout rootView, @NonNull ImageView backArrow,
      @NonNull TextInputLayout emailField, @NonNull TextInputLayout firstNameField,
      @NonNull TextInputLayout lastNameField, @NonNull PrivacyPolicyBinding privacyPolicy,
      @NonNull TextView redirectionButton, @NonNull LinearLayout redirectionView,
      @NonNull ProgressButton registerContinueButton,
      @NonNull SocialLoginButtonsBinding socialLoginButtons) {
    this.rootView = rootView;
    this.backArrow = backArrow;
    this.emailField = emailField;
    this.firstNameField = firstNameField;
    this.lastNameField = lastNameField;
    this.privacyPolicy = privacyPolicy;
    this.redirectionButton = redirectionButton;
    this.redirectionView = redirectionView;
    this.registerContinueButton = registerContinueButton;
    this.socialLoginButtons = socialLoginButtons;
  }

  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static RegisterPageBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater is told not to attach, so the parent only supplies layout parameters. With
    // attachToParent true, parent must be non-null for the addView call.
    View root = inflater.inflate(R.layout.fragment_register_page, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static RegisterPageBinding bind(@NonNull View rootView) {
    int id;
    // Lookups run in a fixed order; the first null breaks out with id still set to the failed id,
    // so later views are not checked.
    missingId: {
      id = R.id.back_arrow;
      ImageView backArrow = ViewBindings.findChildViewById(rootView, id);
      if (backArrow == null) {
        break missingId;
      }

      id = R.id.email_field;
      TextInputLayout emailField = ViewBindings.findChildViewById(rootView, id);
      if (emailField == null) {
        break missingId;
      }

      id = R.id.first_name;
      TextInputLayout firstNameField = ViewBindings.findChildViewById(rootView, id);
      if (firstNameField == null) {
        break missingId;
      }

      id = R.id.last_name;
      TextInputLayout lastNameField = ViewBindings.findChildViewById(rootView, id);
      if (lastNameField == null) {
        break missingId;
      }

      id = R.id.privacy_policy_view;
      View privacyPolicy = ViewBindings.findChildViewById(rootView, id);
      if (privacyPolicy == null) {
        break missingId;
      }
      // The nested bind runs right after its view is found and before the remaining lookups.
      // Anything it throws therefore surfaces before later ids such as redirection_button are
      // checked.
      PrivacyPolicyBinding binding_privacyPolicy = PrivacyPolicyBinding.bind(privacyPolicy);

      id = R.id.redirection_button;
      TextView redirectionButton = ViewBindings.findChildViewById(rootView, id);
      if (redirectionButton == null) {
        break missingId;
      }

      id = R.id.redirection_view;
      LinearLayout redirectionView = ViewBindings.findChildViewById(rootView, id);
      if (redirectionView == null) {
        break missingId;
      }

      id = R.id.register_continue_button;
      ProgressButton registerContinueButton = ViewBindings.findChildViewById(rootView, id);
      if (registerContinueButton == null) {
        break missingId;
      }

      id = R.id.social_login_buttons;
      View socialLoginButtons = ViewBindings.findChildViewById(rootView, id);
      if (socialLoginButtons == null) {
        break missingId;
      }
      // Same pattern as the privacy policy: the null check guarantees
      // SocialLoginButtonsBinding.bind receives a non-null view.
      SocialLoginButtonsBinding binding_socialLoginButtons = SocialLoginButtonsBinding.bind(socialLoginButtons);

      // The cast requires the root to be a RelativeLayout, or ClassCastException is thrown after
      // every child was resolved.
      return new RegisterPageBinding((RelativeLayout) rootView, backArrow, emailField, firstNameField,
          lastNameField, binding_privacyPolicy, redirectionButton, redirectionView,
          registerContinueButton, binding_socialLoginButtons);
    }
    // Converts the failed id into its package:id/entry resource name for the exception text.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
