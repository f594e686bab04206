// Syncing with the app's desktop version on a computer on the same Wi-Fi: finding computers with a
// UDP broadcast, keeping the ones allowed (data/sync computers.txt, "key<TAB>address<TAB>name"),
// and sending this phone's data to each, adding what it sends back as an import does.
#include <arpa/inet.h>
#include <ifaddrs.h>
#include <net/if.h>
#include <poll.h>
#include <sys/socket.h>
#include <sys/stat.h>
#include <unistd.h>

#include <algorithm>
#include <atomic>
#include <chrono>
#include <cstdio>
#include <cstdlib>
#include <map>
#include <random>
#include <thread>

#include "core.h"

namespace adt {

static const char* COMPUTERS = "sync computers.txt";
static const int PORT = 48620;  // the app's port, on the phone's network
static std::map<std::string, std::pair<std::string, std::string>> found;  // key: address, name
static std::atomic<bool> syncing{false};

static std::vector<std::vector<std::string>> computers() {
    std::vector<std::vector<std::string>> all;
    for (const auto& line : lines(readText(COMPUTERS))) {
        auto f = split(line, '\t');
        if (f.size() >= 3) all.push_back(f);
    }
    return all;
}

// The local network's broadcast address, or the one for every network.
static std::string broadcast() {
    std::string address = "255.255.255.255";
    struct ifaddrs* all = nullptr;
    if (getifaddrs(&all) != 0) return address;
    for (auto* i = all; i; i = i->ifa_next)
        if (i->ifa_addr && i->ifa_addr->sa_family == AF_INET && (i->ifa_flags & IFF_BROADCAST) && !(i->ifa_flags & IFF_LOOPBACK) &&
            (i->ifa_flags & IFF_UP) && i->ifa_broadaddr) {
            char text[INET_ADDRSTRLEN];
            inet_ntop(AF_INET, &reinterpret_cast<sockaddr_in*>(i->ifa_broadaddr)->sin_addr, text, sizeof text);
            address = text;
            break;
        }
    freeifaddrs(all);
    return address;
}

static std::string phoneId() {
    std::string id = setting("phone id");
    if (!id.empty()) return id;
    std::random_device random;
    char made[17];
    snprintf(made, sizeof made, "%08x%08x", random(), random());
    setSetting("phone id", made);
    return made;
}

std::string syncFind() {
    std::string where, id;
    {
        std::lock_guard<std::mutex> held(dataLock);
        where = setting("sync address", broadcast() + ":" + std::to_string(PORT));
        id = phoneId();
    }
    int sock = socket(AF_INET, SOCK_DGRAM, 0);
    if (sock < 0) return "";
    int yes = 1;
    setsockopt(sock, SOL_SOCKET, SO_BROADCAST, &yes, sizeof yes);
    sockaddr_in to{};
    to.sin_family = AF_INET;
    to.sin_port = htons(static_cast<uint16_t>(atoi(where.substr(where.rfind(':') + 1).c_str())));
    inet_pton(AF_INET, where.substr(0, where.rfind(':')).c_str(), &to.sin_addr);
    std::string ask = "ADT SYNC FIND " + id;
    sendto(sock, ask.data(), ask.size(), 0, reinterpret_cast<sockaddr*>(&to), sizeof to);
    std::string out;
    auto until = std::chrono::steady_clock::now() + std::chrono::seconds(2);
    for (;;) {
        long long left = std::chrono::duration_cast<std::chrono::milliseconds>(until - std::chrono::steady_clock::now()).count();
        pollfd wait{sock, POLLIN, 0};
        if (left <= 0 || poll(&wait, 1, static_cast<int>(left)) <= 0) break;
        char answer[1024];
        sockaddr_in from{};
        socklen_t size = sizeof from;
        ssize_t got = recvfrom(sock, answer, sizeof answer, 0, reinterpret_cast<sockaddr*>(&from), &size);
        std::string said(answer, got > 0 ? got : 0);
        if (said.compare(0, 14, "ADT SYNC HERE ") != 0) continue;
        auto f = split(said.substr(14), '\t');  // port, key, name
        if (f.size() < 3) continue;
        char host[INET_ADDRSTRLEN];
        inet_ntop(AF_INET, &from.sin_addr, host, sizeof host);
        std::string address = std::string(host) + ":" + f[0];
        std::lock_guard<std::mutex> held(dataLock);
        found[f[1]] = {address, f[2]};
        out += address + "\t" + f[1] + "\t" + f[2] + "\n";
    }
    close(sock);
    return out;
}

// Keeps or drops a computer; keeping one turns syncing on.
std::string syncApprove(const std::string& key, int yes) {
    std::string kept;
    for (const auto& c : computers())
        if (c[0] != key) kept += c[0] + "\t" + c[1] + "\t" + c[2] + "\n";
    if (yes == 1 && found.count(key)) {
        kept += key + "\t" + found[key].first + "\t" + field(found[key].second) + "\n";
        setSetting("sync", "1");
    }
    writeText(COMPUTERS, kept);
    return "";
}

std::string syncSet(int on, const std::string& model) {
    setSetting("sync", on == 1 ? "1" : "0");
    setSetting("phone name", model);
    phoneId();
    return "";
}

std::string syncChoice() { return setting("sync", "0") == "1" && !computers().empty() ? "1" : "0"; }

std::string syncStatus() {
    if (syncChoice() != "1") return "";
    std::string names;
    for (const auto& c : computers()) names += (names.empty() ? "" : " and ") + unfield(c[2]);
    long long last;
    return "Syncing with " + names + ". " +
           (wholeNumber(setting("synced"), last) ? "Last synced " + dayWords(last / 1440) + ", " + timeWords(last) + "."
                                                 : "Not synced yet.");
}

std::string syncNotice() {
    std::string notice = setting("sync notice");
    if (!notice.empty()) setSetting("sync notice", "");
    return unfield(notice);
}

// The shared files as one text: "FILE name", its length in bytes, then the file, for each.
static std::string bundle() {
    std::string out;
    for (const auto& name : sharedFiles())
        if (exists(name)) {
            std::string text = readText(name);
            out += "FILE " + name + "\n" + std::to_string(text.size()) + "\n" + text;
        }
    return out;
}

// A bundle from a computer put beside the data folder, as a copy of the data for readFile.
static bool unbundle(const std::string& text, const std::string& folder) {
    auto shared = sharedFiles();
    for (const auto& name : shared) remove((folder + "/data/" + name).c_str());
    for (size_t at = 0; at < text.size();) {
        size_t end = text.find('\n', at), sizeEnd = end == std::string::npos ? end : text.find('\n', end + 1);
        if (sizeEnd == std::string::npos || text.compare(at, 5, "FILE ") != 0) return false;
        std::string name = text.substr(at + 5, end - at - 5);
        size_t size = strtoull(text.c_str() + end + 1, nullptr, 10);
        if (std::find(shared.begin(), shared.end(), name) != shared.end())
            writeFileIn(folder + "/data", name, text.substr(sizeEnd + 1, size));
        at = sizeEnd + 1 + size;
    }
    return true;
}

// What changes the data that a sync sends: the shared files' sizes and times.
static std::string fingerprint() {
    std::string out;
    for (const auto& name : sharedFiles()) {
        struct stat info;
        if (stat(path(name).c_str(), &info) == 0) out += name + std::to_string(info.st_size) + ":" + std::to_string(info.st_mtime) + ";";
    }
    return out;
}

std::string syncNow() {
    if (syncing.exchange(true)) return "";
    std::vector<std::vector<std::string>> kept;
    std::string body;
    {
        std::lock_guard<std::mutex> held(dataLock);
        if (setting("sync", "0") == "1") kept = computers();
        body = phoneId() + "\n" + setting("phone name", "Android phone") + "\n" + bundle();
    }
    std::string out, notice;
    for (const auto& c : kept) {
        std::string name = unfield(c[2]);
        Answer a = ask("http://" + c[1] + "/sync", "text/plain; charset=utf-8", &body);
        std::string first = a.body.substr(0, a.body.find('\n'));
        if (a.status != 200) {
            out += "ERROR\t" + name + "\t" + std::string(1, toupper(a.why[0])) + a.why.substr(1) + ".\n";
        } else if (first == "ASKING" || first == "NO" || first == "OFF" || first == "BUSY") {
            out += first + "\t" + name + "\n";
        } else {
            std::lock_guard<std::mutex> held(dataLock);
            std::string folder = besideData("sync copy");
            std::string copy = a.body.substr(a.body.find('\n') + 1), added;
            if (unbundle(copy, folder) && readFile(folder, {}).compare(0, 5, "READY") == 0) added = importNow();
            if (!added.empty()) notice += "From " + name + ": " + added.substr(0, added.find('\n')) + "\n";
            setSetting("synced", std::to_string(nowMinutes()));
            setSetting("synced data", fingerprint());
            out += "SYNCED\t" + name + "\n";
        }
    }
    if (!notice.empty()) {
        std::lock_guard<std::mutex> held(dataLock);
        setSetting("sync notice", notice);
    }
    syncing = false;
    return out;
}

// Sync's answer in words, as Sync.resultWords says it.
std::string syncNowWords() {
    {
        std::lock_guard<std::mutex> held(dataLock);
        if (syncChoice() != "1")
            return "Syncing is turned off. To sync, check the box Sync with my computer in Settings, under Tools.";
    }
    std::string synced, others;
    for (const auto& line : lines(syncNow())) {
        auto f = split(line, '\t');
        if (f[0] == "SYNCED") synced += (synced.empty() ? "" : " and ") + f[1];
        else if (f[0] == "NO") others += f[1] + " didn't allow this phone.\n";
        else if (f[0] == "OFF") others += "Syncing is turned off on " + f[1] + ".\n";
        else if (f[0] == "BUSY") others += f[1] + " was busy syncing with another device; this phone tries again by itself.\n";
        else if (f[0] == "ERROR") others += "Couldn't sync with " + f[1] + ". " + (f.size() > 2 ? f[2] : "") + "\n";
        else if (f[0] == "ASKING")
            others += f[1] + " hasn't allowed this phone yet. On " + f[1] + ", choose Yes when it asks; this phone tries again by itself.\n";
    }
    if (synced.empty() && others.empty())
        return "No computer with syncing turned on was found. On your computer, open Settings, choose the Sync tab, check "
               "the box, and choose Save. Make sure the phone is on the same Wi-Fi, then try again.";
    return (synced.empty() ? "" : "Synced with " + synced + ".\n") + others;
}

// A sync in a thread of the core's own, when syncing is on and the data changed since the last one.
void syncSoon() {
    if (syncChoice() != "1" || setting("synced data") == fingerprint() || syncing) return;
    std::thread([] { syncNow(); }).detach();
}

}  // namespace adt
