/*
 * Supplies the options that CastContext reads: sessions go to the default media receiver, and no
 * session providers beyond Cast's own are added.
 */
package com.garvaro.soniq.lab

import android.content.Context
import com.google.android.gms.cast.CastMediaControlIntent
import com.google.android.gms.cast.framework.CastOptions
import com.google.android.gms.cast.framework.OptionsProvider
import com.google.android.gms.cast.framework.SessionProvider

/** Named in the manifest; CastContext reads the receiver application id from it. */
class CastOptionsProvider : OptionsProvider {
  /**
   * The cast button's route selector is built from this receiver id, as CastTest checks.
   */
  override fun getCastOptions(context: Context): CastOptions =
    CastOptions.Builder()
      .setReceiverApplicationId(CastMediaControlIntent.DEFAULT_MEDIA_RECEIVER_APPLICATION_ID)
      .build()

  override fun getAdditionalSessionProviders(context: Context): List<SessionProvider>? = null
}
