// The JNI side: one function for each external fun in Native.kt, each handing on to the core.
// Strings cross as UTF-16 both ways and are UTF-8 inside the core.
#include <jni.h>

#include "core.h"

static JavaVM* vm = nullptr;
static jclass nativeClass = nullptr;
static jmethodID fetchMethod = nullptr;

// Kept at load: FindClass on a thread the core made would find the wrong copy of Native.
extern "C" JNIEXPORT jint JNI_OnLoad(JavaVM* machine, void*) {
    vm = machine;
    JNIEnv* env;
    if (vm->GetEnv(reinterpret_cast<void**>(&env), JNI_VERSION_1_6) != JNI_OK) return JNI_ERR;
    jclass found = env->FindClass("com/cynedex/adt/Native");
    if (found == nullptr) return JNI_ERR;
    nativeClass = static_cast<jclass>(env->NewGlobalRef(found));
    fetchMethod = env->GetStaticMethodID(nativeClass, "fetch",
                                         "(Ljava/lang/String;Ljava/lang/String;ILjava/lang/String;[B)[B");
    return fetchMethod == nullptr ? JNI_ERR : JNI_VERSION_1_6;
}

static std::string in(JNIEnv* env, jstring text) {
    std::string out;
    if (text == nullptr) return out;
    jsize length = env->GetStringLength(text);
    const jchar* units = env->GetStringChars(text, nullptr);
    for (jsize i = 0; i < length; i++) {
        unsigned long c = units[i];
        if (c >= 0xD800 && c < 0xDC00 && i + 1 < length && units[i + 1] >= 0xDC00 && units[i + 1] < 0xE000)
            c = 0x10000 + ((c - 0xD800) << 10) + (units[++i] - 0xDC00);
        if (c < 0x80) {
            out += static_cast<char>(c);
        } else if (c < 0x800) {
            out += static_cast<char>(0xC0 | c >> 6);
            out += static_cast<char>(0x80 | (c & 0x3F));
        } else if (c < 0x10000) {
            out += static_cast<char>(0xE0 | c >> 12);
            out += static_cast<char>(0x80 | (c >> 6 & 0x3F));
            out += static_cast<char>(0x80 | (c & 0x3F));
        } else {
            out += static_cast<char>(0xF0 | c >> 18);
            out += static_cast<char>(0x80 | (c >> 12 & 0x3F));
            out += static_cast<char>(0x80 | (c >> 6 & 0x3F));
            out += static_cast<char>(0x80 | (c & 0x3F));
        }
    }
    env->ReleaseStringChars(text, units);
    return out;
}

static jstring out(JNIEnv* env, const std::string& text) {
    std::u16string units;
    for (size_t i = 0; i < text.size();) {
        unsigned char first = text[i];
        int more = first < 0x80 ? 0 : first >= 0xF0 ? 3 : first >= 0xE0 ? 2 : first >= 0xC0 ? 1 : -1;
        unsigned long c = more == 0 ? first : more == 1 ? first & 0x1F : more == 2 ? first & 0x0F : first & 0x07;
        if (more < 0 || i + more >= text.size()) {  // a stray byte stands for itself
            units += static_cast<char16_t>(0xFFFD);
            i++;
            continue;
        }
        for (int k = 1; k <= more; k++) c = c << 6 | (static_cast<unsigned char>(text[i + k]) & 0x3F);
        i += more + 1;
        if (c >= 0x10000) {
            units += static_cast<char16_t>(0xD800 + ((c - 0x10000) >> 10));
            units += static_cast<char16_t>(0xDC00 + ((c - 0x10000) & 0x3FF));
        } else {
            units += static_cast<char16_t>(c);
        }
    }
    return env->NewString(reinterpret_cast<const jchar*>(units.data()), static_cast<jsize>(units.size()));
}

static std::vector<int> ints(JNIEnv* env, jintArray array) {
    std::vector<int> values(array == nullptr ? 0 : env->GetArrayLength(array));
    if (!values.empty()) env->GetIntArrayRegion(array, 0, static_cast<jsize>(values.size()), values.data());
    return values;
}

