// Stand-in for the User Messaging Platform (consent), which no registry here serves: only the
// members the app calls. Consent is reported not required, and there is no form.
package com.google.android.ump

import android.app.Activity
import android.content.Context
import com.google.android.gms.ads.later

/**
 * Loads here never fail and show displays nothing, unlike the SDK's real full-screen ad.
 */
class FormError(val message: String)

class ConsentRequestParameters private constructor() {
    class Builder {
        fun setTagForUnderAgeOfConsent(underAge: Boolean) = this
        fun build() = ConsentRequestParameters()
    }
}

interface ConsentForm {
    fun interface OnConsentFormDismissedListener { fun onConsentFormDismissed(error: FormError?) }

    fun show(activity: Activity, listener: OnConsentFormDismissedListener)
}

class ConsentInformation private constructor() {
    fun interface OnConsentInfoUpdateSuccessListener { fun onConsentInfoUpdateSuccess() }
    fun interface OnConsentInfoUpdateFailureListener { fun onConsentInfoUpdateFailure(error: FormError) }

    object ConsentStatus {
        const val NOT_REQUIRED = 1
        const val REQUIRED = 2
    }

    val consentStatus = ConsentStatus.NOT_REQUIRED
    val isConsentFormAvailable = false

    fun requestConsentInfoUpdate(activity: Activity, params: ConsentRequestParameters,
                                 success: OnConsentInfoUpdateSuccessListener,
                                 failure: OnConsentInfoUpdateFailureListener) {
        later { success.onConsentInfoUpdateSuccess() }
    }

    companion object {
        internal val instance = ConsentInformation()
    }
}

object UserMessagingPlatform {
    fun interface OnConsentFormLoadSuccessListener { fun onConsentFormLoadSuccess(form: ConsentForm) }
    fun interface OnConsentFormLoadFailureListener { fun onConsentFormLoadFailure(error: FormError) }

    fun getConsentInformation(context: Context) = ConsentInformation.instance

    fun loadConsentForm(context: Context, success: OnConsentFormLoadSuccessListener,
                        failure: OnConsentFormLoadFailureListener) {
        later { failure.onConsentFormLoadFailure(FormError("No form")) }
    }
}
