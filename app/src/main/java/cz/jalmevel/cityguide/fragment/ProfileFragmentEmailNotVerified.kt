/*
 * Shows the signed-in user's profile as a list of dynamic widgets, or a sign-in prompt when nobody
 * is signed in. showData draws the screen: it observes the view model's dashboard sections and
 * rebuilds the whole widget list on each emission, reading the current auth user each time.
 * showData runs when the auth listener sees a signed-in user with a verified email, and after the
 * sign-in activity returns. Saving sends the edited display name to the auth profile, and
 * SaveResultListener reports the result. profileShowTypes decides which rows and buttons appear.
 */
package cz.jalmevel.cityguide.fragment

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.Gravity
import android.view.Menu
import android.view.MenuInflater
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.widget.ImageView
import android.widget.Toast
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import com.firebase.ui.auth.AuthUI
import com.firebase.ui.auth.ErrorCodes
import com.firebase.ui.auth.IdpResponse
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.UserProfileChangeRequest
import cz.jalmevel.cityguide.Icon
import cz.jalmevel.cityguide.MainActivity
import cz.jalmevel.cityguide.R
import cz.jalmevel.cityguide.c
import cz.jalmevel.cityguide.model.SectionBrief
import cz.jalmevel.cityguide.viewModel.CityguideViewModel
import cz.jalmevel.cityguide.widget.CircleImageWidget
import cz.jalmevel.cityguide.widget.W
import cz.jalmevel.et_kutils.appContext
import cz.jalmevel.et_kutils.getETColor
import cz.jalmevel.et_kutils.dp
import cz.jalmevel.et_kutils.widgetBase.BaseWidgetProvider2
import cz.jalmevel.et_kutils.widgetBase.MyDynamicWidgetListModel
import cz.jalmevel.et_kutils.widgetBase.widgets.EditTextWidget
import cz.jalmevel.et_kutils.widgetBase.widgets.ImageWidget
import cz.jalmevel.et_kutils.widgetBase.widgets.RoundedButtonWidget
import cz.jalmevel.et_kutils.widgetBase.widgets.SpaceWidget
import cz.jalmevel.et_kutils.widgetBase.widgets.TextWidget
import timber.log.Timber

class ProfileFragmentEmailNotVerified : BaseDynamicWidgetFragmentV2() {

    /**
     * Widget provider bound to this fragment; showData hands each rebuilt list to its adapter, and
     * skips the update when that adapter is null.
     */
    override val w: BaseWidgetProvider2 = ProfileWidgetProvider(this)

    /**
     * Lazy, so the auth instance is fetched on first use, and every callback and showData then
     * read that same instance.
     */
    val auth: FirebaseAuth by lazy { FirebaseAuth.getInstance() }
    /**
     * Set after the first registration so that onViewCreated, which runs again each time the view
     * is recreated, does not add a second listener.
     */
    var authListenerAdded = false

    /** The listener registered by onViewCreated, removed again when the fragment is destroyed. */
    private var authStateListener: FirebaseAuth.AuthStateListener? = null

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        if (!authListenerAdded) {
            // The callback reruns showData only once a signed-in user has a verified email; a
            // sign-out or an unverified user leaves the current list unchanged.
            auth.addAuthStateListener(object : FirebaseAuth.AuthStateListener {
                override fun onAuthStateChanged(firebaseAuth: FirebaseAuth) {
                    if (auth.currentUser != null && auth.currentUser?.isEmailVerified == true) {
                        showData()
                    }
                }
            }.also { authStateListener = it })
            authListenerAdded = true
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        authStateListener?.let { auth.removeAuthStateListener(it) }
    }

