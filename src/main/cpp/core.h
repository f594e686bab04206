// The core of Accessible Diabetes Tracker: what the screens show is worked out here. Plain C++
// types only; jni.cpp hands each Native call on to one of these functions.
#pragma once
#include <mutex>
#include <string>
#include <vector>

namespace adt {

// ---- storage and dates (store.cpp) ----
extern std::mutex dataLock;  // held by every call that reads or writes data/, never during a fetch
std::string start(const std::string& folder);
std::string path(const std::string& name);
std::string besideData(const std::string& name);
bool exists(const std::string& name);
std::string readText(const std::string& name);
bool writeText(const std::string& name, const std::string& text);
bool appendText(const std::string& name, const std::string& text);
bool writeFileIn(const std::string& folder, const std::string& name, const std::string& text);
bool removeFile(const std::string& name);
std::vector<std::string> split(const std::string& text, char by);
std::vector<std::string> lines(const std::string& text);
std::string setting(const std::string& name, const std::string& fallback = "");
bool setSetting(const std::string& name, const std::string& value);
std::string field(std::string text);  // line breaks kept as \x1e, tabs as spaces
std::string unfield(std::string text);
std::string trim(const std::string& text);
bool wholeNumber(const std::string& text, long long& value);
long long dayNumber(int year, int month, int day);
void dateOf(long long day, int& year, int& month, int& dayOfMonth);
long long nowMinutes();
std::string dayWords(int year, int month, int day);
std::string dayWords(long long day);
std::string timeWords(long long minutes);
std::string dateLines(long long day);  // year, month and day, a line each
std::string whenLines(long long minutes);  // and the time of day
std::string fileDate(long long day);   // "December 15 2026"
std::string timeOnDay(long long minutes);  // "3:45 PM on Tuesday, December 15, 2026"
double typedNumber(const std::string& typed);  // NAN when it isn't a number
long long parseTime(const std::string& typed);
std::string lower(std::string text);
std::string number(long long value);  // with commas: 2,016
std::string counted(long long value, const std::string& one, const std::string& many);
std::vector<std::string> folderNames(const std::string& folder);
void backup(const std::string& name);  // before readings.txt, food log.txt or food lookups.txt change
std::string restoreList();
std::string restoreDo(const std::string& copy);
std::string agreement();
std::string agreementRecord();
std::string crashOffer();
std::string crashAskOff();
void problemLogInfo(const std::string& text);
std::string problemLogText();
std::string about(const std::string& version);
std::string resourcesPage();

// ---- readings (readings.cpp) ----
struct Reading {
    long long minutes;
    int mgdl;
    std::string kind;  // "automatic", "scan" or "finger stick"
};
std::vector<Reading> loadReadings();  // in time order
std::vector<std::string> sharedFiles();
bool saveReadings(std::vector<Reading> all);
std::string importStatus();
std::string fileSite();
std::string readFile(const std::string& file, const std::vector<int>& answers);
std::string importNow();
std::string watchCheck(int background);
void watchDeclined(long long stamp);

// ---- log (log.cpp) ----
struct Entry {
    long long minutes;
    std::string words;  // with real line breaks
};
bool loadLog(std::vector<Entry>& log);  // in time order; false when the log can't be read
std::string oneLine(const std::string& words);  // line breaks as "; "
std::string entryNow();
std::string addEntry(int year, int month, int day, const std::string& time, const std::string& words);
std::string logEntries(const std::string& typed);
std::string logEntryFields(long long id);
std::string logEntryChange(long long id, int year, int month, int day, const std::string& time, const std::string& words);
std::string logEntryRemoveQuestion(long long id);
std::string logEntryRemove(long long id);
std::string foodLogText();
std::string favorites(int activities);
std::string favoriteSave(int activities, const std::string& old, const std::string& words);
std::string favoriteRemove(int activities, const std::string& old);

// ---- lists (lists.cpp) ----
std::string fingerSticks();
std::string fingerFields(long long minutes, long long value);
std::string fingerSave(int year, int month, int day, const std::string& time, const std::string& typed, int inMmol,
                       long long oldMinutes, long long oldValue, int sure);
std::string fingerRemove(long long minutes, long long value);
std::string labWords(long long day, long long tenths);
std::string labResults();
std::string labFields(long long day, long long tenths);
std::string labSave(long long oldDay, long long oldTenths, int year, int month, int day, const std::string& typed);
std::string labRemove(long long day, long long tenths);
std::string weights();
std::string weightFields(long long minutes, long long grams);
std::string weightSave(long long oldMinutes, long long oldGrams, int year, int month, int day, const std::string& time,
                       const std::string& typed);
std::string weightRemove(long long minutes, long long grams);
std::string pressures();
std::string pressureFields(long long minutes, long long top, long long bottom, long long pulse);
std::string pressureSave(long long oldMinutes, const std::vector<int>& old, int year, int month, int day,
                         const std::string& time, const std::string& top, const std::string& bottom, const std::string& pulse);
std::string pressureRemove(long long minutes, long long top, long long bottom, long long pulse);
std::string exercises();
std::string exerciseFields(int index);
std::string exerciseSave(int index, int year, int month, int day, const std::string& time, const std::string& activity,
                         const std::string& minutesLong);
std::string exerciseRemove(int index);
std::string questions();
std::string questionText(int index, int answering);
std::string questionSave(int index, int answering, const std::string& typed);
std::string questionRemoveQuestion(int index);
std::string questionRemove(int index);

// ---- medicines (medicines.cpp) ----
std::string medicines();
std::string medicineTook(int took);
std::string medicineFields(const std::string& old);
std::string medicineSave(const std::string& old, const std::string& name, const std::string& dose, int how,
                         const std::string& times, const std::string& days);
std::string medicineFillIn(const std::string& line);
std::string medicineRemove(const std::string& line);
std::string dosesReady();
std::string medLookupQuestion(const std::string& typed);
std::string medLookupAgreed();
std::string medLookup(const std::string& typed);  // fetches: called without the data lock

// ---- food lookup (food.cpp) ----
std::string foodCheck(const std::string& food, int agreed);
std::string foodSearch(const std::string& food);  // fetches: called without the data lock
std::string foodMatch(int index);
std::string foodMore(int index);  // fetches too
std::string foodEntryWords(int index);

// ---- settings (settings.cpp) ----
std::string moreSettings();
std::string settingsSave(int sensor, const std::string& email, int usda, const std::string& key,
                         const std::vector<int>& more, const std::string& low, const std::string& high,
                         const std::string& allDay);
std::string rangeInUnits(const std::string& low, const std::string& high, int mmol);
std::string phoneSettings();
std::string phoneSettingsSave(const std::vector<int>& values, const std::string& download);
std::string textSize();
std::string foodSettings();
std::string usdaKeyPage();
bool mmol();
bool emailLooksRight(const std::string& email);
std::string glucoseWords(long long mgdl);
std::string inUnit(long long mgdl, bool asMmol);  // 120, or 6.7 in mmol/L

// ---- sensors (sensors.cpp) ----
std::string sensorChoices();
std::string noSensorNote();
std::string sensorScreen(long long suggest);
std::string sensorSave(int mode, long long older, int year, int month, int day, const std::string& time,
                       const std::string& serial, int confirmed);
std::string sensorReasons();
std::string sensorSetReason(long long start, int choice, const std::string& typed);
std::string sensorRemoveQuestion(long long start);
std::string sensorRemove(long long start);
std::string sensorHistory();
std::string sensorHistoryName();
std::string sensorWarning();
std::string sensorQuestion();
std::string suppliesFields();
std::string suppliesSave(const std::vector<std::string>& typed);
std::string suppliesReminder();
void useSupply(const std::string& name);  // "sensors left" or "strips left"

// ---- network (network.cpp, json.cpp) ----
struct Json {  // a value in a JSON answer; a missing one is NONE
    enum Kind { NONE, TEXT, NUMBER, ARRAY, OBJECT } kind = NONE;
    std::string text;
    double number = 0;
    std::vector<Json> items;
    std::vector<std::pair<std::string, Json>> fields;
    const Json& operator[](const std::string& key) const;
};
Json parseJson(const std::string& text);
// Native.fetch through the JVM: the answer's first three bytes are the status, or "ERR" and the reason.
std::string fetch(const std::string& url, const std::string& agent, int limit, const std::string& type,
                  const std::string* body);
std::string server(const std::string& settingName, const std::string& address);  // takes the data lock
struct Answer {  // a service's answer: status 0 when it couldn't be reached; why says, in words, unless 200
    int status;
    std::string body, why;
};
Answer ask(const std::string& url, const std::string& type = "", const std::string* body = nullptr);
std::string urlWord(const std::string& text);
std::string problemStart();
std::string problemText(const std::string& version, const std::string& phone, const std::string& what,
                        const std::string& email, int include);
std::string problemSend(const std::string& version, const std::string& phone, const std::string& what,
                        const std::string& email, int include);  // fetches: called without the data lock
std::string problemFileName();
std::string updateChoice();
std::string updateChosen(int ask);
std::string updateStart(int have, const std::string& name, const std::string& changeLog);  // takes the data lock
std::string updateCheck(int have, const std::string& name, int startup);  // fetches, then takes the data lock
std::string updateDownload(const std::string& folder, int have);  // fetches
std::string updateSkip();

// ---- sync (sync.cpp) ----
std::string syncStatus();
std::string syncChoice();
std::string syncNowWords();  // fetches: called without the data lock
std::string syncNotice();
std::string syncSet(int on, const std::string& model);
std::string syncNow();  // fetches
std::string syncFind();  // waits for answers: called without the data lock
std::string syncApprove(const std::string& key, int yes);
void syncSoon();

}  // namespace adt

