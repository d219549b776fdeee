/*
 * Runs the landing screen of the login flow. Once the activity exists, it paints the status bar
 * and jumps straight to the email screen when its "redirect" argument is "login". It also installs
 * a back handler for the whole activity and wires the sign-in and explore buttons. The jump and
 * the back handler read the same "redirect" argument, so a flow opened with any redirect ends the
 * activity on back instead of walking up the graph.
 */
package com.galmenia.cloudacademyapp.login.ui

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.activity.OnBackPressedCallback
import androidx.core.content.ContextCompat
import androidx.navigation.fragment.findNavController
import com.galmenia.cloudacademyapp.activities.AnonymMenuActivity
import com.qa.application.R
import fentania.ToolbarFragment
import n6.UiHelper
import app.binding.LoginLandingFragmentBinding

class LoginLandingFragment : ToolbarFragment() {

    private var _binding: LoginLandingFragmentBinding? = null

    // This property is only valid between onCreateView and
    // onDestroyView.
    private val binding get() = _binding!!

    private var backCallback: OnBackPressedCallback? = null

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        _binding = LoginLandingFragmentBinding.inflate(inflater, container, false)
        return binding.root

    }

    /**
     * Switches the status bar to neutral000 before leaving for the email screen; onActivityCreated
     * sets qaBrandBlack while this screen is shown.
     */
    fun applyStatusBarColor() {
        this.activity?.window?.statusBarColor = ContextCompat.getColor(
            requireContext(),
            R.color.neutral000
        )
        UiHelper.setupStatusBar(requireActivity())
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        this.activity?.window?.statusBarColor = ContextCompat.getColor(
            requireContext(),
            R.color.qaBrandBlack
        )
        UiHelper.setupStatusBar(requireActivity())

        arguments?.let {
            // An absent key or a null value falls back to a value that never equals "login", so
            // only an explicit "login" skips this screen. The email screen then gets
            // should_hide_back = true.
            val redirectTo = it.getString("redirect") ?: ""

            if (redirectTo == "login") {
                findNavController().navigate(
                    R.id.action_loginLandingFragment_to_loginEmailFragment,
                    Bundle().apply { putBoolean("should_hide_back", true) }
                )
            }
        }

        // Registered against the activity, so this callback lives as long as the activity rather
        // than this view; a new view's callback replaces the last one's.
        requireActivity().onBackPressedDispatcher.addCallback(
            requireActivity(),
            object : OnBackPressedCallback(true) {
                override fun handleOnBackPressed() {
                    val redirectTo = arguments?.getString("redirect")

                    // Example: with no redirect on the start destination, the activity finishes.
                    // With no redirect on a deeper screen, navigateUp runs. With any non-null
                    // redirect, the activity finishes whatever screen is current.
                    if (findNavController().currentDestination?.id == findNavController().graph.startDestination || redirectTo != null) {
                        activity?.finish()
                    } else {
                        findNavController().navigateUp()
                    }

                }

            }.also { backCallback?.remove(); backCallback = it })

        binding.loginBtn.setOnClickListener {
            applyStatusBarColor()
            findNavController().navigate(R.id.action_loginLandingFragment_to_loginEmailFragment)
        }

        binding.exploreContent.setOnClickListener {
            openAnonymMenu()
        }
    }

    fun openAnonymMenu() {
        val intent = Intent(activity, AnonymMenuActivity::class.java)
        // PREVIOUS_IS_TOP tells the system that this activity is about to finish, and the finish()
        // call right after makes that true.
        intent.flags = Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP
        startActivity(intent)
        activity?.finish()
    }


    override fun onDestroyView() {
        super.onDestroyView()
        _binding = null
    }

    companion object
}
