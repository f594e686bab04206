package com.cynedex.adt

import android.app.Activity
import android.app.AlertDialog
import android.os.Build
import android.view.View
import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityNodeInfo
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.ScrollView
import android.widget.TextView
import android.window.OnBackInvokedDispatcher

/*
 * The small widgets and dialogs the screens are built from.
 */

/** What the app calls itself in screen titles and dialogs. */
const val APP_NAME = "Accessible Diabetes Tracker"

/**
 * Builds every screen the same way: one scrollable column, with the heading as its first line.
 */
fun Activity.screen(heading: String): LinearLayout {
    title = APP_NAME
    // The title is set, but the bar that would show it is hidden.
    actionBar?.hide()
    val column = LinearLayout(this).apply {
        orientation = LinearLayout.VERTICAL
        setPadding(40, 40, 40, 40)
    }
    TextView(this).apply {
        text = heading
        textSize = 26f
        isAccessibilityHeading = true
        column.addView(this)
    }
    // A ScrollView holds a single child, so everything goes in the column. fitsSystemWindows keeps
    // it clear of the system bars.
    ScrollView(this).apply {
        fitsSystemWindows = true
        addView(column)
        setContentView(this)
    }
    return column
}

/** A button added to [column]. */
fun Activity.button(column: LinearLayout, label: String, action: () -> Unit): Button =
    Button(this).apply {
        text = label
        // Keeps the label as written instead of upper-casing it, which also changes how a screen
        // reader reads it.
        isAllCaps = false
        textSize = 20f
        setOnClickListener { action() }
        column.addView(this)
    }

/** Words that aren't a control: answers, notes, status. */
fun Activity.words(column: LinearLayout, said: String = ""): TextView =
    TextView(this).apply { text = said; textSize = 20f; setPadding(0, 24, 0, 24); column.addView(this) }

/** A text field with its caption above it; the caption is set as the field's label. */
fun Activity.box(column: LinearLayout, label: String, type: Int, lines: Int): EditText {
    val caption = TextView(this).apply { text = label; textSize = 20f; setPadding(0, 24, 0, 0) }
    val input = EditText(this).apply {
        // The id must exist before caption.labelFor can point at it. A screen reader then reads
        // the caption as the field's name.
        id = View.generateViewId()
        inputType = type
        textSize = 20f
        minLines = lines
        if (lines == 1) isSingleLine = true
    }
    caption.labelFor = input.id
    column.addView(caption)
    column.addView(input)
    return input
}

/** A heading within a screen. */
fun Activity.subheading(column: LinearLayout, said: String): TextView =
    TextView(this).apply {
        text = said
        textSize = 22f
        setPadding(0, 32, 0, 8)
        isAccessibilityHeading = true
        column.addView(this)
    }

/**
 * A set of choices, one radio button per label, with the one at [chosen] (kept within range)
 * checked.
 */
fun Activity.choiceList(column: LinearLayout, labels: List<String>, chosen: Int): RadioGroup {
    val group = RadioGroup(this)
    labels.forEach { label ->
        group.addView(RadioButton(this).apply {
            // RadioGroup.check and indexOfChosen both work by id, so each button needs its own.
            id = View.generateViewId()
            text = label
            textSize = 20f
        })
    }
    column.addView(group)
    // For example, with 3 labels a chosen of 7 checks the last one and -2 checks the first. An
    // empty list is skipped because coerceIn(0, -1) would throw.
    if (labels.isNotEmpty()) group.check(group.getChildAt(chosen.coerceIn(0, labels.size - 1)).id)
    return group
}

/** Which of [choiceList]'s buttons is chosen — 0 for the first, 1 for the second, -1 for none. */
fun RadioGroup.indexOfChosen(): Int {
    // checkedRadioButtonId is -1 when none is checked. No generated id matches it, so the loop
    // falls through to -1.
    for (at in 0 until childCount) if (getChildAt(at).id == checkedRadioButtonId) return at
    return -1
}

/** The button chosen in [choiceList], if any. */
fun RadioGroup.chosenView(): View? = findViewById(checkedRadioButtonId)

/**
 * Once this view is laid out, reports it as focused and puts the screen reader's cursor on it.
 */
fun View.announceHere() {
    // post waits until the view's pending layout has run, so the focus lands on a view that is on
    // screen.
    post {
        sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED)
        performAccessibilityAction(AccessibilityNodeInfo.ACTION_ACCESSIBILITY_FOCUS, null)
    }
}

/**
 * What Back does. Only on Android 13 and later; on older systems Back keeps its usual behaviour.
 */
fun Activity.onBack(action: () -> Unit) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        onBackInvokedDispatcher.registerOnBackInvokedCallback(
            OnBackInvokedDispatcher.PRIORITY_DEFAULT,
        ) { action() }
    }
}

/**
 * Run something off the screen's thread and hand back the answer on it. If the activity has gone
 * in the meantime, the answer is dropped.
 */
fun Activity.inBackground(work: () -> String, then: (String) -> Unit) {
    // A new thread for each call. The work is never cancelled, only its answer is dropped.
    Thread {
        val answer = try {
            work()
        } catch (e: Throwable) {
            // A failure must come back as an answer, not leave the wait open forever.
            "ERROR\n$e"
        }
        runOnUiThread {
            // Without this check, then() could touch views or show dialogs on an activity that is
            // gone.
            if (!isFinishing && !isDestroyed) then(answer)
        }
    }.start()
}

/**
 * Shows [this] dialog and puts the screen reader's cursor on what it says.
 */
fun AlertDialog.Builder.showQuestionFirst(): AlertDialog = create().also { dialog ->
    dialog.setOnShowListener {
        // The message when it is shown, otherwise the title. The title is looked up by name
        // because its id is not in the public API.
        val heading: View = dialog.findViewById<View>(android.R.id.message)
            ?.takeIf { it.visibility == View.VISIBLE }
            ?: dialog.findViewById<View>(
                dialog.context.resources.getIdentifier("alertTitle", "id", "android"),
            )

        // Waits a little so the dialog has been laid out before the cursor is moved.
        heading.postDelayed({
            heading.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED)
            heading.performAccessibilityAction(AccessibilityNodeInfo.ACTION_ACCESSIBILITY_FOCUS, null)
        }, 400)
    }
    // The show listener is set before show(), so it runs for this showing.
    dialog.show()
}

/**
 * Asks a question with Yes/No buttons.
 */
fun Activity.yesNo(question: String, yes: () -> Unit, no: () -> Unit) {
    // The Yes and No buttons dismiss the dialog rather than cancel it, so no() never runs twice.
    AlertDialog.Builder(this)
        .setTitle(APP_NAME)
        .setMessage(question)
        .setPositiveButton("Yes") { _, _ -> yes() }
        .setNegativeButton("No") { _, _ -> no() }
        // Cancelling counts as No.
        .setOnCancelListener { no() }
        .showQuestionFirst()
}

/** An OK. Cancelling is the same thing. */
fun Activity.message(said: String, after: () -> Unit = {}) {
    // after() runs once, whether the user taps OK or cancels.
    AlertDialog.Builder(this)
        .setTitle(APP_NAME)
        .setMessage(said)
        .setPositiveButton("OK") { _, _ -> after() }
        .setOnCancelListener { after() }
        .showQuestionFirst()
}
