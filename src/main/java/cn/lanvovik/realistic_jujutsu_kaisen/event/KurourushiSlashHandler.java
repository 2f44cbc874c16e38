/*
 * When a cockroach joins a server level and its OWNER_UUID resolves to a Grade 4 cursed spirit,
 * two more cockroaches are spawned near it. Each extra copies the source's facing with random
 * spread, its owner string, and its x/y/z power values with small jitter. Before spawning, the
 * source is marked with a flag, and each extra carries the same flag. When an extra joins the
 * level, its own join event stops at the flag check, so spawning never cascades.
 */
package cn.lanvovik.realistic_jujutsu_kaisen.event;

import net.mcreator.jujutsucraft.entity.CockroachesEntity;
import net.mcreator.jujutsucraft.entity.CursedSpiritGrade04Entity;
import net.mcreator.jujutsucraft.init.JujutsucraftModEntities;
import net.mcreator.jujutsucraft.procedures.GetEntityFromUUIDProcedure;
import net.mcreator.jujutsucraft.procedures.SetRangedAmmoProcedure;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Kurourushi: spawns extra cockroaches alongside each cockroach it fires.
 */
@Mod.EventBusSubscriber(modid = "realistic_jujutsu_kaisen")
public class KurourushiSlashHandler {

    /**
     * Number of extra cockroaches per source cockroach, not counting the source itself.
     */
    private static final int EXTRA_COCKROACH_COUNT = 2;

    @SubscribeEvent
    public static void onEntityJoinLevel(EntityJoinLevelEvent event) {
        if (event.getLevel().m_5776_()) return;
        Entity entity = event.getEntity();
        if (!(entity instanceof CockroachesEntity)) return;

        CockroachesEntity cockroach = (CockroachesEntity) entity;
        String uuidStr = cockroach.getPersistentData().m_128461_("OWNER_UUID");
        // Cockroaches without an owner string are ignored before any UUID lookup.
        if (uuidStr.isEmpty()) return;

        Entity owner = GetEntityFromUUIDProcedure.execute(
                entity.m_9236_(), uuidStr);
        if (!(owner instanceof CursedSpiritGrade04Entity)) return;

        String flag = "rjjk_kurourushi_extra_cockroach";
        // The flag is set on the source before the level check, so a source is only ever
        // considered once.
        if (cockroach.getPersistentData().m_128471_(flag)) return;
        cockroach.getPersistentData().m_128379_(flag, true);

        if (!(entity.m_9236_() instanceof ServerLevel serverLevel)) return;

        double x = cockroach.m_20185_();
        double y = cockroach.m_20186_();
        double z = cockroach.m_20189_();
        float yaw = cockroach.m_146908_();
        float pitch = cockroach.m_146909_();
        double xp = cockroach.getPersistentData().m_128459_("x_power");
        double yp = cockroach.getPersistentData().m_128459_("y_power");
        double zp = cockroach.getPersistentData().m_128459_("z_power");

        for (int i = 0; i < EXTRA_COCKROACH_COUNT; i++) {
            // Each extra lands within one block of the source on x and z and up to one block above
            // it, e.g. a random value of 0.75 gives x + 0.5.
            double sx = x + (Math.random() - 0.5) * 2.0;
            double sy = y + Math.random();
            double sz = z + (Math.random() - 0.5) * 2.0;
            CockroachesEntity extra = JujutsucraftModEntities.COCKROACHES.get().m_262451_(
                    serverLevel, null, null, BlockPos.m_274561_(sx, sy, sz),
                    MobSpawnType.MOB_SUMMONED, false, false);
            // A failed creation skips only that extra; the loop still tries the rest.
            if (extra != null) {
                // The yaw offset ranges from 0 to 360 degrees, so extras can face any direction.
                // Pitch stays within 22.5 degrees of the source's pitch.
                extra.m_146922_(yaw + (float)(Math.random() * 360.0));
                extra.m_146926_(pitch + (float)(Math.random() * 45.0 - 22.5));
                // The new yaw is copied into the other rotation setters and fields, so every
                // rotation value of the extra starts out equal.
                extra.m_5618_(extra.m_146908_());
                extra.m_5616_(extra.m_146908_());
                extra.f_20884_ = extra.m_146908_();
                extra.f_20886_ = extra.m_146908_();
                extra.getPersistentData().m_128379_(flag, true);
                extra.getPersistentData().m_128359_("OWNER_UUID", uuidStr);

                // x and z power shift by up to 0.1 either way, while y power only rises by 0 to
                // 0.1, e.g. xp 1.0 with random 0.9 becomes 1.08.
                extra.getPersistentData().m_128347_("x_power",
                        xp + (Math.random() - 0.5) * 0.2);
                extra.getPersistentData().m_128347_("y_power",
                        yp + Math.random() * 0.1);
                extra.getPersistentData().m_128347_("z_power",
                        zp + (Math.random() - 0.5) * 0.2);

                // Ammo is set from the owner before the extra is added. Adding it raises a new
                // join event, which stops at the flag check.
                SetRangedAmmoProcedure.execute(owner, extra);
                serverLevel.m_7967_(extra);
            }
        }
    }
}
