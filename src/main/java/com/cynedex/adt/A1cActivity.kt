package com.cynedex.adt

import android.os.Bundle
import android.view.View
import android.widget.Button

// The Estimated A1C screen: the warning comes first, Cancel stays
// available, and the estimate only appears once "I understand and
// agree" has been chosen.
class A1cActivity : AppActivity() {
  private lateinit var agree: Button
  private lateinit var cancel: Button

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    val layout = screen("Estimated A1C")
    val result = subheading(layout, "Please read")
    val box = Paragraphs(layout)
    // The core's warning is its title line followed by the text;
    // this screen puts the text under the "Please read" heading.
    box.show(Native.a1cWarning().lines().drop(1).joinToString("\n"))
    agree = button(layout, "I understand and agree") {
      result.text = "Results"
      box.show(Native.a1c())
      // The same button turns into Close, and its listener is replaced, so a second press closes
      // the screen instead of showing the estimate again.
      agree.text = "Close"
      agree.setOnClickListener { finish() }
      // Cancel is only assigned below, but a click can't come before onCreate ends, so it is set
      // by then.
      cancel.visibility = View.GONE
      box.announceHere()
    }
    cancel = button(layout, "Cancel") { finish() }
    box.announceHere()
  }
}
