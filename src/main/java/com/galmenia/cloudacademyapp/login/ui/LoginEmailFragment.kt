package com.galmenia.cloudacademyapp.login.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.os.bundleOf
import androidx.core.widget.doAfterTextChanged
import androidx.navigation.fragment.findNavController
import app.binding.LoginEmailFragmentBinding
import com.galmenia.cloudacademyapp.util.gone
import com.qa.application.R
import fentania.ToolbarFragment

/**
 * Email step of login: hands the typed email to the password screen as "email_param". The back
 * arrow is hidden when the flow was opened straight on this screen ("should_hide_back").
 */
class LoginEmailFragment : ToolbarFragment() {
    private var _binding: LoginEmailFragmentBinding? = null
    private val binding get() = _binding!!

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        _binding = LoginEmailFragmentBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        if (arguments?.getBoolean("should_hide_back") == true) binding.backArrow.gone()
        binding.backArrow.setOnClickListener { findNavController().navigateUp() }
        binding.loginContinueButton.isEnabled = false
        binding.emailAddress.doAfterTextChanged { binding.loginContinueButton.isEnabled = !it.isNullOrBlank() }
        binding.loginContinueButton.setOnClickListener {
            findNavController().navigate(
                R.id.action_loginEmailFragment_to_loginPagePassword,
                bundleOf("email_param" to binding.emailAddress.text.toString().trim())
            )
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        _binding = null
    }
}
