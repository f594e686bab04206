// Reminders (data/reminders.txt, one a line, by time of day): which are due, and when the next
// comes. Each keeps the minute it was last looked at, so a tick brings what came since.
#include <algorithm>
#include <cstdio>

#include "core.h"

namespace adt {

static const char* REMINDERS = "reminders.txt";
static const char* WEEKDAYS[] = {"Monday", "Tuesday", "Wednesday", "Thursday", "Friday", "Saturday", "Sunday"};
static const char* WEEKS[] = {"first", "second", "third", "fourth", "last"};

struct Reminder {
    std::string words;
    long long time = 0;  // minutes into the day
    int how = 0;         // 0 every day, 1 on the days ticked, 2 every two weeks, 3 every month, 4 one time
    std::string days = "0000000";  // Monday first
    long long date = 0;            // day number: the first of the two-week rhythm, or the one time
    int sound = 1;
    std::string address;
    int vibrate = 1, alarm = 0, byWeekday = 0;
    std::string monthDay;
    int week = 0, weekday = 0, on = 1;
    long long since = 0;  // the minute it was last looked at
};

static std::vector<Reminder> loadReminders() {
    std::vector<Reminder> all;
    for (const auto& line : lines(readText(REMINDERS))) {
        auto f = split(line, '\t');
        if (f.size() < 15) continue;
        Reminder r;
        r.words = unfield(f[0]), r.time = std::stoll(f[1]), r.how = std::stoi(f[2]), r.days = f[3], r.date = std::stoll(f[4]);
        r.sound = std::stoi(f[5]), r.address = f[6], r.vibrate = std::stoi(f[7]), r.alarm = std::stoi(f[8]);
        r.byWeekday = std::stoi(f[9]), r.monthDay = f[10], r.week = std::stoi(f[11]), r.weekday = std::stoi(f[12]);
        r.on = std::stoi(f[13]), r.since = std::stoll(f[14]);
        all.push_back(r);
    }
    return all;
}

static bool saveReminders(std::vector<Reminder> all) {
    std::stable_sort(all.begin(), all.end(), [](const Reminder& a, const Reminder& b) { return a.time < b.time; });
    std::string text;
    for (const auto& r : all)
        text += field(r.words) + "\t" + std::to_string(r.time) + "\t" + std::to_string(r.how) + "\t" + r.days + "\t" +
                std::to_string(r.date) + "\t" + std::to_string(r.sound) + "\t" + r.address + "\t" + std::to_string(r.vibrate) +
                "\t" + std::to_string(r.alarm) + "\t" + std::to_string(r.byWeekday) + "\t" + r.monthDay + "\t" +
                std::to_string(r.week) + "\t" + std::to_string(r.weekday) + "\t" + std::to_string(r.on) + "\t" +
                std::to_string(r.since) + "\n";
    return writeText(REMINDERS, text);
}

static bool paused() { return setting("reminders paused", "0") == "1"; }
static int weekdayOf(long long day) { return static_cast<int>(((day + 3) % 7 + 7) % 7); }  // Monday 0
static long long weekOf(long long day) { return day - weekdayOf(day); }

static int monthLength(int year, int month) {
    return static_cast<int>(dayNumber(month == 12 ? year + 1 : year, month == 12 ? 1 : month + 1, 1) - dayNumber(year, month, 1));
}

static bool comesOn(const Reminder& r, long long day) {
    int y, m, d;
    dateOf(day, y, m, d);
    switch (r.how) {
        case 0: return true;
        case 1: return r.days[weekdayOf(day)] == '1';
        case 2: return r.days[weekdayOf(day)] == '1' && weekOf(day) >= weekOf(r.date) && (weekOf(day) - weekOf(r.date)) / 7 % 2 == 0;
        case 3:
            if (r.byWeekday == 0) return d == std::min(std::stoi(r.monthDay), monthLength(y, m));
            return weekdayOf(day) == r.weekday && (r.week == 4 ? d + 7 > monthLength(y, m) : (d - 1) / 7 == r.week);
        default: return day == r.date;
    }
}

// The first time it comes after the minute [after], or -1 when it doesn't come again.
static long long nextTime(const Reminder& r, long long after) {
    for (long long day = after / 1440; day <= after / 1440 + 800; day++)
        if (day * 1440 + r.time > after && comesOn(r, day)) return day * 1440 + r.time;
    return -1;
}

static std::string ordinal(int n) {
    const char* end = n % 100 >= 11 && n % 100 <= 13 ? "th" : n % 10 == 1 ? "st" : n % 10 == 2 ? "nd" : n % 10 == 3 ? "rd" : "th";
    return std::to_string(n) + end;
}

static std::string howWords(const Reminder& r) {
    std::string days;
    for (int i = 0; i < 7; i++)
        if (r.days[i] == '1') days += (days.empty() ? "" : ", ") + std::string(WEEKDAYS[i]);
    switch (r.how) {
        case 0: return "every day";
        case 1: return "on " + days;
        case 2: return "every two weeks on " + days + ", from the week of " + dayWords(r.date);
        case 3:
            if (r.byWeekday == 0) return "every month on the " + ordinal(std::stoi(r.monthDay)) + (std::stoi(r.monthDay) > 28 ? ", or the month's last day" : "");
            return "every month on the " + std::string(WEEKS[r.week]) + " " + WEEKDAYS[r.weekday];
        default: return "one time, on " + dayWords(r.date);
    }
}

static std::string shown(const Reminder& r) { return timeWords(r.time) + ", " + howWords(r) + ": " + oneLine(r.words); }

std::string reminders() {
    std::string out = "REMINDERS\n" + std::string(paused() ? "1" : "0");
    for (const auto& r : loadReminders()) out += "\n" + shown(r) + (r.on ? "" : ", off");
    return out;
}

std::string reminderFields(int index) {
    auto all = loadReminders();
    Reminder r;
    if (index >= 0 && index < static_cast<int>(all.size())) r = all[index];
    else r.date = nowMinutes() / 1440;
    bool fresh = index < 0 || index >= static_cast<int>(all.size());
    return r.words + "\n" + (fresh ? "" : timeWords(r.time)) + "\n" + std::to_string(r.how) + "\n" + r.days + "\n" +
           dateLines(r.date) + "\n" + std::to_string(r.sound) + "\n" +
           r.address + "\n" + std::to_string(r.vibrate) + "\n" + std::to_string(r.alarm) + "\n" + std::to_string(r.byWeekday) +
           "\n" + r.monthDay + "\n" + std::to_string(r.week) + "\n" + std::to_string(r.weekday);
}

std::string reminderSave(int index, const std::string& words, const std::string& time, int how, const std::string& days,
                         int year, int month, int day, int sound, const std::string& address, int vibrate, int alarm,
                         int byWeekday, const std::string& monthDay, int week, int weekday) {
    Reminder r;
    r.words = trim(words), r.time = parseTime(time), r.how = how, r.days = days, r.date = dayNumber(year, month, day);
    r.sound = sound, r.address = address, r.vibrate = vibrate, r.alarm = alarm, r.byWeekday = byWeekday;
    r.monthDay = trim(monthDay), r.week = week, r.weekday = weekday, r.since = nowMinutes();
    long long n;
    if (r.words.empty()) return "FIX\nwords\nType the reminder's words first, such as Take my evening insulin.";
    if (r.time < 0) return "FIX\ntime\nThat time couldn't be read. Type it like 8:00 PM, or 20:00.";
    if ((how == 1 || how == 2) && (days.size() != 7 || days.find('1') == std::string::npos))
        return "FIX\ndays\nCheck at least one day of the week.";
    if (how == 3 && byWeekday == 0 && (!wholeNumber(r.monthDay, n) || n < 1 || n > 31))
        return "FIX\nmonthday\nType the day of the month as a whole number from 1 to 31.";
    if (how == 4 && r.date * 1440 + r.time <= r.since)
        return "FIX\ndate\nThat date and time have already passed. Choose a date still to come.";
    if (how != 3) r.monthDay = "";
    auto all = loadReminders();
    if (index >= 0 && index < static_cast<int>(all.size())) r.on = all[index].on, all[index] = r;
    else all.push_back(r);
    if (!saveReminders(all)) return "ERROR\nYour reminders couldn't be written, so nothing was saved.";
    all = loadReminders();
    long long place = 0;
    while (place < static_cast<long long>(all.size()) - 1 && shown(all[place]) != shown(r)) place++;
    return "SAVED\n" + std::to_string(place) + "\nSaved the reminder: " + shown(r) + ".";
}

std::string reminderRemoveQuestion(int index) {
    auto all = loadReminders();
    if (index < 0 || index >= static_cast<int>(all.size())) return "Remove this reminder?";
    return "Remove the reminder \"" + shown(all[index]) + "\"?";
}

std::string reminderRemove(int index) {
    auto all = loadReminders();
    if (index < 0 || index >= static_cast<int>(all.size())) return "That reminder is no longer there.";
    std::string was = shown(all[index]);
    all.erase(all.begin() + index);
    if (!saveReminders(all)) return "Your reminders couldn't be written, so nothing was removed.";
    return "Removed the reminder \"" + was + "\".";
}

std::string reminderToggle(int index) {
    auto all = loadReminders();
    if (index < 0 || index >= static_cast<int>(all.size())) return "That reminder is no longer there.";
    Reminder& r = all[index];
    r.on = !r.on;
    r.since = nowMinutes();  // turned on again, it doesn't bring what came while it was off
    if (!saveReminders(all)) return "Your reminders couldn't be written, so nothing was changed.";
    return std::string(r.on ? "Turned on" : "Turned off") + " the reminder \"" + shown(r) + "\".";
}

std::string reminderPause(int pause) {
    if (!setSetting("reminders paused", pause == 1 ? "1" : "0"))
        return "ERROR\nThe change couldn't be written, so your reminders are as they were.";
    if (pause == 1) return "PAUSED\nAll reminders are paused. Uncheck the box to have them come again.";
    // Back on: what came while paused isn't brought.
    auto all = loadReminders();
    for (auto& r : all) r.since = nowMinutes();
    saveReminders(all);
    return "ON\nYour reminders come again.";
}

std::string reminderNext() {
    if (paused()) return "";
    long long next = -1, now = nowMinutes();
    for (const auto& r : loadReminders()) {
        long long at = r.on ? nextTime(r, std::max(now, r.since)) : -1;
        if (at >= 0 && (next < 0 || at < next)) next = at;
    }
    if (next < 0) return "";
    int y, m, d;
    dateOf(next / 1440, y, m, d);
    char out[32];
    snprintf(out, sizeof out, "%04d-%02d-%02d %02lld:%02lld", y, m, d, next % 1440 / 60, next % 60);
    return out;
}

// Each reminder that came since it was last looked at: DUE for one within the hour, and one MISSED
// line for those that came longer ago (the phone was off).
std::string reminderTick() {
    if (paused()) return "";
    long long now = nowMinutes();
    auto all = loadReminders();
    std::string due, missed;
    long long missedCount = 0;
    for (auto& r : all) {
        if (!r.on) continue;
        long long last = -1;
        for (long long at = nextTime(r, r.since); at >= 0 && at <= now; at = nextTime(r, at)) {
            if (now - at > 60) {
                missed += (missed.empty() ? "" : "\x1e") + timeWords(at) + " on " + dayWords(at / 1440) + ": " + oneLine(r.words);
                missedCount++;
            } else {
                last = at;
            }
        }
        if (last >= 0)
            due += "DUE\t" + std::to_string(r.sound) + "\t" + r.address + "\t" + std::to_string(r.vibrate) + "\t" +
                   std::to_string(r.alarm) + "\t" + oneLine(r.words) + ", " + timeWords(last) + "\t" + field(r.words) +
                   "\x1e" + timeWords(last) + ", " + howWords(r) + "\n";
        r.since = now;
    }
    saveReminders(all);
    if (missedCount > 0)
        due += "MISSED\t" + counted(missedCount, "reminder", "reminders") + " came while the app couldn't show " +
               (missedCount == 1 ? "it" : "them") + ".\t" + missed + "\n";
    return due;
}

}  // namespace adt
