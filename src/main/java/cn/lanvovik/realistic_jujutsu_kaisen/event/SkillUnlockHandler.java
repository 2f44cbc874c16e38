/*
 * Holds the advancement ids that gate this mod's skills, and reads or awards them on a server
 * player's advancement progress. Each is…Unlocked check delegates to hasAdvancement, which
 * resolves the id through the server's advancement list and reports whether the player has
 * finished it. grant and grantAll award criteria on the same progress. Anything that is not a
 * server-side player counts as locked, except in isDomainExpansionUnlocked, where non-players and
 * creative players pass.
 */
package cn.lanvovik.realistic_jujutsu_kaisen.event;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;

public final class SkillUnlockHandler {

    private SkillUnlockHandler() {}


    public static final ResourceLocation TRUE_SUBLIGHT =
            new ResourceLocation("realistic_jujutsu_kaisen", "true_sublight");

    public static final ResourceLocation FEAST =
            new ResourceLocation("realistic_jujutsu_kaisen", "feast");

    public static final ResourceLocation FREE_WIND =
            new ResourceLocation("realistic_jujutsu_kaisen", "free_wind");

    public static final ResourceLocation MOLTEN_SPIRIT =
            new ResourceLocation("realistic_jujutsu_kaisen", "molten_spirit");

    /**
     * The id path is natural_spirit, not the constant's name, and that path is what gets looked
     * up.
     */
    public static final ResourceLocation NATURAL_ECHO =
            new ResourceLocation("realistic_jujutsu_kaisen", "natural_spirit");

    /**
     * Looked up under the path water_abyss_spirit.
     */
    public static final ResourceLocation OCEAN_MIGHT =
            new ResourceLocation("realistic_jujutsu_kaisen", "water_abyss_spirit");

    public static final ResourceLocation ABOVE_TEN_SHADOWS =
            new ResourceLocation("realistic_jujutsu_kaisen", "above_ten_shadows");

    public static final ResourceLocation NEVER_BOUND =
            new ResourceLocation("realistic_jujutsu_kaisen", "never_bound");


    public static final ResourceLocation MY_OWN_MASTER =
            new ResourceLocation("realistic_jujutsu_kaisen", "my_own_master");

    public static final ResourceLocation LONE_STRONG =
            new ResourceLocation("realistic_jujutsu_kaisen", "lone_strong");

    public static final ResourceLocation IMMORTAL_THUNDER =
            new ResourceLocation("realistic_jujutsu_kaisen", "immortal_thunder");

    public static final ResourceLocation EVERYONE_GOT_COLD =
            new ResourceLocation("realistic_jujutsu_kaisen", "everyone_got_cold");

    public static final ResourceLocation WINTER_ARRIVAL =
            new ResourceLocation("realistic_jujutsu_kaisen", "winter_arrival");


    public static final ResourceLocation WORD_OF_POWER =
            new ResourceLocation("realistic_jujutsu_kaisen", "word_of_power");

    public static final ResourceLocation CURSED_SPEECH_USER =
            new ResourceLocation("realistic_jujutsu_kaisen", "cursed_speech_user");


    public static final ResourceLocation ASSUMED_BLACK_HOLE =
            new ResourceLocation("realistic_jujutsu_kaisen", "assumed_black_hole");

    public static final ResourceLocation CELESTIAL_BODY =
            new ResourceLocation("realistic_jujutsu_kaisen", "celestial_body");


    /**
     * Uses the jujutsucraft namespace rather than this mod's.
     */
    public static final ResourceLocation DOMAIN_EXPANSION =
            new ResourceLocation("jujutsucraft", "mastery_domain_expansion");

    /**
     * The only criterion name that grant() awards.
     */
    private static final String CRITERION = "unlock";


    public static final ResourceLocation SKILL_DISMANTLE_ITADORI =
            new ResourceLocation("jujutsucraft", "skill_dismantle_itadori");

    /**
     * The namespace here is jujutsucrafts, which differs from the jujutsucraft namespace of the
     * constant above.
     */
    public static final ResourceLocation SKILL_ITADORI_MODULO =
            new ResourceLocation("jujutsucrafts", "skill_itadori_modulo");


    /**
     * Returns false when the player or server is null, or when the id names no loaded advancement.
     * Otherwise it reports whether the player's progress on that advancement is complete, which
     * may need several criteria.
     */
    public static boolean hasAdvancement(ServerPlayer player, ResourceLocation id) {
        if (player == null || player.m_20194_() == null) return false;
        net.minecraft.advancements.Advancement adv = player.m_20194_().m_129889_().m_136041_(id);
        if (adv == null) return false;
        return player.m_8960_().m_135996_(adv).m_8193_();
    }