// Calls Native.fetch, from the calling thread or from one of the core's own.
std::string adt::fetch(const std::string& url, const std::string& agent, int limit, const std::string& type,
                       const std::string* body) {
    JNIEnv* env = nullptr;
    bool attached = false;
    if (vm->GetEnv(reinterpret_cast<void**>(&env), JNI_VERSION_1_6) != JNI_OK) {
        if (vm->AttachCurrentThread(reinterpret_cast<void**>(&env), nullptr) != JNI_OK)
            return "ERRthe connection could not be started";
        attached = true;
    }
    jstring jUrl = out(env, url), jAgent = out(env, agent), jType = type.empty() ? nullptr : out(env, type);
    jbyteArray jBody = nullptr;
    if (body != nullptr) {
        jBody = env->NewByteArray(static_cast<jsize>(body->size()));
        env->SetByteArrayRegion(jBody, 0, static_cast<jsize>(body->size()),
                                reinterpret_cast<const jbyte*>(body->data()));
    }
    auto answer = static_cast<jbyteArray>(
        env->CallStaticObjectMethod(nativeClass, fetchMethod, jUrl, jAgent, limit, jType, jBody));
    std::string got = "ERRthe connection failed";
    if (env->ExceptionCheck()) {
        env->ExceptionClear();
    } else if (answer != nullptr) {
        got.resize(env->GetArrayLength(answer));
        env->GetByteArrayRegion(answer, 0, static_cast<jsize>(got.size()), reinterpret_cast<jbyte*>(&got[0]));
    }
    for (jobject made : {static_cast<jobject>(jUrl), static_cast<jobject>(jAgent), static_cast<jobject>(jType),
                         static_cast<jobject>(jBody), static_cast<jobject>(answer)})
        if (made != nullptr) env->DeleteLocalRef(made);
    if (attached) vm->DetachCurrentThread();
    return got;
}

#define NATIVE(type, name) extern "C" JNIEXPORT type JNICALL Java_com_cynedex_adt_Native_##name
#define HELD std::lock_guard<std::mutex> held(adt::dataLock)
#define S(text) in(env, text)

NATIVE(jstring, start)(JNIEnv* env, jobject, jstring folder) { HELD; return out(env, adt::start(S(folder))); }
NATIVE(jstring, agreement)(JNIEnv* env, jobject) { HELD; return out(env, adt::agreement()); }
NATIVE(jstring, agreementRecord)(JNIEnv* env, jobject) { HELD; return out(env, adt::agreementRecord()); }
NATIVE(jstring, crashOffer)(JNIEnv* env, jobject) { HELD; return out(env, adt::crashOffer()); }
NATIVE(jstring, crashAskOff)(JNIEnv* env, jobject) { HELD; return out(env, adt::crashAskOff()); }
NATIVE(void, problemLogInfo)(JNIEnv* env, jobject, jstring text) { HELD; adt::problemLogInfo(S(text)); }
NATIVE(jstring, problemLogText)(JNIEnv* env, jobject) { HELD; return out(env, adt::problemLogText()); }
NATIVE(jstring, problemStart)(JNIEnv* env, jobject) { HELD; return out(env, adt::problemStart()); }
NATIVE(jstring, dayWords)(JNIEnv* env, jobject, jint y, jint m, jint d) { return out(env, adt::dayWords(y, m, d)); }
NATIVE(jstring, about)(JNIEnv* env, jobject, jstring version) { return out(env, adt::about(S(version))); }
NATIVE(jstring, resourcesPage)(JNIEnv* env, jobject) { return out(env, adt::resourcesPage()); }

NATIVE(jstring, sensorChoices)(JNIEnv* env, jobject) { HELD; return out(env, adt::sensorChoices()); }
NATIVE(jstring, noSensorNote)(JNIEnv* env, jobject) { HELD; return out(env, adt::noSensorNote()); }
NATIVE(jstring, sensorWarning)(JNIEnv* env, jobject) { HELD; return out(env, adt::sensorWarning()); }
NATIVE(jstring, sensorQuestion)(JNIEnv* env, jobject) { HELD; return out(env, adt::sensorQuestion()); }
NATIVE(jstring, suppliesReminder)(JNIEnv* env, jobject) { HELD; return out(env, adt::suppliesReminder()); }

