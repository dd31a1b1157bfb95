/*
 * Builds the settings screen as one MyDynamicWidgetListModel of header, button and notification
 * widgets and hands it to the list adapter. showData observes the repository's update-URL live
 * data, and each emitted value rebuilds the whole model by walking c.settingsCategories.map and
 * dispatching on each entry's first element to one add helper. The order of that collection sets
 * the order of sections, and unmatched keys add nothing. Buttons start imports, a database clear
 * or navigation, and report back through the loading indicator, toasts and dialogs. The emitted
 * URL feeds the version widget and the debug update button.
 */
package cz.jalmevel.cityguide.fragment

import android.content.DialogInterface
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.Observer

import cz.jalmevel.cityguide.App
import cz.jalmevel.cityguide.MainActivity
import cz.jalmevel.cityguide.R
import cz.jalmevel.cityguide.c
import cz.jalmevel.cityguide.config.Notifications
import cz.jalmevel.cityguide.constant.AttributeType
import cz.jalmevel.cityguide.preparator.CityguidePreparatorRepository
import cz.jalmevel.cityguide.utils.CityguidePrefs
import cz.jalmevel.cityguide.utils.NotificationUtils
import cz.jalmevel.cityguide.utils.etDimen
import cz.jalmevel.cityguide.widget.W
import cz.jalmevel.et_kutils.DevPrefs
import cz.jalmevel.et_kutils.NetworkUtils
import cz.jalmevel.et_kutils.appContext
import cz.jalmevel.et_kutils.getDp
import cz.jalmevel.et_kutils.getETColor
import cz.jalmevel.et_kutils.showOkDialog
import cz.jalmevel.et_kutils.toast
import cz.jalmevel.et_kutils.widgetBase.MyDynamicWidgetListModel
import cz.jalmevel.et_kutils.widgetBase.MyDynamicWidgetRecyclerAdapter
import cz.jalmevel.et_kutils.widgetBase.widgets.SpaceWidget

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext

class SettingsFragment : SectionWidgetFragment() {

    /**
     * Sets the section title and colour that later helpers reuse, with sectionColor passed to the
     * notification widgets. It then configures the toolbar, status bar and bottom navigation, but
     * only when the host is a MainActivity.
     */
    override fun prepareNavigation(activity: FragmentActivity) {
        sectionTitle = appContext.getString(R.string.settings)
        sectionColor = appContext.getETColor(R.color.primaryEtColor)
        (activity as? MainActivity)?.showToolbar(sectionColor, sectionTitle, true)
        (activity as? MainActivity)?.hideStatusBar(false)
        (activity as? MainActivity)?.handleBottomNavigation(true)
    }

    override fun showData() {
        // A new repository is created on each call, and its live data is observed with the
        // fragment as lifecycle owner, so the observer is removed when the fragment is destroyed.
        // The nullable value t is passed on as the update URL to the version and debug sections.
        CityguidePreparatorRepository().updateContentUrlLiveData.observe(this, object : Observer<String> {
            override fun onChanged(t: String?) {
                // The model is rebuilt from scratch on every emission, so sections never pile up
                // across updates.
                val model = MyDynamicWidgetListModel()

                // Keys are matched exactly. The as? casts turn a value of the wrong type into null
                // instead of throwing.
                c.settingsCategories.map.forEach { setting ->
                    when (setting.first) {
                        "notifikace" -> {addNotifications(model, setting.second as? Map<String, String>)}
                        "notifikace_pisek" -> {addNotificationsPisek(model, setting.second as? Map<String, String>)}
                        "debug" -> { addDebugButton(model, t) }
                        "cleandb" -> { addCleanDbButton(model) }
                        "aplikace" -> { addApplication(model) }
                        "verze" -> { addVersion(model, t) }
                        "promo" -> { addPromo(model) }
                        "notifikace_new" -> addNotificationsNew(model, w.adapter, setting.second as? Notifications)
                    }
                }

                // The new model replaces the adapter's data whole; with a null adapter nothing is
                // shown.
                w.adapter?.updateData(model = model)
            }

        })

    }

