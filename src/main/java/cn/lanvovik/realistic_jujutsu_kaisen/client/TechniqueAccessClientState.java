package cn.lanvovik.realistic_jujutsu_kaisen.client;

import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.player.Player;

/**
 * Shared client-side hold state for technique access inputs.
 */
public class TechniqueAccessClientState {

    /** Ticks the domain key must be held. */
    public static final int DOMAIN_HOLD_TICKS = 20;
    /** Ticks the passive key must be held. */
    public static final int PASSIVE_HOLD_TICKS = 10;

    private TechniqueAccessClientState() {}

    // ── DOMAIN HOLD STATE ────────────────────────────────────────────────────

    /** Ticks the domain key has been held. */
    public static int domainHoldTicks = 0;
    public static boolean domainCharging = false;
    public static boolean domainCancelling = false;
    public static boolean domainSent = false;

    // ── PASSIVE HOLD STATE ───────────────────────────────────────────────────

    /** Ticks the passive key has been held. */
    public static int passiveHoldTicks = 0;
    /** True once the passive has been sent on this held press. */
    public static boolean passiveHoldSent = false;
    /** True while the held passive is toggled on. */
    public static boolean passiveActive = false;

    /**
     * This clears all domain hold flags together so the next press starts from zero ticks.
     */
    public static void resetDomainHold() {
        domainHoldTicks = 0;
        domainSent = false;
        domainCharging = false;
        domainCancelling = false;
    }

    /**
     * This also clears passiveActive, so a reset turns the held passive off on the client side.
     */
    public static void resetPassiveHold() {
        passiveHoldTicks = 0;
        passiveHoldSent = false;
        passiveActive = false;
    }

    /** The local player's active technique id (the second technique if selected), or -1. */
    public static int currentTechnique() {
        Player player = Minecraft.m_91087_().f_91074_;
        if (player == null) {
            return -1;
        }
        JujutsucraftModVariables.PlayerVariables vars =
                player.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).orElse(null);
        if (vars == null) {
            return -1;
        }
        // A technique value stored as a double is rounded to the nearest int, so for example 3.6
        // gives 4.
        return (int) Math.round(vars.SecondTechnique ? vars.PlayerCurseTechnique2 : vars.PlayerCurseTechnique);
    }
}