NATIVE(jstring, moreSettings)(JNIEnv* env, jobject) { HELD; return out(env, adt::moreSettings()); }
NATIVE(jstring, settingsSave)(JNIEnv* env, jobject, jint sensor, jstring email, jint usda, jstring key,
                              jintArray more, jstring low, jstring high, jstring allDay) {
    HELD;
    return out(env, adt::settingsSave(sensor, S(email), usda, S(key), ints(env, more), S(low), S(high), S(allDay)));
}
NATIVE(jstring, rangeInUnits)(JNIEnv* env, jobject, jstring low, jstring high, jint mmol) {
    HELD;
    return out(env, adt::rangeInUnits(S(low), S(high), mmol));
}
NATIVE(jstring, phoneSettings)(JNIEnv* env, jobject) { HELD; return out(env, adt::phoneSettings()); }
NATIVE(jstring, phoneSettingsSave)(JNIEnv* env, jobject, jintArray values, jstring download) {
    HELD;
    return out(env, adt::phoneSettingsSave(ints(env, values), S(download)));
}
NATIVE(jstring, textSize)(JNIEnv* env, jobject) { HELD; return out(env, adt::textSize()); }
NATIVE(jstring, foodSettings)(JNIEnv* env, jobject) { return out(env, adt::foodSettings()); }
NATIVE(jstring, usdaKeyPage)(JNIEnv* env, jobject) { return out(env, adt::usdaKeyPage()); }

NATIVE(jstring, summary)(JNIEnv* env, jobject, jint which) { HELD; return out(env, adt::summary(which)); }
NATIVE(jstring, today)(JNIEnv* env, jobject) { HELD; return out(env, adt::today()); }
NATIVE(jstring, day)(JNIEnv* env, jobject, jint y, jint m, jint d) { HELD; return out(env, adt::day(y, m, d)); }
NATIVE(jstring, dayStart)(JNIEnv* env, jobject) { return out(env, adt::dayStart()); }
NATIVE(jstring, dayName)(JNIEnv* env, jobject, jint y, jint m, jint d) { return out(env, adt::dayName(y, m, d)); }
NATIVE(jstring, dayReportFile)(JNIEnv* env, jobject, jlong day) { HELD; return out(env, adt::dayReportFile(day)); }
NATIVE(void, dayReportSaved)(JNIEnv*, jobject, jlong day) { HELD; adt::dayReportSaved(day); }
NATIVE(jstring, dayReportsWords)(JNIEnv* env, jobject, jint done) { return out(env, adt::dayReportsWords(done)); }
NATIVE(jstring, nightStart)(JNIEnv* env, jobject) { HELD; return out(env, adt::nightStart()); }
NATIVE(jstring, night)(JNIEnv* env, jobject, jint y, jint m, jint d, jstring begins, jstring ends) {
    HELD;
    return out(env, adt::night(y, m, d, S(begins), S(ends)));
}
NATIVE(jstring, findDefaults)(JNIEnv* env, jobject) { HELD; return out(env, adt::findDefaults()); }
NATIVE(jstring, find)(JNIEnv* env, jobject, jstring number, jint higher) { HELD; return out(env, adt::find(S(number), higher)); }
NATIVE(jstring, compareStart)(JNIEnv* env, jobject) { return out(env, adt::compareStart()); }
NATIVE(jstring, compare)(JNIEnv* env, jobject, jint choice, jintArray dates) { HELD; return out(env, adt::compare(choice, ints(env, dates))); }
NATIVE(jstring, patterns)(JNIEnv* env, jobject, jint days) { HELD; return out(env, adt::patterns(days)); }
NATIVE(jstring, a1cWarning)(JNIEnv* env, jobject) { return out(env, adt::a1cWarning()); }
NATIVE(jstring, a1c)(JNIEnv* env, jobject) { HELD; return out(env, adt::a1c()); }
NATIVE(jstring, weeklyDue)(JNIEnv* env, jobject) { HELD; return out(env, adt::weeklyDue()); }
NATIVE(jstring, dayReportsDue)(JNIEnv* env, jobject) { HELD; return out(env, adt::dayReportsDue()); }
NATIVE(jstring, importStatus)(JNIEnv* env, jobject) { HELD; return out(env, adt::importStatus()); }
NATIVE(jstring, fileSite)(JNIEnv* env, jobject) { HELD; return out(env, adt::fileSite()); }
NATIVE(jstring, readFile)(JNIEnv* env, jobject, jstring file, jintArray answers) {
    HELD;
    return out(env, adt::readFile(S(file), ints(env, answers)));
}
NATIVE(jstring, importNow)(JNIEnv* env, jobject) { HELD; return out(env, adt::importNow()); }
NATIVE(void, watchDeclined)(JNIEnv*, jobject, jlong stamp) { HELD; adt::watchDeclined(stamp); }
NATIVE(jstring, restoreList)(JNIEnv* env, jobject) { HELD; return out(env, adt::restoreList()); }
NATIVE(jstring, restoreDo)(JNIEnv* env, jobject, jstring copy) { HELD; return out(env, adt::restoreDo(S(copy))); }
NATIVE(jstring, watchCheck)(JNIEnv* env, jobject, jint background) { HELD; return out(env, adt::watchCheck(background)); }
NATIVE(jstring, reminderTick)(JNIEnv* env, jobject) { HELD; return out(env, adt::reminderTick()); }
NATIVE(jstring, reminderNext)(JNIEnv* env, jobject) { HELD; return out(env, adt::reminderNext()); }

