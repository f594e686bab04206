// Reports worked out from the kept readings (automatic, scan and finger-stick), in the unit and
// target range from Settings, one paragraph a line.
#include <algorithm>
#include <cmath>
#include <cstdio>
#include <functional>

#include "core.h"

namespace adt {

static const char* NO_READINGS = "You have no readings yet. Choose Import data, under File, to bring in your sensor's readings.";

static long long lowEnd() { return std::stoll(setting("low", "70")); }
static long long highEnd() { return std::stoll(setting("high", "180")); }
static long long thisDay() { return nowMinutes() / 1440; }

// The readings from minute [from] up to, not including, [to].
std::vector<Reading> between(const std::vector<Reading>& all, long long from, long long to) {
    std::vector<Reading> some;
    for (const auto& r : all)
        if (r.minutes >= from && r.minutes < to) some.push_back(r);
    return some;
}

static std::vector<Reading> lastDays(const std::vector<Reading>& all, int days) {
    return between(all, (thisDay() - days + 1) * 1440, (thisDay() + 1) * 1440);
}

static std::string percent(long long part, long long whole) {
    return std::to_string(whole == 0 ? 0 : std::llround(100.0 * part / whole)) + " percent";
}

static long long average(const std::vector<Reading>& some) {
    double sum = 0;
    for (const auto& r : some) sum += r.mgdl;
    return std::llround(sum / some.size());
}

static std::string gmi(long long averageMgdl) {
    char out[16];
    snprintf(out, sizeof out, "%.1f", 3.31 + 0.02392 * averageMgdl);
    return out;
}

static std::string rangeWords() { return glucoseWords(lowEnd()) + " to " + glucoseWords(highEnd()); }

// "below range: 3 percent; in range: 80 percent; above range: 17 percent", with the goal when asked.
static std::string rangeShares(const std::vector<Reading>& some, bool goal) {
    long long below = 0, above = 0;
    for (const auto& r : some) below += r.mgdl < lowEnd(), above += r.mgdl > highEnd();
    long long n = static_cast<long long>(some.size());
    return "Time below range: " + percent(below, n) + ". Time in range, " + rangeWords() + ": " +
           percent(n - below - above, n) +
           (goal ? ", and your goal is " + setting("time in range goal", "70") + " percent" : "") +
           ". Time above range: " + percent(above, n) + ".";
}

static const Reading* extreme(const std::vector<Reading>& some, bool highest) {
    const Reading* found = &some.front();
    for (const auto& r : some)
        if (highest ? r.mgdl > found->mgdl : r.mgdl < found->mgdl) found = &r;
    return found;
}

// Spells out of range: from the first reading past the line (the target range's, unless given)
// until the first one back, or the last one past it; only those that last 15 minutes or more count.
std::vector<Spell> spells(const std::vector<Reading>& some, bool low, long long line) {
    std::vector<Spell> found;
    if (line < 0) line = low ? lowEnd() : highEnd();
    std::function<bool(int)> past = [&](int mgdl) { return low ? mgdl < line : mgdl > line; };
    for (size_t i = 0; i < some.size();) {
        if (!past(some[i].mgdl)) { i++; continue; }
        Spell s{some[i].minutes, some[i].minutes, some[i].mgdl};
        size_t j = i;
        while (j < some.size() && past(some[j].mgdl)) {
            s.to = some[j].minutes;
            s.furthest = low ? std::min(s.furthest, some[j].mgdl) : std::max(s.furthest, some[j].mgdl);
            j++;
        }
        if (j < some.size()) s.to = some[j].minutes;
        if (s.to - s.from >= 15) found.push_back(s);
        i = j;
    }
    return found;
}

static std::string lasted(long long minutes) {
    if (minutes < 60) return counted(minutes, "minute", "minutes");
    return counted(minutes / 60, "hour", "hours") + (minutes % 60 ? " and " + counted(minutes % 60, "minute", "minutes") : "");
}

// A day's figures, as in Today's readings.
static std::string figures(const std::vector<Reading>& some) {
    const Reading* high = extreme(some, true);
    const Reading* low = extreme(some, false);
    return "Readings: " + number(static_cast<long long>(some.size())) + ".\n" +
           "Latest: " + glucoseWords(some.back().mgdl) + " at " + timeWords(some.back().minutes) + ".\n" +
           "Average: " + glucoseWords(average(some)) + ".\n" +
           "Highest: " + glucoseWords(high->mgdl) + " at " + timeWords(high->minutes) + ".\n" +
           "Lowest: " + glucoseWords(low->mgdl) + " at " + timeWords(low->minutes) + ".\n" + rangeShares(some, true) + "\n";
}

static std::string readingWords(const Reading& r) {
    return timeWords(r.minutes) + ": " + glucoseWords(r.mgdl) + (r.kind == "automatic" ? "" : ", " + r.kind);
}

std::string summary(int which) {
    auto all = loadReadings();
    if (all.empty()) return NO_READINGS;
    if (which == 1) {  // week highs and lows, newest day first
        std::string out;
        for (long long day = thisDay(); day > thisDay() - 7; day--) {
            auto some = between(all, day * 1440, (day + 1) * 1440);
            out += dayWords(day) + ": ";
            if (some.empty()) { out += "no readings.\n"; continue; }
            const Reading* high = extreme(some, true);
            const Reading* low = extreme(some, false);
            out += "highest " + glucoseWords(high->mgdl) + " at " + timeWords(high->minutes) + ", lowest " +
                   glucoseWords(low->mgdl) + " at " + timeWords(low->minutes) + ".\n";
        }
        return out;
    }
    if (which == 2) return weekly(all);
    const Reading& last = all.back();
    long long ago = nowMinutes() - last.minutes;
    std::string where = last.mgdl < lowEnd() ? "below" : last.mgdl > highEnd() ? "above" : "in";
    return "Your latest reading is " + glucoseWords(last.mgdl) + (last.kind == "automatic" ? "" : ", a " + last.kind) +
           ", at " + timeOnDay(last.minutes) + (ago >= 0 ? ", " + (ago < 1440 ? lasted(ago) : counted(ago / 1440, "day", "days")) + " ago" : "") +
           ".\nIt is " + where + " your target range, " + rangeWords() + ".";
}

std::string today() {
    auto some = between(loadReadings(), thisDay() * 1440, (thisDay() + 1) * 1440);
    if (some.empty()) return "You have no readings for today, " + dayWords(thisDay()) + ".";
    std::string out = "Today, " + dayWords(thisDay()) + ".\n" + figures(some) + "Readings, newest first:\n";
    for (auto r = some.rbegin(); r != some.rend(); ++r) out += readingWords(*r) + "\n";
    return out;
}

static std::string dayReport(long long day) {
    auto some = between(loadReadings(), day * 1440, (day + 1) * 1440);
    std::string out = "Day report for " + dayWords(day) + ".\n";
    out += some.empty() ? "There are no readings for that day.\n" : figures(some);
    std::vector<Entry> log;
    loadLog(log);
    std::vector<std::pair<long long, std::string>> shown;
    for (const auto& r : some) shown.push_back({r.minutes, readingWords(r)});
    for (const auto& e : log)
        if (e.minutes / 1440 == day) shown.push_back({e.minutes, timeWords(e.minutes) + ", log entry: " + oneLine(e.words)});
    std::stable_sort(shown.begin(), shown.end(), [](const auto& a, const auto& b) { return a.first < b.first; });
    if (!shown.empty()) out += "Readings and log entries, in time order:\n";
    for (const auto& s : shown) out += s.second + "\n";
    return out;
}

std::string day(int year, int month, int dayOfMonth) { return dayReport(dayNumber(year, month, dayOfMonth)); }

std::string dayStart() { return dateLines(thisDay()); }

static std::string dayFileName(long long day) { return "Day report " + fileDate(day); }

std::string dayName(int year, int month, int dayOfMonth) { return dayFileName(dayNumber(year, month, dayOfMonth)); }

// Whole days before today, within the last 7, that have readings and no saved report.
std::string dayReportsDue() {
    if (setting("day reports", "0") != "1") return "";
    auto all = loadReadings();
    auto saved = lines(readText("saved day reports.txt"));
    std::string out;
    for (long long day = thisDay() - 7; day < thisDay(); day++)
        if (!between(all, day * 1440, (day + 1) * 1440).empty() &&
            std::find(saved.begin(), saved.end(), std::to_string(day)) == saved.end())
            out += std::to_string(day) + "\n";
    return out;
}

std::string dayReportFile(long long day) { return "Day reports\t" + dayFileName(day) + ".txt\n" + dayReport(day); }

void dayReportSaved(long long day) { appendText("saved day reports.txt", std::to_string(day) + "\n"); }

std::string dayReportsWords(int done) {
    return "Saved " + counted(done, "day report", "day reports") +
           " in your Download folder, in the folder Accessible Diabetes Tracker, Day reports.";
}

// ---- last night ----

std::string nightStart() {
    return dayStart() + "\n" + setting("night begins", "10:00 PM") + "\n" + setting("night ends", "7:00 AM");
}

std::string night(int year, int month, int dayOfMonth, const std::string& begins, const std::string& ends) {
    long long from = parseTime(begins), to = parseTime(ends);
    if (from < 0) return "FIX\nbegins\nThe time the night begins couldn't be read. Type it like 10:00 PM.";
    if (to < 0) return "FIX\nends\nThe time the night ends couldn't be read. Type it like 7:00 AM.";
    setSetting("night begins", timeWords(from));
    setSetting("night ends", timeWords(to));
    long long morning = dayNumber(year, month, dayOfMonth);
    // A night that begins later on the clock than it ends began the evening before.
    long long start = (from > to ? morning - 1 : morning) * 1440 + from, end = morning * 1440 + to;
    auto some = between(loadReadings(), start, end + 1);
    std::string out = "NIGHT\nThe night from " + timeOnDay(start) + " to " + timeOnDay(end) + ".\n";
    if (some.empty()) return out + "There are no readings for that night.";
    const Reading* low = extreme(some, false);
    const Reading* high = extreme(some, true);
    out += "Lowest: " + glucoseWords(low->mgdl) + " at " + timeWords(low->minutes) + ".\nHighest: " +
           glucoseWords(high->mgdl) + " at " + timeWords(high->minutes) + ".\nAverage: " + glucoseWords(average(some)) + ".\n";
    long long below = 0;
    for (const auto& r : some) below += r.mgdl < lowEnd();
    out += "Time below range: " + percent(below, static_cast<long long>(some.size())) + ".\n";
    auto lows = spells(some, true);
    if (lows.empty()) out += "There were no lows.\n";
    for (const auto& s : lows)
        out += "A low began at " + timeWords(s.from) + " and lasted " + lasted(s.to - s.from) + ", down to " +
               glucoseWords(s.furthest) + ".\n";
    return out;
}

// ---- week highs and lows: finding readings ----

std::string findDefaults() {
    return inUnit(highEnd(), mmol()) + "\n" + inUnit(lowEnd(), mmol());
}

std::string find(const std::string& typed, int higher) {
    double value = typedNumber(typed);
    if (std::isnan(value) || value <= 0) return "FIX\nType a number, such as " + split(findDefaults(), '\n')[0] + ".";
    long long line = std::llround(mmol() ? value * 18 : value);
    auto some = lastDays(loadReadings(), 7);
    std::string out, side = higher == 1 ? "at or above " : "at or below ";
    long long n = 0;
    for (auto r = some.rbegin(); r != some.rend(); ++r)
        if (higher == 1 ? r->mgdl >= line : r->mgdl <= line)
            out += dayWords(r->minutes / 1440) + ", " + readingWords(*r) + "\n", n++;
    if (n == 0) return "NONE\nNo readings in the last 7 days were " + side + glucoseWords(line) + ".";
    return "FOUND\n" + counted(n, "reading", "readings") + " in the last 7 days " + (n == 1 ? "was " : "were ") + side +
           glucoseWords(line) + ", newest first:\n" + out;
}

// ---- compare, patterns, estimated A1C, weekly summary ----

static std::string span(long long fromDay, long long toDay) { return dayWords(fromDay) + " to " + dayWords(toDay); }

// A span's figures: the average, time below, in and above range, the lows and the GMI.
static std::string spanFigures(const std::vector<Reading>& all, long long fromDay, long long toDay) {
    auto some = between(all, fromDay * 1440, (toDay + 1) * 1440);
    std::string out = "From " + span(fromDay, toDay) + ":\n";
    if (some.empty()) return out + "There are no readings in these days.\n";
    return out + "Average: " + glucoseWords(average(some)) + ".\n" + rangeShares(some, false) + "\nLows: " +
           number(static_cast<long long>(spells(some, true).size())) + ".\nEstimated A1C (GMI): " + gmi(average(some)) +
           " percent.\n";
}

static std::string changeWords(const std::vector<Reading>& now, const std::vector<Reading>& before) {
    if (now.empty() || before.empty()) return "";
    auto inRange = [](const std::vector<Reading>& some) {
        long long in = 0;
        for (const auto& r : some) in += r.mgdl >= lowEnd() && r.mgdl <= highEnd();
        return std::llround(100.0 * in / some.size());
    };
    long long move = average(now) - average(before), points = inRange(now) - inRange(before);
    std::string unit = mmol() ? " mmol/L" : " mg/dL";
    std::string by = inUnit(std::abs(move), mmol());
    return "What changed: the average went " + std::string(move == 0 ? "unchanged" : move > 0 ? "up by " + by + unit : "down by " + by + unit) +
           ", and time in range went " + (points == 0 ? "unchanged" : (points > 0 ? "up by " : "down by ") +
           counted(std::abs(points), "percentage point", "percentage points")) + ".\n";
}

std::string compareStart() {
    long long days[] = {thisDay() - 6, thisDay(), thisDay() - 13, thisDay() - 7};
    std::string out;
    for (long long day : days) out += (out.empty() ? "" : "\n") + dateLines(day);
    return out;
}

std::string compare(int choice, const std::vector<int>& dates) {
    long long from, to, earlierFrom, earlierTo;
    if (choice >= 0 && choice <= 2) {
        int n = choice == 0 ? 7 : choice == 1 ? 14 : 30;
        to = thisDay(), from = to - n + 1, earlierTo = from - 1, earlierFrom = earlierTo - n + 1;
    } else {
        if (dates.size() < 12) return "Choose the four dates first.";
        from = dayNumber(dates[0], dates[1], dates[2]), to = dayNumber(dates[3], dates[4], dates[5]);
        earlierFrom = dayNumber(dates[6], dates[7], dates[8]), earlierTo = dayNumber(dates[9], dates[10], dates[11]);
        if (from > to || earlierFrom > earlierTo)
            return "A From date is after its To date. Choose the dates again, each From on or before its To.";
    }
    auto all = loadReadings();
    return spanFigures(all, from, to) + spanFigures(all, earlierFrom, earlierTo) +
           changeWords(between(all, from * 1440, (to + 1) * 1440), between(all, earlierFrom * 1440, (earlierTo + 1) * 1440));
}

std::string patterns(int days) {
    auto some = lastDays(loadReadings(), days);
    if (some.empty()) return "There are no readings in the last " + std::to_string(days) + " days.";
    const char* parts[] = {"Overnight, 12 AM to 6 AM", "Morning, 6 AM to 12 PM", "Afternoon, 12 PM to 6 PM", "Evening, 6 PM to 12 AM"};
    const char* names[] = {"overnight", "the morning", "the afternoon", "the evening"};
    long long lows[4] = {}, highs[4] = {};
    for (const auto& s : spells(some, true)) lows[s.from % 1440 / 360]++;
    for (const auto& s : spells(some, false)) highs[s.from % 1440 / 360]++;
    std::string out = "Over the last " + std::to_string(days) + " days:\n";
    for (int p = 0; p < 4; p++) {
        std::vector<Reading> part;
        for (const auto& r : some)
            if (r.minutes % 1440 / 360 == p) part.push_back(r);
        if (part.empty()) { out += std::string(parts[p]) + ": no readings.\n"; continue; }
        long long in = 0;
        for (const auto& r : part) in += r.mgdl >= lowEnd() && r.mgdl <= highEnd();
        out += std::string(parts[p]) + ": average " + glucoseWords(average(part)) + ", lowest " +
               glucoseWords(extreme(part, false)->mgdl) + ", highest " + glucoseWords(extreme(part, true)->mgdl) + ", " +
               percent(in, static_cast<long long>(part.size())) + " in range.\n";
    }
    int mostLows = static_cast<int>(std::max_element(lows, lows + 4) - lows);
    int mostHighs = static_cast<int>(std::max_element(highs, highs + 4) - highs);
    out += lows[mostLows] == 0 ? "There were no lows.\n"
                               : "Most lows: " + std::string(names[mostLows]) + ", with " + number(lows[mostLows]) + ".\n";
    out += highs[mostHighs] == 0 ? "There were no highs.\n"
                                 : "Most highs: " + std::string(names[mostHighs]) + ", with " + number(highs[mostHighs]) + ".\n";
    return out;
}

std::string a1cWarning() {
    return "Please read\nThe estimated A1C, also called the glucose management indicator or GMI, is worked out from "
           "the average of your readings. It is not a lab result: it can differ from your lab A1C by a percent or "
           "more, and it depends on how many days have readings.\nDon't change your treatment because of it. Talk "
           "with your doctor about your lab A1C.";
}

std::string a1c() {
    auto all = loadReadings();
    std::string out;
    for (int days : {14, 30, 90}) {
        auto some = lastDays(all, days);
        if (some.empty()) { out += "There are no readings in the last " + std::to_string(days) + " days.\n"; continue; }
        long long withReadings = 1;
        for (size_t i = 1; i < some.size(); i++) withReadings += some[i].minutes / 1440 != some[i - 1].minutes / 1440;
        out += "Over the last " + std::to_string(days) + " days, with readings on " + counted(withReadings, "day", "days") +
               ": estimated A1C " + gmi(average(some)) + " percent, from an average of " + glucoseWords(average(some)) + ".\n";
    }
    auto lab = lines(readText("lab results.txt"));
    if (!lab.empty()) {
        auto f = split(lab.back(), '\t');
        out += "Your latest lab A1C result is " + labWords(std::stoll(f[0]), std::stoll(f[1])) + ".\n";
    }
    return out;
}

std::string weekly(const std::vector<Reading>& all) {
    long long to = thisDay(), from = to - 6;
    auto week = between(all, from * 1440, (to + 1) * 1440);
    auto before = between(all, (from - 7) * 1440, from * 1440);
    std::string out = "Weekly summary, " + span(from, to) + ".\n";
    if (week.empty()) return out + "There are no readings in these 7 days.";
    return out + "Average: " + glucoseWords(average(week)) + ".\nEstimated A1C (GMI): " + gmi(average(week)) + " percent.\n" +
           rangeShares(week, true) + "\nLows: " + number(static_cast<long long>(spells(week, true).size())) + ".\n" +
           (before.empty() ? "There are no readings in the week before to compare with.\n" : changeWords(week, before));
}

// "1" at most once in 7 days, when the last 7 days have readings; the day it says so is kept.
std::string weeklyDue() {
    long long said;
    if (wholeNumber(setting("weekly summary day"), said) && thisDay() - said < 7) return "0";
    if (lastDays(loadReadings(), 7).empty()) return "0";
    setSetting("weekly summary day", std::to_string(thisDay()));
    return "1";
}

}  // namespace adt
