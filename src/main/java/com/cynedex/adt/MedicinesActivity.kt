package com.cynedex.adt

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup

/**
 * My medicines: manage the saved medicines, or, when opened to pick, choose
 * some of them to hand back to the Add log entry screen.
 */
class MedicinesActivity : AppActivity() {

    private lateinit var holder: LinearLayout

    /** The saved medicines. */
    private var list: List<Saved> = emptyList()

    /** The group of medicine buttons. */
    private var group: RadioGroup? = null

    /** The line of the medicine to select when the list is shown. */
    private var select = ""

    /** Whether this screen was opened for the Add log entry screen to choose
     * medicines. */
    private var pick = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        pick = intent.getBooleanExtra(PICK, false)
        val root = screen("My medicines")
        holder = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        root.addView(holder)
    }

    override fun onResume() {
        super.onResume()
        fill()
    }

    /**
     * Show the medicines the user has, either to pick from or to manage.
     */
    private fun fill() {
        holder.removeAllViews()
        // Cleared so that in pick mode, or with no medicines, chosenMedicine finds no group left
        // from an earlier fill.
        group = null
        // After a first row of "MEDICINES", rows are: the flag ("1" means on), then the tab-separated
        // ways to write a taken medicine, then one row per medicine with four tab-separated fields.
        // A first row of "ERROR" means the remaining rows are a message instead.
        val rows = Native.medicines().split("\n")
        if (rows[0] == "ERROR") {
            words(holder, rows.drop(1).joinToString("\n"))
            announceHere(button(holder, "Close") { finish() })
            return
        }
        val withDose = rows[1] == "1"
        val tookAs = rows[2].split("\t")
        list = rows.drop(3).map {
            val fields = it.split("\t")
            Saved(fields[0], fields[1], fields[2], fields[3])
        }

        val focus: View? = if (pick) fillPick() else fillList(withDose, tookAs)
        val back = button(holder, "Close") { finish() }

        // When picking, focus is only moved the first time the screen is shown.
        if (firstShow || !pick) announceHere(focus ?: back)
        // Later resumes in pick mode leave the focus where it was, so checked boxes keep their
        // place.
        firstShow = false
    }

    private var firstShow = true

    /**
     * For the Add log entry screen: the medicines offered as check boxes, so
     * more than one can be chosen at once, and added at the end.
     */
    private fun fillPick(): View? {
        if (list.isEmpty()) {
            words(holder, "No medicines yet. Add them with My medicines, under Add.")
            return null
        }
        words(holder, "Check the medicines you took, then choose Add to my entry.")
        val boxes = list.map { saved ->
            val box = CheckBox(this).apply {
                text = saved.nameAndDose
                textSize = 20f
            }
            holder.addView(box)
            box
        }
        button(holder, "Add to my entry") {
            // Box i was made from list[i], so the two indexes line up.
            val chosen = list.filterIndexed { i, _ -> boxes[i].isChecked }
            if (chosen.isEmpty()) {
                message("Check at least one medicine first.") { announceHere(boxes.first()) }
            } else {
                // Hand back the entry words of each chosen medicine, one per line.
                val medicine = chosen.joinToString("\n") { it.entryWords }
                setResult(Activity.RESULT_OK, Intent().putExtra(MEDICINE, medicine))
                finish()
            }
        }
        // The empty case has already returned, so there is at least one box.
        return boxes.first()
    }

    /** The saved medicines with add, edit and remove, and the choice of how a
     * taken medicine is written in the log. */
    private fun fillList(withDose: Boolean, tookAs: List<String>): View? {
        words(holder, "To add a medicine to your log, use Add log entry and its My medicines button.")

        val first = if (list.isNotEmpty()) {
            val medicines = RadioGroup(this).apply {
                list.forEach { saved ->
                    addView(RadioButton(this@MedicinesActivity).apply {
                        id = View.generateViewId()
                        text = saved.shown
                        textSize = 20f
                    })
                }
            }
            group = medicines
            // Open on the medicine just added or left selected, so the focus
            // survives adding and editing.
            val i = list.indexOfFirst { it.line == select }.coerceAtLeast(0)
            medicines.check(medicines.getChildAt(i).id)
            holder.addView(medicines)
            medicines.getChildAt(i)
        } else {
            words(holder, "You have no medicines yet. Choose Add a medicine to type one in.")
            null
        }

        // Adding and editing use the same screen.
        button(holder, "Add a medicine") {
            startActivityForResult(Intent(this, MedicineEditActivity::class.java), SAVED)
        }
        if (list.isNotEmpty()) {
            button(holder, "Edit") {
                chosenMedicine()?.let {
                    startActivityForResult(
                        Intent(this, MedicineEditActivity::class.java).putExtra(MedicineEditActivity.OLD, it.line),
                        SAVED,
                    )
                }
            }
            button(holder, "Remove") { remove() }
        }

        subheading(holder, "When I add a medicine to my log, write it as")
        val takenGroup = RadioGroup(this)
        val ids = tookAs.map { t ->
            RadioButton(this).apply {
                id = View.generateViewId()
                text = t
                textSize = 20f
                takenGroup.addView(this)
            }.id
        }
        // This check runs before the listener is set, so showing the saved choice never calls
        // Native.medicineTook. The choice at index 1 means the flag is on, so tookAs needs at
        // least two entries.
        takenGroup.check(ids[if (withDose) 1 else 0])
        // Pass the choice on as soon as it changes, and show any message that
        // comes back.
        takenGroup.setOnCheckedChangeListener { _, checked ->
            val said = Native.medicineTook(if (checked == ids[1]) 1 else 0)
            // An empty reply means there is nothing to show.
            if (said.isNotEmpty()) message(said)
        }
        holder.addView(takenGroup)

        return first
    }

    /** The medicine whose radio button is checked, if there is one. */
    private fun chosenMedicine(): Saved? {
        val medicines = group ?: return null
        // Button positions match list positions because the buttons were added in list order. With
        // nothing checked, checkedRadioButtonId is -1, so no child matches and the result is null.
        val index = (0 until medicines.childCount).firstOrNull { medicines.getChildAt(it).id == medicines.checkedRadioButtonId }
        return index?.let { list.getOrNull(it) }
    }

    /** Remove the chosen medicine, after asking. */
    private fun remove() {
        val saved = chosenMedicine() ?: return
        // Name the medicine by the part of its line before any ";".
        val name = saved.line.substringBefore(";").trim()
        val builder = AlertDialog.Builder(this)
            .setTitle(APP_NAME)
            .setMessage("Remove \"$name\" from your medicines?")
            .setPositiveButton("Yes") { _, _ ->
                val error = Native.medicineRemove(saved.line)
                // Nothing remains to select, so the list reopens on its first medicine.
                select = ""
                // The list is only reloaded once the message is closed.
                message(if (error.isEmpty()) "Removed \"$name\" from your medicines." else error) { fill() }
            }
            .setNegativeButton("No", null)
        showQuestionFirst(builder)
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == SAVED && resultCode == Activity.RESULT_OK) {
            // This runs before onResume, so the fill that follows selects the saved line.
            select = data?.getStringExtra(MedicineEditActivity.SAVED_LINE) ?: ""
        }
    }

    /**
     * One saved medicine: its stored line, what the list shows, the words
     * written into a log entry, and its name and dose.
     */
    private class Saved(
        val line: String,
        val shown: String,
        val entryWords: String,
        val nameAndDose: String,
    )

    companion object {
        /** Request code for the medicine editor. */
        private const val SAVED = 1

        /** Pick mode: the chosen medicines are handed back to the caller. */
        const val PICK = "pick"
        /**
         * Extra holding the chosen medicines' entry words, one per line.
         */
        const val MEDICINE = "medicine"
    }
}
