// Reminders: which are due, and when the next comes.
#include "core.h"

namespace adt {

// Until the reminders issue lands: no reminders are kept yet.
std::string reminderTick() { return ""; }
std::string reminderNext() { return ""; }

}  // namespace adt
