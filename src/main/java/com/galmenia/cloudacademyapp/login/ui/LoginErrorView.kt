/*
 * Shows a login error screen. The view binding exists only from onCreateView to onDestroyView.
 * Once the activity is created, the back arrow is set to navigate up, and the "error_msg"
 * argument, if there is one, fills the description. Without that argument the description keeps
 * whatever the layout gives it.
 */
package com.galmenia.cloudacademyapp.login.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.findNavController
import com.galmenia.cloudacademyapp.util.show
import app.binding.LoginErrorViewBinding

class LoginErrorView : Fragment() {
    private var _binding: LoginErrorViewBinding? = null

    // This property is only valid between onCreateView and
    // onDestroyView.
    private val binding get() = _binding!!

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        _binding = LoginErrorViewBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        binding.backArrow.setOnClickListener {
            findNavController().navigateUp()
        }
        val errorMsg: String? = arguments?.getString("error_msg")
        // A missing argument bundle and a missing key both give null here, so either one skips
        // this block.
        if (errorMsg != null) {
            binding.errorDescription.show()
            binding.errorDescription.text = errorMsg
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        _binding = null
    }

    companion object
}