NATIVE(jstring, updateChoice)(JNIEnv* env, jobject) { HELD; return out(env, adt::updateChoice()); }
NATIVE(jstring, updateChosen)(JNIEnv* env, jobject, jint ask) { HELD; return out(env, adt::updateChosen(ask)); }
NATIVE(jstring, updateStart)(JNIEnv* env, jobject, jint have, jstring name, jstring changeLog) {
    return out(env, adt::updateStart(have, S(name), S(changeLog)));
}
NATIVE(jstring, syncStatus)(JNIEnv* env, jobject) { HELD; return out(env, adt::syncStatus()); }
NATIVE(jstring, syncChoice)(JNIEnv* env, jobject) { HELD; return out(env, adt::syncChoice()); }
NATIVE(jstring, syncNowWords)(JNIEnv* env, jobject) { return out(env, adt::syncNowWords()); }
NATIVE(jstring, syncNotice)(JNIEnv* env, jobject) { HELD; return out(env, adt::syncNotice()); }
NATIVE(jstring, syncSet)(JNIEnv* env, jobject, jint on, jstring model) { HELD; return out(env, adt::syncSet(on, S(model))); }
NATIVE(void, syncSoon)(JNIEnv*, jobject) { HELD; adt::syncSoon(); }
NATIVE(jstring, syncNow)(JNIEnv* env, jobject) { return out(env, adt::syncNow()); }
NATIVE(jstring, syncFind)(JNIEnv* env, jobject) { return out(env, adt::syncFind()); }
NATIVE(jstring, syncApprove)(JNIEnv* env, jobject, jstring key, jint yes) { HELD; return out(env, adt::syncApprove(S(key), yes)); }

NATIVE(jstring, entryNow)(JNIEnv* env, jobject) { return out(env, adt::entryNow()); }
NATIVE(jstring, addEntry)(JNIEnv* env, jobject, jint y, jint m, jint d, jstring time, jstring words) {
    HELD;
    return out(env, adt::addEntry(y, m, d, S(time), S(words)));
}
NATIVE(jstring, logEntries)(JNIEnv* env, jobject, jstring words) { HELD; return out(env, adt::logEntries(S(words))); }
NATIVE(jstring, logEntryFields)(JNIEnv* env, jobject, jlong id) { HELD; return out(env, adt::logEntryFields(id)); }
NATIVE(jstring, logEntryChange)(JNIEnv* env, jobject, jlong id, jint y, jint m, jint d, jstring time, jstring words) {
    HELD;
    return out(env, adt::logEntryChange(id, y, m, d, S(time), S(words)));
}
NATIVE(jstring, logEntryRemoveQuestion)(JNIEnv* env, jobject, jlong id) { HELD; return out(env, adt::logEntryRemoveQuestion(id)); }
NATIVE(jstring, logEntryRemove)(JNIEnv* env, jobject, jlong id) { HELD; return out(env, adt::logEntryRemove(id)); }
NATIVE(jstring, foodLogText)(JNIEnv* env, jobject) { HELD; return out(env, adt::foodLogText()); }
NATIVE(jstring, favorites)(JNIEnv* env, jobject, jint activities) { HELD; return out(env, adt::favorites(activities)); }
NATIVE(jstring, favoriteSave)(JNIEnv* env, jobject, jint activities, jstring old, jstring words) {
    HELD;
    return out(env, adt::favoriteSave(activities, S(old), S(words)));
}
NATIVE(jstring, favoriteRemove)(JNIEnv* env, jobject, jint activities, jstring old) {
    HELD;
    return out(env, adt::favoriteRemove(activities, S(old)));
}

