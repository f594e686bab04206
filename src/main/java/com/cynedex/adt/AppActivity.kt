package com.cynedex.adt

import android.app.Activity
import android.content.Context
import android.content.res.Configuration

// Shared behavior for the app's own screens: remember the text size
// they were built at, and rebuild when the text size setting changes.
open class AppActivity : Activity() {
  private var madeAt = 100

  override fun attachBaseContext(base: Context) {
    Crashes.watch(base)
    madeAt = TextSize.percent(base)
    if (madeAt == 100) {
      super.attachBaseContext(base)
      return
    }
    val config = Configuration(base.resources.configuration)
    // The setting scales the phone's own text size. For example, a phone font scale of 1.15 at 120
    // percent gives 1.38.
    config.fontScale = config.fontScale * madeAt / 100f
    super.attachBaseContext(base.createConfigurationContext(config))
  }

  override fun onResume() {
    super.onResume()
    // recreate runs attachBaseContext again, so the new percent takes effect.
    if (TextSize.percent(this) != madeAt) recreate()
  }
}
