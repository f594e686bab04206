// Sensors: the kinds the app knows, each with its wear time; the starts the user records
// (data/sensors.txt, "minutes<TAB>serial") and those found in the readings; why one was changed
// early (data/sensor reasons.txt, "start<TAB>reason<TAB>note"); and the supplies left.
#include <algorithm>

#include "core.h"

namespace adt {

struct SensorKind {
    const char* name;
    int wearMinutes;
};

// Index 0 is no sensor; the index is what the "sensor" setting keeps.
static const SensorKind KINDS[] = {
    {"No sensor (finger sticks only)", 0},
    {"Dexcom G6", 10 * 1440},
    {"Dexcom G7", 10 * 1440 + 720},
    {"FreeStyle Libre 2", 14 * 1440},
    {"FreeStyle Libre 3", 14 * 1440},
};
static const int KIND_COUNT = sizeof KINDS / sizeof KINDS[0];

static int chosenSensor() {
    long long chosen;
    if (!wholeNumber(setting("sensor", "0"), chosen) || chosen >= KIND_COUNT) return 0;
    return static_cast<int>(chosen);
}

static std::string wearWords(int minutes) {
    int days = minutes / 1440, hours = minutes % 1440 / 60;
    return std::to_string(days) + (hours == 12 ? " and a half" : "") + " days";
}

// The chosen index, then one line a sensor.
std::string sensorChoices() {
    std::string out = std::to_string(chosenSensor());
    for (int i = 0; i < KIND_COUNT; i++)
        out += std::string("\n") + KINDS[i].name +
               (KINDS[i].wearMinutes ? ", worn " + wearWords(KINDS[i].wearMinutes) : "");
    return out;
}

std::string noSensorNote() {
    if (chosenSensor() != 0) return "";
    return "Choose your sensor in Settings first, under Tools. Then Sensor days left can tell you "
           "when your sensor ends.";
}

}  // namespace adt