NATIVE(jstring, fingerSticks)(JNIEnv* env, jobject) { HELD; return out(env, adt::fingerSticks()); }
NATIVE(jstring, fingerFields)(JNIEnv* env, jobject, jlong minutes, jlong value) { HELD; return out(env, adt::fingerFields(minutes, value)); }
NATIVE(jstring, fingerSave)(JNIEnv* env, jobject, jint y, jint m, jint d, jstring time, jstring typed, jint mmol,
                            jlong oldMinutes, jlong oldValue, jint sure) {
    HELD;
    return out(env, adt::fingerSave(y, m, d, S(time), S(typed), mmol, oldMinutes, oldValue, sure));
}
NATIVE(jstring, fingerRemove)(JNIEnv* env, jobject, jlong minutes, jlong value) { HELD; return out(env, adt::fingerRemove(minutes, value)); }
NATIVE(jstring, labResults)(JNIEnv* env, jobject) { HELD; return out(env, adt::labResults()); }
NATIVE(jstring, labFields)(JNIEnv* env, jobject, jlong day, jlong tenths) { HELD; return out(env, adt::labFields(day, tenths)); }
NATIVE(jstring, labSave)(JNIEnv* env, jobject, jlong oldDay, jlong oldTenths, jint y, jint m, jint d, jstring typed) {
    HELD;
    return out(env, adt::labSave(oldDay, oldTenths, y, m, d, S(typed)));
}
NATIVE(jstring, labRemove)(JNIEnv* env, jobject, jlong day, jlong tenths) { HELD; return out(env, adt::labRemove(day, tenths)); }
NATIVE(jstring, labWords)(JNIEnv* env, jobject, jlong day, jlong tenths) { return out(env, adt::labWords(day, tenths)); }
NATIVE(jstring, weights)(JNIEnv* env, jobject) { HELD; return out(env, adt::weights()); }
NATIVE(jstring, weightFields)(JNIEnv* env, jobject, jlong minutes, jlong grams) { HELD; return out(env, adt::weightFields(minutes, grams)); }
NATIVE(jstring, weightSave)(JNIEnv* env, jobject, jlong oldMinutes, jlong oldGrams, jint y, jint m, jint d, jstring time,
                            jstring typed) {
    HELD;
    return out(env, adt::weightSave(oldMinutes, oldGrams, y, m, d, S(time), S(typed)));
}
NATIVE(jstring, weightRemove)(JNIEnv* env, jobject, jlong minutes, jlong grams) { HELD; return out(env, adt::weightRemove(minutes, grams)); }
NATIVE(jstring, pressures)(JNIEnv* env, jobject) { HELD; return out(env, adt::pressures()); }
NATIVE(jstring, pressureFields)(JNIEnv* env, jobject, jlong minutes, jlong top, jlong bottom, jlong pulse) {
    HELD;
    return out(env, adt::pressureFields(minutes, top, bottom, pulse));
}
NATIVE(jstring, pressureSave)(JNIEnv* env, jobject, jlong oldMinutes, jintArray old, jint y, jint m, jint d, jstring time,
                              jstring top, jstring bottom, jstring pulse) {
    HELD;
    return out(env, adt::pressureSave(oldMinutes, ints(env, old), y, m, d, S(time), S(top), S(bottom), S(pulse)));
}
NATIVE(jstring, pressureRemove)(JNIEnv* env, jobject, jlong minutes, jlong top, jlong bottom, jlong pulse) {
    HELD;
    return out(env, adt::pressureRemove(minutes, top, bottom, pulse));
}
NATIVE(jstring, exercises)(JNIEnv* env, jobject) { HELD; return out(env, adt::exercises()); }
NATIVE(jstring, exerciseFields)(JNIEnv* env, jobject, jint index) { HELD; return out(env, adt::exerciseFields(index)); }
NATIVE(jstring, exerciseSave)(JNIEnv* env, jobject, jint index, jint y, jint m, jint d, jstring time, jstring activity,
                              jstring minutes) {
    HELD;
    return out(env, adt::exerciseSave(index, y, m, d, S(time), S(activity), S(minutes)));
}
NATIVE(jstring, exerciseRemove)(JNIEnv* env, jobject, jint index) { HELD; return out(env, adt::exerciseRemove(index)); }
NATIVE(jstring, questions)(JNIEnv* env, jobject) { HELD; return out(env, adt::questions()); }
NATIVE(jstring, questionText)(JNIEnv* env, jobject, jint index, jint answering) { HELD; return out(env, adt::questionText(index, answering)); }
NATIVE(jstring, questionSave)(JNIEnv* env, jobject, jint index, jint answering, jstring typed) {
    HELD;
    return out(env, adt::questionSave(index, answering, S(typed)));
}
NATIVE(jstring, questionRemoveQuestion)(JNIEnv* env, jobject, jint index) { HELD; return out(env, adt::questionRemoveQuestion(index)); }
NATIVE(jstring, questionRemove)(JNIEnv* env, jobject, jint index) { HELD; return out(env, adt::questionRemove(index)); }

