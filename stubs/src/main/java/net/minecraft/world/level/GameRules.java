// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.GameRules: only the members this mod calls.
package net.minecraft.world.level;

import java.util.*;
import java.util.function.BiConsumer;
import java.util.function.Function;
import net.minecraft.server.MinecraftServer;

/**
 * Game rules: keys registered statically (vanilla ones plus those a mod registers), and per server
 * a value for each key; a key registered after the rules were made gets its default value on first read.
 */
public class GameRules {
    private static final Map<Key<?>, Type<?>> GAME_RULE_TYPES = new TreeMap<>(Comparator.comparing(k -> k.f_46323_));

    public static final Key<BooleanValue> f_46134_ = m_46189_("doMobSpawning", Category.SPAWNING, BooleanValue.m_46250_(true));
    public static final Key<BooleanValue> f_46140_ = m_46189_("doDaylightCycle", Category.UPDATES, BooleanValue.m_46250_(true));

    private final Map<Key<?>, Value<?>> rules = new HashMap<>();

    public GameRules() {
        synchronized (GAME_RULE_TYPES) {
            for (Map.Entry<Key<?>, Type<?>> e : GAME_RULE_TYPES.entrySet()) rules.put(e.getKey(), e.getValue().m_46352_());
        }
    }

    /** register */
    public static <T extends Value<T>> Key<T> m_46189_(String name, Category category, Type<T> type) {
        Key<T> key = new Key<>(name, category);
        synchronized (GAME_RULE_TYPES) {
            if (GAME_RULE_TYPES.put(key, type) != null) throw new IllegalStateException("Duplicate game rule registration for " + name);
        }
        return key;
    }

    /** getRule */
    @SuppressWarnings("unchecked")
    public <T extends Value<T>> T m_46170_(Key<T> key) {
        // The game's getRule only reads the map filled at construction and gives null for a key it
        // lacks; here an unregistered key throws IllegalArgumentException.
        synchronized (rules) {
            Value<?> v = rules.get(key);
            if (v == null) {
                Type<?> type;
                synchronized (GAME_RULE_TYPES) { type = GAME_RULE_TYPES.get(key); }
                if (type == null) throw new IllegalArgumentException("Tried to access invalid game rule " + key);
                v = type.m_46352_();
                rules.put(key, v);
            }
            return (T) v;
        }
    }
    public boolean m_46207_(Key<BooleanValue> key) { return m_46170_(key).m_46223_(); }
    public int m_46215_(Key<IntegerValue> key) { return m_46170_(key).m_46288_(); }

    /** visitGameRuleTypes */
    public static void m_46164_(GameRuleTypeVisitor visitor) {
        List<Map.Entry<Key<?>, Type<?>>> entries;
        synchronized (GAME_RULE_TYPES) { entries = new ArrayList<>(GAME_RULE_TYPES.entrySet()); }
        for (Map.Entry<Key<?>, Type<?>> e : entries) callVisitorCap(visitor, e.getKey(), e.getValue());
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static void callVisitorCap(GameRuleTypeVisitor visitor, Key<?> key, Type<?> type) {
        visitor.m_6889_((Key) key, (Type) type);
        ((Type) type).m_46353_(visitor, key);
    }

    public enum Category {
        PLAYER("gamerule.category.player"), MOBS("gamerule.category.mobs"), SPAWNING("gamerule.category.spawning"),
        DROPS("gamerule.category.drops"), UPDATES("gamerule.category.updates"), CHAT("gamerule.category.chat"),
        MISC("gamerule.category.misc");

        private final String descriptionId;
        Category(String descriptionId) { this.descriptionId = descriptionId; }
    }

    public static final class Key<T extends Value<T>> {
        final String f_46323_;
        private final Category category;

        public Key(String id, Category category) { this.f_46323_ = id; this.category = category; }
        @Override public String toString() { return f_46323_; }
        @Override public boolean equals(Object o) { return this == o || o instanceof Key<?> k && k.f_46323_.equals(f_46323_); }
        @Override public int hashCode() { return f_46323_.hashCode(); }
    }

    public static class Type<T extends Value<T>> {
        private final Function<Type<T>, T> constructor;
        private final BiConsumer<MinecraftServer, T> callback;
        private final VisitorCaller<T> visitorCaller;

        /**
         * No command argument type is kept; the game's Type also holds one for parsing values
         * given to the gamerule command.
         */
        Type(Function<Type<T>, T> constructor, BiConsumer<MinecraftServer, T> callback, VisitorCaller<T> visitorCaller) {
            this.constructor = constructor;
            this.callback = callback;
            this.visitorCaller = visitorCaller;
        }

        /** createRule */
        public T m_46352_() { return constructor.apply(this); }
        /** callVisitor */
        public void m_46353_(GameRuleTypeVisitor visitor, Key<T> key) { visitorCaller.call(visitor, key, this); }
    }

    interface VisitorCaller<T extends Value<T>> {
        void call(GameRuleTypeVisitor visitor, Key<T> key, Type<T> type);
    }

    public abstract static class Value<T extends Value<T>> {
        protected final Type<T> f_46360_;

        public Value(Type<T> type) { this.f_46360_ = type; }

        /** onChanged */
        @SuppressWarnings("unchecked")
        protected void m_46368_(MinecraftServer server) {
            if (server != null) f_46360_.callback.accept(server, (T) this);
        }
        /** serialize */
        public abstract String m_5831_();
        @Override public String toString() { return m_5831_(); }
    }

    public static class BooleanValue extends Value<BooleanValue> {
        private boolean value;

        public BooleanValue(Type<BooleanValue> type, boolean value) { super(type); this.value = value; }

        /** create(default) */
        public static Type<BooleanValue> m_46250_(boolean value) { return m_46252_(value, (s, v) -> {}); }
        public static Type<BooleanValue> m_46252_(boolean value, BiConsumer<MinecraftServer, BooleanValue> callback) {
            return new Type<>(t -> new BooleanValue(t, value), callback, GameRuleTypeVisitor::m_6891_);
        }

        public boolean m_46223_() { return value; }
        public void m_46246_(boolean v, MinecraftServer server) { this.value = v; m_46368_(server); }
        @Override public String m_5831_() { return Boolean.toString(value); }
    }

    public static class IntegerValue extends Value<IntegerValue> {
        private int value;

        public IntegerValue(Type<IntegerValue> type, int value) { super(type); this.value = value; }

        /** create(default) */
        public static Type<IntegerValue> m_46312_(int value) { return m_46294_(value, (s, v) -> {}); }
        public static Type<IntegerValue> m_46294_(int value, BiConsumer<MinecraftServer, IntegerValue> callback) {
            return new Type<>(t -> new IntegerValue(t, value), callback, GameRuleTypeVisitor::m_6894_);
        }

        public int m_46288_() { return value; }
        public void m_151489_(int v, MinecraftServer server) { this.value = v; m_46368_(server); }
        @Override public String m_5831_() { return Integer.toString(value); }
    }

    public interface GameRuleTypeVisitor {
        /** visit */
        default <T extends Value<T>> void m_6889_(Key<T> key, Type<T> type) {}
        default void m_6891_(Key<BooleanValue> key, Type<BooleanValue> type) {}
        default void m_6894_(Key<IntegerValue> key, Type<IntegerValue> type) {}
    }
}
