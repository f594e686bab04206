// Readings: the store every report reads (data/readings.txt, "minutes<TAB>mg/dL<TAB>kind" in time
// order), reading Dexcom Clarity and LibreView exports and copies of this app's data, importing
// them, and the look for new readings files in the Download folder.
#include <sys/stat.h>

#include <algorithm>
#include <cmath>
#include <map>
#include <set>

#include "core.h"

namespace adt {

static const char* NO_NEW_READINGS = "There are no new readings, so there is nothing to import.";
static const char* NOTHING_NEW = "There is nothing new, so there is nothing to import.";

// The lists a copy of this app's data may hold besides its readings: the file, what its lines are
// called, and whether its lines are kept in time order (their first field is the time).
struct List {
    const char* file;
    const char* one;
    const char* many;
    bool timed;
};
static const List LISTS[] = {
    {"food log.txt", "food log entry", "food log entries", true},
    {"favorite meals.txt", "favorite meal", "favorite meals", false},
    {"favorite activities.txt", "favorite activity", "favorite activities", false},
    {"medicines.txt", "medicine", "medicines", false},
    {"lab results.txt", "lab A1C result", "lab A1C results", true},
    {"weights.txt", "weight", "weights", true},
    {"blood pressures.txt", "blood pressure reading", "blood pressure readings", true},
    {"exercises.txt", "exercise", "exercises", true},
    {"questions.txt", "question", "questions", false},
    {"sensors.txt", "sensor", "sensors", true},
    {"reminders.txt", "reminder", "reminders", false},
};

// The files a copy of the data brings: the readings and the lists (a sync sends the same).
std::vector<std::string> sharedFiles() {
    std::vector<std::string> names = {"readings.txt"};
    for (const auto& list : LISTS) names.push_back(list.file);
    return names;
}

std::vector<Reading> loadReadings() {
    std::vector<Reading> all;
    for (const auto& line : lines(readText("readings.txt"))) {
        auto f = split(line, '\t');
        long long minutes, mgdl;
        if (f.size() >= 3 && wholeNumber(f[0], minutes) && wholeNumber(f[1], mgdl))
            all.push_back({minutes, static_cast<int>(mgdl), f[2]});
    }
    return all;
}

bool saveReadings(std::vector<Reading> all) {
    std::stable_sort(all.begin(), all.end(), [](const Reading& a, const Reading& b) { return a.minutes < b.minutes; });
    std::string text;
    for (const auto& r : all) text += std::to_string(r.minutes) + "\t" + std::to_string(r.mgdl) + "\t" + r.kind + "\n";
    return writeText("readings.txt", text);
}

// Readings not kept yet: one a minute and kind, however often a file repeats it.
static std::vector<Reading> newOnes(const std::vector<Reading>& found) {
    std::set<std::pair<long long, std::string>> kept;
    for (const auto& r : loadReadings()) kept.insert({r.minutes, r.kind});
    std::vector<Reading> fresh;
    for (const auto& r : found)
        if (kept.insert({r.minutes, r.kind}).second) fresh.push_back(r);
    return fresh;
}

static std::string when(long long minutes) { return dayWords(minutes / 1440) + " at " + timeWords(minutes); }

static std::string span(const std::vector<Reading>& all) {
    long long first = all.front().minutes, last = first;
    for (const auto& r : all) first = std::min(first, r.minutes), last = std::max(last, r.minutes);
    return "from " + when(first) + " to " + when(last);
}

std::string importStatus() {
    auto all = loadReadings();
    if (all.empty()) return "You have no readings yet.";
    return "You have " + counted(static_cast<long long>(all.size()), "reading", "readings") + ", from " +
           dayWords(all.front().minutes / 1440) + " to " + dayWords(all.back().minutes / 1440) + ".";
}

// ---- reading files ----

static std::vector<std::string> csvFields(const std::string& line) {
    std::vector<std::string> fields(1);
    bool quoted = false;
    for (size_t i = 0; i < line.size(); i++) {
        char c = line[i];
        if (c == '"' && quoted && i + 1 < line.size() && line[i + 1] == '"') fields.back() += '"', i++;
        else if (c == '"') quoted = !quoted;
        else if (c == ',' && !quoted) fields.emplace_back();
        else fields.back() += c;
    }
    for (auto& f : fields) f = trim(f);
    return fields;
}

static int column(const std::vector<std::string>& header, const std::string& starts) {
    for (size_t i = 0; i < header.size(); i++)
        if (header[i].compare(0, starts.size(), starts) == 0) return static_cast<int>(i);
    return -1;
}

// "2026-12-01T00:03:12", "2026-12-01 00:03" or "12-01-2026 00:03", on the local clock; -1 if none.
static long long stamp(const std::string& text) {
    int a, b, c, hour, minute;
    if (sscanf(text.c_str(), "%d-%d-%d%*[T ]%d:%d", &a, &b, &c, &hour, &minute) != 5) return -1;
    bool yearFirst = text.find('-') == 4;
    int year = yearFirst ? a : c, month = yearFirst ? b : a, day = yearFirst ? c : b;
    if (month < 1 || month > 12 || day < 1 || day > 31 || hour > 23 || minute > 59) return -1;
    return dayNumber(year, month, day) * 1440 + hour * 60 + minute;
}

// A glucose value as the file gives it, in mg/dL; 0 when there is none.
static int glucose(const std::string& text, bool inMmol) {
    if (text == "Low") return 40;
    if (text == "High") return 400;
    char* end = nullptr;
    double value = strtod(text.c_str(), &end);
    if (text.empty() || *end != '\0' || value <= 0) return 0;
    return static_cast<int>(std::lround(inMmol ? value * 18 : value));
}

struct Found {
    std::string kind;                  // "Dexcom Clarity export", "LibreView export", "" for neither
    std::vector<Reading> readings;
    std::vector<std::string> devices;  // LibreView: "device (serial)" for each device, in order met
    std::vector<int> deviceOf;         // the device index of each reading
};

static Found dexcom(const std::vector<std::string>& rows, size_t headerAt) {
    Found found{"Dexcom Clarity export", {}, {}, {}};
    auto header = csvFields(rows[headerAt]);
    int time = column(header, "Timestamp"), type = column(header, "Event Type"), value = column(header, "Glucose Value");
    if (std::min({time, type, value}) < 0) return Found{};
    bool inMmol = header[value].find("mmol") != std::string::npos;
    for (size_t i = headerAt + 1; i < rows.size(); i++) {
        auto f = csvFields(rows[i]);
        if (static_cast<int>(f.size()) <= std::max({time, type, value})) continue;
        const char* kind = f[type] == "EGV" ? "automatic" : f[type] == "Calibration" ? "finger stick" : nullptr;
        long long at = stamp(f[time]);
        int mgdl = glucose(f[value], inMmol);
        if (kind && at >= 0 && mgdl > 0) found.readings.push_back({at, mgdl, kind});
    }
    return found;
}

static Found libreView(const std::vector<std::string>& rows, size_t headerAt) {
    Found found{"LibreView export", {}, {}, {}};
    auto header = csvFields(rows[headerAt]);
    int device = column(header, "Device"), serial = column(header, "Serial Number"), time = column(header, "Device Timestamp"),
        type = column(header, "Record Type");
    if (std::min({device, serial, time, type}) < 0) return Found{};
    // Record types 0, 1 and 2: historic (automatic), scan and strip (finger stick) readings.
    const char* kinds[] = {"automatic", "scan", "finger stick"};
    int values[] = {column(header, "Historic Glucose"), column(header, "Scan Glucose"), column(header, "Strip Glucose")};
    std::map<std::string, int> known;
    for (size_t i = headerAt + 1; i < rows.size(); i++) {
        auto f = csvFields(rows[i]);
        long long recordType;
        if (static_cast<int>(f.size()) <= std::max({device, serial, time, type}) || !wholeNumber(f[type], recordType) ||
            recordType > 2 || values[recordType] < 0 || values[recordType] >= static_cast<int>(f.size()))
            continue;
        long long at = stamp(f[time]);
        int mgdl = glucose(f[values[recordType]], header[values[recordType]].find("mmol") != std::string::npos);
        if (at < 0 || mgdl <= 0) continue;
        std::string name = f[device] + " (serial " + f[serial] + ")";
        auto seen = known.insert({name, static_cast<int>(found.devices.size())});
        if (seen.second) found.devices.push_back(name);
        found.readings.push_back({at, mgdl, kinds[recordType]});
        found.deviceOf.push_back(seen.first->second);
    }
    return found;
}

static Found readingsIn(const std::string& text) {
    auto rows = lines(text);
    for (size_t i = 0; i < rows.size() && i < 30; i++) {
        if (rows[i].find("Event Type") != std::string::npos && rows[i].find("Glucose Value") != std::string::npos)
            return dexcom(rows, i);
        if (rows[i].find("Device Timestamp") != std::string::npos && rows[i].find("Record Type") != std::string::npos)
            return libreView(rows, i);
    }
    return Found{};
}

static std::string fileText(const std::string& file, bool& read) {
    FILE* in = fopen(file.c_str(), "rb");
    std::string text;
    read = in != nullptr;
    if (!in) return text;
    char block[65536];
    for (size_t got; (got = fread(block, 1, sizeof block, in)) > 0;) text.append(block, got);
    read = !ferror(in);
    fclose(in);
    return text;
}

static std::string baseName(const std::string& file) { return file.substr(file.find_last_of('/') + 1); }

// What the last readFile found that isn't kept yet, for importNow.
static std::vector<Reading> pendingReadings;
static std::map<std::string, std::vector<std::string>> pendingLists;

static std::string readCopy(const std::string& folder) {
    bool read;
    std::vector<Reading> copied;
    for (const auto& line : lines(fileText(folder + "/data/readings.txt", read))) {
        auto f = split(line, '\t');
        long long minutes, mgdl;
        if (f.size() >= 3 && wholeNumber(f[0], minutes) && wholeNumber(f[1], mgdl))
            copied.push_back({minutes, static_cast<int>(mgdl), f[2]});
    }
    pendingReadings = newOnes(copied);
    std::string said = "This is a copy of Accessible Diabetes Tracker's data. It has ";
    std::vector<std::string> parts;
    if (!copied.empty())
        parts.push_back(counted(static_cast<long long>(copied.size()), "reading", "readings") + ", " + span(copied) +
                        ", " + number(static_cast<long long>(pendingReadings.size())) + " of them new");
    bool anything = !pendingReadings.empty();
    for (const auto& list : LISTS) {
        auto theirs = lines(fileText(folder + "/data/" + list.file, read));
        if (theirs.empty()) continue;
        auto ours = lines(readText(list.file));
        std::set<std::string> kept(ours.begin(), ours.end());
        auto& fresh = pendingLists[list.file];
        for (const auto& line : theirs)
            if (kept.insert(line).second) fresh.push_back(line);
        anything = anything || !fresh.empty();
        parts.push_back(counted(static_cast<long long>(theirs.size()), list.one, list.many) + ", " +
                        number(static_cast<long long>(fresh.size())) + " of them new");
    }
    for (size_t i = 0; i < parts.size(); i++) said += (i == 0 ? "" : i + 1 == parts.size() ? "; and " : "; ") + parts[i];
    if (parts.empty()) said = "This is a copy of Accessible Diabetes Tracker's data, with nothing in it";
    return (anything ? "READY\n" : "NONE\n") + said + ".\n" + (anything ? "" : NOTHING_NEW);
}

std::string readFile(const std::string& file, const std::vector<int>& answers) {
    pendingReadings.clear();
    pendingLists.clear();
    struct stat info;
    if (stat(file.c_str(), &info) == 0 && S_ISDIR(info.st_mode)) return readCopy(file);
    bool read;
    std::string text = fileText(file, read);
    if (!read) return "SKIP\nThe file " + baseName(file) + " could not be read and will be skipped.";
    Found found = readingsIn(text);
    if (found.kind.empty() || found.readings.empty())
        return "SKIP\n" + baseName(file) + " isn't a Dexcom Clarity or LibreView readings file, or a copy of this "
               "app's data. It will be skipped.";
    std::string device;
    if (found.devices.size() > 1) {
        if (answers.empty()) {
            std::string ask = "ASK\nThis file has readings from " + number(static_cast<long long>(found.devices.size())) +
                              " devices. Which device's readings do you want to import?\nAll of them";
            for (const auto& d : found.devices) ask += "\n" + d;
            return ask;
        }
        if (answers[0] >= 0 && answers[0] < static_cast<int>(found.devices.size())) {
            std::vector<Reading> chosen;
            for (size_t i = 0; i < found.readings.size(); i++)
                if (found.deviceOf[i] == answers[0]) chosen.push_back(found.readings[i]);
            found.readings = chosen;
            device = ", from the " + found.devices[answers[0]];
        }
    }
    pendingReadings = newOnes(found.readings);
    std::string said = baseName(file) + " is a " + found.kind + " with " +
                       counted(static_cast<long long>(found.readings.size()), "reading", "readings") + device + ", " +
                       span(found.readings) + ". ";
    if (pendingReadings.empty()) return "NONE\n" + said + "\n" + NO_NEW_READINGS;
    return "READY\n" + said + counted(static_cast<long long>(pendingReadings.size()), "of them is new.", "of them are new.");
}

std::string importNow() {
    auto fresh = newOnes(pendingReadings);
    std::string said;
    if (!fresh.empty()) {
        backup("readings.txt");
        auto all = loadReadings();
        all.insert(all.end(), fresh.begin(), fresh.end());
        if (!saveReadings(all)) return "ERROR\nThe readings couldn't be saved. Nothing was imported.";
        said = "Imported " + counted(static_cast<long long>(fresh.size()), "new reading", "new readings") + ".";
    }
    for (const auto& list : LISTS) {
        auto& added = pendingLists[list.file];
        if (added.empty()) continue;
        if (std::string(list.file) == "food log.txt") backup(list.file);
        auto all = lines(readText(list.file));
        std::set<std::string> kept(all.begin(), all.end());
        size_t before = all.size();
        for (const auto& line : added)
            if (kept.insert(line).second) all.push_back(line);
        if (list.timed)
            std::stable_sort(all.begin(), all.end(), [](const std::string& a, const std::string& b) {
                return strtoll(a.c_str(), nullptr, 10) < strtoll(b.c_str(), nullptr, 10);
            });
        std::string text;
        for (const auto& line : all) text += line + "\n";
        writeText(list.file, text);
        said += (said.empty() ? "Imported " : " Added ") + counted(static_cast<long long>(all.size() - before), list.one, list.many) + ".";
    }
    pendingReadings.clear();
    pendingLists.clear();
    if (said.empty()) return NOTHING_NEW;
    return said + "\n" + importStatus();
}

std::string fileSite() {
    std::string sensor = setting("sensor", "0");
    if (sensor == "1" || sensor == "2") return "Open Dexcom Clarity, where your readings are exported\nhttps://clarity.dexcom.com";
    if (sensor == "3" || sensor == "4") return "Open LibreView, where your readings are exported\nhttps://www.libreview.com";
    return "";
}

// ---- looking for new readings files ----

static bool listed(const std::string& file, long long stamp) {
    for (const auto& line : lines(readText(file)))
        if (line == std::to_string(stamp)) return true;
    return false;
}

std::string watchCheck(int background) {
    if (setting("look for files", "0") != "1") return "";
    std::string folder = setting("download folder");
    std::vector<std::pair<long long, std::string>> files;
    for (const auto& name : folderNames(folder)) {
        struct stat info;
        std::string full = folder + "/" + name;
        if (name.size() > 4 && name.compare(name.size() - 4, 4, ".csv") == 0 && stat(full.c_str(), &info) == 0 &&
            S_ISREG(info.st_mode))
            files.push_back({static_cast<long long>(info.st_mtime), full});
    }
    std::sort(files.rbegin(), files.rend());
    for (const auto& file : files) {
        long long stamp = file.first;
        if (listed("declined files.txt", stamp) || (background == 1 && listed("announced files.txt", stamp))) continue;
        bool read;
        Found found = readingsIn(fileText(file.second, read));
        long long fresh = static_cast<long long>(newOnes(found.readings).size());
        if (fresh == 0) continue;
        if (background == 1) appendText("announced files.txt", std::to_string(stamp) + "\n");
        std::string name = baseName(file.second), count = counted(fresh, "new reading", "new readings");
        return file.second + "\t" + std::to_string(stamp) + "\n" + "The file " + name +
               " in your Download folder has " + count + ". Import it now?\n" + name + " has " + count +
               ". Tap to import it.";
    }
    return "";
}

void watchDeclined(long long stamp) { appendText("declined files.txt", std::to_string(stamp) + "\n"); }

}  // namespace adt
