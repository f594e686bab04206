/*
 * Builds one menu page as a column of buttons, one per entry of the chosen section, followed by a
 * Close button. The section name picks a list of title and action pairs; each action runs only
 * when its button is pressed and mostly starts another screen. Some entries first ask Native
 * whether they can proceed and show its returned text instead when it is not empty. The button for
 * the update check is kept in a field after the list is built, because that entry's action needs
 * it.
 */
package com.cynedex.adt

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.widget.Button
import android.widget.LinearLayout

/**
 * One section of the menu, opened on its own page. The section to show arrives
 * in the "menu" extra; the File menu is shown when none is given, any other
 * unknown section shows the Help menu, and each entry opens the screen it names.
 */
class MenuActivity : AppActivity() {

    /**
     * Set only on the Help page, and only after every button exists; it stays null on the other
     * pages.
     */
    private var updatesButton: Button? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val which = intent.getStringExtra(MENU) ?: FILE
        // The column returned here receives every button added below, in the order they are added.
        val column = screen(this, which)

        val entries = when (which) {
            READINGS -> listOf(
                "Latest reading" to { ReportActivity.open(this, ReportActivity.LATEST) },
                "Today's readings" to { ReportActivity.open(this, ReportActivity.TODAY) },
                "Day report" to { open(DayActivity::class.java) },
                "Last night" to { open(NightActivity::class.java) },
                "Week highs and lows" to { open(WeekActivity::class.java) },
                "Meals and responses" to { open(MealsActivity::class.java) },
                "Exercise and responses" to {
                    // Exercise and dose entries reuse the meals screen, told apart only by a
                    // boolean extra.
                    startActivity(Intent(this, MealsActivity::class.java).putExtra(MealsActivity.EXERCISE, true))
                },
                "Medicine doses" to {
                    // An empty string means doses can be shown; any other text is the reason they
                    // cannot, and is shown to the user instead.
                    val reason = Native.dosesReady()
                    if (reason.isEmpty()) startActivity(Intent(this, MealsActivity::class.java).putExtra(MealsActivity.DOSES, true))
                    else message(this, reason)
                },
                "Compare" to { open(CompareActivity::class.java) },
                "Patterns by time of day" to { open(PatternsActivity::class.java) },
                "Estimated A1C" to { open(A1cActivity::class.java) },
                "Weekly summary" to { ReportActivity.open(this, ReportActivity.WEEKLY) },
            )
            ADD -> listOf(
                "Add log entry" to { open(EntryActivity::class.java) },
                "Log entries (to edit or remove them)" to { open(LogEntriesActivity::class.java) },
                "Favorite meals" to { open(FavoritesActivity::class.java) },
                "My medicines" to { open(MedicinesActivity::class.java) },
                "Add finger-stick reading" to { open(FingerActivity::class.java) },
                "Finger-stick readings (to edit or remove them)" to { open(FingerSticksActivity::class.java) },
                "Lab A1C results" to { open(LabActivity::class.java) },
                "Weight" to { open(WeightActivity::class.java) },
                "Blood pressure and pulse" to { open(PressureActivity::class.java) },
                "Exercise" to { open(ExerciseActivity::class.java) },
                "Favorite activities" to {
                    startActivity(Intent(this, FavoritesActivity::class.java).putExtra(FavoritesActivity.ACTIVITIES, true))
                },
                "Questions for my doctor" to { open(QuestionsActivity::class.java) },
                "Reminders" to { open(RemindersActivity::class.java) },
            )
            FILE -> listOf(
                "Import data" to { open(ImportActivity::class.java) },
                "Doctor report" to { open(DoctorActivity::class.java) },
                "Family summary" to { open(FamilyActivity::class.java) },
                "Open my log" to { ReportActivity.open(this, ReportActivity.MY_LOG) },
                "Back up my data" to { open(BackupActivity::class.java) },
            )
            TOOLS -> listOf(
                "Food lookup" to { open(FoodActivity::class.java) },
                "Sensor days left" to {
                    // Same rule as for doses: only an empty note opens the sensor screen.
                    val none = Native.noSensorNote()
                    if (none.isEmpty()) open(SensorActivity::class.java) else message(this, none)
                },
                "Sensor history" to { open(SensorHistoryActivity::class.java) },
                "Supplies left" to { open(SuppliesActivity::class.java) },
                "Settings" to { open(SettingsActivity::class.java) },
            )
            else -> listOf( // HELP
                "Open the manual" to {
                    try {
                        // Starting a view intent throws when no app can handle it; the catch then
                        // shows the address as text so the manual can still be reached.
                        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(MANUAL_PAGE)))
                    } catch (e: Exception) {
                        message(this, "Your web browser could not be opened. The manual is at $MANUAL_PAGE")
                    }
                },
                "Open the change log" to { ReportActivity.open(this, ReportActivity.CHANGE_LOG) },
                "Report a problem" to { open(ProblemActivity::class.java) },
                "Helpful resources" to {
                    try {
                        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(Native.resourcesPage())))
                    } catch (e: Exception) {
                        message(this, "Your web browser could not be opened. The Resources page is at ${Native.resourcesPage()}")
                    }
                },
                "Check for updates" to { UpdateActivity.checkNow(this, updatesButton!!) },
                "About" to { message(this, Native.about(UpdateActivity.versionName(this))) },
            )
        }

        // Each button's click handler calls the paired action; the titles are the labels shown.
        val buttons = entries.map { (title, action) -> button(this, column, title) { action() } }
        // Found by exact label, so this string must stay identical to the entry title above, or
        // the update entry will find no button.
        updatesButton = buttons.firstOrNull { it.text == "Check for updates" }
        // Added after the mapped list, so Close is never the announced button and is never matched
        // above.
        button(this, column, "Close") { finish() }

        // Every section list has entries, so first() always finds a button here.
        announceHere(buttons.first())
    }

    /**
     * Lambdas above call this with a class, which resolves here rather than to the companion's
     * open, which takes a context and a string.
     */
    private fun open(screen: Class<out Activity>) {
        startActivity(Intent(this, screen))
    }

    companion object {
        const val MENU = "menu"
        const val ADD = "Add"
        const val READINGS = "Readings"
        const val TOOLS = "Tools"
        const val FILE = "File"
        /**
         * The when has no HELP branch; this value, like any other unmatched name, reaches the Help
         * list through else.
         */
        const val HELP = "Help"
        const val MANUAL_PAGE = "https://www.adt-developer.example/adt/android/manual.html"

        /**
         * Lets other screens open one section by name; the name travels in the MENU extra read in
         * onCreate.
         */
        fun open(from: Context, which: String) {
            from.startActivity(Intent(from, MenuActivity::class.java).putExtra(MENU, which))
        }
    }
}
