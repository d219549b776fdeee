/*
 * Runs the email screen of login. The continue button is enabled only while the field holds
 * non-blank text, and it navigates with the trimmed email. The SSO button looks up the email's
 * provider and opens its web sign-in for a result; onActivityResult hands the returned login to
 * CredentialHelper, which on success restarts the app at AuthMenuActivity in a fresh task.
 * Failures on either path end in showError, which stops the SSO button's loading state and shows
 * the error label. The binding lives from onCreateView to onDestroyView, and the provider request
 * is disposed along with it.
 */
package com.galmenia.cloudacademyapp.login.ui

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.os.bundleOf
import androidx.core.widget.doAfterTextChanged
import androidx.navigation.fragment.findNavController
import app.binding.LoginEmailFragmentBinding
import com.galmenia.cloudacademyapp.activities.AuthMenuActivity
import com.galmenia.cloudacademyapp.activities.webview.WebViewSSOActivity
import com.galmenia.cloudacademyapp.networking.NetworkService
import com.galmenia.cloudacademyapp.networking.response.NewLoginResponse
import com.galmenia.cloudacademyapp.util.show
import com.google.android.gms.auth.api.credentials.Credential
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import r5.CredentialCallback
import retrofit2.HttpException
import t5.CredentialHelper
import z6.ErrorMessage
import com.galmenia.cloudacademyapp.util.gone
import com.qa.application.R
import fentania.ToolbarFragment

/**
 * Email step of login: hands the typed email to the password screen as "email_param", or signs in
 * through the sign-in page of the email's company (WebViewSSOActivity). The back arrow is hidden
 * when the flow was opened straight on this screen ("should_hide_back").
 */
class LoginEmailFragment : ToolbarFragment() {
    private var _binding: LoginEmailFragmentBinding? = null
    /**
     * Throws if read outside onCreateView to onDestroyView; callbacks that can arrive later go
     * through _binding instead.
     */
    private val binding get() = _binding!!
    private var providerRequest: Disposable? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        _binding = LoginEmailFragmentBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        if (arguments?.getBoolean("should_hide_back") == true) binding.backArrow.gone()
        binding.backArrow.setOnClickListener { findNavController().navigateUp() }
        // Starts disabled because doAfterTextChanged fires only on later edits, so an untouched
        // empty field would otherwise let continue through.
        binding.loginContinueButton.isEnabled = false
        binding.emailAddress.doAfterTextChanged { binding.loginContinueButton.isEnabled = !it.isNullOrBlank() }
        binding.loginContinueButton.setOnClickListener {
            findNavController().navigate(
                R.id.action_loginEmailFragment_to_loginPagePassword,
                bundleOf("email_param" to binding.emailAddress.text.toString().trim())
            )
        }
        binding.signInSso.show()
        binding.signInSso.setText(R.string.login_sso)
        binding.signInSso.setOnClickListener {
            binding.signInSso.showLoading()
            // The trimmed email, which may be empty, goes to the lookup; the provider it answers
            // is passed to WebViewSSOActivity's intent builder.
            providerRequest = NetworkService.instance.getSSOProvider(binding.emailAddress.text.toString().trim())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ startActivityForResult(WebViewSSOActivity.createIntentSSOActivity(requireContext(), it), REQUEST_SSO) }, ::showError)
        }
    }

    /** The company's login answer signs the user in as the password step does: tokens, the user, the menu. */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode != REQUEST_SSO) return
        // The login is read before the result code is checked, so a cancelled SSO, a failed one
        // and one that returns no login all take the same branch.
        val login = data?.getParcelableExtra<NewLoginResponse>(WebViewSSOActivity.SSO_RESPONSE)
        if (resultCode != Activity.RESULT_OK || login == null) {
            // Uses _binding because the result can arrive after the view was destroyed; an error
            // is shown only if the SSO screen put one in the result.
            _binding?.signInSso?.hideLoading()
            data?.getStringExtra(WebViewSSOActivity.SSO_RESPONSE_ERROR)?.let { showError(it) }
            return
        }
        // On a retrieved credential the task is cleared and AuthMenuActivity becomes its new root,
        // then this activity finishes; having no credentials does nothing.
        CredentialHelper(object : CredentialCallback {
            override fun onCredentialRetrieved(credential: Credential?) {
                startActivity(Intent(requireContext(), AuthMenuActivity::class.java)
                    .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK))
                activity?.finish()
            }
            override fun onResolveError(e: Throwable) = showError(e)
            override fun onRetrieveError(e: Throwable) = showError(e)
            override fun onNoCredentials() {}
        }, requireContext()).processLogin(NetworkService.instance.loginSSO(login), null, false)
    }

    /**
     * HTTP failures show ErrorMessage.Http's message, and any other failure
     * ErrorMessage.Generic's.
     */
    private fun showError(e: Throwable) = showError(if (e is HttpException) ErrorMessage.Http(e).message else ErrorMessage.Generic(e).message)

    private fun showError(message: String) {
        _binding?.signInSso?.hideLoading()
        _binding?.errorLabel?.apply { show(); text = message }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Disposing here drops a provider answer that would otherwise arrive after the view is
        // gone.
        providerRequest?.dispose()
        _binding = null
    }

    companion object {
        private const val REQUEST_SSO = 41
    }
}