    /**
     * Adds a tinted settings entry to the toolbar menu; tapping it does nothing while navigator is
     * null.
     */
    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        val label = appContext.getString(R.string.settings)
        createMenuItem(
            label, Icon("assets://settings", tint = appContext.getETColor(R.color.toolbarMenuItemTint)).drawable
        ) {
            navigator?.navigateToSettings()
        }
    }

    /**
     * Only a MainActivity host gets the profile title and back button; any other host keeps its
     * toolbar as it is.
     */
    override fun prepareNavigation(activity: FragmentActivity) {
        super.prepareNavigation(activity)
        (activity as? MainActivity)?.showToolbar(
            title = appContext.getString(R.string.profile),
            showBackButton = true
        )
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Handles the sign-in flow result. Success shows a toast, and a flow that returned no
        // response shows the interrupt message.
        if (requestCode == RC_SIGN_IN) {
            val response = IdpResponse.fromResultIntent(data)
            if (resultCode == Activity.RESULT_OK) {
                context?.apply {
                    Toast.makeText(
                        this,
                        appContext.getString(R.string.successful_log_in),
                        Toast.LENGTH_SHORT
                    ).show()
                }
            } else {
                if (response == null) {
                    context?.apply {
                        Toast.makeText(
                            this,
                            appContext.getString(R.string.logging_interrupt),
                            Toast.LENGTH_SHORT
                        ).show()
                    }
                } else{
                    // Only NO_NETWORK gets a message; any other error code shows nothing.
                    response.error?.also { firebaseUiException ->
                        when(firebaseUiException.errorCode){
                            ErrorCodes.NO_NETWORK-> {
                                context?.apply {
                                    Toast.makeText(this, this@ProfileFragmentEmailNotVerified.getString(R.string.no_internet), Toast.LENGTH_SHORT).show()
                                }
                            }
                        }
                    }
                }
            }
            // Runs for every sign-in result, success or not, so the list is rebuilt either as the
            // profile or as the sign-in prompt.
            showData()
        }
    }

    /**
     * Builds the screen from the current auth user whenever the dashboard sections emit; the
     * emitted list itself is never read and only acts as a trigger.
     */
    override fun showData() {
        try {
            // show data if current user
            ViewModelProviders.of(this).get(CityguideViewModel::class.java).also {
                // Removing earlier observers first stops repeated calls, from the auth listener
                // and onActivityResult, from stacking observers that would each rebuild the list.
                it.sectionsDashboard.removeObservers(this)
                it.sectionsDashboard.observe(this, object : Observer<List<SectionBrief>?> {
                    override fun onChanged(t: List<SectionBrief>?) {
                        // Read on every emission, so the branch follows the sign-in state at that
                        // moment, not at the time showData was called.
                        val user = auth.currentUser
                        if (user != null) {
                            val listModel = MyDynamicWidgetListModel()
                            val photoWidget = CircleImageWidget().apply {
                                // Uses the bundled profile drawable when the account has no photo
                                // URL.
                                if (user.photoUrl != null) {
                                    url = user.photoUrl.toString()
                                } else {
                                    drawableRes = R.drawable.profil
                                }

                                scaleType = ImageView.ScaleType.FIT_CENTER
                                heightPx = 100.dp
                                paddingTopPx = 40.dp
                            }
                            listModel.add(photoWidget)

                            val nameWidget = W.getEditTextWidget(
                                label = appContext.getString(R.string.your_name),
                                value = user.displayName ?: ""
                            )
                            // Shown only when profileShowTypes is non-null and contains "name".
                            // For a null list the safe call yields null, which is not false, so
                            // the row is hidden. For ["email"], none returns true and the row is
                            // also hidden.
                            if (c.profileShowTypes?.none { it == "name" } == false) {
                                listModel.add(nameWidget)
                            }
                            // Same check for "email". This row is read-only because only the
                            // display name is saved.
                            if (c.profileShowTypes?.none { it == "email" } == false) {
                                listModel.add(
                                    W.getEditTextWidget(
                                        label = appContext.getString(R.string.email),
                                        value = user.email ?: ""
                                    ).apply { editable = false }
                                )
                            }
                            val saveButtonWidget = RoundedButtonWidget().apply {
                                fillColor = context?.getETColor(R.color.white)
                                strokeColorRes = R.color.colorPrimary
                                strokeWidthPx = 1.dp
                                textColorRes = R.color.colorPrimary
                                heightPx = 50.dp
                                widthPx = MATCH_PARENT
                                roundRadiusPx = 30f.dp
                                paddingBottomPx = 24.dp

                                // Each EditTextWidget must push its text through updateData before
                                // EditTextWidget.values is read; otherwise the values would not
                                // hold the latest input.
                                onClickListener = View.OnClickListener {
                                    listModel.forEach { model ->
                                        (model as? EditTextWidget)?.updateData()
                                    }

                                    val values = EditTextWidget.values

                                    // With no entry for the name widget, the current display name
                                    // is sent back unchanged. A present entry is sent exactly as
                                    // typed.
                                    val name = if (values[nameWidget] == null) {
                                        auth.currentUser?.displayName
                                    } else {
                                        values[nameWidget]
                                    }

                                    val profileUpdates = UserProfileChangeRequest.Builder()
                                        .setDisplayName(name)
                                        .build()

                                    // If no user is signed in at click time, no request is sent
                                    // and no toast appears; otherwise SaveResultListener reports
                                    // the outcome.
                                    auth.currentUser?.updateProfile(profileUpdates)
                                        ?.addOnCompleteListener(SaveResultListener)
                                }
                                text = appContext.getString(R.string.save)
                            }
                            // The save button uses the same "name" check as the name row, since
                            // the display name is the only value it writes.
                            if (c.profileShowTypes?.none { it == "name" } == false) {
                                listModel.add(saveButtonWidget)
                            }

                            // isNullOrEmpty is reached only for a non-null list, so a null
                            // profileShowTypes yields null and hides logout. Logout therefore
                            // appears only for a non-empty list such as ["email"].
                            if (c.profileShowTypes?.isNullOrEmpty() == false) {
                                val logoutWidget = RoundedButtonWidget().apply {
                                    fillColor = context?.getETColor(R.color.colorPrimary)
                                    textColorRes = R.color.white
                                    heightPx = 50.dp
                                    widthPx = MATCH_PARENT
                                    roundRadiusPx = 30f.dp
                                    paddingBottomPx = 24.dp

                                    onClickListener = View.OnClickListener {
                                        // Sign-out goes through AuthUI. The login screen is
                                        // requested when the task completes, whether or not
                                        // sign-out succeeded, and only with a MainActivity host.
                                        AuthUI.getInstance()
                                            .signOut(this@ProfileFragmentEmailNotVerified.requireContext())
                                            .addOnCompleteListener {
                                                (activity as? MainActivity)?.showLoginFragment()
                                            }
                                    }
                                    text = appContext.getString(R.string.log_out)
                                }
                                listModel.add(logoutWidget)
                            }
                            w.adapter?.updateData(listModel)
                        } else {
                            // No signed-in user: the list becomes an image, a title, a subtitle, a
                            // 60dp gap and a login button.
                            val listModel = MyDynamicWidgetListModel()
                            val imageWidget = ImageWidget().apply {
                                drawableRes = R.drawable.profile_add
                                scaleType = ImageView.ScaleType.FIT_CENTER
                                heightPx = 100.dp
                                paddingTopPx = 40.dp
                            }
                            listModel.add(imageWidget)
                            val titleWidget = TextWidget().apply {
                                text = appContext.getString(R.string.your_profile)
                                gravity = Gravity.CENTER
                                textSizePx = 32f.dp
                            }
                            listModel.add(titleWidget)
                            val subtitleWidget = TextWidget().apply {
                                gravity = Gravity.CENTER
                                textColorRes = R.color.subtitleText
                                text = getString(R.string.profile_subtitle_text)
                            }
                            listModel.add(subtitleWidget)
                            listModel.add(SpaceWidget().apply { heightPx = 60.dp })
                            listModel.add(RoundedButtonWidget().apply {
                                fillColor = context?.getETColor(R.color.white)
                                textColorRes = R.color.colorPrimary
                                strokeColorRes = R.color.colorPrimary
                                heightPx = 50.dp
                                widthPx = MATCH_PARENT
                                strokeWidthPx = 1.dp
                                roundRadiusPx = 30f.dp
                                paddingBottomPx = 24.dp

                                // Login is opened by MainActivity; with any other host the button
                                // does nothing.
                                onClickListener = View.OnClickListener {
                                    (activity as? MainActivity)?.showLoginFragment()
                                }
                                text = appContext.getString(R.string.log_in)
                            })
                            w.adapter?.updateData(listModel)
                        }
                    }
                })
            }
        } catch (e: IllegalStateException) {
            // An IllegalStateException thrown while getting the view model or registering the
            // observer is logged and swallowed, so the list shown before stays in place.
            Timber.e(e)
        }
    }


}
