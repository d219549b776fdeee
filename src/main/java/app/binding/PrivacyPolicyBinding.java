/*
 * Binds a LinearLayout-rooted block of three TextViews. It has neither inflate nor getRoot, so
 * callers obtain it by calling bind on an already inflated view. RegistrationPswFragmentBinding
 * does this for the view found under privacy_policy_view. bind looks up the three children in
 * order and throws a NullPointerException naming the first missing id.
 */
package app.binding;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import androidx.viewbinding.ViewBindings;

import com.qa.application.R;

public final class PrivacyPolicyBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView activityRegisterDivisor;

  @NonNull
  public final TextView privacyPolicyLink;

  @NonNull
  public final TextView termsOfUse;

  private PrivacyPolicyBinding(@NonNull LinearLayout rootView,
      @NonNull TextView activityRegisterDivisor, @NonNull TextView privacyPolicyLink,
      @NonNull TextView termsOfUse) {
    this.rootView = rootView;
    this.activityRegisterDivisor = activityRegisterDivisor;
    this.privacyPolicyLink = privacyPolicyLink;
    this.termsOfUse = termsOfUse;
  }

  /**
   * The view passed in is the root of this block, not the screen that contains it. Lookups search
   * only below it, so the ids must be inside the block.
   */
  @NonNull
  public static PrivacyPolicyBinding bind(@NonNull View rootView) {
    // Breaks out with the id of the first required view that is missing.
    int id;
    missingId: {
      // The id is activity_register_divisor_textView while the field is activityRegisterDivisor.
      id = R.id.activity_register_divisor_textView;
      TextView activityRegisterDivisor = ViewBindings.findChildViewById(rootView, id);
      if (activityRegisterDivisor == null) {
        break missingId;
      }

      id = R.id.privacy_policy_link;
      TextView privacyPolicyLink = ViewBindings.findChildViewById(rootView, id);
      if (privacyPolicyLink == null) {
        break missingId;
      }

      id = R.id.terms_of_use;
      TextView termsOfUse = ViewBindings.findChildViewById(rootView, id);
      if (termsOfUse == null) {
        break missingId;
      }

      // Casting here means the view passed in must itself be a LinearLayout; otherwise
      // ClassCastException is thrown after the three lookups succeed.
      return new PrivacyPolicyBinding((LinearLayout) rootView, activityRegisterDivisor,
          privacyPolicyLink, termsOfUse);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
