// My medicines (data/medicines.txt: "line<TAB>how often<TAB>times a day<TAB>days", the line being
// "name; dose; how often"), and looking up a medicine's name at the National Library of
// Medicine's RxNav.
#include <algorithm>

#include "core.h"

namespace adt {

static const char* MEDICINES = "medicines.txt";
static const char* DAYS[] = {"Monday", "Tuesday", "Wednesday", "Thursday", "Friday", "Saturday", "Sunday"};

struct Medicine {
    std::string line, name, dose;
    int how;  // 0 every day, 1 on certain days, 2 once a week, 3 as needed
    std::string times, days;
};

static std::vector<Medicine> loadMedicines() {
    std::vector<Medicine> all;
    for (const auto& row : lines(readText(MEDICINES))) {
        auto f = split(row, '\t');
        f.resize(4);
        auto parts = split(f[0], ';');
        parts.resize(2);
        all.push_back({f[0], trim(parts[0]), trim(parts[1]), f[1] == "" ? 0 : std::stoi(f[1]), f[2], f[3]});
    }
    return all;
}

static bool saveMedicines(const std::vector<Medicine>& all) {
    std::string text;
    for (const auto& m : all) text += m.line + "\t" + std::to_string(m.how) + "\t" + m.times + "\t" + m.days + "\n";
    return writeText(MEDICINES, text);
}

static std::string howWords(int how, const std::string& times, const std::string& days) {
    if (how == 0) return times == "1" ? "once a day" : times + " times a day";
    if (how == 2) return "once a week";
    if (how == 3) return "as needed";
    std::string out;
    for (int i = 0; i < 7; i++)
        if (i < static_cast<int>(days.size()) && days[i] == '1') out += std::string(out.empty() ? "on " : ", ") + DAYS[i];
    return out;
}

static bool withDose() { return setting("medicine with dose", "0") == "1"; }

static std::string nameAndDose(const Medicine& m) { return m.dose.empty() ? m.name : m.name + " " + m.dose; }

static std::string entryWords(const Medicine& m) { return withDose() ? nameAndDose(m) : m.name; }

std::string medicines() {
    auto all = loadMedicines();
    std::string out = "MEDICINES\n" + std::string(withDose() ? "1" : "0") + "\n";
    if (all.empty()) out += "The name alone, such as Metformin\tThe name and usual dose, such as Metformin 500 mg";
    else out += "The name alone, such as " + all[0].name + "\tThe name and usual dose, such as " + nameAndDose(all[0]);
    for (const auto& m : all) {
        std::string shown = m.name + (m.dose.empty() ? "" : ", " + m.dose) + ", " + howWords(m.how, m.times, m.days);
        out += "\n" + m.line + "\t" + shown + "\t" + entryWords(m) + "\t" + nameAndDose(m);
    }
    return out;
}

std::string medicineTook(int took) {
    setSetting("medicine with dose", took == 1 ? "1" : "0");
    return "";
}

std::string medicineFields(const std::string& old) {
    for (const auto& m : loadMedicines())
        if (m.line == old)
            return m.name + "\n" + m.dose + "\n" + std::to_string(m.how) + "\n" + m.times + "\n" +
                   (m.days.size() == 7 ? m.days : "1111111");
    return "\n\n0\n1\n1111111";
}

// The entry words the last edit changed, for medicineFillIn: the old words, then the new.
static std::string filledFrom, filledTo;

static long long entriesHolding(const std::vector<Entry>& log, const std::string& words) {
    long long n = 0;
    for (const auto& e : log) {
        auto held = split(e.words, '\n');
        n += std::find(held.begin(), held.end(), words) != held.end();
    }
    return n;
}

std::string medicineSave(const std::string& old, const std::string& typedName, const std::string& typedDose, int how,
                         const std::string& typedTimes, const std::string& days) {
    std::string name = trim(typedName), dose = trim(typedDose), times = trim(typedTimes);
    long long count = 0;
    if (name.empty()) return "FIX\nname\nType the medicine's name first.";
    if (name.find_first_of(";\t") != std::string::npos) return "FIX\nname\nA medicine's name can't hold a semicolon.";
    if (dose.find_first_of(";\t") != std::string::npos) return "FIX\ndose\nThe dose can't hold a semicolon.";
    if (how == 0 && (!wholeNumber(times, count) || count < 1 || count > 24))
        return "FIX\ntimes\nType how many times a day you take it, as a whole number such as 2.";
    if (how == 1 && days.find('1') == std::string::npos) return "FIX\ndays\nCheck at least one day you take it.";
    auto all = loadMedicines();
    auto was = std::find_if(all.begin(), all.end(), [&](const Medicine& m) { return m.line == old; });
    if (!old.empty() && was == all.end()) return "GONE\nThat medicine is no longer in your list.";
    for (const auto& m : all)
        if (m.line != old && lower(m.name) == lower(name)) return "SAME\nYou already have " + m.name + " in your medicines.";
    if (how == 0) times = std::to_string(count);
    Medicine saved{name + "; " + dose + "; " + howWords(how, times, days), name, dose, how, how == 0 ? times : "",
                   how == 1 ? days : ""};
    std::string before = old.empty() ? "" : entryWords(*was);
    if (old.empty()) all.push_back(saved);
    else *was = saved;
    if (!saveMedicines(all)) return "ERROR\nYour medicines couldn't be written, so nothing was saved.";
    std::string out = "SAVED\n" + saved.line + "\n" + (old.empty() ? "Added " : "Saved ") + name + ".";
    std::vector<Entry> log;
    loadLog(log);
    long long holding = before.empty() || before == entryWords(saved) ? 0 : entriesHolding(log, before);
    filledFrom = holding ? before : "", filledTo = entryWords(saved);
    if (holding)
        out += "\n" + counted(holding, "entry in your log has", "entries in your log have") + " \"" + before +
               "\". Change them to \"" + filledTo + "\" too?";
    return out;
}

std::string medicineFillIn(const std::string&) {
    std::vector<Entry> log;
    if (filledFrom.empty() || !loadLog(log)) return "No log entries were changed.";
    backup("food log.txt");
    long long changed = 0;
    for (auto& e : log) {
        auto held = split(e.words, '\n');
        bool hit = false;
        for (auto& line : held)
            if (line == filledFrom) line = filledTo, hit = true;
        if (!hit) continue;
        changed++;
        e.words.clear();
        for (const auto& line : held) e.words += (e.words.empty() ? "" : "\n") + line;
    }
    std::string text;
    for (const auto& e : log) text += std::to_string(e.minutes) + "\t" + field(e.words) + "\n";
    writeText("food log.txt", text);
    filledFrom.clear();
    return "Changed " + counted(changed, "log entry", "log entries") + ".";
}

std::string medicineRemove(const std::string& line) {
    auto all = loadMedicines();
    auto was = std::find_if(all.begin(), all.end(), [&](const Medicine& m) { return m.line == line; });
    if (was == all.end()) return "That medicine is no longer in your list.";
    all.erase(was);
    return saveMedicines(all) ? "" : "Your medicines couldn't be written, so nothing was removed.";
}

std::string dosesReady() {
    if (!loadMedicines().empty()) return "";
    return "You have no medicines yet. Add them with My medicines, under Add; then the doses you log show here.";
}

// ---- looking up a name ----

std::string medLookupQuestion(const std::string& typed) {
    if (setting("medicine lookup agreed") == "1") return "";
    return "To look up \"" + trim(typed) + "\", the app sends what you typed to the U.S. National Library of "
           "Medicine, and nothing else. Go ahead?";
}

std::string medLookupAgreed() {
    setSetting("medicine lookup agreed", "1");
    return "";
}

std::string medLookup(const std::string& typed) {
    std::string server = adt::server("medicine server", "https://rxnav.nlm.nih.gov");
    std::string term = trim(typed);
    Answer approximate = ask(server + "/REST/approximateTerm.json?term=" + urlWord(term) + "&maxEntries=20");
    if (approximate.status != 200) return "ERROR\nThe name couldn't be looked up, because " + approximate.why + ".";
    std::vector<std::string> names;
    Json matched = parseJson(approximate.body);
    for (const auto& candidate : matched["approximateGroup"]["candidate"].items)
        if (std::find(names.begin(), names.end(), candidate["name"].text) == names.end()) names.push_back(candidate["name"].text);
    if (names.empty()) return "NONE\nNo medicine names match \"" + term + "\". Check the spelling, or type part of the name.";
    // The best match's forms and strengths follow the names.
    Answer drugs = ask(server + "/REST/drugs.json?name=" + urlWord(names[0]));
    if (drugs.status != 200) return "ERROR\nThe name couldn't be looked up, because " + drugs.why + ".";
    Json products = parseJson(drugs.body);
    for (const auto& group : products["drugGroup"]["conceptGroup"].items)
        for (const auto& concept : group["conceptProperties"].items)
            if (std::find(names.begin(), names.end(), concept["name"].text) == names.end()) names.push_back(concept["name"].text);
    std::string out = "LIST";
    for (const auto& name : names) out += "\n" + name;
    return out;
}

}  // namespace adt
