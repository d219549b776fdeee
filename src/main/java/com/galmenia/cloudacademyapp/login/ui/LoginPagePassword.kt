/*
 * Runs the password step of login for the email passed in as "email_param". The sign-in button is
 * enabled only while the password field holds text; a click shows loading, clears any error and
 * asks the view model to log in. The view model's result is observed for the view's lifetime. An
 * error stops loading and shows its message, while a success goes to the CredentialHelper, whose
 * callbacks either open AuthMenuActivity or report a failure through handleError.
 * onActivityCreated builds the helper before it starts observing, because a success that arrives
 * with no helper would be dropped by the safe call.
 */
package com.galmenia.cloudacademyapp.login.ui

import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.viewModels
import androidx.lifecycle.Observer
import androidx.navigation.fragment.findNavController
import com.galmenia.cloudacademyapp.activities.AuthMenuActivity
import com.galmenia.cloudacademyapp.networking.response.NewLoginResponse
import com.google.android.gms.auth.api.credentials.Credential
import com.qa.application.R
import fentania.ToolbarFragment
import io.reactivex.Observable
import n5.LoginViewModel
import n6.UiHelper
import androidx.core.os.bundleOf
import com.galmenia.cloudacademyapp.util.show
import r5.CredentialCallback
import retrofit2.HttpException
import t5.CredentialHelper
import logging.Logger
import app.binding.LoginPswPageBinding
import z6.ErrorMessage
import z6.Resource

class LoginPagePassword : ToolbarFragment() {
    /**
     * viewModels() scopes this to the fragment, not to the activity.
     */
    val viewModel: LoginViewModel by viewModels()
    private var email: String = ""
    var credentialHelper: CredentialHelper? = null

    /**
     * Set in onCreateView and cleared in onDestroyView; reading binding outside that window
     * throws.
     */
    private var _binding: LoginPswPageBinding? = null
    private val binding get() = _binding!!

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View {
        _binding = LoginPswPageBinding.inflate(inflater, container, false)
        return binding.root
    }

    fun clearError() {
        binding.pswField.isErrorEnabled = false
        UiHelper.hide(binding.errorLabel)
    }

    fun initCredentialHelper() {
        credentialHelper =
            CredentialHelper(
                object : CredentialCallback {
                    override fun onCredentialRetrieved(credential: Credential?) {
                        // The callback can arrive after the fragment is detached. Context is then
                        // null and the result is ignored, since startActivity on a detached
                        // fragment would throw.
                        val ctx = context
                        if (ctx != null) {
                            binding.loginSignInButton.hideLoading()
                            startActivity(
                                Intent(
                                    ctx,
                                    AuthMenuActivity::class.java,
                                ).apply {
                                    putExtras(bundleOf())
                                    // CLEAR_TASK with NEW_TASK leaves AuthMenuActivity alone in a
                                    // fresh task, so back can't reach the login screens.
                                    flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
                                },
                            )
                            activity?.finish()
                        }
                    }

                    override fun onResolveError(e: Throwable) {
                        handleError(e)
                    }

                    override fun onRetrieveError(e: Throwable) {
                        handleError(e)
                    }

                    override fun onNoCredentials() {
                    }
                },
                requireContext(),
            )
    }

    /**
     * An HttpException gets the HTTP-specific message. Any other throwable, or a null wrapped in a
     * placeholder Exception, gets the generic one. Loading is stopped first so the button can be
     * pressed again.
     */
    fun handleError(e: Throwable?) {
        Logger.d(e)
        binding.loginSignInButton.hideLoading()

        showError(
            when (e) {
                is HttpException -> ErrorMessage.Http(e).message
                else -> ErrorMessage.Generic(e ?: Exception("Empty Network exception")).message
            },
        )
    }

    fun observeLoginResult() {
        // Observed with viewLifecycleOwner, so no update touches binding after onDestroyView has
        // nulled it.
        viewModel.loginResult().observe(
            viewLifecycleOwner,
            Observer { loginDataResult ->
                when (loginDataResult) {
                    is Resource.Success<NewLoginResponse> -> {
                        // Observable.just wraps the single response so that the helper receives it
                        // as a stream.
                        credentialHelper?.processLogin(Observable.just(loginDataResult.response), null, false)
                    }

                    is Resource.Error -> {
                        binding.loginSignInButton.hideLoading()
                        Logger.d(loginDataResult.error.throwable)
                        showError(loginDataResult.error.message)
                    }

                    is Resource.Loading -> {
                    }
                }
            },
        )
    }

    /**
     * Puts the message both on the field's error and in the separate label; clearError undoes
     * both.
     */
    fun showError(errorMsg: String) {
        binding.pswField.error = errorMsg
        binding.errorLabel.show()
        binding.errorLabel.text = errorMsg
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        email = arguments?.getString("email_param") ?: ""
        initCredentialHelper()

        setupBackToolbarBtn(binding.pswToolbar, R.color.primary700) {
            findNavController().navigateUp()
        }

        // Starts disabled because no text change has happened yet to enable it.
        binding.loginSignInButton.isEnabled = false
        binding.loginSignInButton.setLoadingText(getString(R.string.sign_in))

        binding.pswField.editText?.addTextChangedListener(
            object : TextWatcher {
                override fun beforeTextChanged(
                    s: CharSequence?,
                    start: Int,
                    count: Int,
                    after: Int,
                ) {
                }

                override fun onTextChanged(
                    s: CharSequence?,
                    start: Int,
                    before: Int,
                    count: Int,
                ) {
                    // Example: deleting the last character gives length 0, which clears the error
                    // and disables the button; typing one character enables it again.
                    if (s?.length == 0) {
                        clearError()
                    }
                    binding.loginSignInButton.isEnabled = s != null && s.isNotEmpty()
                }

                override fun afterTextChanged(s: Editable?) {}
            },
        )

        binding.loginSignInButton.setOnClickListener {
            binding.loginSignInButton.showLoading()
            clearError()

            // The email comes from the arguments read in onActivityCreated, while the password is
            // read from the field at click time.
            viewModel.login(email, binding.pswField.editText?.text.toString())
        }

        observeLoginResult()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        _binding = null
    }

    companion object
}
