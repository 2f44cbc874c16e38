/*
 * Helpers for meteors tied to Dark Jogo. One reads a used-meteor flag from an entity's persistent
 * data. The other resolves the entity's OWNER_UUID string to an entity in its server level and
 * checks whether that entity is a DarkJogoEntity.
 */
package cn.lanvovik.realistic_jujutsu_kaisen.util;

import cn.lanvovik.realistic_jujutsu_kaisen.entity.DarkJogoEntity;

import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;

public final class DarkJogoMeteorUtil {
    private static final String OWNER_UUID_KEY = "OWNER_UUID";
    public static final String METEOR_MARKER_KEY = "rjjk_dark_jogo_meteor";
    public static final String METEOR_USED_KEY = "rjjk_dark_jogo_meteor_used";

    private DarkJogoMeteorUtil() {
    }

    public static boolean hasUsedMeteor(Entity entity) {
        return entity != null && entity.getPersistentData().m_128471_(METEOR_USED_KEY);
    }

    public static boolean isDarkJogoMeteor(Entity entity) {
        if (entity == null) {
            return false;
        }

        // The result is false in these cases: the level is not a ServerLevel, the UUID string is
        // blank or malformed, or the owner lookup finds no DarkJogoEntity.
        if (entity.m_9236_() instanceof ServerLevel serverLevel) {
            String ownerUuid = entity.getPersistentData().m_128461_(OWNER_UUID_KEY);
            if (ownerUuid == null || ownerUuid.isEmpty()) {
                return false;
            }

            try {
                Entity owner = serverLevel.m_8791_(UUID.fromString(ownerUuid));
                return owner instanceof DarkJogoEntity;
            } catch (IllegalArgumentException ignored) {
            }
        }

        return false;
    }
}
