/*
 * Holds the tokens from an authentication response; Gson maps the snake_case JSON keys onto these
 * properties, and the recovery code, which is outside the constructor, is filled in afterwards
 * through its setter.
 */
package auth

import com.google.gson.annotations.SerializedName
import java.util.Date

open class AuthTokens(
    @SerializedName("id_token")
    val idToken: String,
    @SerializedName("access_token")
    val accessToken: String,
    @SerializedName("token_type")
    private val tokenType: String,
    @SerializedName("refresh_token")
    val refreshToken: String?,
    @SerializedName("expires_at")
    private val expiresAt: Date,
    @SerializedName("scope")
    private val scope: String?) {

    @SerializedName("recovery_code")
    private var recoveryCode: String? = null

    fun setRecoveryCode(recoveryCode: String?) {
        this.recoveryCode = recoveryCode
    }
}
