// Stand-in for Minecraft 1.20.1's net.minecraft.server.ServerAdvancementManager: only the members this mod calls.
package net.minecraft.server;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.*;
import net.minecraft.advancements.Advancement;
import net.minecraft.advancements.Criterion;
import net.minecraft.resources.ResourceLocation;

/**
 * The server's advancements by id. As the game loads them from data/<ns>/advancements/<path>.json,
 * an id asked for is read from that resource on the classpath (its parent, criteria and requirements);
 * an id without a file is unknown (null). The host may also add advancements.
 */
public class ServerAdvancementManager {
    private final Map<ResourceLocation, Advancement> byId = new LinkedHashMap<>();
    private final Set<ResourceLocation> missing = new HashSet<>();

    /** getAdvancement: null for an unknown id */
    public synchronized Advancement m_136041_(ResourceLocation id) {
        if (id == null) return null;
        Advancement a = byId.get(id);
        // The game parses every advancement from data packs when they reload and only looks ids up
        // here; this stub instead reads an id's JSON file on its first request and remembers a
        // missing file in missing, so that id stays null until add is called for it.
        if (a == null && !missing.contains(id)) {
            a = load(id, new HashSet<>());
            if (a == null) missing.add(id);
        }
        return a;
    }
    public Advancement getAdvancement(ResourceLocation id) { return m_136041_(id); }
    /** Host method: adds (or replaces) an advancement. */
    public synchronized void add(ResourceLocation id, Advancement advancement) { byId.put(id, advancement); missing.remove(id); }

    @SuppressWarnings("unchecked")
    private Advancement load(ResourceLocation id, Set<ResourceLocation> seen) {
        if (!seen.add(id)) return null;
        String path = "data/" + id.m_135827_() + "/advancements/" + id.m_135815_() + ".json";
        ClassLoader cl = Thread.currentThread().getContextClassLoader();
        if (cl == null) cl = ServerAdvancementManager.class.getClassLoader();
        Object json;
        try (InputStream in = cl.getResourceAsStream(path)) {
            if (in == null) return null;
            json = new Json(new String(in.readAllBytes(), StandardCharsets.UTF_8)).value();
        } catch (IOException | RuntimeException e) {
            return null;
        }
        if (!(json instanceof Map<?, ?> root)) return null;
        Advancement parent = null;
        if (root.get("parent") instanceof String p) {
            ResourceLocation pid = new ResourceLocation(p);
            parent = byId.containsKey(pid) ? byId.get(pid) : load(pid, seen);
        }
        Map<String, Criterion> criteria = new LinkedHashMap<>();
        // Unlike the game, each criterion becomes a bare Criterion whose trigger and conditions
        // are never read, and fields other than parent, criteria and requirements, such as display
        // and rewards, are ignored.
        if (root.get("criteria") instanceof Map<?, ?> c) for (Object name : c.keySet()) criteria.put((String) name, new Criterion());
        String[][] requirements = null;
        if (root.get("requirements") instanceof List<?> reqs) {
            requirements = new String[reqs.size()][];
            for (int i = 0; i < reqs.size(); i++) requirements[i] = ((List<Object>) reqs.get(i)).stream().map(String::valueOf).toArray(String[]::new);
        }
        Advancement a = new Advancement(id, parent, criteria, requirements);
        byId.put(id, a);
        return a;
    }

    /** A small JSON reader: objects as LinkedHashMap, arrays as List, strings, numbers as Double, booleans, null. */
    private static final class Json {
        private final String s;
        private int i;
        Json(String s) { this.s = s; }
        Object value() {
            ws();
            char c = s.charAt(i);
            if (c == '{') {
                i++;
                Map<String, Object> m = new LinkedHashMap<>();
                ws();
                if (s.charAt(i) == '}') { i++; return m; }
                while (true) {
                    ws(); String k = str(); ws(); expect(':');
                    m.put(k, value()); ws();
                    if (s.charAt(i) == ',') { i++; continue; }
                    expect('}'); return m;
                }
            }
            if (c == '[') {
                i++;
                List<Object> l = new ArrayList<>();
                ws();
                if (s.charAt(i) == ']') { i++; return l; }
                while (true) {
                    l.add(value()); ws();
                    if (s.charAt(i) == ',') { i++; continue; }
                    expect(']'); return l;
                }
            }
            if (c == '"') return str();
            if (s.startsWith("true", i)) { i += 4; return Boolean.TRUE; }
            if (s.startsWith("false", i)) { i += 5; return Boolean.FALSE; }
            if (s.startsWith("null", i)) { i += 4; return null; }
            int st = i;
            while (i < s.length() && "+-0123456789.eE".indexOf(s.charAt(i)) >= 0) i++;
            return Double.parseDouble(s.substring(st, i));
        }
        private String str() {
            expect('"');
            StringBuilder b = new StringBuilder();
            while (true) {
                char c = s.charAt(i++);
                if (c == '"') return b.toString();
                if (c == '\\') {
                    char e = s.charAt(i++);
                    switch (e) {
                        case 'n' -> b.append('\n'); case 't' -> b.append('\t'); case 'r' -> b.append('\r');
                        case 'b' -> b.append('\b'); case 'f' -> b.append('\f');
                        case 'u' -> { b.append((char) Integer.parseInt(s.substring(i, i + 4), 16)); i += 4; }
                        default -> b.append(e);
                    }
                } else b.append(c);
            }
        }
        private void ws() { while (i < s.length() && Character.isWhitespace(s.charAt(i))) i++; }
        private void expect(char c) {
            if (s.charAt(i) != c) throw new IllegalArgumentException("Expected '" + c + "' at " + i);
            i++;
        }
    }
}
