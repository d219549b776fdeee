/*
 * Binds a RelativeLayout-rooted form layout and exposes the root and nine views as typed fields:
 * an error label, a text input, a Toolbar, a ProgressButton, four PasswordValidationCheck views
 * and one nested binding. inflate builds it from R.layout.registration_psw_fragment and passes it
 * to bind. bind looks up each view by id in order and binds the nested block with
 * PrivacyPolicyBinding.bind as soon as it is found. The first missing id, at either level, ends in
 * a NullPointerException naming it.
 */
package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;

import com.galmenia.cloudacademyapp.views.PasswordValidationCheck;
import com.galmenia.cloudacademyapp.views.ProgressButton;
import com.google.android.material.textfield.TextInputLayout;

import androidx.viewbinding.ViewBindings;

import com.qa.application.R;

public final class RegistrationPswFragmentBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final TextView errorLabel;

  /**
   * A binding rather than a view. Its children are reached as privacyPolicyView.termsOfUse and so
   * on, because it is built from the view found under privacy_policy_view.
   */
  @NonNull
  public final PrivacyPolicyBinding privacyPolicyView;

  /**
   * A TextInputLayout wrapper; the editable field is inside it and is not bound here.
   */
  @NonNull
  public final TextInputLayout pswField;

  @NonNull
  public final Toolbar pswToolbar;

  @NonNull
  public final ProgressButton registerSignInButton;

  /**
   * The four checks from here down are separate views under their own ids; nothing in this class
   * links them to the text in pswField.
   */
  @NonNull
  public final PasswordValidationCheck validationOneCapital;

  @NonNull
  public final PasswordValidationCheck validationOneLetter;

  @NonNull
  public final PasswordValidationCheck validationOneNumber;

  @NonNull
  public final PasswordValidationCheck validationTwelveCharacters;

  private RegistrationPswFragmentBinding(@NonNull RelativeLayout rootView,
      @NonNull TextView errorLabel, @NonNull PrivacyPolicyBinding privacyPolicyView,
      @NonNull TextInputLayout pswField, @NonNull Toolbar pswToolbar,
      @NonNull ProgressButton registerSignInButton,
      @NonNull PasswordValidationCheck validationOneCapital,
      @NonNull PasswordValidationCheck validationOneLetter,
      @NonNull PasswordValidationCheck validationOneNumber,
      @NonNull PasswordValidationCheck validationTwelveCharacters) {
    this.rootView = rootView;
    this.errorLabel = errorLabel;
    this.privacyPolicyView = privacyPolicyView;
    this.pswField = pswField;
    this.pswToolbar = pswToolbar;
    this.registerSignInButton = registerSignInButton;
    this.validationOneCapital = validationOneCapital;
    this.validationOneLetter = validationOneLetter;
    this.validationOneNumber = validationOneNumber;
    this.validationTwelveCharacters = validationTwelveCharacters;
  }

  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates detached and then adds to parent only when attachToParent is true, which requires
   * parent to be non-null.
   */
  @NonNull
  public static RegistrationPswFragmentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.registration_psw_fragment, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static RegistrationPswFragmentBinding bind(@NonNull View rootView) {
    // Breaks out with the id of the first required view that is missing.
    int id;
    missingId: {
      id = R.id.error_label;
      TextView errorLabel = ViewBindings.findChildViewById(rootView, id);
      if (errorLabel == null) {
        break missingId;
      }

      // Fetched as plain View because the nested bind below checks its real structure.
      id = R.id.privacy_policy_view;
      View privacyPolicyView = ViewBindings.findChildViewById(rootView, id);
      if (privacyPolicyView == null) {
        break missingId;
      }
      // Runs before psw_field is searched. If the nested block lacks one of its own ids, the
      // exception comes from PrivacyPolicyBinding.bind and names that inner id, and the lookups
      // after this line never run. The nested bind also requires this view to be a LinearLayout.
      PrivacyPolicyBinding binding_privacyPolicyView = PrivacyPolicyBinding.bind(privacyPolicyView);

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

      id = R.id.register_sign_in_button;
      ProgressButton registerSignInButton = ViewBindings.findChildViewById(rootView, id);
      if (registerSignInButton == null) {
        break missingId;
      }

      id = R.id.validation_one_capital;
      PasswordValidationCheck validationOneCapital = ViewBindings.findChildViewById(rootView, id);
      if (validationOneCapital == null) {
        break missingId;
      }

      id = R.id.validation_one_letter;
      PasswordValidationCheck validationOneLetter = ViewBindings.findChildViewById(rootView, id);
      if (validationOneLetter == null) {
        break missingId;
      }

      id = R.id.validation_one_number;
      PasswordValidationCheck validationOneNumber = ViewBindings.findChildViewById(rootView, id);
      if (validationOneNumber == null) {
        break missingId;
      }

      // Last lookup; the field and id name a twelve-character check, but this class only finds the
      // view and sets no rule.
      id = R.id.validation_twelve_characters;
      PasswordValidationCheck validationTwelveCharacters =
          ViewBindings.findChildViewById(rootView, id);
      if (validationTwelveCharacters == null) {
        break missingId;
      }

      // The nested binding, not the raw included view, is passed to the constructor, so the raw
      // view is reachable only through the nested binding's children.
      return new RegistrationPswFragmentBinding((RelativeLayout) rootView, errorLabel,
          binding_privacyPolicyView, pswField, pswToolbar, registerSignInButton,
          validationOneCapital, validationOneLetter, validationOneNumber, validationTwelveCharacters
          );
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
