/*
 * Loads the native "adt" library the first time Native is touched and declares the functions it
 * exports. Most of them take plain numbers, strings and int arrays and return one String, which
 * callers split into lines. fetch is the Kotlin side of web access. It packs its whole result into
 * one byte array: a three-character status prefix and then the body, or "ERR" and a reason from
 * why. Kotlin runs the init block before any member is used, so callers need no setup step before
 * calling the externals.
 */
package com.cynedex.adt

import java.io.ByteArrayOutputStream
import java.net.ConnectException
import java.net.HttpURLConnection
import java.net.SocketTimeoutException
import java.net.URL
import java.net.UnknownHostException
import javax.net.ssl.SSLException

/** The functions in the native "adt" library, plus the connection
 * making it calls back into. */
object Native {
    /**
     * If loading fails, UnsatisfiedLinkError escapes the object's initialization, and every later
     * use of Native then fails as well.
     */
    init {
        System.loadLibrary("adt")
    }

    /** Make a web request, posting the body if there is one. The answer
     * is the status code as three digits followed by the answer's body,
     * or "ERR" followed by the reason the request failed. */
    @JvmStatic
    fun fetch(
        url: String,
        agent: String,
        limit: Int,
        type: String?,
        body: ByteArray?
    ): ByteArray {
        // Every Exception below becomes an "ERR" answer, including a malformed URL and a failed
        // cast for a non-HTTP scheme. Errors are not caught.
        return try {
            // openConnection does not connect yet, so the timeouts and headers set next still take
            // effect.
            val link = URL(url).openConnection() as HttpURLConnection
            // Both limits are per wait, not for the whole request: 15 seconds to connect, and 15
            // seconds for each read to get data.
            link.connectTimeout = 15000
            link.readTimeout = 15000
            link.setRequestProperty("User-Agent", agent)
            // A null body leaves the default GET method. An empty array still makes a POST with a
            // zero-length body.
            if (body != null) {
                link.requestMethod = "POST"
                link.doOutput = true
                link.setRequestProperty(
                    "Content-Type",
                    type ?: "application/octet-stream"
                )
                // Opening the output stream sends the request line and headers, so every header
                // has to be set before this point.
                link.outputStream.use { it.write(body) }
            }
            // Blocks until the response headers arrive; for a GET this is where the connection is
            // made.
            val status = link.responseCode
            // For 4xx and 5xx answers the body is only available from errorStream, since
            // inputStream throws for them. errorStream can be null when there is no body, which
            // the null check below handles.
            val wanted = if (status >= 400)
                link.errorStream else link.inputStream
            val out = ByteArrayOutputStream()
            // The first three bytes are the status code, the rest is the
            // answer's body.
            out.write(String.format("%03d", status).toByteArray())
            if (wanted != null) {
                wanted.use { input ->
                    val block = ByteArray(16384)
                    var total = 0
                    // The limit is checked before each read, so the body can exceed it by up to
                    // one block. For example, with a limit of 20000, the first read brings the
                    // total to 16384, the second read is still allowed, and up to 32768 bytes are
                    // kept. A negative limit reads no body at all.
                    while (total <= limit) {
                        // read blocks until at least one byte arrives or the stream ends, and
                        // returns -1 at the end.
                        val got = input.read(block)
                        if (got < 0) break
                        out.write(block, 0, got)
                        total += got
                    }
                }
            }
            // Reached only after the body stream has been closed by use; on the exception path
            // control goes straight to the catch.
            link.disconnect()
            out.toByteArray()
        } catch (e: Exception) {
            ("ERR" + why(e)).toByteArray()
        }
    }

    /** An ordinary person's words for why a connection failed, instead
     * of the exception's own. */
    private fun why(e: Exception): String {
        // None of these four exception types is a subclass of another, so their order here does
        // not change the result. A timeout while connecting arrives as SocketTimeoutException, not
        // ConnectException. Any other failure gives its message, or its class name when the
        // message is null.
        return when (e) {
            is SocketTimeoutException ->
                "it took too long to answer"
            is UnknownHostException ->
                "its address could not be found, so this phone may " +
                "not be connected to the internet"
            is ConnectException ->
                "no connection could be made, so this phone may not " +
                "be connected to the internet"
            is SSLException ->
                "a secure connection could not be made"
            else -> e.message ?: e.javaClass.simpleName
        }
    }

