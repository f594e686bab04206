// Storage and dates: the data folder, its text files and settings, days and times on the local
// clock, the agreement, crashes and the problem log.
#include <dirent.h>
#include <sys/stat.h>

#include <algorithm>

#include <cctype>
#include <cmath>
#include <cerrno>
#include <cstdio>
#include <cstring>
#include <ctime>
#include <fstream>
#include <sstream>

#include "core.h"

namespace adt {

std::mutex dataLock;
static std::string data;  // <folder>/data

static const char* MONTHS[] = {"January", "February", "March", "April", "May", "June", "July",
                               "August", "September", "October", "November", "December"};
static const char* WEEKDAYS[] = {"Thursday", "Friday", "Saturday", "Sunday", "Monday", "Tuesday",
                                 "Wednesday"};  // day 0, January 1 1970, was a Thursday

static bool makeFolder(const std::string& name) {
    return mkdir(name.c_str(), 0700) == 0 || errno == EEXIST;
}

std::string start(const std::string& folder) {
    std::string made = folder + "/data";
    if (!makeFolder(folder) || !makeFolder(made) || !makeFolder(made + "/Backups"))
        return "The app's data folder, " + made + ", could not be made (" + strerror(errno) + ").";
    data = made;
    return "";
}

std::string path(const std::string& name) { return data + "/" + name; }

// Beside the data folder, for what isn't kept: a copy received from a computer.
std::string besideData(const std::string& name) { return data.substr(0, data.rfind('/')) + "/" + name; }

bool exists(const std::string& name) {
    struct stat info;
    return stat(path(name).c_str(), &info) == 0;
}

std::string readText(const std::string& name) {
    std::ifstream in(path(name), std::ios::binary);
    std::stringstream all;
    all << in.rdbuf();
    return all.str();
}

// Written beside the file, then moved over it, so a file is never left half written.
bool writeText(const std::string& name, const std::string& text) {
    std::string temporary = path(name) + ".new";
    {
        std::ofstream out(temporary, std::ios::binary | std::ios::trunc);
        out << text;
        if (!out.flush()) return false;
    }
    return rename(temporary.c_str(), path(name).c_str()) == 0;
}

// A file outside the data folder, such as a report for sharing; its folders are made if missing.
bool writeFileIn(const std::string& folder, const std::string& name, const std::string& text) {
    for (size_t slash = folder.find('/', 1); slash != std::string::npos; slash = folder.find('/', slash + 1))
        makeFolder(folder.substr(0, slash));
    makeFolder(folder);
    std::ofstream out(folder + "/" + name, std::ios::binary | std::ios::trunc);
    out << text;
    return static_cast<bool>(out.flush());
}

bool appendText(const std::string& name, const std::string& text) {
    std::ofstream out(path(name), std::ios::binary | std::ios::app);
    out << text;
    return static_cast<bool>(out.flush());
}

bool removeFile(const std::string& name) { return remove(path(name).c_str()) == 0; }

std::vector<std::string> split(const std::string& text, char by) {
    std::vector<std::string> parts;
    size_t from = 0;
    for (;;) {
        size_t at = text.find(by, from);
        parts.push_back(text.substr(from, at == std::string::npos ? std::string::npos : at - from));
        if (at == std::string::npos) return parts;
        from = at + 1;
    }
}

// The lines of a file, without the empty one after its last line break.
std::vector<std::string> lines(const std::string& text) {
    std::vector<std::string> all = split(text, '\n');
    if (!all.empty() && all.back().empty()) all.pop_back();
    for (auto& line : all)
        if (!line.empty() && line.back() == '\r') line.pop_back();
    return all;
}

std::string setting(const std::string& name, const std::string& fallback) {
    for (const auto& line : lines(readText("settings.txt"))) {
        size_t tab = line.find('\t');
        if (tab != std::string::npos && line.compare(0, tab, name) == 0 && tab == name.size())
            return unfield(line.substr(tab + 1));
    }
    return fallback;
}

bool setSetting(const std::string& name, const std::string& value) {
    std::string kept;
    for (const auto& line : lines(readText("settings.txt")))
        if (line.compare(0, name.size() + 1, name + "\t") != 0) kept += line + "\n";
    return writeText("settings.txt", kept + name + "\t" + field(value) + "\n");
}

std::string field(std::string text) {
    std::string out;
    for (size_t i = 0; i < text.size(); i++) {
        if (text[i] == '\r' && i + 1 < text.size() && text[i + 1] == '\n') continue;
        out += text[i] == '\n' || text[i] == '\r' ? '\x1e' : text[i] == '\t' ? ' ' : text[i];
    }
    return out;
}

std::string unfield(std::string text) {
    for (auto& c : text)
        if (c == '\x1e') c = '\n';
    return text;
}

std::string trim(const std::string& text) {
    size_t from = text.find_first_not_of(" \t\r\n");
    if (from == std::string::npos) return "";
    return text.substr(from, text.find_last_not_of(" \t\r\n") - from + 1);
}

bool wholeNumber(const std::string& text, long long& value) {
    std::string t = trim(text);
    if (t.empty() || t.size() > 15) return false;
    value = 0;
    for (char c : t) {
        if (c < '0' || c > '9') return false;
        value = value * 10 + (c - '0');
    }
    return true;
}

// Days since January 1 1970 of a date on the calendar (the proleptic Gregorian one).
long long dayNumber(int year, int month, int day) {
    long long y = year - (month <= 2);
    long long era = (y >= 0 ? y : y - 399) / 400;
    long long ofEra = y - era * 400;
    long long ofYear = (153 * (month + (month > 2 ? -3 : 9)) + 2) / 5 + day - 1;
    long long ofCycle = ofEra * 365 + ofEra / 4 - ofEra / 100 + ofYear;
    return era * 146097 + ofCycle - 719468;
}

void dateOf(long long dayNo, int& year, int& month, int& dayOfMonth) {
    long long z = dayNo + 719468;
    long long era = (z >= 0 ? z : z - 146096) / 146097;
    long long ofCycle = z - era * 146097;
    long long ofEra = (ofCycle - ofCycle / 1460 + ofCycle / 36524 - ofCycle / 146096) / 365;
    long long ofYear = ofCycle - (365 * ofEra + ofEra / 4 - ofEra / 100);
    long long m = (5 * ofYear + 2) / 153;
    dayOfMonth = static_cast<int>(ofYear - (153 * m + 2) / 5 + 1);
    month = static_cast<int>(m < 10 ? m + 3 : m - 9);
    year = static_cast<int>(ofEra + era * 400 + (month <= 2));
}

// Minutes since January 1 1970 00:00, counted on the local clock.
long long nowMinutes() {
    time_t now = time(nullptr);
    struct tm local;
    localtime_r(&now, &local);
    return dayNumber(local.tm_year + 1900, local.tm_mon + 1, local.tm_mday) * 1440 +
           local.tm_hour * 60 + local.tm_min;
}

std::string dayWords(int year, int month, int day) { return dayWords(dayNumber(year, month, day)); }

std::string dayWords(long long day) {
    int y, m, d;
    dateOf(day, y, m, d);
    return std::string(WEEKDAYS[((day % 7) + 7) % 7]) + ", " + MONTHS[m - 1] + " " +
           std::to_string(d) + ", " + std::to_string(y);
}

// A day as its year, month and day, a line each.
std::string dateLines(long long day) {
    int y, m, d;
    dateOf(day, y, m, d);
    return std::to_string(y) + "\n" + std::to_string(m) + "\n" + std::to_string(d);
}

// A time as its year, month, day and time of day, a line each.
std::string whenLines(long long minutes) { return dateLines(minutes / 1440) + "\n" + timeWords(minutes); }

// "3:45 PM on Tuesday, December 15, 2026".
std::string timeOnDay(long long minutes) { return timeWords(minutes) + " on " + dayWords(minutes / 1440); }

// A typed number, or NAN when it isn't one.
double typedNumber(const std::string& typed) {
    std::string t = trim(typed);
    char* end = nullptr;
    double value = strtod(t.c_str(), &end);
    return t.empty() || *end != '\0' || std::isnan(value) ? NAN : value;
}

// A day as file names give it: "December 15 2026".
std::string fileDate(long long day) {
    std::string words = dayWords(day);
    words = words.substr(words.find(", ") + 2);
    words.erase(std::remove(words.begin(), words.end(), ','), words.end());
    return words;
}

std::string timeWords(long long minutes) {
    long long inDay = ((minutes % 1440) + 1440) % 1440;
    int hour = static_cast<int>(inDay / 60), minute = static_cast<int>(inDay % 60);
    char out[16];
    snprintf(out, sizeof out, "%d:%02d %s", hour % 12 == 0 ? 12 : hour % 12, minute,
             hour < 12 ? "AM" : "PM");
    return out;
}

std::string lower(std::string text) {
    for (auto& c : text) c = static_cast<char>(tolower(static_cast<unsigned char>(c)));
    return text;
}

// A typed time of day in minutes: "3:45 PM", "3:45pm", "3 pm", "15:45"; -1 when it can't be read.
long long parseTime(const std::string& typed) {
    std::string t;
    for (char c : lower(typed))
        if (c != ' ' && c != '.') t += c;
    bool pm = t.size() > 2 && t.compare(t.size() - 2, 2, "pm") == 0, am = t.size() > 2 && t.compare(t.size() - 2, 2, "am") == 0;
    if (am || pm) t.resize(t.size() - 2);
    size_t colon = t.find(':');
    long long hour, minute = 0;
    if (!wholeNumber(t.substr(0, colon), hour) || (colon != std::string::npos &&
        (t.size() - colon != 3 || !wholeNumber(t.substr(colon + 1), minute))) || minute > 59)
        return -1;
    if (am || pm) {
        if (hour < 1 || hour > 12) return -1;
        hour = hour % 12 + (pm ? 12 : 0);
    } else if (colon == std::string::npos || hour > 23) {
        return -1;
    }
    return hour * 60 + minute;
}

static std::string nowWords() {
    long long now = nowMinutes();
    return dayWords(now / 1440) + ", " + timeWords(now);
}

std::string agreement() {
    return std::string(setting("agreed").empty() ? "0" : "1") + "\n" +
           "I have read this page and I agree to it.\n" +
           "Accessible Diabetes Tracker helps you keep track of your diabetes with a screen reader: "
           "your glucose readings from your sensor or meter, what you eat, the medicines you take, "
           "and reports to share with your doctor.\n"
           "This app is not a medical device. It doesn't diagnose or treat anything, and it doesn't "
           "replace your doctor's advice. Don't make treatment decisions, such as how much insulin "
           "to take, from this app alone: check with your meter and follow your care team's "
           "advice.\n"
           "The app's numbers are worked out from the readings you give it, and they can be wrong "
           "when a reading is wrong or missing.\n"
           "Your data stays on this phone unless you choose to send or share it.";
}

std::string agreementRecord() {
    setSetting("agreed", std::to_string(nowMinutes()));
    return "";
}

// A crash that Crashes.watch wrote is moved into the problem log, so it is offered once.
std::string crashOffer() {
    if (!exists("app crashed.txt")) return "0";
    std::string crash = trim(readText("app crashed.txt"));
    problemLogInfo("The app closed unexpectedly: " + crash);
    removeFile("app crashed.txt");
    return setting("crash ask", "1") == "1" ? "1" : "0";
}

std::string crashAskOff() {
    setSetting("crash ask", "0");
    return "";
}

void problemLogInfo(const std::string& text) {
    appendText("problem log.txt", nowWords() + ": " + field(text) + "\n");
}

std::string problemLogText() {
    std::string out;
    for (const auto& line : lines(readText("problem log.txt"))) out += unfield(line) + "\n";
    if (out.empty()) return "The problem log is empty. The app writes in it when something goes wrong.";
    return out;
}

std::string about(const std::string& version) {
    return "Accessible Diabetes Tracker, version " + version +
           ".\n\nMade to be used with a screen reader, to keep track of your glucose readings, "
           "food, medicines and more. It is not a medical device and doesn't replace your "
           "doctor's advice.\n\nThe manual and helpful resources are at " +
           "https://www.adt-developer.example/adt/android/";
}

std::string resourcesPage() { return "https://www.adt-developer.example/adt/android/resources.html"; }

std::string number(long long value) {
    std::string digits = std::to_string(value < 0 ? -value : value), out;
    for (size_t i = 0; i < digits.size(); i++) {
        if (i > 0 && (digits.size() - i) % 3 == 0) out += ',';
        out += digits[i];
    }
    return (value < 0 ? "-" : "") + out;
}

std::string counted(long long value, const std::string& one, const std::string& many) {
    return number(value) + " " + (value == 1 ? one : many);
}

std::vector<std::string> folderNames(const std::string& folder) {
    std::vector<std::string> names;
    if (DIR* listing = opendir(folder.c_str())) {
        while (struct dirent* entry = readdir(listing))
            if (entry->d_name[0] != '.') names.push_back(entry->d_name);
        closedir(listing);
    }
    std::sort(names.begin(), names.end());
    return names;
}

// The files that backups cover: the file, what it is called, and what one and many lines are called.
static const char* BACKED_UP[][4] = {
    {"readings.txt", "readings", "reading", "readings"},
    {"food log.txt", "food log", "entry", "entries"},
    {"food lookups.txt", "saved food lookups", "food", "foods"},
};

// Copies a file into data/Backups before it changes, named for what it is and when: "readings
// 2026-12-15 15.30.12.txt", with a count after the time for another copy in the same second. A file
// that isn't there yet has nothing to keep.
void backup(const std::string& name) {
    for (auto& kept : BACKED_UP) {
        if (name != kept[0] || !exists(name)) continue;
        time_t now = time(nullptr);
        struct tm local;
        localtime_r(&now, &local);
        char stamp[32];
        strftime(stamp, sizeof stamp, "%Y-%m-%d %H.%M.%S", &local);
        std::string copy = std::string("Backups/") + kept[1] + " " + stamp;
        int count = 1;
        while (exists(copy + (count > 1 ? " " + std::to_string(count) : "") + ".txt")) count++;
        writeText(copy + (count > 1 ? " " + std::to_string(count) : "") + ".txt", readText(name));
    }
}

// Which backed-up file a backup's name is a copy of, or -1; its time comes back in minutes, and
// an order key (the second, then the count) that puts later copies after earlier ones.
static int backupOf(const std::string& copy, long long& minutes, long long& order) {
    for (int i = 0; i < 3; i++) {
        std::string what = std::string(BACKED_UP[i][1]) + " ";
        int y, m, d, h, min, sec, count = 1;
        if (copy.compare(0, what.size(), what) == 0 &&
            sscanf(copy.c_str() + what.size(), "%d-%d-%d %d.%d.%d %d", &y, &m, &d, &h, &min, &sec, &count) >= 6) {
            minutes = dayNumber(y, m, d) * 1440 + h * 60 + min;
            order = (minutes * 60 + sec) * 1000 + count;
            return i;
        }
    }
    return -1;
}

static std::string backupWords(int which, long long minutes, const std::string& copy) {
    std::string what = BACKED_UP[which][1];
    return "your " + what + (which == 1 ? " as it was on " : " as they were on ") + dayWords(minutes / 1440) +
           " at " + timeWords(minutes) + ", " +
           counted(static_cast<long long>(lines(readText("Backups/" + copy)).size()), BACKED_UP[which][2], BACKED_UP[which][3]);
}

std::string restoreList() {
    std::vector<std::pair<long long, std::string>> rows;
    for (const auto& copy : folderNames(path("Backups"))) {
        long long minutes, order;
        int which = backupOf(copy, minutes, order);
        if (which >= 0)
            rows.push_back({order, copy + "\t" + BACKED_UP[which][1] + "\t" + backupWords(which, minutes, copy)});
    }
    // Newest first.
    std::sort(rows.rbegin(), rows.rend());
    std::string out = "BACKUPS";
    for (const auto& row : rows) out += "\n" + row.second;
    return out;
}

std::string restoreDo(const std::string& copy) {
    long long minutes, order;
    int which = backupOf(copy, minutes, order);
    if (which < 0 || !exists("Backups/" + copy)) return "That backup is no longer there. Nothing was changed.";
    std::string text = readText("Backups/" + copy), words = backupWords(which, minutes, copy);
    backup(BACKED_UP[which][0]);
    if (!writeText(BACKED_UP[which][0], text)) return "The backup couldn't be put back. Nothing was changed.";
    words[0] = 'Y';
    return words + ", " + (which == 1 ? "is" : "are") + " back. What was there before is saved as a backup, so you can undo this.";
}

}  // namespace adt