NATIVE(jstring, medicines)(JNIEnv* env, jobject) { HELD; return out(env, adt::medicines()); }
NATIVE(jstring, medicineTook)(JNIEnv* env, jobject, jint took) { HELD; return out(env, adt::medicineTook(took)); }
NATIVE(jstring, medicineFields)(JNIEnv* env, jobject, jstring line) { HELD; return out(env, adt::medicineFields(S(line))); }
NATIVE(jstring, medicineSave)(JNIEnv* env, jobject, jstring old, jstring name, jstring dose, jint how, jstring times,
                              jstring days) {
    HELD;
    return out(env, adt::medicineSave(S(old), S(name), S(dose), how, S(times), S(days)));
}
NATIVE(jstring, medicineFillIn)(JNIEnv* env, jobject, jstring line) { HELD; return out(env, adt::medicineFillIn(S(line))); }
NATIVE(jstring, medicineRemove)(JNIEnv* env, jobject, jstring line) { HELD; return out(env, adt::medicineRemove(S(line))); }
NATIVE(jstring, dosesReady)(JNIEnv* env, jobject) { HELD; return out(env, adt::dosesReady()); }
NATIVE(jstring, medLookupQuestion)(JNIEnv* env, jobject, jstring typed) { HELD; return out(env, adt::medLookupQuestion(S(typed))); }
NATIVE(jstring, medLookupAgreed)(JNIEnv* env, jobject) { HELD; return out(env, adt::medLookupAgreed()); }
NATIVE(jstring, medLookup)(JNIEnv* env, jobject, jstring typed) { return out(env, adt::medLookup(S(typed))); }

NATIVE(jstring, sensorScreen)(JNIEnv* env, jobject, jlong suggest) { HELD; return out(env, adt::sensorScreen(suggest)); }
NATIVE(jstring, sensorSave)(JNIEnv* env, jobject, jint mode, jlong older, jint y, jint m, jint d, jstring time, jstring serial,
                            jint confirmed) {
    HELD;
    return out(env, adt::sensorSave(mode, older, y, m, d, S(time), S(serial), confirmed));
}
NATIVE(jstring, sensorReasons)(JNIEnv* env, jobject) { return out(env, adt::sensorReasons()); }
NATIVE(jstring, sensorSetReason)(JNIEnv* env, jobject, jlong start, jint choice, jstring typed) {
    HELD;
    return out(env, adt::sensorSetReason(start, choice, S(typed)));
}
NATIVE(jstring, sensorRemoveQuestion)(JNIEnv* env, jobject, jlong start) { return out(env, adt::sensorRemoveQuestion(start)); }
NATIVE(jstring, sensorRemove)(JNIEnv* env, jobject, jlong start) { HELD; return out(env, adt::sensorRemove(start)); }
NATIVE(jstring, sensorHistory)(JNIEnv* env, jobject) { HELD; return out(env, adt::sensorHistory()); }
NATIVE(jstring, sensorHistoryName)(JNIEnv* env, jobject) { return out(env, adt::sensorHistoryName()); }
NATIVE(jstring, suppliesFields)(JNIEnv* env, jobject) { HELD; return out(env, adt::suppliesFields()); }
NATIVE(jstring, suppliesSave)(JNIEnv* env, jobject, jstring a, jstring b, jstring c, jstring d) {
    HELD;
    return out(env, adt::suppliesSave({S(a), S(b), S(c), S(d)}));
}

