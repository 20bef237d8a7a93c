/*
 * Runs the consent flow through Google's User Messaging Platform and copies the result into
 * JigsawApp.prefs.adsConsentGiven, which the ad requests read. checkConsent refreshes the consent
 * info and, if a form exists, loads it and shows it only when the status is REQUIRED. After a
 * shown form is dismissed, the stored flag is updated and a new form is preloaded so a later
 * showForm call has one ready. checkInProgress drops repeated checks while one is pending;
 * loadInProgress and a held form stop loadForm from loading twice.
 */
package com.d.jigsaw.ads

import android.app.Activity
import com.d.jigsaw.app.JigsawApp
import com.google.android.ump.ConsentForm
import com.google.android.ump.ConsentInformation
import com.google.android.ump.ConsentRequestParameters
import com.google.android.ump.UserMessagingPlatform

class ConsentManager {
    private lateinit var consentInformation: ConsentInformation
    private var consentForm: ConsentForm? = null
    private var checkInProgress = false
    private var loadInProgress = false

    fun checkConsent(activity: Activity) {
        if (checkInProgress)
            return
        checkInProgress = true

        val params = ConsentRequestParameters.Builder()
            .setTagForUnderAgeOfConsent(IS_UNDERAGE)
            .build()
        // The lateinit field is set only here, so checkConsent must run before showForm's dismiss
        // callback reads it.
        consentInformation = UserMessagingPlatform.getConsentInformation(activity)
        consentInformation.requestConsentInfoUpdate(activity, params,
            {
                checkInProgress = false
                if (consentInformation.isConsentFormAvailable)
                    loadAndShowForm(activity, consentInformation.consentStatus == ConsentInformation.ConsentStatus.REQUIRED)

                // Any status other than REQUIRED, such as not required or unknown, counts as
                // consent given.
                JigsawApp.prefs.adsConsentGiven = consentInformation.consentStatus != ConsentInformation.ConsentStatus.REQUIRED
            },
            {
                // On failure the stored consent flag keeps its old value, and clearing the flag
                // lets a later call retry.
                checkInProgress = false
            })
    }

    private fun loadForm(activity: Activity) {
        if (loadInProgress || consentForm != null)
            return
        loadAndShowForm(activity, show = false)
    }

    private fun loadAndShowForm(activity: Activity, show: Boolean = true) {
        loadInProgress = true
        UserMessagingPlatform.loadConsentForm(activity,
            {
                loadInProgress = false
                consentForm = it
                if (show)
                    showForm(activity)
            },
            {
                loadInProgress = false
            })
    }

    fun showForm(activity: Activity) {
        // Does nothing when no form has loaded yet; after dismissal the form is set to null so
        // loadForm fetches a new one.
        consentForm?.also {
            it.show(activity) {
                consentForm = null
                JigsawApp.prefs.adsConsentGiven = consentInformation.consentStatus != ConsentInformation.ConsentStatus.REQUIRED
                loadForm(activity)
            }
        }
    }

    companion object {
        const val IS_UNDERAGE = false
    }
}
