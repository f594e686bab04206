// Network: the outside services (problem reports, updates; syncing is in sync.cpp), each at a
// default address that a settings line may point elsewhere.
#include <algorithm>
#include <cctype>
#include <cstdio>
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

// ---- problem reports ----

// The email address from Settings (else the one last sent with), then "1" when there is a problem log.
std::string problemStart() {
    std::string email = setting("email");
    return (email.empty() ? setting("problem email") : email) + "\n" + (trim(readText("problem log.txt")).empty() ? "0" : "1");
}

std::string problemText(const std::string& version, const std::string& phone, const std::string& what,
                        const std::string& email, int include) {
    long long now = nowMinutes();
    std::string out = "Accessible Diabetes Tracker problem report\nApp version: " + version + "\nPhone: " + phone +
                      "\nDate: " + dayWords(now / 1440) + ", " + timeWords(now) + "\nWhat happened: " + trim(what) +
                      "\nEmail: " + (trim(email).empty() ? "none given" : trim(email)) + "\n";
    if (include == 1) out += "Problem log:\n" + problemLogText();
    return out;
}

std::string problemSend(const std::string& version, const std::string& phone, const std::string& what,
                        const std::string& email, int include) {
    if (trim(what).empty()) return "FIX\nwhat\nDescribe what happened first, in your own words.";
    if (!trim(email).empty() && !emailLooksRight(trim(email)))
        return "FIX\nemail\n\"" + trim(email) + "\" isn't an email address. Type it like name@example.com, or leave it empty.";
    std::string text;
    {
        std::lock_guard<std::mutex> held(dataLock);
        setSetting("problem email", trim(email));
        text = problemText(version, phone, what, email, include);
    }
    Answer a = ask(server("problem server", "https://www.adt-developer.example/adt") + "/problem-report",
                   "text/plain; charset=utf-8", &text);
    if (a.status == 200) return "SENT";
    return "FAILED\nThe report couldn't be sent, because " + a.why + ".";
}

std::string problemFileName() {
    return "Problem report " + fileDate(nowMinutes() / 1440) + ".txt\nproblems@adt-developer.example";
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

static std::string updateServer() { return server("update server", "https://www.adt-developer.example/adt/android/updates"); }

// What the change log says of a version: its lines after "Version <name>", up to the next version.
static std::string whatsNew(const std::string& changeLog, const std::string& name) {
    std::string out;
    bool in = false;
    for (const auto& line : lines(changeLog)) {
        if (line.compare(0, 8, "Version ") == 0) in = trim(line.substr(8)) == name;
        else if (in && !trim(line).empty()) out += trim(line) + "\n";
    }
    return out;
}

std::string updateStart(int have, const std::string& name, const std::string& changeLog) {
    std::lock_guard<std::mutex> held(dataLock);
    long long last, checked;
    bool before = wholeNumber(setting("last version"), last);
    setSetting("last version", std::to_string(have));
    if (before && have > last)
        return "UPDATED\nUpdated to version " + name + "\nThe app was updated to version " + name + ". What's new:\n" +
               whatsNew(changeLog, name);
    std::string choice = setting("update check");
    if (choice.empty())
        return "QUESTION\nChecking for updates\nWould you like the app to check for a new version when it opens? It "
               "checks at most once a day, and asks you before it downloads anything.";
    if (choice == "1" && (!wholeNumber(setting("update checked"), checked) || nowMinutes() - checked >= 1440)) return "CHECK";
    return "";
}

// Asks the update server for its newest version: number, name, size in bytes, the APK's file name,
// then what's new.
std::string updateCheck(int have, const std::string& name, int startup) {
    Answer a = ask(updateServer() + "/latest");
    std::lock_guard<std::mutex> held(dataLock);
    setSetting("update checked", std::to_string(nowMinutes()));
    if (a.status != 200) return "ERROR\nThe check for updates didn't work, because " + a.why + ".";
    auto f = lines(a.body);
    long long newest, size;
    if (f.size() < 4 || !wholeNumber(f[0], newest) || !wholeNumber(f[2], size))
        return "ERROR\nThe check for updates didn't work, because the update server's answer couldn't be read.";
    if (newest <= have) return "NEWEST\nYou have the newest version, " + name + ".";
    if (startup == 1 && setting("skipped version") == f[0]) return "SKIPPED\nVersion " + f[1] + " was skipped.";
    setSetting("update version", f[0]);
    setSetting("update file", f[3]);
    std::string news;
    for (size_t i = 4; i < f.size(); i++) news += f[i] + "\n";
    char download[32];
    if (size < 1048576) snprintf(download, sizeof download, "%lld KB", (size + 1023) / 1024);
    else snprintf(download, sizeof download, "%.1f MB", size / 1048576.0);
    return "NEWER\nA new version is ready\nVersion " + f[1] + " is out, a download of " + download + ". You have version " + name +
           ".\nWhat's new:\n" + news + "Would you like to update now?";
}

std::string updateDownload(const std::string& folder, int) {
    std::string file = server("update file", "");
    if (file.empty()) return "FAILED\nThere is no update to download. Choose Check for updates, under Help.";
    std::string got = fetch(updateServer() + "/" + urlWord(file), "Accessible Diabetes Tracker for Android", 200000000, "", nullptr);
    if (got.compare(0, 3, "ERR") == 0) return "FAILED\nThe update couldn't be downloaded, because " + got.substr(3) + ".";
    if (got.compare(0, 3, "200") != 0)
        return "FAILED\nThe update couldn't be downloaded, because the update server answered with an error (status " +
               got.substr(0, 3) + ").";
    if (!writeFileIn(folder, file, got.substr(3))) return "FAILED\nThe update couldn't be kept on this phone.";
    return "READY\n" + folder + "/" + file;
}

std::string updateSkip() {
    setSetting("skipped version", setting("update version"));
    return "";
}


}  // namespace adt
