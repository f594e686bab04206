// Reading the JSON answers of the outside services: a small parser into a tree of values.
#include <cstdlib>

#include "core.h"

namespace adt {

static const Json NOTHING;

const Json& Json::operator[](const std::string& key) const {
    for (const auto& field : fields)
        if (field.first == key) return field.second;
    return NOTHING;
}

namespace {
struct Reader {
    const std::string& text;
    size_t at = 0;

    void space() {
        while (at < text.size() && (text[at] == ' ' || text[at] == '\t' || text[at] == '\r' || text[at] == '\n')) at++;
    }

    std::string string() {
        std::string out;
        for (at++; at < text.size() && text[at] != '"'; at++) {
            if (text[at] != '\\' || at + 1 >= text.size()) { out += text[at]; continue; }
            char e = text[++at];
            if (e == 'u' && at + 4 < text.size()) {
                unsigned long c = strtoul(text.substr(at + 1, 4).c_str(), nullptr, 16);
                at += 4;
                if (c < 0x80) out += static_cast<char>(c);
                else if (c < 0x800) out += static_cast<char>(0xC0 | c >> 6), out += static_cast<char>(0x80 | (c & 0x3F));
                else out += static_cast<char>(0xE0 | c >> 12), out += static_cast<char>(0x80 | (c >> 6 & 0x3F)),
                     out += static_cast<char>(0x80 | (c & 0x3F));
            } else {
                out += e == 'n' ? '\n' : e == 't' ? '\t' : e == 'r' ? '\r' : e == 'b' ? '\b' : e == 'f' ? '\f' : e;
            }
        }
        at++;
        return out;
    }

    Json value(int depth) {
        Json v;
        space();
        if (at >= text.size() || depth > 64) return v;
        char c = text[at];
        if (c == '{' || c == '[') {
            v.kind = c == '{' ? Json::OBJECT : Json::ARRAY;
            at++;
            for (;;) {
                space();
                if (at >= text.size() || text[at] == '}' || text[at] == ']') { at++; return v; }
                if (text[at] == ',') { at++; continue; }
                if (v.kind == Json::OBJECT) {
                    std::string key = string();
                    space();
                    if (at < text.size() && text[at] == ':') at++;
                    v.fields.push_back({key, value(depth + 1)});
                } else {
                    v.items.push_back(value(depth + 1));
                }
            }
        }
        if (c == '"') v.kind = Json::TEXT, v.text = string();
        else if (text.compare(at, 4, "true") == 0) v.kind = Json::NUMBER, v.number = 1, at += 4;
        else if (text.compare(at, 5, "false") == 0) v.kind = Json::NUMBER, v.number = 0, at += 5;
        else if (text.compare(at, 4, "null") == 0) at += 4;
        else {
            char* end = nullptr;
            v.number = strtod(text.c_str() + at, &end);
            v.kind = Json::NUMBER;
            at = end == text.c_str() + at ? at + 1 : static_cast<size_t>(end - text.c_str());
        }
        return v;
    }
};
}  // namespace

Json parseJson(const std::string& text) {
    Reader reader{text};
    return reader.value(0);
}

}  // namespace adt
