package com.cynedex.adt

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.CheckBox

// The agreement page: the person must read it and tick the box before
// Start does anything.
//
// The text comes from the native core in three parts: a first line
// that starts with 1 once agreed, the "I agree" line, then the page.
class AgreementActivity : AppActivity() {

  companion object {
    const val CODE = 41
    const val READ = "read"

    /**
     * Only the first line's leading 1 counts as agreed.
     */
    fun agreed(): Boolean = Native.agreement().startsWith("1")

    // Open the page read-only: nothing to record, just a Close.
    fun read(from: Context) {
      from.startActivity(
        Intent(from, AgreementActivity::class.java).putExtra(READ, true)
      )
    }
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    val readOnly = intent.getBooleanExtra(READ, false)
    val layout = screen("Agreement")
    // Limit 3 keeps the page's own line breaks inside the third part. The page text is assumed to
    // have at least two line breaks.
    val parts = Native.agreement().split("\n", limit = 3)
    val box = Paragraphs(layout)
    box.show(parts[2])
    if (readOnly) {
      button(layout, "Close") { finish() }
      onBack { finish() }
    } else {
      val check = CheckBox(this).apply {
        text = parts[1]
        textSize = 20f
      }
      layout.addView(check)
      // Start only goes on once the box is ticked; otherwise it names
      // the box and moves back to it.
      button(layout, "Start") {
        if (!check.isChecked) {
          // After the message, focus goes back to the box.
          message("Please check the box \"${parts[1]}\" first, then choose Start.") { check.announceHere() }
        } else {
          // The core may have something to say before the screen closes.
          val asked = Native.agreementRecord()
          fun finishWithOk() { setResult(RESULT_OK); finish() }
          // An empty reply means there is nothing to show. Otherwise RESULT_OK is only set once
          // the message is dismissed.
          if (asked.isNotEmpty()) message(asked) { finishWithOk() } else finishWithOk()
        }
      }
      // Not agreeing leaves the app: finishAffinity ends every screen in this task, not just this
      // one.
      button(layout, "Close app") { finishAffinity() }
      // Back closes the app too.
      onBack { finishAffinity() }
    }
    box.announceHere()
  }
}
