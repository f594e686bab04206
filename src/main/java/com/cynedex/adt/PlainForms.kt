/*
 * Gives each screen helper a plain-function form that takes the receiver as its first argument, so
 * a screen can write button(this, root, ...) rather than this.button(root, ...). Every function
 * here only forwards to the extension of the same name and returns what that extension returns.
 */
package com.cynedex.adt

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.RadioGroup

/*
 * The helpers in Screens.kt, MeasureActivities.kt and NewFiles.kt, in the plain form that many
 * screens call them in: each hands on to its extension form.
 */

fun screen(activity: Activity, heading: String) = activity.screen(heading)
fun button(activity: Activity, column: LinearLayout, label: String, action: () -> Unit) = activity.button(column, label, action)
/**
 * The default for said is applied here, before the call is forwarded, so the extension's own
 * default is never used through this form.
 */
fun words(activity: Activity, column: LinearLayout, said: String = "") = activity.words(column, said)
fun box(activity: Activity, column: LinearLayout, label: String, type: Int, lines: Int) = activity.box(column, label, type, lines)
fun subheading(activity: Activity, column: LinearLayout, said: String) = activity.subheading(column, said)
fun choiceList(activity: Activity, column: LinearLayout, labels: List<String>, chosen: Int) = activity.choiceList(column, labels, chosen)
fun indexOfChosen(group: RadioGroup) = group.indexOfChosen()
fun chosenView(group: RadioGroup) = group.chosenView()
fun announceHere(view: View) = view.announceHere()
fun onBack(activity: Activity, action: () -> Unit) = activity.onBack(action)
fun inBackground(activity: Activity, work: () -> String, then: (String) -> Unit) = activity.inBackground(work, then)
fun showQuestionFirst(builder: AlertDialog.Builder) = builder.showQuestionFirst()
fun yesNo(activity: Activity, question: String, yes: () -> Unit, no: () -> Unit) = activity.yesNo(question, yes, no)
/**
 * after defaults to a lambda that does nothing, so a message with no follow-up needs only two
 * arguments.
 */
fun message(activity: Activity, said: String, after: () -> Unit = {}) = activity.message(said, after)
/**
 * Marked internal, like savedAndClose below, so only code in the same module can call these two.
 */
internal fun goTo(box: EditText) = box.goTo()
internal fun savedAndClose(activity: Activity, key: String, said: String) = activity.savedAndClose(key, said)
fun saveDayReports(activity: Activity) = activity.saveDayReports()
fun needsWritePermission(context: Context) = context.needsWritePermission()
