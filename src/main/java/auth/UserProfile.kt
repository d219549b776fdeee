/*
 * Carries a user's profile as nullable fields that nothing in this class exposes, and is
 * Serializable so the whole object can go through Java serialization.
 */
package auth

import java.io.Serializable
import java.util.Date

class UserProfile(
    private val id: String?,
    private val name: String?,
    private val nickname: String?,
    private val pictureUrl: String?,
    private val email: String?,
    private val emailVerified: Boolean?,
    private val familyName: String?,
    private val createdAt: Date?,
    private val identities: List<Any>?,
    private val extraInfo: Map<String, Any>?,
    private val userMetadata: Map<String, Any>?,
    private val appMetadata: Map<String, Any>?,
    private val givenName: String?
): Serializable
