package data

import com.auth0.android.Auth0

/** The sign-in service's account of this app: its client id at the service's domain. */
object DataRepository {
    private const val CLIENT_ID = "learning-mobile"
    private const val DOMAIN = "login.learning.example"

    @JvmStatic
    fun getAccount(): Auth0 = Auth0(CLIENT_ID, DOMAIN)
}
