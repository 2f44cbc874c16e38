// Stand-in for Minecraft 1.20.1's net.minecraft.network.chat.MutableComponent: a literal or translatable text with style and siblings.
package net.minecraft.network.chat;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.UnaryOperator;
import net.minecraft.ChatFormatting;

public class MutableComponent implements Component {
    private final String text;      // literal text, or null for a translatable one
    private final String key;       // translation key, or null for a literal one
    private final Object[] args;
    private final List<Component> siblings = new ArrayList<>();
    private Style style = Style.f_131099_;

    private MutableComponent(String text, String key, Object[] args) {
        this.text = text;
        this.key = key;
        this.args = args == null ? new Object[0] : args;
    }

    static MutableComponent literal(String text) { return new MutableComponent(text == null ? "null" : text, null, null); }

    static MutableComponent translatable(String key, Object[] args) { return new MutableComponent(null, key, args); }

    public Object[] translationArgs() { return args; }

    @Override
    public String contentText() {
        if (key == null) return text;
        // No language is loaded: the key is the text, with %s / %1$s filled from the arguments.
        StringBuilder sb = new StringBuilder();
        int next = 0;
        for (int i = 0; i < key.length(); i++) {
            char c = key.charAt(i);
            if (c == '%' && i + 1 < key.length()) {
                char d = key.charAt(i + 1);
                if (d == '%') { sb.append('%'); i++; continue; }
                if (d == 's') { sb.append(arg(next++)); i++; continue; }
                int j = i + 1;
                while (j < key.length() && Character.isDigit(key.charAt(j))) j++;
                if (j > i + 1 && j + 2 < key.length() + 1 && key.startsWith("$s", j)) {
                    sb.append(arg(Integer.parseInt(key.substring(i + 1, j)) - 1));
                    i = j + 1;
                    continue;
                }
            }
            sb.append(c);
        }
        return sb.toString();
    }

    private String arg(int i) {
        if (i < 0 || i >= args.length) return "";
        Object a = args[i];
        return a instanceof Component c ? c.getString() : String.valueOf(a);
    }

    @Override public Style m_7383_() { return style; }
    @Override public List<Component> m_7360_() { return siblings; }

    public MutableComponent m_6270_(Style s) { this.style = s; return this; }

    public MutableComponent m_7220_(Component sibling) { siblings.add(sibling); return this; }

    public MutableComponent m_130938_(UnaryOperator<Style> op) { return m_6270_(op.apply(style)); }
    public MutableComponent m_130948_(Style s) { return m_6270_(s); }
    public MutableComponent m_130940_(ChatFormatting f) { return m_6270_(style.m_131157_(f)); }
    public MutableComponent withStyle(ChatFormatting f) { return m_130940_(f); }

    @Override
    public String toString() { return getString(); }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof MutableComponent m)) return false;
        return java.util.Objects.equals(text, m.text) && java.util.Objects.equals(key, m.key)
                && java.util.Arrays.equals(args, m.args) && siblings.equals(m.siblings) && style.equals(m.style);
    }

    @Override
    public int hashCode() { return java.util.Objects.hash(text, key, siblings); }

    // ---- JSON form (Component.Serializer)
    static Object toJson(Component c) {
        Map<String, Object> m = new LinkedHashMap<>();
        if (c instanceof MutableComponent mc && mc.key != null) {
            m.put("translate", mc.key);
            if (mc.args.length > 0) {
                List<Object> with = new ArrayList<>();
                for (Object a : mc.args) with.add(a instanceof Component ac ? toJson(ac) : (a instanceof Number || a instanceof Boolean ? a : String.valueOf(a)));
                m.put("with", with);
            }
        } else m.put("text", c.contentText());
        Style s = c.m_7383_();
        // Colour is always written as #RRGGBB, while the game writes a named colour such as red by
        // its name.
        if (s.m_131135_() != null) m.put("color", String.format("#%06X", s.m_131135_()));
        if (s.m_131154_()) m.put("bold", true);
        if (s.m_131161_()) m.put("italic", true);
        if (s.m_131182_() != null) {
            Map<String, Object> ce = new LinkedHashMap<>();
            ce.put("action", s.m_131182_().m_130622_().name().toLowerCase());
            ce.put("value", s.m_131182_().m_130623_());
            m.put("clickEvent", ce);
        }
        if (s.m_131186_() != null && s.m_131186_().m_130823_(HoverEvent.Action.f_130831_) != null) {
            Map<String, Object> he = new LinkedHashMap<>();
            he.put("action", "show_text");
            he.put("contents", toJson(s.m_131186_().m_130823_(HoverEvent.Action.f_130831_)));
            m.put("hoverEvent", he);
        }
        if (!c.m_7360_().isEmpty()) {
            List<Object> extra = new ArrayList<>();
            for (Component sib : c.m_7360_()) extra.add(toJson(sib));
            m.put("extra", extra);
        }
        return m;
    }

    static MutableComponent fromJson(Object o) {
        if (o instanceof String s) return literal(s);
        if (o instanceof List<?> l) {
            // Here, and for a map with neither text nor translate, this throws
            // IllegalArgumentException, where the game throws JsonParseException.
            if (l.isEmpty()) throw new IllegalArgumentException("Unexpected empty array of components");
            MutableComponent first = fromJson(l.get(0));
            for (int i = 1; i < l.size(); i++) first.m_7220_(fromJson(l.get(i)));
            return first;
        }
        if (!(o instanceof Map<?, ?> m)) return literal(String.valueOf(o));
        MutableComponent c;
        if (m.containsKey("text")) c = literal(String.valueOf(m.get("text")));
        else if (m.containsKey("translate")) {
            List<Object> args = new ArrayList<>();
            if (m.get("with") instanceof List<?> with)
                for (Object a : with) args.add(a instanceof Map || a instanceof List ? fromJson(a) : a);
            c = translatable(String.valueOf(m.get("translate")), args.toArray());
        } else throw new IllegalArgumentException("Don't know how to turn " + o + " into a Component");
        Style st = Style.f_131099_;
        if (m.get("color") instanceof String col) {
            // A bad hex colour or an unknown click action throws here, where the game leaves that
            // part of the style unset.
            if (col.startsWith("#")) st = st.m_178520_(Integer.parseInt(col.substring(1), 16));
            else {
                for (ChatFormatting f : ChatFormatting.values())
                    if (f.name().equalsIgnoreCase(col) && f.m_126665_() != null) st = st.m_178520_(f.m_126665_());
            }
        }
        if (Boolean.TRUE.equals(m.get("bold"))) st = st.m_131136_(true);
        if (Boolean.TRUE.equals(m.get("italic"))) st = st.m_131155_(true);
        if (m.get("clickEvent") instanceof Map<?, ?> ce)
            st = st.m_131142_(new ClickEvent(ClickEvent.Action.valueOf(String.valueOf(ce.get("action")).toUpperCase()), String.valueOf(ce.get("value"))));
        // The hover event is read as show_text whatever its action field says, and only from
        // contents.
        if (m.get("hoverEvent") instanceof Map<?, ?> he && he.get("contents") != null)
            st = st.m_131144_(new HoverEvent(HoverEvent.Action.f_130831_, fromJson(he.get("contents"))));
        c.style = st;
        if (m.get("extra") instanceof List<?> extra) for (Object e : extra) c.m_7220_(fromJson(e));
        return c;
    }
}
