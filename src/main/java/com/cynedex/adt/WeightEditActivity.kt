/*
 * Edits one weight reading: its fields come from Native.weightFields, are shown in date, time and
 * value inputs, and the typed values go back to Native.weightSave. A snapshot of the inputs, taken
 * once they are filled, lets cancel close at once when nothing changed and ask first otherwise.
 */
package com.cynedex.adt

import android.os.Bundle
import android.text.InputType
import android.widget.EditText

// Add or correct one weight. The key names the reading being edited; without a key it is a new reading.
class WeightEditActivity : AppActivity() {

    private lateinit var old: List<Long>
    private lateinit var whenFields: WhenFields
    private lateinit var value: EditText
    private var snapshot = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val key = intent.getStringExtra(KeptListActivity.KEY)
        // A key is two numbers split by a tab, so "12\t3" gives [12, 3]; with no key both are -1,
        // and the title check on old[0] treats that as a new reading.
        old = if (key != null) key.split("\t").map { it.toLong() } else listOf(-1L, -1L)
        val column = screen(this, if (old[0] >= 0) "Edit weight" else "Add weight")
        whenFields = WhenFields(this, column)
        val fields = Native.weightFields(old[0], old[1]).split("\n")
        value = box(this, column, fields[5], InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL, 1)
        button(this, column, "Save") { save() }
        button(this, column, "Cancel") { cancel() }
        whenFields.fill(fields)
        value.setText(fields[4])
        // Taken after both fills, so the loaded values count as unchanged.
        snapshot = state()
        onBack(this) { cancel() }
        goTo(value)
    }

    private fun state() = whenFields.state + "|" + value.text.trim()

    private fun save() {
        val date = whenFields.date
        val result = Native.weightSave(
            old[0], old[1], date[0], date[1], date[2], whenFields.time.text.toString(), value.text.toString(),
        )
        // The reply's first line picks the branch; after "SAVED", the next two lines go to
        // savedAndClose.
        val said = result.substringAfter("\n")
        when (result.substringBefore("\n")) {
            "TIME" -> message(this, said) { goTo(whenFields.time) }
            "SAVED" -> savedAndClose(this, said.substringBefore("\n"), said.substringAfter("\n"))
            else -> message(this, said) { goTo(value) }
        }
    }

    private fun cancel() {
        if (state() == snapshot) finish()
        else yesNo(this, "Close without saving this weight?", { finish() }) { goTo(value) }
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() = cancel()
}
