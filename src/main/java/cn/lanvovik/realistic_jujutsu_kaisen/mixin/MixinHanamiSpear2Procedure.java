/*
 * Runs after the base second-spear procedure returns and adds nine WOODEN_SPEAR_1 entities for a
 * CarbonHanamiEntity or an entity with natural echo unlocked, on a ServerLevel. There is no
 * counter check, so every return of execute for a qualifying entity adds nine more. Each spear
 * sits at the owner's stored x_pos, y_pos and z_pos with a random yaw. It goes through
 * SetRangedAmmoProcedure and gets an endless MobEffects.f_19600_ at the owner's amplifier; it is
 * not resized.
 */
package cn.lanvovik.realistic_jujutsu_kaisen.mixin;

import cn.lanvovik.realistic_jujutsu_kaisen.entity.CarbonHanamiEntity;
import cn.lanvovik.realistic_jujutsu_kaisen.event.SkillUnlockHandler;

import net.mcreator.jujutsucraft.init.JujutsucraftModEntities;
import net.mcreator.jujutsucraft.procedures.HanamiSpear2Procedure;
import net.mcreator.jujutsucraft.procedures.SetRangedAmmoProcedure;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.LevelAccessor;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = HanamiSpear2Procedure.class, remap = false)
public class MixinHanamiSpear2Procedure {

    @Inject(method = "execute", at = @At("RETURN"), remap = false)
    private static void rjjk$carbonHanamiSpear2(LevelAccessor world, Entity entity, CallbackInfo ci) {
        if (!(entity instanceof CarbonHanamiEntity) && !SkillUnlockHandler.isNaturalEchoUnlocked(entity)) return;
        // Any other level type leaves the base procedure's work as it is and spawns nothing.
        if (!(world instanceof ServerLevel serverLevel)) return;

        // Spawn 9 wooden spears at the stored position
        for (int i = 0; i < 9; i++) {
            rjjk$spawnSpear(serverLevel, entity);
        }
    }

    @Unique
    private static void rjjk$spawnSpear(ServerLevel serverLevel, Entity owner) {
        // The position is read from the owner's persistent data for each spear, so all nine land
        // on the same block.
        double px = owner.getPersistentData().m_128459_("x_pos");
        double py = owner.getPersistentData().m_128459_("y_pos");
        double pz = owner.getPersistentData().m_128459_("z_pos");

        Entity spear = JujutsucraftModEntities.WOODEN_SPEAR_1.get()
                .m_20592_(serverLevel, (ItemStack) null, (Player) null, BlockPos.m_274561_(px, py, pz),
                        MobSpawnType.MOB_SUMMONED, false, false);
        // A null from m_20592_ skips this spear only; the loop continues with the others.
        if (spear == null) return;

        // The level's random value is scaled by 360.0f, so each spear gets its own yaw.
        spear.m_146922_(serverLevel.f_46441_.m_188501_() * 360.0f);

        // The owner is handed over together with the spear, before the effect is applied and
        // before the spear is added to the level.
        SetRangedAmmoProcedure.execute(owner, spear);

        if (spear instanceof LivingEntity le) {
            // amp defaults to 0 and copies the owner's f_19600_ amplifier only when the owner is a
            // LivingEntity that has that effect.
            int amp = 0;
            if (owner instanceof LivingEntity ol && ol.m_21023_(MobEffects.f_19600_))
                amp = ol.m_21124_(MobEffects.f_19600_).m_19564_();
            le.m_7292_(new MobEffectInstance(MobEffects.f_19600_, Integer.MAX_VALUE, amp, false, false));
        }

        // The spear joins the level last, after every property above has been applied.
        serverLevel.m_7967_(spear);
    }
}
