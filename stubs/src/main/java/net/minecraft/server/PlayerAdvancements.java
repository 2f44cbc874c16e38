// Stand-in for Minecraft 1.20.1's net.minecraft.server.PlayerAdvancements: only the members this mod calls.
package net.minecraft.server;

import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.advancements.Advancement;
import net.minecraft.advancements.AdvancementProgress;
import net.minecraft.server.level.ServerPlayer;

/** One player's advancement progress: criteria granted by award, asked back through getOrStartProgress. */
public class PlayerAdvancements {
    private final ServerPlayer player;
    private final Map<Advancement, AdvancementProgress> progress = new LinkedHashMap<>();

    public PlayerAdvancements(ServerPlayer player) { this.player = player; }
    public AdvancementProgress m_135996_(Advancement adv) {
        return progress.computeIfAbsent(adv, a -> { AdvancementProgress p = new AdvancementProgress(); p.m_8198_(a.m_138325_(), a.m_138329_()); return p; });
    }
    public boolean m_135988_(Advancement adv, String criterion) {
        AdvancementProgress p = m_135996_(adv);
        // Unlike the game's award, no rewards, announcement or Forge advancement event follow a
        // grant in this stub.
        return p.m_8196_(criterion);
    }
    public boolean award(Advancement adv, String criterion) { return m_135988_(adv, criterion); }
    public boolean m_135998_(Advancement adv, String criterion) { return m_135996_(adv).m_8209_(criterion); }
    /** Host method: the advancements with any progress, in the order first asked for. */
    public Map<Advancement, AdvancementProgress> all() { return progress; }
}
