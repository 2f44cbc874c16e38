// Stand-in for Minecraft 1.20.1's net.minecraft.network.chat.HoverEvent: only the members this mod calls.
package net.minecraft.network.chat;

public class HoverEvent {
    private final Action<?> action;
    private final Object value;

    public <T> HoverEvent(Action<T> action, T value) {
        this.action = action;
        this.value = value;
    }


    @SuppressWarnings("unchecked")
    public <T> T m_130823_(Action<T> a) { return action == a ? (T) value : null; }

    public static class Action<T> {
        /**
         * Only show_text exists here; the game also has show_item and show_entity.
         */
        public static final Action<Component> f_130831_ = new Action<>("show_text");

        private final String name;

        private Action(String name) { this.name = name; }

    }
}
