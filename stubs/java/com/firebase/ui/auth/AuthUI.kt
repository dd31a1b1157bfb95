// Stand-in for FirebaseUI Auth, which needs Firebase Authentication (not served): its sign-in screen takes an e-mail and a name.
package com.firebase.ui.auth

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.auth.FirebaseAuth
import cz.jalmevel.et_kutils.NetworkUtils
import cz.jalmevel.et_kutils.appContext

class AuthUI private constructor() {
    /**
     * Signs out at once and returns an already completed task, ignoring the context; FirebaseUI's
     * signOut also signs out of the identity providers such as Google and completes
     * asynchronously.
     */
    fun signOut(context: Context): Task<Void> {
        FirebaseAuth.getInstance().signOut()
        return Tasks.forResult(null)
    }

    fun createSignInIntentBuilder() = SignInIntentBuilder()

    class SignInIntentBuilder {
        fun build() = Intent(appContext, SignInActivity::class.java)
    }

    companion object {
        @JvmStatic
        fun getInstance() = AuthUI()
    }
}

object ErrorCodes {
    const val NO_NETWORK = 1
}

class FirebaseUiException(val errorCode: Int) : Exception()

class IdpResponse private constructor(val email: String?, val error: FirebaseUiException?) {
    companion object {
        /** Null when the user left the sign-in screen without finishing. */
        @JvmStatic
        fun fromResultIntent(data: Intent?): IdpResponse? = data?.let {
            IdpResponse(it.getStringExtra(EMAIL), it.getIntExtra(ERROR, 0).takeIf { code -> code != 0 }?.let(::FirebaseUiException))
        }

        internal const val EMAIL = "email"
        internal const val ERROR = "error"
    }
}

/** Signs in with the e-mail and name typed; offline it answers NO_NETWORK. */
class SignInActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val email = EditText(this).apply { hint = "E-mail" }
        val name = EditText(this).apply { hint = "Jméno" }
        val button = Button(this).apply { text = "Přihlásit" }
        setContentView(LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            addView(email)
            addView(name)
            addView(button)
        })
        button.setOnClickListener {
            if (!NetworkUtils.isOnline()) {
                setResult(RESULT_CANCELED, Intent().putExtra(IdpResponse.ERROR, ErrorCodes.NO_NETWORK))
            } else if (email.text.isNotBlank()) {
                FirebaseAuth.getInstance().signIn(email.text.toString().trim(), name.text.toString().trim())
                setResult(RESULT_OK, Intent().putExtra(IdpResponse.EMAIL, email.text.toString().trim()))
            } else {
                return@setOnClickListener
            }
            finish()
        }
    }
}
