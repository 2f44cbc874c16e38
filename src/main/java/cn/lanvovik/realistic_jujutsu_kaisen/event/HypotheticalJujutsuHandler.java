package cn.lanvovik.realistic_jujutsu_kaisen.event;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/**
 * Unlocks of the hypothetical series, decided like SkillUnlockHandler's: by an advancement of
 * this mod.
 */
public final class HypotheticalJujutsuHandler {

    /**
     * Renaming this id without the matching advancement leaves the series locked for every player.
     */
    public static final ResourceLocation ULTIMATE_VIOLENCE =
            new ResourceLocation("realistic_jujutsu_kaisen", "ultimate_violence");

    private HypotheticalJujutsuHandler() {}

    /**
     * The unlock is world-wide: true once any player online holds the advancement. Without a
     * server, or with an advancement the server does not know, it reads as locked.
     */
    public static boolean ultimateViolenceUnlocked(MinecraftServer server) {
        if (server == null) return false;
        // Only online players are checked, so the unlock lapses once every holder has logged out.
        for (ServerPlayer player : server.m_6846_().m_11314_()) {
            if (SkillUnlockHandler.hasAdvancement(player, ULTIMATE_VIOLENCE)) return true;
        }
        return false;
    }
}
