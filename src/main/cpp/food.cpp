// Food lookup at the USDA's FoodData Central: the search, its matches kept in data/food lookups.txt
// ("id<TAB>name<TAB>brand<TAB>serving<TAB>unit<TAB>calories<TAB>carbohydrate<TAB>sugars<TAB>fiber<TAB>
// protein<TAB>fat", the nutrients per 100 grams), and a match's details.
#include <atomic>
#include <cmath>
#include <cstdio>

#include "core.h"

namespace adt {

static const char* LOOKUPS = "food lookups.txt";
static std::atomic<bool> looking{false};

// FoodData Central's nutrient numbers, in the order the matches keep them.
static const int NUTRIENTS[] = {1008, 1005, 2000, 1079, 1003, 1004};
static const char* NUTRIENT_WORDS[] = {"Calories", "Carbohydrate", "Sugars", "Fiber", "Protein", "Fat"};

static std::string kept(double value) {
    char out[32];
    snprintf(out, sizeof out, "%g", value);
    return out;
}

static std::string amount(double value) {
    char out[32];
    snprintf(out, sizeof out, value >= 10 || value == std::floor(value) ? "%.0f" : "%.1f", value);
    return out;
}

std::string foodCheck(const std::string& food, int agreed) {
    if (trim(food).empty()) return "TYPE\nType a food to look up first, such as apple.";
    if (setting("food lookup", "0") != "1" || setting("USDA key").empty())
        return "SETTINGS\nFood lookup needs to be turned on in Settings, with your own USDA key. Open Settings now?";
    if (agreed != 1)
        return "ASK\nTo look up \"" + trim(food) + "\", the app sends what you typed to the U.S. Department of "
               "Agriculture's FoodData Central, and nothing else. Go ahead?";
    if (looking) return "WAIT\nAnother lookup is still running. Wait for it to finish, then try again.";
    return "GO";
}

static std::string failed(const Answer& a) {
    if (a.status == 401 || a.status == 403)
        return "KEY\nThe USDA refused your key. Check the USDA key in Settings, under Tools.";
    return "ERROR\nThe food couldn't be looked up, because " + a.why + ".";
}

std::string foodSearch(const std::string& food) {
    looking = true;
    std::string key = server("USDA key", "");  // a settings line, read as the addresses are
    Answer a = ask(server("food server", "https://api.nal.usda.gov/fdc") + "/v1/foods/search?api_key=" + urlWord(key) +
                   "&query=" + urlWord(trim(food)) + "&pageSize=25");
    looking = false;
    if (a.status != 200) return failed(a);
    Json found = parseJson(a.body);
    const auto& foods = found["foods"].items;
    if (foods.empty()) return "NONE\nNo foods match \"" + trim(food) + "\". Try other words, or fewer of them.";
    std::string keep, out;
    for (const auto& f : foods) {
        std::string brand = f["brandName"].text.empty() ? f["brandOwner"].text : f["brandName"].text;
        keep += std::to_string(static_cast<long long>(f["fdcId"].number)) + "\t" + field(f["description"].text) + "\t" +
                field(brand) + "\t" + kept(f["servingSize"].number) + "\t" + field(f["servingSizeUnit"].text);
        for (int number : NUTRIENTS) {
            double value = 0;
            for (const auto& n : f["foodNutrients"].items)
                if (static_cast<int>(n["nutrientId"].number) == number) value = n["value"].number;
            keep += "\t" + kept(value);
        }
        keep += "\n";
        out += "\n" + f["description"].text + (brand.empty() ? "" : ", " + brand);
    }
    long long total = static_cast<long long>(found["totalHits"].number);
    {
        std::lock_guard<std::mutex> held(dataLock);
        backup(LOOKUPS);
        writeText(LOOKUPS, keep);
    }
    std::string report = total > static_cast<long long>(foods.size())
                             ? "Showing " + number(static_cast<long long>(foods.size())) + " of " + number(total) +
                                   " matches.\x1eType more words to narrow them."
                             : "";
    return "MATCHES\n" + report + out;
}

static std::vector<std::string> match(int index) {
    auto kept = lines(readText(LOOKUPS));
    if (index < 0 || index >= static_cast<int>(kept.size())) return {};
    auto f = split(kept[index], '\t');
    f.resize(11);
    for (auto& x : f) x = unfield(x);
    return f;
}

// A serving's share of 100 grams, or 0 when the match gives no serving in grams.
static double perServing(const std::vector<std::string>& f) {
    double serving = atof(f[3].c_str());
    return lower(f[4]) == "g" || f[4] == "GRM" ? serving / 100 : 0;
}

std::string foodMatch(int index) {
    auto f = match(index);
    if (f.empty()) return "That match is no longer kept. Search again.";
    double share = perServing(f);
    std::string out = f[1] + "\n" + (f[2].empty() ? "" : "Brand: " + f[2] + "\n") +
                      (share > 0 ? "Serving size: " + f[3] + " grams.\nPer serving:\n" : "Per 100 grams:\n");
    for (int i = 0; i < 6; i++)
        out += std::string(NUTRIENT_WORDS[i]) + ": " + amount(atof(f[5 + i].c_str()) * (share > 0 ? share : 1)) +
               (i == 0 ? "" : " grams") + ".\n";
    return out;
}

std::string foodMore(int index) {
    std::vector<std::string> f;
    {
        std::lock_guard<std::mutex> held(dataLock);
        f = match(index);
    }
    if (f.empty()) return "That match is no longer kept. Search again.";
    looking = true;
    Answer a = ask(server("food server", "https://api.nal.usda.gov/fdc") + "/v1/food/" + f[0] + "?api_key=" +
                   urlWord(server("USDA key", "")));
    looking = false;
    if (a.status != 200) {
        std::string why = failed(a);
        return why.substr(why.find('\n') + 1);
    }
    Json food = parseJson(a.body);
    std::string out = f[1] + "\nNutrients per 100 grams:\n";
    for (const auto& n : food["foodNutrients"].items)
        out += n["nutrient"]["name"].text + ": " + amount(n["amount"].number) + " " + lower(n["nutrient"]["unitName"].text) + ".\n";
    if (!food["foodPortions"].items.empty()) out += "Portions:\n";
    for (const auto& p : food["foodPortions"].items)
        out += trim(amount(p["amount"].number) + " " + p["portionDescription"].text + " " + p["modifier"].text) + ": " +
               amount(p["gramWeight"].number) + " grams.\n";
    return out;
}

std::string foodEntryWords(int index) {
    auto f = match(index);
    if (f.empty()) return "";
    double share = perServing(f);
    return f[1] + (share > 0 ? ", a serving of " + f[3] + " grams: " : ", per 100 grams: ") +
           amount(atof(f[6].c_str()) * (share > 0 ? share : 1)) + " grams of carbohydrate";
}

}  // namespace adt
