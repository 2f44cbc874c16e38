/*
 * After the Jogo flame procedure returns, a DarkJogoEntity on a server level whose cnt1 data reads
 * exactly 10 fires five more flame bullets along its look vector. Damage and speed both scale with
 * its cnt6 value, and no other caster or cnt1 value is affected.
 */
package cn.lanvovik.realistic_jujutsu_kaisen.mixin;

import cn.lanvovik.realistic_jujutsu_kaisen.entity.DarkJogoEntity;

import net.mcreator.jujutsucraft.entity.BulletFlameProjectileEntity;
import net.mcreator.jujutsucraft.init.JujutsucraftModEntities;
import net.mcreator.jujutsucraft.procedures.JogoFlame1Procedure;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Molten — 5 extra flame bullets per cnt1==10 cycle.
 */
@Mixin(value = JogoFlame1Procedure.class, remap = false)
public class MixinJogoFlame1Procedure {

    private static final int EXTRA_FLAMES = 5;

    @Inject(method = "execute", at = @At("RETURN"), remap = false)
    private static void rjjk$moltenFlameFire(LevelAccessor world, double x, double y, double z, Entity entity, CallbackInfo ci) {
        if (!(entity instanceof DarkJogoEntity))
            return;
        if (!(world instanceof ServerLevel serverLevel))
            return;
        // Because this runs at RETURN, cnt1 is read as the original procedure left it, and only
        // the exact value 10 triggers the burst.
        if (entity.getPersistentData().m_128459_("cnt1") != 10d)
            return;

        double cnt6 = entity.getPersistentData().m_128459_("cnt6");
        // Each point of cnt6 adds 10 percent, so cnt6 = 5 gives a scale of 1.5.
        double cnt6Scaled = 1.0 + cnt6 * 0.1;
        double damage = entity.getPersistentData().m_128459_("Damage");
        // A stored Damage of zero or below falls back to 15 times the scale, for example 22.5 at
        // cnt6 = 5.
        if (damage <= 0)
            damage = 15.0 * cnt6Scaled;
        // Speed is picked once before the loop, so all five bullets share it: 2.5 to 2.7 times the
        // scale, which is 3.75 to 4.05 at cnt6 = 5.
        float speed = (float) ((2.5 + Math.random() * 0.2) * cnt6Scaled);

        for (int i = 0; i < EXTRA_FLAMES; i++) {
            BulletFlameProjectileEntity bullet = new BulletFlameProjectileEntity(
                    (EntityType) JujutsucraftModEntities.BULLET_FLAME_PROJECTILE.get(), serverLevel);
            bullet.m_5602_(entity);
            bullet.m_36781_(damage);
            bullet.m_36735_(0);
            bullet.m_36762_(true);
            bullet.m_36767_((byte) 100);
            bullet.m_20254_(100);
            // Every bullet starts at the same point, 0.1 below the caster's m_20188_ value, and
            // gets the same look vector and speed, so the five bullets travel together.
            bullet.m_6034_(entity.m_20185_(), entity.m_20188_() - 0.1, entity.m_20189_());
            Vec3 look = entity.m_20154_();
            bullet.m_6686_(look.f_82479_, look.f_82480_, look.f_82481_, speed, 0);
            serverLevel.m_7967_(bullet);
        }
    }
}
