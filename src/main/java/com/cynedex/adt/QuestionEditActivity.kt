package com.cynedex.adt

import android.os.Bundle
import android.text.InputType
import android.widget.EditText

/**
 * Write a question for the doctor, or edit one already written. The same screen is used when marking
 * a question as asked, to write down the doctor's answer.
 */
class QuestionEditActivity : AppActivity() {

    private var index: Int = -1
    private var answering = false

    private lateinit var text: EditText

    /**
     * What the box held when the screen opened. Closing without changing it needs no confirmation.
     */
    private var snapshot = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The key is the question's position as text; with no key this screen adds a new question.
        index = intent.getStringExtra(KeptListActivity.KEY)?.toInt() ?: -1
        answering = intent.getBooleanExtra(ANSWERING, false)

        val title = when {
            answering -> "Mark as asked"
            index >= 0 -> "Edit question"
            else -> "Add question"
        }
        val page = screen(this, title)
        text = box(
            this, page,
            if (answering) "Doctor's answer (optional):" else "Your question:",
            InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_MULTI_LINE or InputType.TYPE_TEXT_FLAG_CAP_SENTENCES,
            4,
        )
        button(this, page, "Save") { save() }
        button(this, page, "Cancel") { cancel() }

        // With the answering flag set, the stored answer is loaded instead of the question.
        if (index >= 0) text.setText(Native.questionText(index, if (answering) 1 else 0))
        // Taken after loading, so an existing question closed unchanged asks for no confirmation.
        snapshot = text.text.toString()
        onBack(this) { cancel() }
        goTo(text)
    }

    private fun save() {
        val result = Native.questionSave(index, if (answering) 1 else 0, text.text.toString())
        // After the first line: on "SAVED", two lines for savedAndClose; otherwise the message to
        // show.
        val words = result.substringAfter("\n")
        if (result.startsWith("SAVED")) {
            savedAndClose(this, words.substringBefore("\n"), words.substringAfter("\n"))
        } else {
            // The screen stays open so the text can be corrected and saved again.
            message(this, words) { goTo(text) }
        }
    }

    private fun cancel() {
        if (text.text.toString() == snapshot) {
            finish()
        } else {
            yesNo(this, "Close without saving? What you typed will be lost.",
                yes = { finish() }, no = { goTo(text) })
        }
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() = cancel()

    companion object {
        const val ANSWERING = "answering"
    }
}