NATIVE(jstring, reminders)(JNIEnv* env, jobject) { HELD; return out(env, adt::reminders()); }
NATIVE(jstring, reminderFields)(JNIEnv* env, jobject, jint index) { HELD; return out(env, adt::reminderFields(index)); }
NATIVE(jstring, reminderSave)(JNIEnv* env, jobject, jint index, jstring words, jstring time, jint how, jstring days, jint y,
                              jint m, jint d, jint sound, jstring address, jint vibrate, jint alarm, jint byWeekday,
                              jstring monthDay, jint week, jint weekday) {
    HELD;
    return out(env, adt::reminderSave(index, S(words), S(time), how, S(days), y, m, d, sound, S(address), vibrate, alarm,
                                      byWeekday, S(monthDay), week, weekday));
}
NATIVE(jstring, reminderRemoveQuestion)(JNIEnv* env, jobject, jint index) { HELD; return out(env, adt::reminderRemoveQuestion(index)); }
NATIVE(jstring, reminderRemove)(JNIEnv* env, jobject, jint index) { HELD; return out(env, adt::reminderRemove(index)); }
NATIVE(jstring, reminderToggle)(JNIEnv* env, jobject, jint index) { HELD; return out(env, adt::reminderToggle(index)); }
NATIVE(jstring, reminderPause)(JNIEnv* env, jobject, jint pause) { HELD; return out(env, adt::reminderPause(pause)); }

NATIVE(jstring, reportStart)(JNIEnv* env, jobject) { HELD; return out(env, adt::reportStart()); }
NATIVE(jstring, reportSummary)(JNIEnv* env, jobject, jint range, jintArray dates, jintArray ticks, jint onlyWord, jstring word,
                               jstring name, jstring birth, jstring note) {
    HELD;
    return out(env, adt::reportSummary(range, ints(env, dates), ints(env, ticks), onlyWord, S(word), S(name), S(birth), S(note)));
}
NATIVE(jstring, reportMake)(JNIEnv* env, jobject, jstring folder, jint range, jintArray dates, jintArray ticks, jint onlyWord,
                            jstring word, jstring name, jstring birth, jstring note, jint remember) {
    HELD;
    return out(env, adt::reportMake(S(folder), range, ints(env, dates), ints(env, ticks), onlyWord, S(word), S(name), S(birth),
                                    S(note), remember));
}
NATIVE(jstring, familyStart)(JNIEnv* env, jobject) { HELD; return out(env, adt::familyStart()); }
NATIVE(jstring, familyMake)(JNIEnv* env, jobject, jstring folder, jintArray parts, jint format) {
    HELD;
    return out(env, adt::familyMake(S(folder), ints(env, parts), format));
}
NATIVE(jstring, lastSevenDays)(JNIEnv* env, jobject) { return out(env, adt::lastSevenDays()); }
NATIVE(jstring, meals)(JNIEnv* env, jobject, jint kind, jint range, jintArray dates, jstring words) {
    HELD;
    return out(env, adt::meals(kind, range, ints(env, dates), S(words)));
}

NATIVE(jstring, foodCheck)(JNIEnv* env, jobject, jstring food, jint agreed) { HELD; return out(env, adt::foodCheck(S(food), agreed)); }
NATIVE(jstring, foodSearch)(JNIEnv* env, jobject, jstring food) { return out(env, adt::foodSearch(S(food))); }
NATIVE(jstring, foodMatch)(JNIEnv* env, jobject, jint index) { HELD; return out(env, adt::foodMatch(index)); }
NATIVE(jstring, foodMore)(JNIEnv* env, jobject, jint index) { return out(env, adt::foodMore(index)); }
NATIVE(jstring, foodEntryWords)(JNIEnv* env, jobject, jint index) { HELD; return out(env, adt::foodEntryWords(index)); }

NATIVE(jstring, problemText)(JNIEnv* env, jobject, jstring version, jstring phone, jstring what, jstring email, jint include) {
    HELD;
    return out(env, adt::problemText(S(version), S(phone), S(what), S(email), include));
}
NATIVE(jstring, problemSend)(JNIEnv* env, jobject, jstring version, jstring phone, jstring what, jstring email, jint include) {
    return out(env, adt::problemSend(S(version), S(phone), S(what), S(email), include));
}
NATIVE(jstring, problemFileName)(JNIEnv* env, jobject) { return out(env, adt::problemFileName()); }

NATIVE(jstring, updateCheck)(JNIEnv* env, jobject, jint have, jstring name, jint startup) {
    return out(env, adt::updateCheck(have, S(name), startup));
}
NATIVE(jstring, updateDownload)(JNIEnv* env, jobject, jstring folder, jint have) { return out(env, adt::updateDownload(S(folder), have)); }
NATIVE(jstring, updateSkip)(JNIEnv* env, jobject) { HELD; return out(env, adt::updateSkip()); }
