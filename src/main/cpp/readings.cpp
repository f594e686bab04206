// Readings: the store every report reads, and the look for new readings files.
#include "core.h"

namespace adt {

// Until the import issue lands: no new readings file is looked for.
std::string watchCheck(int) { return ""; }

}  // namespace adt
