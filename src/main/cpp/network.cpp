// Network: the outside services (problem reports, updates, syncing with a computer), each at a
// default address that a settings line may point elsewhere.
#include <cctype>
#include <cstdlib>

#include "core.h"

namespace adt {

std::string server(const std::string& settingName, const std::string& address) {
    std::lock_guard<std::mutex> held(dataLock);
    return setting(settingName, address);
}

static const char* AGENT = "Accessible Diabetes Tracker for Android";

Answer ask(const std::string& url, const std::string& type, const std::string* body) {
    std::string got = fetch(url, AGENT, 4000000, type, body);
    if (got.compare(0, 3, "ERR") == 0) return {0, "", got.substr(3)};
    int status = atoi(got.substr(0, 3).c_str());
    return {status, got.substr(3), status == 200 ? "" : "the service answered with an error (status " + got.substr(0, 3) + ")"};
}

std::string urlWord(const std::string& text) {
    static const char* hex = "0123456789ABCDEF";
    std::string out;
    for (unsigned char c : text) {
        if (isalnum(c) || c == '-' || c == '.' || c == '_' || c == '~') out += static_cast<char>(c);
        else out += std::string("%") + hex[c >> 4] + hex[c & 15];
    }
    return out;
}

// The email address last sent with (else the one in Settings), then "1" when there is a problem log.
std::string problemStart() {
    return setting("problem email", setting("email")) + "\n" +
           (trim(readText("problem log.txt")).empty() ? "0" : "1");
}

// "1" ask me first, "0" don't check, "" not chosen yet.
std::string updateChoice() { return setting("update check"); }

std::string updateChosen(int ask) {
    setSetting("update check", ask == 1 ? "1" : "0");
    if (ask == 1)
        return "When the app opens, it checks for a new version once a day, and asks you before "
               "updating. You can change this in Settings, under Tools.";
    return "The app won't check for new versions when it opens. You can check any time with Check "
           "for updates, under Help, or change this in Settings, under Tools.";
}

// Until the updates issue lands: no update is known.
std::string updateStart(int, const std::string&, const std::string&) { return ""; }

// Until the sync issue lands: syncing is off and no computer is known.
std::string syncStatus() { return ""; }
std::string syncChoice() { return setting("sync", "0"); }
std::string syncNotice() { return ""; }
std::string syncSet(int, const std::string&) { return ""; }
std::string syncNow() { return ""; }
std::string syncFind() { return ""; }
std::string syncApprove(const std::string&, int) { return ""; }
std::string syncNowWords() {
    return "Syncing is turned off. To sync, check the box Sync with my computer in Settings, under Tools.";
}

}  // namespace adt