namespace adt {

static const char* SENSORS = "sensors.txt";
static const char* REASONS = "sensor reasons.txt";
static const char* REASON_WORDS[] = {"It fell off or came loose", "It stopped working or showed an error",
                                     "Its readings were wrong", "It bothered my skin", "Something else"};

struct Start {
    long long minutes;
    std::string serial;
    bool recorded;  // false for one found in the readings
};

static int wear() { return KINDS[chosenSensor()].wearMinutes; }

static std::vector<Start> recordedStarts() {
    std::vector<Start> all;
    for (const auto& line : lines(readText(SENSORS))) {
        auto f = split(line, '\t');
        long long minutes;
        if (wholeNumber(f[0], minutes)) all.push_back({minutes, f.size() > 1 ? f[1] : "", true});
    }
    return all;
}

static void saveStarts(std::vector<Start> all) {
    std::sort(all.begin(), all.end(), [](const Start& a, const Start& b) { return a.minutes < b.minutes; });
    std::string text;
    for (const auto& s : all) text += std::to_string(s.minutes) + "\t" + field(s.serial) + "\n";
    writeText(SENSORS, text);
}

// Every sensor, oldest first: the recorded starts, and those found in the automatic readings (a
// gap of 30 minutes or more, then readings again, once the sensor before had nearly used its wear
// time) that aren't within 12 hours of a recorded one.
static std::vector<Start> allStarts() {
    auto recorded = recordedStarts();
    std::vector<Start> all = recorded;
    long long previous = -1;
    long long last = -1;
    for (const auto& r : loadReadings()) {
        if (r.kind != "automatic") continue;
        for (const auto& s : recorded)
            if (s.minutes <= r.minutes && s.minutes > previous) previous = s.minutes;
        if (previous < 0) previous = r.minutes;
        if (last >= 0 && r.minutes - last >= 30 && r.minutes - previous >= wear() - 1440) {
            bool near = std::any_of(recorded.begin(), recorded.end(),
                                    [&](const Start& s) { return std::llabs(s.minutes - r.minutes) < 720; });
            if (!near) all.push_back({r.minutes, "", false});
            previous = r.minutes;
        }
        last = r.minutes;
    }
    std::sort(all.begin(), all.end(), [](const Start& a, const Start& b) { return a.minutes < b.minutes; });
    return all;
}

static std::string at(long long minutes) { return dayWords(minutes / 1440) + " at " + timeWords(minutes); }

// In days and hours, to the nearest hour.
static std::string span(long long minutes) {
    minutes += 30;
    long long days = minutes / 1440, hours = minutes % 1440 / 60;
    if (days == 0) return counted(hours, "hour", "hours");
    return counted(days, "day", "days") + (hours ? " and " + counted(hours, "hour", "hours") : "");
}

static std::string fields(long long minutes) {
    int y, m, d;
    dateOf(minutes / 1440, y, m, d);
    return std::to_string(minutes) + "\t" + std::to_string(y) + "\t" + std::to_string(m) + "\t" + std::to_string(d) + "\t" +
           timeWords(minutes);
}

// The sensor on now: the newest one, while its wear time lasts.
static const Start* onNow(const std::vector<Start>& all) {
    if (all.empty() || nowMinutes() >= all.back().minutes + wear()) return nullptr;
    return &all.back();
}

static std::string daysLeft(const std::vector<Start>& all) {
    if (all.empty()) return "No sensor is recorded yet. Choose New sensor to record the one you're wearing.";
    const Start& last = all.back();
    long long ends = last.minutes + wear();
    if (nowMinutes() >= ends)
        return "Your last sensor, put on " + at(last.minutes) + ", ended on " + at(ends) +
               ". Choose New sensor to record the one you're wearing.";
    return "Your sensor was put on " + at(last.minutes) + ".\nIt has " + span(ends - nowMinutes()) +
           " left, and ends on " + at(ends) + ".";
}

std::string sensorScreen(long long suggest) {
    auto all = allStarts();
    const Start* current = onNow(all);
    std::string out = std::string(all.empty() ? "0" : "1") + "\n" + (current && suggest < 0 ? "1" : "0") + "\n" +
                      (current ? fields(current->minutes) + "\t" + current->serial : "") + "\n" +
                      fields(suggest >= 0 ? suggest : nowMinutes());
    for (auto s = all.rbegin(); s != all.rend(); ++s) {
        if (&*s == current) continue;
        out += std::string("\n") + (s->recorded ? "E" : "F") + "\t" + fields(s->minutes) + "\t" + s->serial + "\tPut on " +
               at(s->minutes) + (s->serial.empty() ? "" : ", serial " + s->serial) + (s->recorded ? "" : ", found in your readings");
    }
    return out + "\nTEXT\n" + daysLeft(all);
}

static long long countOf(const std::string& name) {
    long long n;
    return wholeNumber(setting(name), n) ? n : -1;
}

// One off a supply that is counted.
void useSupply(const std::string& name) {
    long long n = countOf(name);
    if (n > 0) setSetting(name, std::to_string(n - 1));
}

// The questions owed for sensors changed before their wear time was up, each asked once.
static std::string earlyQuestions() {
    auto all = allStarts();
    auto asked = lines(readText(REASONS));
    std::string out;
    for (size_t i = 0; i + 1 < all.size(); i++) {
        long long worn = all[i + 1].minutes - all[i].minutes, start = all[i].minutes;
        bool known = std::any_of(asked.begin(), asked.end(), [&](const std::string& l) { return split(l, '\t')[0] == std::to_string(start); });
        if (worn >= wear() - 720 || known) continue;
        appendText(REASONS, std::to_string(start) + "\t\t\n");
        out += "\n" + std::to_string(start) + "\tYour sensor put on " + at(start) + " was changed after " + span(worn) +
               ", before its " + wearWords(wear()) + " were up.";
    }
    return out;
}

std::string sensorSave(int mode, long long older, int year, int month, int day, const std::string& time,
                       const std::string& serial, int confirmed) {
    long long inDay = parseTime(time);
    if (inDay < 0) return "FIX\ntime\nThat time couldn't be read.\x1eType it like 8:00 AM, or 20:00.";
    long long minutes = dayNumber(year, month, day) * 1440 + inDay;
    auto all = allStarts();
    const Start* current = onNow(all);
    auto recorded = recordedStarts();
    // Which recorded start this save changes, if any.
    long long changing = mode == 2 ? older : mode == 0 && current && current->recorded ? current->minutes : -1;
    for (const auto& s : recorded)
        if (s.minutes == minutes && s.minutes != changing)
            return "FIX\ndate\nYou already have a sensor put on " + at(minutes) + ".\x1e" "Choose another date or time.";
    if (confirmed != 1 && minutes > nowMinutes())
        return "ASK\nThat date and time, " + at(minutes) + ", is still to come. Save it anyway?";
    if (confirmed != 1 && mode != 2 && minutes + wear() <= nowMinutes())
        return "ASK\nA sensor put on " + at(minutes) + " would already have ended, on " + at(minutes + wear()) +
               ".\x1eSave it anyway?";
    auto was = std::find_if(recorded.begin(), recorded.end(), [&](const Start& s) { return s.minutes == changing; });
    if (changing >= 0 && was == recorded.end()) return "FIX\ndate\nThat sensor is no longer recorded.";
    if (was != recorded.end()) *was = {minutes, trim(serial), true};
    else recorded.push_back({minutes, trim(serial), true});
    saveStarts(recorded);
    if (mode == 1) useSupply("sensors left");
    return "SAVED\n" + std::to_string(minutes) + "\nSaved the sensor put on " + at(minutes) + "." + earlyQuestions();
}

std::string sensorReasons() {
    std::string out;
    for (auto reason : REASON_WORDS) out += (out.empty() ? "" : "\n") + std::string(reason);
    return out;
}

std::string sensorSetReason(long long start, int choice, const std::string& typed) {
    std::string kept;
    for (const auto& line : lines(readText(REASONS)))
        if (split(line, '\t')[0] != std::to_string(start)) kept += line + "\n";
    writeText(REASONS, kept + std::to_string(start) + "\t" + std::to_string(choice) + "\t" + field(trim(typed)) + "\n");
    return "";
}

std::string sensorRemoveQuestion(long long start) { return "Remove the sensor put on " + at(start) + "?"; }

std::string sensorRemove(long long start) {
    auto recorded = recordedStarts();
    auto was = std::find_if(recorded.begin(), recorded.end(), [&](const Start& s) { return s.minutes == start; });
    if (was == recorded.end()) return "ERROR\nThat sensor is no longer recorded, or was found in your readings, so it can't be removed.";
    recorded.erase(was);
    saveStarts(recorded);
    return "SAVED\nRemoved the sensor put on " + at(start) + ".";
}

std::string sensorHistory() {
    auto all = allStarts();
    if (all.empty()) return "No sensors are recorded or found in your readings yet.";
    auto reasons = lines(readText(REASONS));
    std::string out;
    for (size_t i = 0; i < all.size(); i++) {
        long long start = all[i].minutes, ended = i + 1 < all.size() ? all[i + 1].minutes : std::min(start + wear(), nowMinutes());
        bool still = i + 1 == all.size() && nowMinutes() < start + wear();
        out += "Put on " + at(start) + (all[i].recorded ? "" : ", found in your readings") + "; " +
               (still ? "still on" : "ended " + at(ended)) + "; worn " + span(ended - start) + " of its " + wearWords(wear()) + ".";
        for (const auto& line : reasons) {
            auto f = split(line, '\t');
            long long choice;
            if (f.size() >= 3 && f[0] == std::to_string(start) && wholeNumber(f[1], choice) && choice < 5)
                out += " Changed early: " + std::string(choice == 4 && !f[2].empty() ? unfield(f[2]) : REASON_WORDS[choice]) + ".";
        }
        out += (all[i].serial.empty() ? "" : " Serial " + all[i].serial + ".") + "\n";
    }
    return out;
}

std::string sensorHistoryName() { return "Sensor history " + fileDate(nowMinutes() / 1440); }

std::string sensorWarning() {
    if (chosenSensor() == 0) return "";
    auto all = allStarts();
    if (all.empty()) return "";
    long long ends = all.back().minutes + wear(), left = ends - nowMinutes();
    if (left <= 0) return "Your sensor ended on " + at(ends) + ". Record your new sensor in Sensor days left, under Tools.";
    if (left < 1440) return "Your sensor ends in " + span(left) + ", on " + at(ends) + ".";
    return "";
}

// The newest start found in the readings after the last recorded one, asked about once.
std::string sensorQuestion() {
    if (chosenSensor() == 0) return "";
    auto recorded = recordedStarts();
    long long lastRecorded = recorded.empty() ? -1 : recorded.back().minutes;
    auto asked = lines(readText("sensor questions asked.txt"));
    auto all = allStarts();
    for (auto s = all.rbegin(); s != all.rend() && s->minutes > lastRecorded; ++s) {
        if (s->recorded || std::find(asked.begin(), asked.end(), std::to_string(s->minutes)) != asked.end()) continue;
        appendText("sensor questions asked.txt", std::to_string(s->minutes) + "\n");
        return std::to_string(s->minutes) + "\nYour readings show a new sensor starting around " + at(s->minutes) +
               ". Record it in Sensor days left?";
    }
    return "";
}

// ---- supplies ----

static const char* SUPPLIES[] = {"sensors left", "sensors remind", "strips left", "strips remind"};

std::string suppliesFields() {
    std::string out;
    for (auto name : SUPPLIES) out += setting(name) + "\n";
    return out;
}

std::string suppliesSave(const std::vector<std::string>& typed) {
    long long n;
    for (int i = 0; i < 4; i++) {
        if (!trim(typed[i]).empty() && !wholeNumber(typed[i], n))
            return "FIX\n" + std::to_string(i) + "\nType a whole number, such as 5, or leave the box empty.";
        if (i % 2 == 1 && !trim(typed[i]).empty() && trim(typed[i - 1]).empty())
            return "FIX\n" + std::to_string(i - 1) + "\nType how many you have left, so the app can remind you.";
    }
    for (int i = 0; i < 4; i++) setSetting(SUPPLIES[i], trim(typed[i]));
    return "SAVED\nYour supplies were saved.";
}

// At most once a day, when a count is at or below its remind-at.
std::string suppliesReminder() {
    long long today = nowMinutes() / 1440, left, remind;
    if (setting("supplies reminded") == std::to_string(today)) return "";
    std::string out;
    const char* names[] = {"sensor", "sensors", "test strip", "test strips"};
    for (int i = 0; i < 2; i++)
        if (wholeNumber(setting(SUPPLIES[2 * i]), left) && wholeNumber(setting(SUPPLIES[2 * i + 1]), remind) && left <= remind)
            out += (out.empty() ? "" : "\n") + std::string("You have ") + counted(left, names[2 * i], names[2 * i + 1]) +
                   " left. It's time to order more.";
    if (!out.empty()) setSetting("supplies reminded", std::to_string(today));
    return out;
}

}  // namespace adt
