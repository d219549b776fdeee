package auth

import android.content.Context
import android.content.Intent
import com.galmenia.cloudacademyapp.login.ui.LoginFlowActivity

/**
 * Intents that open the sign-in flow.
 */
object AuthIntentFactory {

    /**
     * [newTask] starts the flow alone in a new task; [toLogin] skips the landing screen and opens
     * the email screen (the flow's "redirect" extra).
     */
    @JvmStatic
    fun createIntent(context: Context, newTask: Boolean, toLogin: Boolean): Intent =
        Intent(context, LoginFlowActivity::class.java).apply {
            if (toLogin) putExtra("redirect", "login")
            if (newTask) addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
        }
}
