// Sensors: the kinds the app knows, each with its wear time.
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

// Until the sensors issue lands: no sensor start is kept yet, and no supplies are counted.
std::string sensorWarning() { return ""; }
std::string sensorQuestion() { return ""; }
std::string suppliesReminder() { return ""; }

}  // namespace adt
