// Stand-in for Minecraft 1.20.1's net.minecraft.world.scores.Team: a team's name, members and friendly fire.
package net.minecraft.world.scores;

import java.util.Collection;

public abstract class Team {
    /** isAlliedTo */
    public boolean m_83536_(Team other) { return other != null && this == other; }

    /** getName */
    public abstract String m_5758_();

    /** getPlayers: the scoreboard names of the members. */
    public abstract Collection<String> m_6809_();
}
