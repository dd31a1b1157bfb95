// Stand-in for Firebase Authentication, which the registry does not serve: the signed-in account is kept on the device.
package com.google.firebase.auth

import android.net.Uri
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import cz.jalmevel.et_kutils.appContext

private const val CURRENT = "current"
private const val NAME = "name:"
private val accounts get() = appContext.getSharedPreferences("accounts", 0)

class FirebaseAuth private constructor() {

    interface AuthStateListener {
        fun onAuthStateChanged(firebaseAuth: FirebaseAuth)
    }

    private val listeners = ArrayList<AuthStateListener>()

    val currentUser: FirebaseUser?
        get() = accounts.getString(CURRENT, null)?.let { FirebaseUser(it) }

    /** The listener hears the present state at once and every sign-in and sign-out after. */
    fun addAuthStateListener(listener: AuthStateListener) {
        listeners.add(listener)
        listener.onAuthStateChanged(this)
    }

    fun removeAuthStateListener(listener: AuthStateListener) {
        listeners.remove(listener)
    }

    /** Signs in the account of this e-mail, creating it with the name when the device has none. */
    fun signIn(email: String, name: String) {
        accounts.edit().putString(CURRENT, email).apply()
        if (currentUser?.displayName == null) accounts.edit().putString(NAME + email, name).apply()
        listeners.toList().forEach { it.onAuthStateChanged(this) }
    }

    fun signOut() {
        accounts.edit().remove(CURRENT).apply()
        listeners.toList().forEach { it.onAuthStateChanged(this) }
    }

    companion object {
        private val instance = FirebaseAuth()

        @JvmStatic
        fun getInstance() = instance
    }
}

class FirebaseUser internal constructor(val email: String) {
    val displayName: String? get() = accounts.getString(NAME + email, null)
    val photoUrl: Uri? = null
    val isEmailVerified = true

    fun updateProfile(request: UserProfileChangeRequest): Task<Void> {
        accounts.edit().putString(NAME + email, request.displayName).apply()
        return Tasks.forResult(null)
    }
}

class UserProfileChangeRequest private constructor(val displayName: String?) {
    class Builder {
        private var displayName: String? = null

        fun setDisplayName(name: String?) = apply { displayName = name }

        fun build() = UserProfileChangeRequest(displayName)
    }
}