    /**
     * Overload for any entity: mobs, and players that are not ServerPlayer instances such as
     * client-side ones, always yield false.
     */
    public static boolean hasAdvancement(net.minecraft.world.entity.Entity entity, ResourceLocation id) {
        return entity instanceof ServerPlayer sp && hasAdvancement(sp, id);
    }


    /**
     * Awards every criterion still missing, so the advancement completes whatever criteria its
     * definition lists. Does nothing for non-server players, unknown ids or advancements already
     * done.
     */
    public static void grantAll(net.minecraft.world.entity.player.Player player, ResourceLocation id) {
        if (!(player instanceof ServerPlayer sp) || sp.m_20194_() == null) return;
        net.minecraft.advancements.Advancement adv = sp.m_20194_().m_129889_().m_136041_(id);
        if (adv == null) return;
        net.minecraft.advancements.AdvancementProgress progress = sp.m_8960_().m_135996_(adv);
        if (progress.m_8193_()) return;
        for (String criterion : progress.m_8219_()) {
            sp.m_8960_().m_135988_(adv, criterion);
        }
    }

    /**
     * Awards only the criterion named unlock, so an advancement completes this way only if that
     * criterion alone meets its requirements; otherwise use grantAll.
     */
    public static void grant(net.minecraft.world.entity.player.Player player, ResourceLocation id) {
        if (!(player instanceof ServerPlayer sp) || sp.m_20194_() == null) return;
        net.minecraft.advancements.Advancement adv = sp.m_20194_().m_129889_().m_136041_(id);
        if (adv != null) sp.m_8960_().m_135988_(adv, CRITERION);
    }


    /**
     * Takes a Player rather than an Entity, so callers holding a mob cannot use it; client-side
     * players get false.
     */
    public static boolean isSubLightUnlocked(net.minecraft.world.entity.player.Player player) {
        return player instanceof ServerPlayer sp && hasAdvancement(sp, TRUE_SUBLIGHT);
    }

    public static boolean isFeastUnlocked(net.minecraft.world.entity.player.Player player) {
        return player instanceof ServerPlayer sp && hasAdvancement(sp, FEAST);
    }

    public static boolean isDomainExpansionUnlocked(net.minecraft.world.entity.Entity entity) {
        // Non-players and creative players are never restricted
        if (entity instanceof net.minecraft.world.entity.player.Player player) {
            if (player.m_7500_()) return true;
            // A non-creative player passes only as a ServerPlayer holding DOMAIN_EXPANSION, so a
            // client-side player is refused.
            return player instanceof ServerPlayer sp && hasAdvancement(sp, DOMAIN_EXPANSION);
        }
        return true;
    }


    /**
     * These caster checks go through the Entity overload, so any non-player caster counts as
     * locked, the opposite of isDomainExpansionUnlocked.
     */
    public static boolean isFreeWindUnlocked(net.minecraft.world.entity.Entity caster) {
        return hasAdvancement(caster, FREE_WIND);
    }

    public static boolean isMoltenSpiritUnlocked(net.minecraft.world.entity.Entity caster) {
        return hasAdvancement(caster, MOLTEN_SPIRIT);
    }

    public static boolean isNaturalEchoUnlocked(net.minecraft.world.entity.Entity caster) {
        return hasAdvancement(caster, NATURAL_ECHO);
    }

    public static boolean isOceanMightUnlocked(net.minecraft.world.entity.Entity caster) {
        return hasAdvancement(caster, OCEAN_MIGHT);
    }

    public static boolean isAboveTenShadowsUnlocked(net.minecraft.world.entity.Entity caster) {
        return hasAdvancement(caster, ABOVE_TEN_SHADOWS);
    }


    public static boolean isMyOwnMasterUnlocked(net.minecraft.world.entity.Entity caster) {
        return hasAdvancement(caster, MY_OWN_MASTER);
    }

    public static boolean isWinterArrivalUnlocked(net.minecraft.world.entity.Entity caster) {
        return hasAdvancement(caster, WINTER_ARRIVAL);
    }

    public static boolean isCursedSpeechUserUnlocked(
            net.minecraft.world.entity.Entity caster) {
        return hasAdvancement(caster, CURSED_SPEECH_USER);
    }

    public static boolean isCelestialBodyUnlocked(
            net.minecraft.world.entity.Entity caster) {
        return hasAdvancement(caster, CELESTIAL_BODY);
    }
}
