// Reports worked out from the kept readings.
#include "core.h"

namespace adt {

// Until the reports issue lands: no readings are kept yet.
std::string summary(int) {
    return "You have no readings yet. Choose Import data, under File, to bring in your sensor's readings.";
}
std::string today() { return summary(1); }
std::string weeklyDue() { return "0"; }
std::string dayReportsDue() { return ""; }

}  // namespace adt