    /**
     * Each external is bound to a function in the adt library. If a function has no native
     * implementation, calling it throws UnsatisfiedLinkError at call time.
     */
    external fun start(folder: String): String
    external fun today(): String
    external fun a1c(): String
    external fun a1cWarning(): String
    external fun summary(which: Int): String
    external fun entryNow(): String
    /**
     * Month is 1 to 12 here; NightActivity converts from the picker's 0-based month before
     * calling.
     */
    external fun dayWords(year: Int, month: Int, day: Int): String
    external fun dayName(year: Int, month: Int, day: Int): String
    external fun compareStart(): String
    external fun compare(choice: Int, dates: IntArray): String
    external fun addEntry(
        year: Int, month: Int, day: Int,
        time: String, words: String
    ): String
    external fun logEntries(words: String): String
    external fun logEntryFields(lineNo: Long): String
    external fun logEntryChange(
        lineNo: Long, year: Int, month: Int, day: Int,
        time: String, words: String
    ): String
    external fun logEntryRemoveQuestion(lineNo: Long): String
    external fun logEntryRemove(lineNo: Long): String
    external fun day(year: Int, month: Int, day: Int): String
    external fun reportStart(): String
    external fun reportSummary(
        range: Int, dates: IntArray, ticks: IntArray,
        onlyWord: Int, word: String, name: String, birth: String, note: String
    ): String
    external fun reportMake(
        folder: String, range: Int, dates: IntArray, ticks: IntArray,
        onlyWord: Int, word: String, name: String, birth: String,
        note: String, remember: Int
    ): String
    external fun crashOffer(): String
    external fun crashAskOff(): String
    external fun agreementRecord(): String
    external fun agreement(): String
    external fun problemStart(): String
    external fun problemText(
        version: String, phone: String, what: String,
        email: String, include: Int
    ): String
    external fun problemFileName(): String
    external fun problemLogInfo(text: String)
    external fun problemSend(
        version: String, phone: String, what: String,
        email: String, include: Int
    ): String
    external fun problemLogText(): String
    /**
     * NightActivity reads the answer as lines: year, month and day of the morning, then the begin
     * and end times.
     */
    external fun nightStart(): String
    /**
     * NightActivity reads the answer as lines. "FIX" on the first line is followed by the name of
     * the box to fix and then the message. Any other first line is dropped, and the remaining
     * lines are the results.
     */
    external fun night(
        year: Int, month: Int, day: Int,
        begins: String, ends: String
    ): String
    external fun patterns(days: Int): String
    external fun find(number: String, higher: Int): String
    external fun findDefaults(): String
    external fun noSensorNote(): String
    external fun foodLogText(): String
    external fun usdaKeyPage(): String
    external fun foodSettings(): String
    external fun foodSearch(food: String): String
    external fun foodMore(index: Int): String
    external fun foodMatch(index: Int): String
    external fun foodCheck(food: String, agreed: Int): String
    external fun foodEntryWords(index: Int): String
    external fun medicineTook(took: Int): String
    external fun medLookup(typed: String): String
    external fun medLookupQuestion(typed: String): String
    external fun medLookupAgreed(): String
    external fun medicineFillIn(line: String): String
    external fun medicineFields(line: String): String
    external fun medicineSave(
        old: String, name: String, dose: String,
        how: Int, times: String, days: String
    ): String
    external fun medicineRemove(line: String): String
    external fun medicines(): String
    external fun exercises(): String
    external fun exerciseFields(index: Int): String
    external fun exerciseSave(
        index: Int, year: Int, month: Int, day: Int, time: String,
        activity: String, minutes: String
    ): String
    external fun exerciseRemove(index: Int): String
    external fun pressures(): String
    external fun pressureFields(
        minutes: Long, top: Long, bottom: Long, pulse: Long
    ): String
    external fun pressureSave(
        oldMinutes: Long, old: IntArray, year: Int, month: Int, day: Int,
        time: String, top: String, bottom: String, pulse: String
    ): String
    external fun pressureRemove(
        minutes: Long, top: Long, bottom: Long, pulse: Long
    ): String
    external fun weights(): String
    external fun weightFields(
        minutes: Long, grams: Long
    ): String
    external fun weightSave(
        oldMinutes: Long, oldGrams: Long, year: Int, month: Int, day: Int,
        time: String, typed: String
    ): String
    external fun weightRemove(
        minutes: Long, grams: Long
    ): String
    external fun suppliesFields(): String
    external fun suppliesSave(
        sensors: String, sensorsRemind: String,
        strips: String, stripsRemind: String
    ): String
    external fun suppliesReminder(): String
    external fun sensorScreen(suggest: Long): String
    external fun sensorHistory(): String
    external fun sensorHistoryName(): String
    external fun sensorReasons(): String
    external fun sensorSetReason(
        start: Long, choice: Int, typed: String
    ): String
    external fun sensorChoices(): String
    external fun sensorRemoveQuestion(start: Long): String
    external fun sensorRemove(start: Long): String
    external fun sensorQuestion(): String
    external fun sensorWarning(): String
    external fun sensorSave(
        mode: Int, older: Long, year: Int, month: Int, day: Int,
        time: String, serial: String, confirmed: Int
    ): String
    external fun fingerSticks(): String
    external fun fingerFields(minutes: Long, value: Long): String
    external fun fingerRemove(minutes: Long, value: Long): String
    external fun fingerSave(
        year: Int, month: Int, day: Int, time: String,
        typed: String, mmol: Int, oldMinutes: Long, oldValue: Long, sure: Int
    ): String
    external fun labResults(): String
    external fun labFields(day: Long, tenths: Long): String
    external fun labRemove(day: Long, tenths: Long): String
    external fun labSave(
        oldDay: Long, oldTenths: Long, year: Int, month: Int,
        day: Int, typed: String
    ): String
    external fun labWords(day: Long, tenths: Long): String
    /**
     * saveDayReports splits the answer on newlines and keeps only the lines that parse as Long, so
     * blank or other lines are ignored.
     */
    external fun dayReportsDue(): String
    /**
     * The answer's first line must hold a folder and a file name separated by a tab; the report
     * text follows. Without a tab, saveDayReports stops.
     */
    external fun dayReportFile(day: Long): String
    /**
     * Called only after the file was written, so a report that failed to save stays due.
     */
    external fun dayReportSaved(day: Long)
    /**
     * Only called with a count of at least one; with none saved, saveDayReports returns an empty
     * string instead.
     */
    external fun dayReportsWords(done: Int): String
    external fun weeklyDue(): String
    external fun dayStart(): String
    external fun lastSevenDays(): String
    external fun familyStart(): String
    external fun familyMake(
        folder: String, parts: IntArray, format: Int
    ): String
    external fun resourcesPage(): String
    external fun fileSite(): String
    external fun about(version: String): String
    external fun phoneSettings(): String
    external fun textSize(): String
    external fun readFile(path: String, answers: IntArray): String
    external fun phoneSettingsSave(values: IntArray, download: String): String
    external fun restoreList(): String
    external fun restoreDo(name: String): String
    external fun importNow(): String
    external fun importStatus(): String
    external fun meals(doses: Int, range: Int, dates: IntArray, words: String): String
    external fun moreSettings(): String
    external fun settingsSave(
        sensor: Int, email: String, usda: Int, key: String,
        more: IntArray, low: String, high: String, allDay: String
    ): String
    external fun reminders(): String
    external fun reminderFields(index: Int): String
    external fun reminderSave(
        index: Int, words: String, time: String, how: Int, days: String,
        year: Int, month: Int, day: Int, sound: Int, address: String,
        vibrate: Int, alarm: Int, byWeekday: Int, monthDay: String,
        week: Int, weekday: Int
    ): String
    external fun reminderNext(): String
    external fun reminderRemoveQuestion(index: Int): String
    external fun reminderRemove(index: Int): String
    external fun reminderToggle(index: Int): String
    external fun reminderPause(paused: Int): String
    external fun reminderTick(): String
    external fun questions(): String
    external fun questionText(index: Int, answering: Int): String
    external fun questionRemoveQuestion(index: Int): String
    external fun questionRemove(index: Int): String
    external fun questionSave(index: Int, answering: Int, typed: String): String
    external fun dosesReady(): String
    external fun rangeInUnits(low: String, high: String, mmol: Int): String
    external fun syncStatus(): String
    external fun syncChoice(): String
    external fun syncSet(on: Int, model: String): String
    external fun syncSoon()
    external fun syncNow(): String
    external fun syncNowWords(): String
    external fun syncNotice(): String
    external fun syncApprove(key: String, yes: Int): String
    external fun syncFind(): String
    external fun favorites(activities: Int): String
    external fun favoriteSave(activities: Int, old: String, words: String): String
    external fun favoriteRemove(activities: Int, old: String): String
    external fun updateChosen(ask: Int): String
    external fun updateChoice(): String
    external fun updateCheck(have: Int, name: String, startup: Int): String
    external fun updateDownload(folder: String, have: Int): String
    external fun updateSkip(): String
    external fun updateStart(have: Int, name: String, changeLog: String): String
    external fun watchCheck(background: Int): String
    external fun watchDeclined(stamp: Long)
}
