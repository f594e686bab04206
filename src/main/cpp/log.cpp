// The log: the food log (data/food log.txt, "minutes<TAB>words" in time order) and the favorite
// meals and activities.
#include <algorithm>
#include <cctype>
#include <fstream>

#include "core.h"

namespace adt {

static const char* LOG = "food log.txt";

// False when the log is there but can't be read.
bool loadLog(std::vector<Entry>& log) {
    if (exists(LOG) && !std::ifstream(path(LOG)).good()) return false;
    for (const auto& line : lines(readText(LOG))) {
        size_t tab = line.find('\t');
        long long minutes;
        if (tab != std::string::npos && wholeNumber(line.substr(0, tab), minutes))
            log.push_back({minutes, unfield(line.substr(tab + 1))});
    }
    return true;
}

static bool saveLog(std::vector<Entry> log) {
    std::stable_sort(log.begin(), log.end(), [](const Entry& a, const Entry& b) { return a.minutes < b.minutes; });
    std::string text;
    for (const auto& e : log) text += std::to_string(e.minutes) + "\t" + field(e.words) + "\n";
    return writeText(LOG, text);
}

// Each line trimmed, blank ones dropped.
static std::string tidy(const std::string& words) {
    std::string out;
    for (const auto& line : split(words, '\n'))
        if (!trim(line).empty()) out += (out.empty() ? "" : "\n") + trim(line);
    return out;
}

std::string oneLine(const std::string& words) {
    std::string out = words;
    std::replace(out.begin(), out.end(), '\n', ';');
    size_t at = 0;
    while ((at = out.find(';', at)) != std::string::npos) out.insert(++at, " ");
    return out;
}

static const char* TIME_WORDS = "TIME\nThat time couldn't be read. Type it like 3:45 PM, or 15:45.";
static const char* NO_WORDS = "WORDS\nType what you ate, took or did first.";
static const char* GONE = "ERROR\nThat entry is no longer in your log, so it can't be changed.";

std::string entryNow() {
    return whenLines(nowMinutes());
}

std::string addEntry(int year, int month, int day, const std::string& time, const std::string& words) {
    long long inDay = parseTime(time);
    if (inDay < 0) return TIME_WORDS;
    std::string said = tidy(words);
    if (said.empty()) return NO_WORDS;
    std::vector<Entry> log;
    if (!loadLog(log)) return "ERROR\nYour log couldn't be read, so the entry wasn't saved.";
    long long minutes = dayNumber(year, month, day) * 1440 + inDay;
    log.push_back({minutes, said});
    if (!saveLog(log)) return "ERROR\nYour log couldn't be written, so the entry wasn't saved.";
    return "SAVED\nSaved your entry for " + timeOnDay(minutes) + ".";
}

std::string logEntries(const std::string& typed) {
    std::vector<Entry> log;
    if (!loadLog(log)) return "ERROR\nYour log couldn't be read.";
    if (log.empty()) return "NONE\nYou have no log entries yet. Choose Add log entry, under Add, to write one.";
    std::vector<std::string> wanted;
    for (const auto& w : split(lower(typed), ' '))
        if (!trim(w).empty()) wanted.push_back(trim(w));
    std::string out;
    for (long long id = static_cast<long long>(log.size()) - 1; id >= 0; id--) {
        std::string holds = lower(log[id].words);
        bool all = true;
        for (const auto& w : wanted) all = all && holds.find(w) != std::string::npos;
        if (all) out += "\n" + std::to_string(id) + "\t" + std::to_string(log[id].minutes) + "\t" +
                        dayWords(log[id].minutes / 1440) + ", " + timeWords(log[id].minutes) + ": " + oneLine(log[id].words);
    }
    if (out.empty()) return "NONE\nNo entries hold \"" + trim(typed) + "\".";
    return "LIST" + out;
}

std::string logEntryFields(long long id) {
    std::vector<Entry> log;
    if (!loadLog(log) || id < 0 || id >= static_cast<long long>(log.size())) return "";
    return whenLines(log[id].minutes) + "\n" + log[id].words;
}

std::string logEntryChange(long long id, int year, int month, int day, const std::string& time,
                           const std::string& words) {
    std::vector<Entry> log;
    if (!loadLog(log) || id < 0 || id >= static_cast<long long>(log.size())) return GONE;
    long long inDay = parseTime(time);
    if (inDay < 0) return TIME_WORDS;
    std::string said = tidy(words);
    if (said.empty()) return NO_WORDS;
    backup(LOG);
    log[id] = {dayNumber(year, month, day) * 1440 + inDay, said};
    if (!saveLog(log)) return "ERROR\nYour log couldn't be written, so the entry wasn't changed.";
    return "SAVED\n" + std::to_string(log[id].minutes) + "\nChanged the entry for " + timeOnDay(log[id].minutes) + ".";
}

std::string logEntryRemoveQuestion(long long id) {
    std::vector<Entry> log;
    if (!loadLog(log) || id < 0 || id >= static_cast<long long>(log.size())) return "Remove this entry?";
    return "Remove the entry for " + timeOnDay(log[id].minutes) + ", \"" + oneLine(log[id].words) + "\"?";
}

std::string logEntryRemove(long long id) {
    std::vector<Entry> log;
    if (!loadLog(log) || id < 0 || id >= static_cast<long long>(log.size()))
        return "That entry is no longer in your log.";
    backup(LOG);
    Entry gone = log[id];
    log.erase(log.begin() + id);
    if (!saveLog(log)) return "Your log couldn't be written, so the entry wasn't removed.";
    return "Removed the entry for " + timeOnDay(gone.minutes) + ".";
}

std::string foodLogText() {
    std::vector<Entry> log;
    if (!loadLog(log)) return "ERROR\nYour log couldn't be read.";
    std::string out;
    // Newest day first; within a day, in time order.
    for (size_t end = log.size(); end > 0;) {
        long long day = log[end - 1].minutes / 1440;
        size_t from = end;
        while (from > 0 && log[from - 1].minutes / 1440 == day) from--;
        out += (out.empty() ? "" : "\n") + dayWords(day) + "\n";
        for (size_t i = from; i < end; i++) out += timeWords(log[i].minutes) + ": " + oneLine(log[i].words) + "\n";
        end = from;
    }
    return out;
}

// ---- favorites ----

static std::string favoritesFile(int activities) { return activities == 1 ? "favorite activities.txt" : "favorite meals.txt"; }

std::string favorites(int activities) {
    std::string file = favoritesFile(activities);
    if (exists(file) && !std::ifstream(path(file)).good()) return "ERROR\nYour favorites couldn't be read.";
    std::string out;
    for (const auto& line : lines(readText(file))) out += (out.empty() ? "" : "\x1e") + unfield(line);
    return "FAVORITES\n" + out;
}

static bool saveFavorites(int activities, const std::vector<std::string>& all) {
    std::string text;
    for (const auto& f : all) text += field(f) + "\n";
    return writeText(favoritesFile(activities), text);
}

std::string favoriteSave(int activities, const std::string& old, const std::string& words) {
    std::string said = tidy(words);
    if (activities == 1) {  // one line, single spaces
        std::string joined;
        for (char c : said) {
            bool space = isspace(static_cast<unsigned char>(c));
            if (!space) joined += c;
            else if (!joined.empty() && joined.back() != ' ') joined += ' ';
        }
        said = joined;
    }
    if (said.empty()) return "Type the favorite's words first.";
    auto all = lines(readText(favoritesFile(activities)));
    for (auto& f : all) f = unfield(f);
    auto was = std::find(all.begin(), all.end(), old);
    if (!old.empty() && was == all.end()) return "That favorite is no longer there, so it can't be changed.";
    if (said != old && std::find(all.begin(), all.end(), said) != all.end()) return "That's already one of your favorites.";
    if (old.empty()) all.push_back(said);
    else *was = said;
    return saveFavorites(activities, all) ? "" : "Your favorites couldn't be written, so nothing was saved.";
}

std::string favoriteRemove(int activities, const std::string& old) {
    auto all = lines(readText(favoritesFile(activities)));
    for (auto& f : all) f = unfield(f);
    auto was = std::find(all.begin(), all.end(), old);
    if (was == all.end()) return "That favorite is no longer there.";
    all.erase(was);
    return saveFavorites(activities, all) ? "" : "Your favorites couldn't be written, so nothing was removed.";
}

}  // namespace adt
