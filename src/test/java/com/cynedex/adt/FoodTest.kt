/*
 * Tests food lookup against a local FoodDataCentral server made for each test. turnOn saves
 * settings with lookup on and the server's key, then points the food server setting at the
 * server's address, and stop shuts the server after each test. The checks cover a search through
 * to a log entry, each foodCheck answer, and the replies for no match, a refused key and no
 * connection.
 */
package com.cynedex.adt

import android.content.DialogInterface
import android.widget.Button
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import java.io.File
import java.net.ServerSocket

/** Food lookup, with the FoodData Central stand-in on this machine. */
class FoodTest : AppTest() {
    private val usda = FoodDataCentral("test-key")

    @Before
    fun turnOn() {
        // Positional values: sensor 0, no email, lookup on (1), the key, three check box ticks, a
        // range of 70 to 180, and a goal of 70.
        Native.settingsSave(0, "", 1, "test-key", intArrayOf(0, 0, 1), "70", "180", "70")
        setting("food server", usda.address)
    }

    @After
    fun stop() = usda.stop()

    @Test
    fun searchAMatchMoreDetailsAndAddItToTheLog() {
        val screen = open(FoodActivity::class.java)
        type(screen, "Food to look up:", "apple")
        press(screen, "Search")
        // The first search asks before sending anything, and answering yes lets it go on.
        assertTrue(dialogText().contains("sends what you typed to the U.S. Department of Agriculture's FoodData Central"))
        answer(DialogInterface.BUTTON_POSITIVE)
        // Waits until buttons appear beyond Search. Buttons 1 and 2 are then the matches, in the
        // order the server gave them.
        waitUntil { views(screen).filterIsInstance<Button>().size > 2 }
        val buttons = views(screen).filterIsInstance<Button>().map { it.text.toString() }
        assertEquals(listOf("Apples, raw, with skin", "Apple juice, Mott's"), buttons.subList(1, 3))
        press(screen, "Apple juice, Mott's")
        val match = next(screen, FoodMatchActivity::class.java)
        val details = texts(match)
        for (line in listOf("Brand: Mott's", "Serving size: 240 grams.", "Calories: 110.", "Carbohydrate: 27 grams."))
            assertTrue(line, details.contains(line))
        // Opens the first match directly by its index, without going through the search.
        val apple = open(FoodMatchActivity::class.java, android.content.Intent(app, FoodMatchActivity::class.java).putExtra(FoodMatchActivity.INDEX, 0))
        press(apple, "More details")
        waitUntil { texts(apple).contains("Portions:") }
        assertTrue(texts(apple).containsAll(listOf("Carbohydrate, by difference: 14 g.", "1 medium: 182 grams.")))
        press(apple, "Add to my log")
        val entry = next(apple, EntryActivity::class.java)
        assertEquals("Apples, raw, with skin, per 100 grams: 14 grams of carbohydrate",
            box(entry, "Entry (what you ate, medicine, a sensor change, or anything else):").text.toString())
        assertEquals(2, File(data, "food lookups.txt").readLines().size)
    }

    @Test
    fun eachCheckAnswer() {
        assertTrue(Native.foodCheck(" ", 1).startsWith("TYPE"))
        assertTrue(Native.foodCheck("apple", 0).startsWith("ASK"))
        assertEquals("GO", Native.foodCheck("apple", 1))
        // A socket that accepts the call but never answers keeps foodSearch busy, so foodCheck
        // answers WAIT meanwhile. Closing the call lets the search end before join.
        ServerSocket(0).use { silent ->
            setting("food server", "http://127.0.0.1:${silent.localPort}")
            val search = Thread { Native.foodSearch("apple") }.apply { start() }
            val call = silent.accept()
            assertTrue(Native.foodCheck("pear", 1).startsWith("WAIT"))
            call.close()
            search.join()
        }
        // With lookup turned off, foodCheck points to the settings.
        Native.settingsSave(0, "", 0, "test-key", intArrayOf(0, 0, 1), "70", "180", "70")
        assertTrue(Native.foodCheck("apple", 1).startsWith("SETTINGS"))
    }

    @Test
    fun noMatchesARefusedKeyAndTheServiceDown() {
        assertEquals("NONE\nNo foods match \"pizza\". Try other words, or fewer of them.", Native.foodSearch("pizza"))
        Native.settingsSave(0, "", 1, "wrong-key", intArrayOf(0, 0, 1), "70", "180", "70")
        assertTrue(Native.foodSearch("apple").startsWith("KEY\nThe USDA refused your key."))
        // Once the server is stopped, no connection can be made, and the reply is ERROR.
        usda.stop()
        assertTrue(Native.foodSearch("apple").startsWith("ERROR\nThe food couldn't be looked up, because no connection could be made"))
    }
}
