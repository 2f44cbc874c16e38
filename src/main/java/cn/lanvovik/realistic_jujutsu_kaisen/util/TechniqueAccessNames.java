/*
 * Maps integer technique ids to a passive slot number and to translation keys for passive and
 * domain names. Unmapped ids give -1 or null, so callers must check the result before use.
 */
package cn.lanvovik.realistic_jujutsu_kaisen.util;

public final class TechniqueAccessNames {
    private TechniqueAccessNames() {
    }

    /**
     * Several ids share a slot: 2, 7, 13, 19, 20 and 38 all give 5, and 71 and 130 give 3. For
     * example, passiveSlot(24) is 26 and passiveSlot(3) is -1.
     */
    public static int passiveSlot(int technique) {
        return switch (technique) {
            case 1 -> 4;
            case 2, 7, 13, 19, 20, 38 -> 5;
            case 9 -> 10;
            case 24 -> 26;
            case 71, 130 -> 3;
            default -> -1;
        };
    }

    /**
     * Only technique 9 differs from passiveSlot, giving 15 where its passive slot is 10. Every
     * other id passes through unchanged, including unmapped ones that give -1.
     */
    public static int passiveHoldSlot(int technique) {
        return technique == 9 ? 15 : passiveSlot(technique);
    }

    /**
     * Covers exactly the eleven ids that passiveSlot maps, so a non-null key here pairs with a
     * non-negative slot.
     */
    public static String passiveNameKey(int technique) {
        return switch (technique) {
            case 1 -> "jujutsu.technique.rjjk_micro_slash";
            case 2 -> "jujutsu.technique.infinity";
            case 7 -> "jujutsu.technique.kashimo1";
            case 9 -> "effect.star_rage";
            case 13 -> "jujutsu.technique.nanami1";
            case 19 -> "effect.projection_sorcery";
            case 20 -> "jujutsu.technique.boogie_woogie";
            case 24 -> "jujutsu.technique.rjjk_ice_blade_rain";
            case 38 -> "jujutsu.technique.rjjk_sky_boundary";
            case 71 -> "effect.realistic_jujutsu_kaisen.sub_light";
            case 130 -> "jujutsu.technique.sf_mode";
            default -> null;
        };
    }

    /**
     * Independent of the passive tables: 4, 5 and 115 have a domain key but no passive slot, while
     * 7 has a passive but no domain key.
     */
    public static String domainNameKey(int technique) {
        return switch (technique) {
            case 1 -> "jujutsu.rjjk.domain.malevolent_shrine";
            case 2 -> "jujutsu.rjjk.domain.unlimited_void";
            case 4 -> "jujutsu.rjjk.domain.coffin_iron_mountain";
            case 5 -> "jujutsu.rjjk.domain.authentic_mutual_love";
            case 6 -> "jujutsu.rjjk.domain.chimera_shadow_garden";
            case 8 -> "jujutsu.rjjk.domain.horizon_skandha";
            case 14 -> "jujutsu.rjjk.domain.shining_sea_branches";
            case 15 -> "jujutsu.rjjk.domain.self_embodiment";
            case 19 -> "jujutsu.rjjk.domain.time_cell_moon_palace";
            case 115 -> "jujutsu.rjjk.domain.womb_profusion";
            case 128 -> "jujutsu.rjjk.domain.wushen";
            case 129 -> "jujutsu.rjjk.domain.lingwan";
            case 130 -> "jujutsu.rjjk.domain.speed_force";
            default -> null;
        };
    }
}
