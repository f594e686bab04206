// Settings: the ones kept with the data (sensor, email, food lookup, target range and the check
// boxes) and this phone's own (the report when the app opens, text size, looking for new files).
#include <cmath>
#include <cstdio>

#include "core.h"

namespace adt {

// The check boxes under moreSettings, in the order settingsSave takes them: setting, default, label.
static const char* MORE[][3] = {
    {"mmol", "0", "Show glucose in mmol/L instead of mg/dL"},
    {"day reports", "0", "Save a day report for each day in the Download folder"},
    {"crash ask", "1", "Ask to send a problem report after the app closes unexpectedly"},
};
static const int PERCENTS[] = {100, 125, 150, 175, 200};

bool mmol() { return setting("mmol", "0") == "1"; }

// A glucose value in the unit asked for: mg/dL whole, mmol/L with one decimal.
std::string inUnit(long long mgdl, bool asMmol) {
    if (!asMmol) return std::to_string(mgdl);
    char out[16];
    snprintf(out, sizeof out, "%.1f", mgdl / 18.0);
    return out;
}

std::string glucoseWords(long long mgdl) {
    return inUnit(mgdl, mmol()) + (mmol() ? " mmol/L" : " mg/dL");
}

// A typed glucose value in mg/dL, or -1 when it isn't a number.
static long long typedGlucose(const std::string& typed, bool asMmol) {
    double value = typedNumber(typed);
    if (std::isnan(value) || value < 0) return -1;
    return std::llround(asMmol ? value * 18 : value);
}

std::string moreSettings() {
    std::string out = setting("email") + "\n" + setting("food lookup", "0") + "\n" +
                      setting("USDA key") + "\n";
    bool asMmol = mmol();
    out += inUnit(std::stoll(setting("low", "70")), asMmol) + "\n" +
           inUnit(std::stoll(setting("high", "180")), asMmol) + "\n" +
           setting("time in range goal", "70");
    for (auto& box : MORE) out += std::string("\n") + setting(box[0], box[1]) + "\t" + box[2];
    return out;
}

bool emailLooksRight(const std::string& email) {
    size_t at = email.find('@');
    return email.find_first_of(" \t,;") == std::string::npos && at != std::string::npos && at > 0 &&
           email.find('@', at + 1) == std::string::npos && email.find('.', at + 2) != std::string::npos &&
           email.back() != '.';
}

std::string settingsSave(int sensor, const std::string& email, int usda, const std::string& key,
                         const std::vector<int>& more, const std::string& low, const std::string& high,
                         const std::string& allDay) {
    std::string address = trim(email), usdaKey = trim(key);
    bool asMmol = !more.empty() && more[0] == 1;
    std::string unit = asMmol ? "mmol/L" : "mg/dL";
    long long lowest = typedGlucose(low, asMmol), highest = typedGlucose(high, asMmol), goal;
    if (!address.empty() && !emailLooksRight(address))
        return "FIX\nemail\n\"" + address + "\" isn't an email address. Type it like name@example.com, or leave the box empty.";
    if (usda == 1 && usdaKey.empty())
        return "FIX\nkey\nTo use food lookup, type your USDA key, or uncheck the food lookup box.";
    if (lowest < 40 || lowest > 400)
        return "FIX\nlow\nType the low end of your target range in " + unit + ", such as " + inUnit(70, asMmol) + ".";
    if (highest < 40 || highest > 400 || highest <= lowest)
        return "FIX\nhigh\nType the high end of your target range in " + unit + ", above the low end, such as " +
               inUnit(180, asMmol) + ".";
    if (!wholeNumber(allDay, goal) || goal < 1 || goal > 100)
        return "FIX\nallDay\nType your goal for time in range as a percent of the day, from 1 to 100, such as 70.";
    setSetting("sensor", std::to_string(sensor));
    setSetting("email", address);
    setSetting("food lookup", usda == 1 ? "1" : "0");
    setSetting("USDA key", usdaKey);
    for (size_t i = 0; i < more.size() && i < 3; i++) setSetting(MORE[i][0], more[i] == 1 ? "1" : "0");
    setSetting("low", std::to_string(lowest));
    setSetting("high", std::to_string(highest));
    setSetting("time in range goal", std::to_string(goal));
    return "SAVED\nYour settings were saved.";
}

// Both boxes rewritten in the unit just chosen; a box that isn't a number stays as it was.
std::string rangeInUnits(const std::string& low, const std::string& high, int toMmol) {
    std::string out;
    for (const std::string* typed : {&low, &high}) {
        long long mgdl = typedGlucose(*typed, toMmol != 1);
        out += (mgdl < 0 ? *typed : inUnit(mgdl, toMmol == 1)) + "\n";
    }
    out.pop_back();
    return out;
}

// Lines 0 to 3: the report when the app opens, text size percent, looking for new files (1 on)
// and how often (WatchAlarms' index); then the choices for each, split by tabs.
std::string phoneSettings() {
    return setting("report at open", "0") + "\n" + setting("text size", "100") + "\n" +
           setting("look for files", "0") + "\n" + setting("look every", "2") + "\n" +
           "Nothing\tLatest reading\tToday's readings\n" +
           "100\t125\t150\t175\t200\n" +
           "Every minute\tEvery 5 minutes\tEvery 15 minutes\tEvery 30 minutes";
}

std::string phoneSettingsSave(const std::vector<int>& values, const std::string& download) {
    bool sizeKnown = false;
    for (int percent : PERCENTS) sizeKnown = sizeKnown || (values.size() > 1 && values[1] == percent);
    if (values.size() < 4 || values[0] < 0 || values[0] > 2 || !sizeKnown || values[3] < 1 || values[3] > 4)
        return "ERROR\nThis phone's settings weren't saved, because one of them is out of range.";
    bool saved = setSetting("report at open", std::to_string(values[0])) &&
                 setSetting("text size", std::to_string(values[1])) &&
                 setSetting("look for files", values[2] == 1 ? "1" : "0") &&
                 setSetting("look every", std::to_string(values[3])) && setSetting("download folder", download);
    return saved ? "" : "ERROR\nThis phone's settings couldn't be written.";
}

std::string textSize() {
    std::string percent = setting("text size", "100");
    return "Text size: " + percent + " percent of the phone's own size.\n" + percent;
}

std::string foodSettings() {
    return "Food lookup finds the calories and carbohydrates in a food at the U.S. Department of "
           "Agriculture's FoodData Central. What you type to look up is sent to the USDA, and nothing "
           "else. It needs a free key of your own from the USDA: choose Get a USDA key, sign up, and "
           "type the key you're sent in the box below.";
}

std::string usdaKeyPage() { return "https://fdc.nal.usda.gov/api-key-signup"; }

}  // namespace adt