    /**
     * Adds nothing unless the fragment has an activity and a Notifications value was supplied. The
     * adapter goes along with the model.
     */
    private fun addNotificationsNew(model: MyDynamicWidgetListModel, adapter: MyDynamicWidgetRecyclerAdapter?, notifications: Notifications?) {
        if (activity != null && notifications != null) {
            NotificationUtils.addNotificationsNew(model, adapter, notifications, activity!!, sectionColor)
        }
    }

    /**
     * The large header is always added, but the notification rows are delegated only while the
     * fragment has an activity.
     */
    private fun addNotifications(model: MyDynamicWidgetListModel, values: Map<String, String>?) {
        model.add(W.baseTextWidget(appContext.getString(R.string.notifications)).apply {
            textSizePx = this.etDimen(R.dimen.text_big)
        })

        if (activity != null) {
            NotificationUtils.addNotifications(model, values, activity!!, sectionColor)
        }
    }

    private fun addNotificationsPisek(model: MyDynamicWidgetListModel, values: Map<String, String>?) {
    }

    /**
     * The version widget appears only once the observed URL is non-null, and its click listener
     * receives the fragment and that same URL.
     */
    private fun addVersion(model: MyDynamicWidgetListModel, preparatorUpdateUrl: String?) {
        if (preparatorUpdateUrl != null) {
            model.add(W.versionWidget(preparatorUpdateUrl).apply {
                setOnClickListener(this.versionClickListener(this@SettingsFragment, preparatorUpdateUrl))
            })
        }
    }

    private fun addPromo(model: MyDynamicWidgetListModel) {
        // runBlocking makes the caller wait for the database query on the IO dispatcher, so the
        // promo widgets are already in the model when showData hands it to the adapter.
        runBlocking {
            withContext(Dispatchers.IO) {
                val promoCodes = App.database.attributeDao().getAttributesByType(AttributeType.PROMO_CODE.value)

                // With no promo codes the whole section, header included, is skipped.
                if (promoCodes.isEmpty()) {
                    return@withContext
                }

                model.add(W.baseTextWidget(appContext.getString(R.string.promo)).apply {
                    textSizePx = this.etDimen(R.dimen.text_big)
                })

                promoCodes.forEach { codeModel ->
                    val promoValue = codeModel.value
                    // Codes with a null value are skipped; each other code becomes a button that
                    // opens PromoDialog with that value.
                    if (promoValue != null) {
                        model.add(W.roundedButton(promoValue) {
                            PromoDialog.newInstance(promoValue).show(childFragmentManager, "promo_dialog")
                        })
                    }
                }
            }
        }
    }

    private fun addApplication(model: MyDynamicWidgetListModel) {
        model.add(W.baseTextWidget(appContext.getString(R.string.application)).apply {
            textSizePx = this.etDimen(R.dimen.text_big)
        })

        if (c.allowEditDashboard) {
            model.add(W.roundedButton(appContext.getString(R.string.edit_dashboard_title)) {
                navigator?.navigate(DashboardEditFragment.newInstance())
            })
        }

        // update button
        model.add(W.roundedButton(appContext.getString(R.string.update)) {
            // A click while detached does nothing. When offline only a toast appears and no
            // loading indicator is shown.
            if (activity != null) {
                if (!NetworkUtils.isOnline()) {
                    Toast.makeText(appContext, getString(R.string.no_internet_update), Toast.LENGTH_SHORT).show()
                } else {
                    w.showLoading()
                    val repository = CityguidePreparatorRepository()
                    // The callback is moved onto the main thread before it touches views. A
                    // non-null error code or non-blank message shows an OK dialog; success shows a
                    // toast and requests geofencing location permission from MainActivity.
                    repository.import(requireActivity(), { errorCode, errorMessage ->
                        GlobalScope.launch(Dispatchers.Main) {
                            hideLoading()

                            if (errorCode != null || !errorMessage.isNullOrBlank()) {
                                activity?.showOkDialog(appContext.getString(R.string.xml_error_INT_ARG, errorCode), errorMessage.toString())
                            } else {
                                Toast.makeText(appContext, appContext.getString(R.string.actual_data), Toast.LENGTH_SHORT).show()
                                (activity as? MainActivity)?.requestLocationPermissionForGeofencing()
                            }
                        }
                    }, { })
                }
            }
        })

        model.add(SpaceWidget().apply {
            heightPx = getDp(10)
        })
    }

