// Stand-in for Minecraft 1.20.1's net.minecraft.client.KeyMapping (with Forge's constructor): only the members this mod calls.
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraftforge.client.settings.KeyConflictContext;

/**
 * A key binding: held state and a count of clicks not yet consumed, as in the game. The host presses and releases
 * it with {@link #press()} / {@link #release()} (the game's click and setDown).
 */
public class KeyMapping implements Comparable<KeyMapping> {
    private static final Map<String, KeyMapping> ALL = new LinkedHashMap<>();

    private final String name;
    private final String category;
    private final InputConstants.Type type;
    private final int keyCode;
    private boolean isDown;
    private int clickCount;

    public KeyMapping(String name, InputConstants.Type type, int keyCode, String category) {
        this(name, null, type, keyCode, category);
    }

    public KeyMapping(String name, KeyConflictContext keyConflictContext, InputConstants.Type type, int keyCode,
            String category) {
        // The conflict context is dropped here; Forge's KeyMapping keeps it.
        this.name = name;
        this.type = type;
        this.keyCode = keyCode;
        this.category = category;
        ALL.put(name, this);
    }

    /** consumeClick: true once per press not yet consumed. */
    public boolean m_90859_() {
        if (clickCount == 0) return false;
        --clickCount;
        return true;
    }

    /** isDown */
    public boolean m_90857_() {
        return isDown;
    }

    /** setDown */
    public void m_7249_(boolean down) {
        isDown = down;
    }

    /** Host: the key goes down and counts one click (the game's click + setDown(true)). */
    public void press() {
        ++clickCount;
        isDown = true;
    }

    /** Host: the key goes up. */
    public void release() {
        // Pending clicks survive here; the game's release also zeroes the click count.
        isDown = false;
    }

    /** releaseAll: every key goes up (the game does this when a screen opens). */
    public static void m_90847_() {
        for (KeyMapping key : ALL.values()) key.release();
    }

    /** Host: every key mapping made so far, by name. */
    public static Map<String, KeyMapping> all() {
        return Collections.unmodifiableMap(ALL);
    }

    /** getName */
    public String m_90860_() {
        return name;
    }

    /** getCategory */
    public String m_90858_() {
        return category;
    }

    public InputConstants.Type getType() {
        return type;
    }

    @Override
    public int compareTo(KeyMapping other) {
        // Plain string order here; the game ranks categories in a fixed order and compares
        // translated names.
        int byCategory = category.compareTo(other.category);
        return byCategory != 0 ? byCategory : name.compareTo(other.name);
    }

    @Override
    public String toString() {
        return "KeyMapping[" + name + "]";
    }
}
