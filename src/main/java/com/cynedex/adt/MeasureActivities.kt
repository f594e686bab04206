package com.cynedex.adt

import android.app.Activity
import android.content.Intent
import android.widget.EditText

/** Focuses this box with the cursor at the end of its text, and
 *  announces it. */
internal fun EditText.goTo() {
    requestFocus()
    setSelection(text.length)
    announceHere(this)
}

/** Hands the saved key back to the caller, shows what was said, and
 *  closes the screen once the message is dismissed. */
internal fun Activity.savedAndClose(key: String, said: String) {
    // The caller reads the key from the KEY extra when the result is RESULT_OK.
    setResult(Activity.RESULT_OK, Intent().putExtra(KeptListActivity.KEY, key))
    message(said) { finish() }
}