    private fun addCleanDbButton(model: MyDynamicWidgetListModel) {
        model.add(W.roundedButton(appContext.getString(R.string.clear_database)) {
            Toast.makeText(appContext, appContext.getString(R.string.database_gonna_be_cleared), Toast.LENGTH_SHORT).show()
            w.showLoading()
            // The loading indicator is shown first. The clear then runs on the Default dispatcher
            // in GlobalScope, so it is not cancelled along with the fragment.
            GlobalScope.launch(Dispatchers.Default) {
                clearDatabaseCoroutine(this@SettingsFragment)
            }
        })
    }

    private fun addDebugButton(model: MyDynamicWidgetListModel, updateUrl: String?) {
        // The whole debug section is added only when DevPrefs.isDevOrDebug() returns true.
        if (!DevPrefs.isDevOrDebug()) {
            return
        }

        model.add(W.baseTextWidget(appContext.getString(R.string.debug)).apply {
            textSizePx = this.etDimen(R.dimen.text_big)
        })

        // clear app data button
        model.add(W.roundedButton(appContext.getString(R.string.clear_app_data), clearAppDataListener))

        // The import button needs at least one entry in c.importDebugUrls and an attached activity
        // at the moment the model is built.
        if (c.importDebugUrls.isNotEmpty() && activity != null) {
            model.add(W.roundedButton(appContext.getString(R.string.import_xml)) {
                val builder: AlertDialog.Builder = AlertDialog.Builder(requireActivity())

                // The list is rebuilt on each click: the configured URLs, then the URLs saved in
                // CityguidePrefs, then the add-new entry last.
                val urlList = ArrayList<String>().apply {
                    addAll(c.importDebugUrls)
                    addAll(CityguidePrefs.testXmlUrls)
                    add(appContext.getString(R.string.add_new_xml))
                }.toTypedArray()
                // The last index opens the edit dialog; for example, 2 configured and 1 saved URL
                // give 4 items, and only index 3 opens it. Any other index imports that URL, and
                // DebugImportCoroutine's callback hides the loading indicator shown here.
                builder.setItems(urlList) { dialog, which ->
                    // clicked item index
                    if (which == urlList.size - 1) {
                        showEditDialog()
                    } else {
                        w.showLoading()
                        Toast.makeText(appContext, appContext.getString(R.string.database_gonna_be_cleared), Toast.LENGTH_SHORT).show()
                        GlobalScope.launch(Dispatchers.Main) {
                            DebugImportCoroutine(this@SettingsFragment, urlList[which]).run()
                        }
                    }
                }

                builder.show()
            })
        }

        model.add(W.roundedButton(appContext.getString(R.string.update_from_test)) {
            // Does nothing while the URL captured at model build time is null.
            updateUrl?.let { UpdateFromTestCoroutine(this, it).run() }
        })

        model.add(W.roundedButton(appContext.getString(R.string.look_through_icons)) {
            navigator?.navigateToDebugIcon()
        })

        model.add(W.roundedButton(appContext.getString(R.string.show_intro)) {
            navigator?.navigateToTutorial()
        })

        model.add(W.roundedButton(appContext.getString(R.string.logger_fragment_title)) {
            navigator?.navigateToLogger()
        })
    }

    /**
     * Prompts for a new XML source prefilled with c.preparatorUrl. OK saves the text with
     * CityguidePrefs.addTestXmlUrl and toasts it. The import list reads CityguidePrefs.testXmlUrls
     * anew each time it opens.
     */
    fun showEditDialog() {
        val builder: AlertDialog.Builder = AlertDialog.Builder(requireActivity())
        builder.setTitle(appContext.getString(R.string.new_source))
        builder.setMessage(appContext.getString(R.string.new_source_target))

        val input = EditText(requireActivity())

        val lp = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT)
        input.layoutParams = lp
        input.setText(c.preparatorUrl)
        builder.setView(input)

        builder.setPositiveButton(appContext.getString(R.string.ok), DialogInterface.OnClickListener { _, _ ->
            val value = input.text.toString()

            CityguidePrefs.addTestXmlUrl(value)

            builder.toast(appContext.getString(R.string.xml_source_STRING_ARG_added, value))
        })
        builder.setNegativeButton(appContext.getString(R.string.cancel), CancelClickListener)

        builder.show()
    }
}
