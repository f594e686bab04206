// Reports for others: the doctor report (a web page and a spreadsheet), the family summary, and
// meals, medicine doses and exercise with the readings that followed them.
#include <algorithm>
#include <cmath>
#include <cstdio>

#include "core.h"

namespace adt {

static long long thisDay() { return nowMinutes() / 1440; }

static double mean(const std::vector<Reading>& some) {
    double sum = 0;
    for (const auto& r : some) sum += r.mgdl;
    return some.empty() ? 0 : sum / some.size();
}

static std::string percent(double share) { return std::to_string(std::llround(100 * share)) + " percent"; }

static std::string at(long long minutes) { return dayWords(minutes / 1440) + ", " + timeWords(minutes); }


// The reading at an entry's time (the latest one at or before it, within the hour) and the
// highest, or lowest, in the 3 hours after.
static std::string response(const std::vector<Reading>& all, long long minutes, bool lowest, double& change, bool& counted) {
    const Reading* before = nullptr;
    const Reading* after = nullptr;
    for (const auto& r : all) {
        if (r.minutes <= minutes && r.minutes >= minutes - 60) before = &r;
        if (r.minutes > minutes && r.minutes <= minutes + 180 && (!after || (lowest ? r.mgdl < after->mgdl : r.mgdl > after->mgdl)))
            after = &r;
    }
    std::string out = before ? " Before: " + glucoseWords(before->mgdl) + " at " + timeWords(before->minutes) + "."
                             : " No reading near that time.";
    if (after)
        out += std::string(lowest ? " Lowest" : " Highest") + " in the 3 hours after: " + glucoseWords(after->mgdl) + " at " +
               timeWords(after->minutes) + ".";
    counted = before && after;
    if (counted) change = after->mgdl - before->mgdl;
    return out;
}

static bool holdsAll(const std::string& words, const std::string& typed) {
    std::string held = lower(words);
    for (const auto& w : split(lower(typed), ' '))
        if (!trim(w).empty() && held.find(trim(w)) == std::string::npos) return false;
    return true;
}

// ---- the doctor report ----

struct Section {
    std::string title;
    std::vector<std::string> lines;  // the summary, one paragraph a line
    std::vector<std::string> header;
    std::vector<std::vector<std::string>> rows;
};

static const char* TITLES[] = {"Average glucose", "GMI, the estimated A1C", "Lab A1C results", "Weight",
                               "Blood pressure and pulse", "My questions", "Medicines", "Time in range",
                               "Glucose variability", "Lows", "Highest and lowest readings", "How much data there is",
                               "How each reading was taken", "Meals and medication"};

static int perDay() {
    std::string sensor = setting("sensor", "0");
    return sensor == "3" ? 96 : 288;  // FreeStyle Libre 2 keeps one every 15 minutes, the others every 5
}

static Section section(int which, const std::vector<Reading>& all, const std::vector<Reading>& some, long long from,
                       long long to, int onlyWord, const std::string& word) {
    Section s{TITLES[which], {}, {}, {}};
    long long days = 0;
    for (size_t i = 0; i < some.size(); i++) days += i == 0 || some[i].minutes / 1440 != some[i - 1].minutes / 1440;
    switch (which) {
        case 0:
            s.lines.push_back("Average glucose: " + glucoseWords(std::llround(mean(some))) + ", from " +
                              counted(static_cast<long long>(some.size()), "reading", "readings") + ".");
            break;
        case 1: {
            char gmi[16];
            snprintf(gmi, sizeof gmi, "%.1f", 3.31 + 0.02392 * std::llround(mean(some)));
            s.lines.push_back(days >= 14 ? "GMI, the estimated A1C: " + std::string(gmi) + " percent, from " +
                                               counted(days, "day", "days") + " of readings."
                                         : "GMI isn't shown, because it needs 14 days of readings and these dates have " +
                                               number(days) + ".");
            break;
        }
        case 2: {
            s.header = {"Date", "A1C"};
            for (const auto& line : lines(readText("lab results.txt"))) {
                auto f = split(line, '\t');
                std::string words = labWords(std::stoll(f[0]), std::stoll(f[1]));  // "7.2 percent on Tuesday, ..."
                s.rows.push_back({dayWords(std::stoll(f[0])), words.substr(0, words.find(" on "))});
            }
            s.lines.push_back(s.rows.empty() ? "No lab A1C results are kept."
                                             : counted(static_cast<long long>(s.rows.size()), "lab A1C result", "lab A1C results") +
                                                   "; the latest, " + s.rows.back()[1] + ", on " + s.rows.back()[0] + ".");
            break;
        }
        case 3: case 4: case 5: case 6: {  // the kept lists, as their screens show them
            std::string listed = which == 3 ? weights() : which == 4 ? pressures() : which == 5 ? questions() : medicines();
            auto shown = split(listed, '\n');
            shown.erase(shown.begin(), shown.begin() + (which == 6 ? 3 : 1));
            std::vector<std::string> kept;
            for (size_t i = 0; i < shown.size(); i++) {
                auto f = split(shown[i], '\t');
                if (which == 3 || which == 4) {  // in the dates only
                    long long minutes = std::stoll(f[0]);
                    if (minutes < from * 1440 || minutes >= (to + 1) * 1440) continue;
                }
                if (which == 5 && shown[i].find(" Asked on ") != std::string::npos) continue;  // not yet asked
                kept.push_back(which == 6 ? f[1] : f.back());
            }
            const char* none[] = {"No weights in these dates.", "No blood pressure readings in these dates.",
                                  "No questions waiting to be asked.", "No medicines are kept."};
            if (kept.empty()) s.lines.push_back(none[which - 3]);
            for (const auto& k : kept) s.lines.push_back(k + (k.back() == '?' || k.back() == '.' ? "" : "."));
            break;
        }
        case 7: {
            std::vector<Reading> automatic;
            for (const auto& r : some)
                if (r.kind == "automatic") automatic.push_back(r);
            long long counts[5] = {};
            for (const auto& r : automatic)
                counts[r.mgdl < 54 ? 0 : r.mgdl < 70 ? 1 : r.mgdl <= 180 ? 2 : r.mgdl <= 250 ? 3 : 4]++;
            std::string names[] = {"Below " + glucoseWords(54), glucoseWords(54) + " to " + glucoseWords(69),
                                   glucoseWords(70) + " to " + glucoseWords(180), glucoseWords(181) + " to " + glucoseWords(250),
                                   "Above " + glucoseWords(250)};
            s.header = {"Range", "Share of automatic readings"};
            if (automatic.empty()) s.lines.push_back("There are no automatic readings in these dates.");
            for (int i = 0; i < 5 && !automatic.empty(); i++) {
                s.rows.push_back({names[i], percent(static_cast<double>(counts[i]) / automatic.size())});
                s.lines.push_back(names[i] + ": " + s.rows.back()[1] + ".");
            }
            break;
        }
        case 8: {
            double average = mean(some), sum = 0;
            for (const auto& r : some) sum += (r.mgdl - average) * (r.mgdl - average);
            double deviation = std::sqrt(sum / some.size());
            s.lines.push_back("Standard deviation: " + glucoseWords(std::llround(deviation)) + ". Coefficient of variation: " +
                              percent(deviation / average) + ".");
            break;
        }
        case 9: {
            auto lows = spells(some, true, 70);
            long long total = 0;
            s.header = {"Began", "Lasted", "Lowest"};
            for (const auto& l : lows) {
                s.rows.push_back({at(l.from), counted(l.to - l.from, "minute", "minutes"), glucoseWords(l.furthest)});
                total += l.to - l.from;
            }
            s.lines.push_back(lows.empty() ? "No lows: no readings below " + glucoseWords(70) + " for 15 minutes or more."
                                           : counted(static_cast<long long>(lows.size()), "low", "lows") + " below " +
                                                 glucoseWords(70) + " for 15 minutes or more, lasting " +
                                                 counted(total, "minute", "minutes") + " in all.");
            break;
        }
        case 10: {
            auto high = std::max_element(some.begin(), some.end(), [](const Reading& a, const Reading& b) { return a.mgdl < b.mgdl; });
            auto low = std::min_element(some.begin(), some.end(), [](const Reading& a, const Reading& b) { return a.mgdl < b.mgdl; });
            s.lines.push_back("Highest: " + glucoseWords(high->mgdl) + ", on " + at(high->minutes) + ".");
            s.lines.push_back("Lowest: " + glucoseWords(low->mgdl) + ", on " + at(low->minutes) + ".");
            break;
        }
        case 11: {
            long long automatic = 0, span = to - from + 1;
            for (const auto& r : some) automatic += r.kind == "automatic";
            s.lines.push_back("Days with readings: " + number(days) + " of " + number(span) + ".");
            s.lines.push_back("Sensor readings: " + number(automatic) + ", " +
                              percent(std::min(1.0, static_cast<double>(automatic) / (span * perDay()))) +
                              " of what a sensor would have given.");
            break;
        }
        case 12: {
            long long counts[3] = {};
            for (const auto& r : some) counts[r.kind == "automatic" ? 0 : r.kind == "scan" ? 1 : 2]++;
            s.header = {"How it was taken", "Readings"};
            const char* kinds[] = {"Automatic", "Scan", "Finger stick"};
            for (int i = 0; i < 3; i++) s.rows.push_back({kinds[i], number(counts[i])});
            s.lines.push_back("Automatic: " + number(counts[0]) + ". Scan: " + number(counts[1]) + ". Finger stick: " + number(counts[2]) + ".");
            break;
        }
        default: {
            std::vector<Entry> log;
            loadLog(log);
            s.header = {"When", "Entry", "Reading before and highest after"};
            for (const auto& e : log) {
                if (e.minutes < from * 1440 || e.minutes >= (to + 1) * 1440 || (onlyWord == 1 && !holdsAll(e.words, word))) continue;
                double change;
                bool both;
                s.rows.push_back({at(e.minutes), oneLine(e.words), trim(response(all, e.minutes, false, change, both))});
            }
            s.lines.push_back(counted(static_cast<long long>(s.rows.size()), "log entry", "log entries") +
                              (onlyWord == 1 ? " holding \"" + trim(word) + "\"" : "") + " in these dates.");
        }
    }
    return s;
}

// The report's dates and sections; words in [problem] when it can't be made.
static std::vector<Section> report(int range, const std::vector<int>& dates, const std::vector<int>& ticks, int onlyWord,
                                   const std::string& word, long long& from, long long& to, std::string& problem) {
    if (range >= 0 && range <= 2) to = thisDay(), from = to - (range == 0 ? 7 : range == 1 ? 14 : 30) + 1;
    else if (dates.size() >= 6) from = dayNumber(dates[0], dates[1], dates[2]), to = dayNumber(dates[3], dates[4], dates[5]);
    if (from > to) { problem = "DATES\nThe From date is after the To date. Choose the dates again."; return {}; }
    auto all = loadReadings();
    auto some = between(all, from * 1440, (to + 1) * 1440);
    if (some.empty()) { problem = "NONE\nThere are no readings from " + dayWords(from) + " to " + dayWords(to) + "."; return {}; }
    std::vector<Section> sections;
    for (size_t i = 0; i < ticks.size() && i < 14; i++)
        if (ticks[i] == 1) sections.push_back(section(static_cast<int>(i), all, some, from, to, onlyWord, word));
    return sections;
}

static std::string heading(const std::string& name, const std::string& birth, long long from, long long to) {
    return "Doctor report" + (trim(name).empty() ? "" : " for " + trim(name)) +
           (trim(birth).empty() ? "" : ", born " + trim(birth)) + ", from " + dayWords(from) + " to " + dayWords(to) + ".";
}

static std::string summaryOf(const std::vector<Section>& sections, const std::string& top, const std::string& note) {
    std::string out = top + "\n";
    for (const auto& s : sections)
        for (const auto& line : s.lines) out += line + "\n";
    if (!trim(note).empty()) out += "Note: " + oneLine(trim(note)) + "\n";
    return out;
}

std::string reportStart() {
    std::string name = setting("report name"), birth = setting("report birth");
    return name + "\n" + birth + "\n" + (name.empty() && birth.empty() ? "0" : "1") + "\n" + dateLines(thisDay() - 6) + "\n" +
           dateLines(thisDay());
}

std::string reportSummary(int range, const std::vector<int>& dates, const std::vector<int>& ticks, int onlyWord,
                          const std::string& word, const std::string& name, const std::string& birth, const std::string& note) {
    long long from = 0, to = 0;
    std::string problem;
    auto sections = report(range, dates, ticks, onlyWord, word, from, to, problem);
    if (!problem.empty()) return problem.substr(problem.find('\n') + 1);
    return summaryOf(sections, "The report will hold: " + heading(name, birth, from, to), note);
}

static std::string html(const std::string& text) {
    std::string out;
    for (char c : text) out += c == '<' ? "&lt;" : c == '>' ? "&gt;" : c == '&' ? "&amp;" : c == '"' ? "&quot;" : std::string(1, c);
    return out;
}

std::string reportMake(const std::string& folder, int range, const std::vector<int>& dates, const std::vector<int>& ticks,
                       int onlyWord, const std::string& word, const std::string& name, const std::string& birth,
                       const std::string& note, int remember) {
    setSetting("report name", remember == 1 ? trim(name) : "");
    setSetting("report birth", remember == 1 ? trim(birth) : "");
    long long from = 0, to = 0;
    std::string problem;
    auto sections = report(range, dates, ticks, onlyWord, word, from, to, problem);
    if (!problem.empty()) return problem;
    std::string top = heading(name, birth, from, to);
    std::string page = "<!DOCTYPE html>\n<html lang=\"en\">\n<head><meta charset=\"utf-8\"><title>Doctor report</title></head>\n<body>\n"
                       "<h1>Doctor report</h1>\n<p>" + html(top) + "</p>\n";
    if (!trim(note).empty()) page += "<p>Note: " + html(trim(note)) + "</p>\n";
    for (const auto& s : sections) {
        page += "<h2>" + html(s.title) + "</h2>\n";
        for (const auto& line : s.lines) page += "<p>" + html(line) + "</p>\n";
        if (s.rows.empty()) continue;
        page += "<table>\n<tr>";
        for (const auto& h : s.header) page += "<th>" + html(h) + "</th>";
        page += "</tr>\n";
        for (const auto& row : s.rows) {
            page += "<tr>";
            for (const auto& cell : row) page += "<td>" + html(cell) + "</td>";
            page += "</tr>\n";
        }
        page += "</table>\n";
    }
    page += "</body>\n</html>\n";
    std::string csv = "Date,Time,mg/dL,How it was taken\n";
    for (const auto& r : between(loadReadings(), from * 1440, (to + 1) * 1440)) {
        int y, m, d;
        dateOf(r.minutes / 1440, y, m, d);
        char row[64];
        snprintf(row, sizeof row, "%04d-%02d-%02d,%02lld:%02lld,%d,%s\n", y, m, d, r.minutes % 1440 / 60, r.minutes % 60, r.mgdl, r.kind.c_str());
        csv += row;
    }
    std::string pageName = "Doctor report " + fileDate(thisDay()) + ".html", sheetName = "Doctor report readings " + fileDate(thisDay()) + ".csv";
    if (!writeFileIn(folder, pageName, page) || !writeFileIn(folder, sheetName, csv))
        return "ERROR\nThe report couldn't be written on this phone.";
    return "MADE\n" + pageName + "\n" + sheetName + "\n" + summaryOf(sections, top, note);
}

// ---- the family summary ----

static const char* PARTS[] = {"The latest reading", "Today", "The last 7 days", "Lows in the last 7 days", "Sensor days left"};

std::string familyStart() {
    std::string out;
    for (auto part : PARTS) out += (out.empty() ? "" : "\t") + std::string(part);
    std::string parts = setting("family parts", "1 1 1 1 0");  // kept space-separated: a setting holds no tabs
    std::replace(parts.begin(), parts.end(), ' ', '\t');
    return out + "\n" + parts + "\nText\tWeb page\n" + setting("family format", "0");
}

std::string familyMake(const std::string& folder, const std::vector<int>& parts, int format) {
    if (std::find(parts.begin(), parts.end(), 1) == parts.end()) return "ERROR\nCheck at least one part to put in the summary.";
    std::string ticks;
    for (size_t i = 0; i < parts.size(); i++) ticks += (i ? " " : "") + std::to_string(parts[i] == 1);
    setSetting("family parts", ticks);
    setSetting("family format", format == 1 ? "1" : "0");
    auto all = loadReadings();
    std::string text = "Family summary, " + dayWords(thisDay()) + ".\n";
    for (size_t i = 0; i < parts.size() && i < 5; i++) {
        if (parts[i] != 1) continue;
        std::string part;
        if (i == 0) part = summary(0);
        else if (i == 1) part = adt::today();
        else if (i == 2) part = summary(2);
        else if (i == 3) {
            auto lows = spells(between(all, (thisDay() - 6) * 1440, (thisDay() + 1) * 1440), true);
            part = lows.empty() ? "No lows in the last 7 days." : counted(static_cast<long long>(lows.size()), "low", "lows") + " in the last 7 days.";
            for (const auto& l : lows)
                part += "\nA low on " + at(l.from) + ", lasting " + counted(l.to - l.from, "minute", "minutes") + ", down to " +
                        glucoseWords(l.furthest) + ".";
        } else {
            part = sensorScreen(-1);
            part = part.substr(part.find("\nTEXT\n") + 6);
        }
        text += std::string(PARTS[i]) + ":\n" + trim(part) + "\n";
    }
    std::string name = "Family summary " + fileDate(thisDay()) + (format == 1 ? ".html" : ".txt"), body = text;
    if (format == 1) {
        body = "<!DOCTYPE html>\n<html lang=\"en\">\n<head><meta charset=\"utf-8\"><title>Family summary</title></head>\n<body>\n";
        for (const auto& line : lines(text)) body += (line.back() == ':' ? "<h2>" + html(line) + "</h2>" : "<p>" + html(line) + "</p>") + "\n";
        body += "</body>\n</html>\n";
    }
    if (!writeFileIn(folder, name, body)) return "ERROR\nThe summary couldn't be written on this phone.";
    return "MADE\n" + name + "\n" + text;
}

// ---- meals, medicine doses and exercise ----

std::string lastSevenDays() { return dateLines(thisDay() - 6) + "\n" + dateLines(thisDay()); }

std::string meals(int kind, int range, const std::vector<int>& dates, const std::string& typed) {
    long long now = nowMinutes(), from, to = (thisDay() + 1) * 1440;
    switch (range) {
        case 0: from = thisDay() * 1440; break;
        case 1: from = now - 1440, to = now + 1; break;
        case 2: case 3: case 4: from = (thisDay() - (range == 2 ? 7 : range == 3 ? 14 : 30) + 1) * 1440; break;
        case 5: from = 0, to = 1LL << 40; break;
        default:
            if (dates.size() < 6) return "Choose the dates first.";
            from = dayNumber(dates[0], dates[1], dates[2]) * 1440, to = (dayNumber(dates[3], dates[4], dates[5]) + 1) * 1440;
            if (from >= to) return "The From date is after the To date. Choose the dates again.";
    }
    std::vector<Entry> chosen;
    if (kind == 2) {
        for (const auto& line : lines(readText("exercises.txt"))) {
            auto f = split(line, '\t');
            chosen.push_back({std::stoll(f[0]), f[1] + ", " + counted(std::stoll(f[2]), "minute", "minutes")});
        }
    } else {
        loadLog(chosen);
    }
    std::vector<std::string> medicines;
    for (const auto& line : lines(readText("medicines.txt"))) medicines.push_back(lower(trim(split(line, ';')[0])));
    auto all = loadReadings();
    std::string out;
    long long n = 0, changes = 0;
    double total = 0;
    for (const auto& e : chosen) {
        if (e.minutes < from || e.minutes >= to || !holdsAll(e.words, typed)) continue;
        if (kind == 1 && std::none_of(medicines.begin(), medicines.end(),
                                      [&](const std::string& m) { return lower(e.words).find(m) != std::string::npos; }))
            continue;
        double change;
        bool both;
        out += at(e.minutes) + ": " + oneLine(e.words) + "." + response(all, e.minutes, kind == 2, change, both) + "\n";
        n++;
        if (both) changes++, total += change;
    }
    const char* names[][2] = {{"log entry", "log entries"}, {"medicine dose", "medicine doses"}, {"exercise", "exercises"}};
    std::string holding = trim(typed).empty() ? "" : " holding \"" + trim(typed) + "\"";
    if (n == 0) return "There are no " + std::string(names[kind][1]) + holding + " in these dates.";
    std::string first = counted(n, names[kind][0], names[kind][1]) + holding + ".";
    if (changes > 0) {
        long long average = std::llround(total / changes);
        first += std::string(" On average, the ") + (kind == 2 ? "lowest" : "highest") + " reading in the 3 hours after was " +
                 (average >= 0 ? "up " : "down ") + glucoseWords(std::llabs(average)) + " from the reading before.";
    }
    return first + "\n" + out;
}

}  // namespace adt
