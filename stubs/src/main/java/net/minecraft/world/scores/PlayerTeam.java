// Stand-in for Minecraft 1.20.1's net.minecraft.world.scores.PlayerTeam: only the members this mod calls.
package net.minecraft.world.scores;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

public class PlayerTeam extends Team {
    private final String name;
    private final Set<String> players = new LinkedHashSet<>();
    private boolean allowFriendlyFire = true;

    /**
     * The scoreboard argument is dropped, while the game's team keeps it to report changes.
     */
    public PlayerTeam(Scoreboard scoreboard, String name) {
        this.name = name;
    }


    @Override public String m_5758_() { return name; }
    @Override public Collection<String> m_6809_() { return players; }

    /** setAllowFriendlyFire */
    public void m_83355_(boolean allow) { this.allowFriendlyFire = allow; }


}
