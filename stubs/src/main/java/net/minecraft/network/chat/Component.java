// Stand-in for Minecraft 1.20.1's net.minecraft.network.chat.Component: only the members this mod calls.
package net.minecraft.network.chat;

import com.mojang.brigadier.Message;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public interface Component extends Message {
    Style m_7383_();

    List<Component> m_7360_();

    /** This component's own text (without siblings). */
    String contentText();

    @Override
    default String getString() {
        StringBuilder sb = new StringBuilder(contentText());
        for (Component c : m_7360_()) sb.append(c.getString());
        return sb.toString();
    }

    static MutableComponent m_237113_(String text) { return MutableComponent.literal(text); }

    static MutableComponent literal(String text) { return m_237113_(text); }

    static MutableComponent m_237115_(String key) { return MutableComponent.translatable(key, new Object[0]); }

    static MutableComponent translatable(String key) { return m_237115_(key); }

    static MutableComponent m_237110_(String key, Object... args) { return MutableComponent.translatable(key, args); }

    static MutableComponent m_237119_() { return m_237113_(""); }

    /** The game's JSON form of a component: text/translate/with/color/bold/italic/extra. */
    class Serializer {
        private Serializer() {}

        public static String m_130703_(Component c) { return Json.write(MutableComponent.toJson(c)); }

        public static MutableComponent m_130701_(String json) {
            if (json == null) return null;
            Object o = Json.parse(json);
            return o == null ? null : MutableComponent.fromJson(o);
        }
    }

    /** A very small JSON writer/reader for the serializer (maps, lists, strings, numbers, booleans, null). */
    final class Json {
        private Json() {}

        static String write(Object o) {
            StringBuilder sb = new StringBuilder();
            write(o, sb);
            return sb.toString();
        }

        private static void write(Object o, StringBuilder sb) {
            if (o == null) sb.append("null");
            else if (o instanceof Map<?, ?> m) {
                sb.append('{');
                boolean first = true;
                for (Map.Entry<?, ?> e : m.entrySet()) {
                    if (!first) sb.append(',');
                    first = false;
                    write(String.valueOf(e.getKey()), sb);
                    sb.append(':');
                    write(e.getValue(), sb);
                }
                sb.append('}');
            } else if (o instanceof List<?> l) {
                sb.append('[');
                for (int i = 0; i < l.size(); i++) {
                    if (i > 0) sb.append(',');
                    write(l.get(i), sb);
                }
                sb.append(']');
            } else if (o instanceof Number || o instanceof Boolean) sb.append(o);
            else {
                sb.append('"');
                for (char ch : o.toString().toCharArray()) {
                    switch (ch) {
                        case '"': sb.append("\\\""); break;
                        case '\\': sb.append("\\\\"); break;
                        case '\n': sb.append("\\n"); break;
                        case '\r': sb.append("\\r"); break;
                        case '\t': sb.append("\\t"); break;
                        default:
                            if (ch < 0x20) sb.append(String.format("\\u%04x", (int) ch));
                            else sb.append(ch);
                    }
                }
                sb.append('"');
            }
        }

        /**
         * Malformed input raises IllegalArgumentException here, or an index or number exception on
         * an unterminated string or a bad escape. The game's Gson-based reader raises
         * JsonParseException instead.
         */
        static Object parse(String s) {
            int[] pos = {0};
            Object o = value(s, pos);
            skip(s, pos);
            if (pos[0] != s.length()) throw new IllegalArgumentException("Trailing data in JSON at " + pos[0]);
            return o;
        }

        private static void skip(String s, int[] p) {
            while (p[0] < s.length() && Character.isWhitespace(s.charAt(p[0]))) p[0]++;
        }

        private static Object value(String s, int[] p) {
            skip(s, p);
            if (p[0] >= s.length()) throw new IllegalArgumentException("Unexpected end of JSON");
            char c = s.charAt(p[0]);
            if (c == '{') {
                p[0]++;
                Map<String, Object> m = new java.util.LinkedHashMap<>();
                skip(s, p);
                if (s.charAt(p[0]) == '}') { p[0]++; return m; }
                while (true) {
                    skip(s, p);
                    String k = (String) value(s, p);
                    skip(s, p);
                    expect(s, p, ':');
                    m.put(k, value(s, p));
                    skip(s, p);
                    if (s.charAt(p[0]) == ',') { p[0]++; continue; }
                    expect(s, p, '}');
                    return m;
                }
            }
            if (c == '[') {
                p[0]++;
                List<Object> l = new ArrayList<>();
                skip(s, p);
                if (s.charAt(p[0]) == ']') { p[0]++; return l; }
                while (true) {
                    l.add(value(s, p));
                    skip(s, p);
                    if (s.charAt(p[0]) == ',') { p[0]++; continue; }
                    expect(s, p, ']');
                    return l;
                }
            }
            if (c == '"') {
                p[0]++;
                StringBuilder sb = new StringBuilder();
                while (true) {
                    char ch = s.charAt(p[0]++);
                    if (ch == '"') return sb.toString();
                    if (ch == '\\') {
                        char e = s.charAt(p[0]++);
                        switch (e) {
                            case 'n': sb.append('\n'); break;
                            case 'r': sb.append('\r'); break;
                            case 't': sb.append('\t'); break;
                            case 'b': sb.append('\b'); break;
                            case 'f': sb.append('\f'); break;
                            case 'u': sb.append((char) Integer.parseInt(s.substring(p[0], p[0] + 4), 16)); p[0] += 4; break;
                            default: sb.append(e);
                        }
                    } else sb.append(ch);
                }
            }
            if (s.startsWith("true", p[0])) { p[0] += 4; return Boolean.TRUE; }
            if (s.startsWith("false", p[0])) { p[0] += 5; return Boolean.FALSE; }
            if (s.startsWith("null", p[0])) { p[0] += 4; return null; }
            int start = p[0];
            while (p[0] < s.length() && "+-0123456789.eE".indexOf(s.charAt(p[0])) >= 0) p[0]++;
            if (start == p[0]) throw new IllegalArgumentException("Bad JSON at " + start);
            String num = s.substring(start, p[0]);
            if (num.contains(".") || num.contains("e") || num.contains("E")) return Double.parseDouble(num);
            return Long.parseLong(num);
        }

        private static void expect(String s, int[] p, char c) {
            if (p[0] >= s.length() || s.charAt(p[0]) != c) throw new IllegalArgumentException("Expected '" + c + "' at " + p[0]);
            p[0]++;
        }
    }
}
