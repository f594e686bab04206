// The kept lists under Add: finger sticks (readings of the finger-stick kind), lab A1C results,
// weights, blood pressures, exercises and questions for the doctor. Each file keeps one a line,
// fields split by tabs; the timed ones are in time order, and shown newest first.
#include <algorithm>
#include <cmath>
#include <cstdio>

#include "core.h"

namespace adt {

using Rows = std::vector<std::vector<std::string>>;

static Rows load(const std::string& file) {
    Rows rows;
    for (const auto& line : lines(readText(file))) rows.push_back(split(line, '\t'));
    return rows;
}

static bool save(const std::string& file, Rows rows, bool timed) {
    if (timed)
        std::stable_sort(rows.begin(), rows.end(), [](const auto& a, const auto& b) {
            return strtoll(a[0].c_str(), nullptr, 10) < strtoll(b[0].c_str(), nullptr, 10);
        });
    std::string text;
    for (const auto& row : rows) {
        for (size_t i = 0; i < row.size(); i++) text += (i ? "\t" : "") + field(row[i]);
        text += "\n";
    }
    return writeText(file, text);
}

static Rows::iterator findRow(Rows& rows, const std::vector<std::string>& key) {
    return std::find_if(rows.begin(), rows.end(),
                        [&](const auto& row) { return std::equal(key.begin(), key.end(), row.begin(), row.end()); });
}

static std::string oneDecimal(double value) {
    char out[32];
    snprintf(out, sizeof out, "%.1f", value);
    return out;
}


static const char* TIME_WORDS = "TIME\nThat time couldn't be read. Type it like 3:45 PM, or 15:45.";

// ---- finger sticks ----

static std::string stickWords(long long minutes, int mgdl) { return glucoseWords(mgdl) + " at " + timeOnDay(minutes); }

std::string fingerSticks() {
    std::string out = "LIST";
    auto all = loadReadings();
    for (auto r = all.rbegin(); r != all.rend(); ++r)
        if (r->kind == "finger stick")
            out += "\n" + std::to_string(r->minutes) + "\t" + std::to_string(r->mgdl) + "\t" + stickWords(r->minutes, r->mgdl);
    return out;
}

std::string fingerFields(long long minutes, long long value) {
    bool asMmol = mmol();
    if (minutes < 0) return whenLines(nowMinutes()) + "\n\n" + (asMmol ? "1" : "0");
    std::string shown = asMmol ? oneDecimal(value / 18.0) : std::to_string(value);
    return whenLines(minutes) + "\n" + shown + "\n" + (asMmol ? "1" : "0");
}

std::string fingerSave(int year, int month, int day, const std::string& time, const std::string& typed, int inMmol,
                       long long oldMinutes, long long oldValue, int sure) {
    long long inDay = parseTime(time);
    if (inDay < 0) return TIME_WORDS;
    double value = typedNumber(typed);
    if (std::isnan(value) || value <= 0) return "VALUE\nType the reading as a number, such as 120, or 6.7 for mmol/L.";
    int mgdl = static_cast<int>(std::lround(inMmol == 1 ? value * 18 : value));
    if (sure != 1) {
        std::string unit = inMmol == 1 ? "mmol/L" : "mg/dL";
        if (inMmol != 1 && value < 30)
            return "ASK\n" + trim(typed) + " mg/dL is unlikely: it looks like a reading in mmol/L. Check the unit. Save it as " +
                   trim(typed) + " mg/dL anyway?";
        if (inMmol == 1 && value > 35)
            return "ASK\n" + trim(typed) + " mmol/L is unlikely: it looks like a reading in mg/dL. Check the unit. Save it as " +
                   trim(typed) + " mmol/L anyway?";
        if (mgdl < 20 || mgdl > 600)
            return "ASK\n" + trim(typed) + " " + unit + " is outside what a meter reads. Save it anyway?";
    }
    long long minutes = dayNumber(year, month, day) * 1440 + inDay;
    auto all = loadReadings();
    auto old = std::find_if(all.begin(), all.end(), [&](const Reading& r) {
        return r.kind == "finger stick" && r.minutes == oldMinutes && r.mgdl == oldValue;
    });
    if (oldMinutes >= 0 && old == all.end()) return "GONE\nThat reading is no longer there, so it can't be changed.";
    bool taken = std::any_of(all.begin(), all.end(), [&](const Reading& r) {
        return r.kind == "finger stick" && r.minutes == minutes && (old == all.end() || &r != &*old);
    });
    if (taken) return "SAME\nYou already have a finger-stick reading at " + timeOnDay(minutes) + ".";
    if (oldMinutes >= 0) {
        backup("readings.txt");
        *old = {minutes, mgdl, "finger stick"};
    } else {
        all.push_back({minutes, mgdl, "finger stick"});
    }
    if (!saveReadings(all)) return "ERROR\nYour readings couldn't be written, so nothing was saved.";
    if (oldMinutes < 0) useSupply("strips left");
    if (oldMinutes < 0) return "ADDED\nAdded the finger-stick reading of " + stickWords(minutes, mgdl) + ".";
    return "CHANGED\n" + std::to_string(minutes) + "\t" + std::to_string(mgdl) + "\nChanged the reading to " +
           stickWords(minutes, mgdl) + ".";
}

std::string fingerRemove(long long minutes, long long value) {
    auto all = loadReadings();
    auto old = std::find_if(all.begin(), all.end(), [&](const Reading& r) {
        return r.kind == "finger stick" && r.minutes == minutes && r.mgdl == value;
    });
    if (old == all.end()) return "That reading is no longer there.";
    backup("readings.txt");
    all.erase(old);
    if (!saveReadings(all)) return "Your readings couldn't be written, so nothing was removed.";
    return "Removed the finger-stick reading of " + stickWords(minutes, static_cast<int>(value)) + ".";
}

// ---- lab A1C results: "day<TAB>tenths of a percent" ----

static const char* LAB = "lab results.txt";

std::string labWords(long long day, long long tenths) {
    return oneDecimal(tenths / 10.0) + " percent on " + dayWords(day);
}

std::string labResults() {
    std::string out = "LIST";
    auto rows = load(LAB);
    for (auto r = rows.rbegin(); r != rows.rend(); ++r)
        if (r->size() >= 2)
            out += "\n" + (*r)[0] + "\t" + (*r)[1] + "\t" + labWords(std::stoll((*r)[0]), std::stoll((*r)[1]));
    return out;
}

std::string labFields(long long day, long long tenths) {
    return dateLines(day < 0 ? nowMinutes() / 1440 : day) + "\n" + (day < 0 ? "" : oneDecimal(tenths / 10.0));
}

std::string labSave(long long oldDay, long long oldTenths, int year, int month, int day, const std::string& typed) {
    double value = typedNumber(typed);
    if (std::isnan(value) || value < 3 || value > 20)
        return "VALUE\nType the A1C as a percent from 3 to 20, such as 7.2.";
    long long when = dayNumber(year, month, day);
    if (when > nowMinutes() / 1440) return "DATE\nThat date is still to come. Choose the day the test was done.";
    long long tenths = std::llround(value * 10);
    auto rows = load(LAB);
    std::vector<std::string> row = {std::to_string(when), std::to_string(tenths)};
    if (oldDay >= 0) {
        auto old = findRow(rows, {std::to_string(oldDay), std::to_string(oldTenths)});
        if (old == rows.end()) return "GONE\nThat result is no longer there, so it can't be changed.";
        *old = row;
    } else {
        rows.push_back(row);
    }
    if (!save(LAB, rows, true)) return "ERROR\nYour lab results couldn't be written, so nothing was saved.";
    return "SAVED\n" + row[0] + "\t" + row[1] + "\nSaved the lab A1C of " + labWords(when, tenths) + ".";
}

std::string labRemove(long long day, long long tenths) {
    auto rows = load(LAB);
    auto old = findRow(rows, {std::to_string(day), std::to_string(tenths)});
    if (old == rows.end()) return "That result is no longer there.";
    rows.erase(old);
    if (!save(LAB, rows, true)) return "Your lab results couldn't be written, so nothing was removed.";
    return "Removed the lab A1C of " + labWords(day, tenths) + ".";
}

// ---- weights: "minutes<TAB>grams"; pounds with mg/dL, kilograms with mmol/L ----

static const char* WEIGHTS = "weights.txt";
static const double GRAMS_A_POUND = 453.59237;

static std::string weightWords(long long grams) {
    return mmol() ? oneDecimal(grams / 1000.0) + " kilograms" : oneDecimal(grams / GRAMS_A_POUND) + " pounds";
}

std::string weights() {
    std::string out = "WEIGHTS";
    auto rows = load(WEIGHTS);
    for (auto r = rows.rbegin(); r != rows.rend(); ++r)
        if (r->size() >= 2)
            out += "\n" + (*r)[0] + "\t" + (*r)[1] + "\t" + weightWords(std::stoll((*r)[1])) + " at " + timeOnDay(std::stoll((*r)[0]));
    return out;
}

std::string weightFields(long long minutes, long long grams) {
    std::string label = mmol() ? "Weight in kilograms:" : "Weight in pounds:";
    if (minutes < 0) return whenLines(nowMinutes()) + "\n\n" + label;
    std::string value = mmol() ? oneDecimal(grams / 1000.0) : oneDecimal(grams / GRAMS_A_POUND);
    return whenLines(minutes) + "\n" + value + "\n" + label;
}

std::string weightSave(long long oldMinutes, long long oldGrams, int year, int month, int day, const std::string& time,
                       const std::string& typed) {
    long long inDay = parseTime(time);
    if (inDay < 0) return TIME_WORDS;
    double value = typedNumber(typed);
    bool kilograms = mmol();
    if (std::isnan(value) || value <= 0 || value > (kilograms ? 700 : 1500))
        return std::string("VALUE\nType your weight in ") + (kilograms ? "kilograms as a number, such as 75.5." : "pounds as a number, such as 165.5.");
    long long grams = std::llround(kilograms ? value * 1000 : value * GRAMS_A_POUND);
    long long minutes = dayNumber(year, month, day) * 1440 + inDay;
    auto rows = load(WEIGHTS);
    std::vector<std::string> row = {std::to_string(minutes), std::to_string(grams)};
    if (oldMinutes >= 0) {
        auto old = findRow(rows, {std::to_string(oldMinutes), std::to_string(oldGrams)});
        if (old == rows.end()) return "GONE\nThat weight is no longer there, so it can't be changed.";
        *old = row;
    } else {
        rows.push_back(row);
    }
    if (!save(WEIGHTS, rows, true)) return "ERROR\nYour weights couldn't be written, so nothing was saved.";
    return "SAVED\n" + row[0] + "\t" + row[1] + "\nSaved the weight of " + weightWords(grams) + " at " + timeOnDay(minutes) + ".";
}

std::string weightRemove(long long minutes, long long grams) {
    auto rows = load(WEIGHTS);
    auto old = findRow(rows, {std::to_string(minutes), std::to_string(grams)});
    if (old == rows.end()) return "That weight is no longer there.";
    rows.erase(old);
    if (!save(WEIGHTS, rows, true)) return "Your weights couldn't be written, so nothing was removed.";
    return "Removed the weight of " + weightWords(grams) + " at " + timeOnDay(minutes) + ".";
}

// ---- blood pressures: "minutes<TAB>top<TAB>bottom<TAB>pulse", pulse 0 when none ----

static const char* PRESSURES = "blood pressures.txt";

static std::string pressureWords(const std::vector<std::string>& row) {
    return row[1] + " over " + row[2] + (row[3] == "0" ? "" : ", pulse " + row[3]) + ", at " + timeOnDay(std::stoll(row[0]));
}

std::string pressures() {
    std::string out = "PRESSURES";
    auto rows = load(PRESSURES);
    for (auto r = rows.rbegin(); r != rows.rend(); ++r)
        if (r->size() >= 4) out += "\n" + (*r)[0] + "\t" + (*r)[1] + "\t" + (*r)[2] + "\t" + (*r)[3] + "\t" + pressureWords(*r);
    return out;
}

std::string pressureFields(long long minutes, long long top, long long bottom, long long pulse) {
    if (minutes < 0) return whenLines(nowMinutes()) + "\n\n\n";
    return whenLines(minutes) + "\n" + std::to_string(top) + "\n" + std::to_string(bottom) + "\n" +
           (pulse > 0 ? std::to_string(pulse) : "");
}

std::string pressureSave(long long oldMinutes, const std::vector<int>& old, int year, int month, int day,
                         const std::string& time, const std::string& top, const std::string& bottom,
                         const std::string& pulse) {
    long long inDay = parseTime(time), high, low, beat = 0;
    if (inDay < 0) return TIME_WORDS;
    if (!wholeNumber(top, high) || high < 50 || high > 300)
        return "TOP\nType the top number (systolic) as a whole number, such as 120.";
    if (!wholeNumber(bottom, low) || low < 20 || low >= high)
        return "BOTTOM\nType the bottom number (diastolic) as a whole number below the top one, such as 80.";
    if (!trim(pulse).empty() && (!wholeNumber(pulse, beat) || beat < 20 || beat > 250))
        return "PULSE\nType your pulse as a whole number of beats a minute, such as 72, or leave it empty.";
    long long minutes = dayNumber(year, month, day) * 1440 + inDay;
    auto rows = load(PRESSURES);
    std::vector<std::string> row = {std::to_string(minutes), std::to_string(high), std::to_string(low), std::to_string(beat)};
    if (oldMinutes >= 0) {
        auto was = findRow(rows, {std::to_string(oldMinutes), std::to_string(old.at(0)), std::to_string(old.at(1)),
                                  std::to_string(old.at(2))});
        if (was == rows.end()) return "GONE\nThat reading is no longer there, so it can't be changed.";
        *was = row;
    } else {
        rows.push_back(row);
    }
    if (!save(PRESSURES, rows, true)) return "ERROR\nYour blood pressures couldn't be written, so nothing was saved.";
    return "SAVED\n" + row[0] + "\t" + row[1] + "\t" + row[2] + "\t" + row[3] + "\nSaved the blood pressure of " +
           pressureWords(row) + ".";
}

std::string pressureRemove(long long minutes, long long top, long long bottom, long long pulse) {
    auto rows = load(PRESSURES);
    auto old = findRow(rows, {std::to_string(minutes), std::to_string(top), std::to_string(bottom), std::to_string(pulse)});
    if (old == rows.end()) return "That reading is no longer there.";
    std::string words = pressureWords(*old);
    rows.erase(old);
    if (!save(PRESSURES, rows, true)) return "Your blood pressures couldn't be written, so nothing was removed.";
    return "Removed the blood pressure of " + words + ".";
}

// ---- exercises: "minutes<TAB>activity<TAB>minutes long", keyed by their place newest first ----

static const char* EXERCISES = "exercises.txt";

static std::string exerciseWords(const std::vector<std::string>& row) {
    return dayWords(std::stoll(row[0]) / 1440) + ", " + timeWords(std::stoll(row[0])) + ": " + row[1] + ", " +
           counted(std::stoll(row[2]), "minute", "minutes");
}

std::string exercises() {
    std::string out = "EXERCISES";
    auto rows = load(EXERCISES);
    for (auto r = rows.rbegin(); r != rows.rend(); ++r) out += "\n" + exerciseWords(*r);
    return out;
}

// The index counts from the newest; the place in the file counts from the oldest.
static long long place(const Rows& rows, int index) { return static_cast<long long>(rows.size()) - 1 - index; }

std::string exerciseFields(int index) {
    auto rows = load(EXERCISES);
    if (index < 0 || index >= static_cast<int>(rows.size())) return whenLines(nowMinutes()) + "\n\n";
    const auto& row = rows[place(rows, index)];
    return whenLines(std::stoll(row[0])) + "\n" + row[1] + "\n" + row[2];
}

std::string exerciseSave(int index, int year, int month, int day, const std::string& time, const std::string& activity,
                         const std::string& minutesLong) {
    long long inDay = parseTime(time), length;
    if (inDay < 0) return TIME_WORDS;
    if (trim(activity).empty()) return "ACTIVITY\nType the activity first, such as brisk walk.";
    if (!wholeNumber(minutesLong, length) || length < 1 || length > 1440)
        return "MINUTES\nType how long it lasted as a whole number of minutes, such as 30.";
    auto rows = load(EXERCISES);
    long long minutes = dayNumber(year, month, day) * 1440 + inDay;
    std::vector<std::string> row = {std::to_string(minutes), trim(activity), std::to_string(length)};
    if (index >= 0 && index < static_cast<int>(rows.size())) rows[place(rows, index)] = row;
    else rows.push_back(row);
    if (!save(EXERCISES, rows, true)) return "ERROR\nYour exercises couldn't be written, so nothing was saved.";
    // The saved one's place among the newest first; the last of equal times is shown first.
    rows = load(EXERCISES);
    long long at = 0;
    for (long long i = static_cast<long long>(rows.size()) - 1; i >= 0; i--, at++)
        if (rows[i] == row) break;
    return "SAVED\n" + std::to_string(at) + "\nSaved the exercise: " + exerciseWords(row) + ".";
}

std::string exerciseRemove(int index) {
    auto rows = load(EXERCISES);
    if (index < 0 || index >= static_cast<int>(rows.size())) return "That exercise is no longer there.";
    std::string words = exerciseWords(rows[place(rows, index)]);
    rows.erase(rows.begin() + place(rows, index));
    if (!save(EXERCISES, rows, true)) return "Your exercises couldn't be written, so nothing was removed.";
    return "Removed the exercise " + words + ".";
}

// ---- questions for the doctor: "question<TAB>answer<TAB>day asked" (empty until asked) ----

static const char* QUESTIONS = "questions.txt";

static std::string flat(std::string text) {
    std::replace(text.begin(), text.end(), '\n', ' ');
    return text;
}

std::string questions() {
    std::string out = "QUESTIONS";
    for (auto row : load(QUESTIONS)) {
        row.resize(3);
        out += "\n" + flat(unfield(row[0]));
        if (!row[2].empty())
            out += " Asked on " + dayWords(std::stoll(row[2])) +
                   (row[1].empty() ? "." : ". Answer: " + flat(unfield(row[1])));
    }
    return out;
}

std::string questionText(int index, int answering) {
    auto rows = load(QUESTIONS);
    if (index < 0 || index >= static_cast<int>(rows.size())) return "";
    rows[index].resize(3);
    return unfield(rows[index][answering == 1 ? 1 : 0]);
}

std::string questionSave(int index, int answering, const std::string& typed) {
    auto rows = load(QUESTIONS);
    for (auto& row : rows) {
        row.resize(3);
        for (auto& f : row) f = unfield(f);
    }
    std::string text = trim(typed);
    bool known = index >= 0 && index < static_cast<int>(rows.size());
    if ((index >= 0 || answering == 1) && !known) return "GONE\nThat question is no longer there.";
    std::string said;
    if (answering == 1) {
        rows[index][1] = text;
        rows[index][2] = std::to_string(nowMinutes() / 1440);
        said = "Marked the question as asked today.";
    } else {
        if (text.empty()) return "EMPTY\nType your question first.";
        if (known) rows[index][0] = text;
        else rows.push_back({text, "", ""}), index = static_cast<int>(rows.size()) - 1;
        said = "Saved your question.";
    }
    if (!save(QUESTIONS, rows, false)) return "ERROR\nYour questions couldn't be written, so nothing was saved.";
    return "SAVED\n" + std::to_string(index) + "\n" + said;
}

std::string questionRemoveQuestion(int index) {
    auto rows = load(QUESTIONS);
    if (index < 0 || index >= static_cast<int>(rows.size())) return "Remove this question?";
    return "Remove the question \"" + flat(unfield(rows[index][0])) + "\"?";
}

std::string questionRemove(int index) {
    auto rows = load(QUESTIONS);
    if (index < 0 || index >= static_cast<int>(rows.size())) return "That question is no longer there.";
    rows.erase(rows.begin() + index);
    if (!save(QUESTIONS, rows, false)) return "Your questions couldn't be written, so nothing was removed.";
    return "Removed the question.";
}

}  // namespace adt