namespace adt {
// ---- reports (reports.cpp, doctor.cpp) ----
struct Spell {  // a low or a high: its start, end and the furthest reading
    long long from, to;
    int furthest;
};
std::vector<Spell> spells(const std::vector<Reading>& some, bool low, long long line = -1);
std::vector<Reading> between(const std::vector<Reading>& all, long long from, long long to);  // minutes, to not included
std::string reportStart();
std::string reportSummary(int range, const std::vector<int>& dates, const std::vector<int>& ticks, int onlyWord,
                          const std::string& word, const std::string& name, const std::string& birth, const std::string& note);
std::string reportMake(const std::string& folder, int range, const std::vector<int>& dates, const std::vector<int>& ticks,
                       int onlyWord, const std::string& word, const std::string& name, const std::string& birth,
                       const std::string& note, int remember);
std::string familyStart();
std::string familyMake(const std::string& folder, const std::vector<int>& parts, int format);
std::string lastSevenDays();
std::string meals(int kind, int range, const std::vector<int>& dates, const std::string& typed);
std::string summary(int which);
std::string today();
std::string weekly(const std::vector<Reading>& all);
std::string weeklyDue();
std::string day(int year, int month, int dayOfMonth);
std::string dayStart();
std::string dayName(int year, int month, int dayOfMonth);
std::string dayReportsDue();
std::string dayReportFile(long long day);
void dayReportSaved(long long day);
std::string dayReportsWords(int done);
std::string nightStart();
std::string night(int year, int month, int dayOfMonth, const std::string& begins, const std::string& ends);
std::string findDefaults();
std::string find(const std::string& typed, int higher);
std::string compareStart();
std::string compare(int choice, const std::vector<int>& dates);
std::string patterns(int days);
std::string a1cWarning();
std::string a1c();

// ---- reminders (reminders.cpp) ----
std::string reminders();
std::string reminderFields(int index);
std::string reminderSave(int index, const std::string& words, const std::string& time, int how, const std::string& days,
                         int year, int month, int day, int sound, const std::string& address, int vibrate, int alarm,
                         int byWeekday, const std::string& monthDay, int week, int weekday);
std::string reminderRemoveQuestion(int index);
std::string reminderRemove(int index);
std::string reminderToggle(int index);
std::string reminderPause(int pause);
std::string reminderNext();
std::string reminderTick();

}  // namespace adt
