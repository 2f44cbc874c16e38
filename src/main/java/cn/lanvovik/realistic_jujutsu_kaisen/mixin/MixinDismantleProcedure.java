/*
 * Changes the Dismantle procedure in three places. The HEAD injection runs first and pre-fills
 * cnt6 = 5, cnt7 = 2 and flag_dismantle for certain Sukuna and Gojo entities. The canUseWorld
 * override then applies each time the procedure stores that local, allowing or blocking the world
 * cut by caster type. The redirect wraps each world add, giving a player's slash two randomly
 * shifted copies when that player's cnt7 is 1. The C9 high-spec Sukuna keeps its single world cut
 * in the rjjk_c9g_world_cut_used flag in its own persistent data.
 */
package cn.lanvovik.realistic_jujutsu_kaisen.mixin;

import cn.lanvovik.realistic_jujutsu_kaisen.entity.GojoCursedSpiritPerfectEntity;
import cn.lanvovik.realistic_jujutsu_kaisen.entity.SukunaPerfectFifthNerfEntity;
import cn.lanvovik.realistic_jujutsu_kaisen.entity.SukunaPerfectHeianEntity;
import cn.lanvovik.realistic_jujutsu_kaisen.entity.SukunaPerfectThirdNerfEntity;
import cn.lanvovik.realistic_jujutsu_kaisen.event.SukunaFushiguroTransformHandler;
import cn.lanvovik.realistic_jujutsu_kaisen.event.TechniqueExpansionHandler;
import cn.lanvovik.realistic_jujutsu_kaisen.init.ModMobEffects;

import java.util.UUID;

import net.mcreator.jujutsucraft.entity.ProjectileSlashEntity;
import net.mcreator.jujutsucraft.entity.SukunaFushiguroEntity;
import net.mcreator.jujutsucraft.entity.SukunaPerfectEntity;
import net.mcreator.jujutsucraft.procedures.DismantleProcedure;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.LevelAccessor;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyVariable;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = DismantleProcedure.class,remap=false)
public class MixinDismantleProcedure {

    /**
     * With require = 0, loading continues even if no canUseWorld store is found; the gating is
     * then simply absent. The checks run in order and the first match decides. A
     * GojoCursedSpiritPerfectEntity gets true even when the procedure computed false.
     */
    @ModifyVariable(
            method = "execute",
            at = @At("STORE"),
            name = "canUseWorld",
            require = 0,
            remap = false)
    private static boolean rjjk$gateWorldCutWhenExpansionOff(boolean canUseWorld,
                                                              LevelAccessor world, double x, double y, double z, Entity entity) {
        // GojoCursedSpiritPerfectEntity：始终允许世界斩
        if (entity instanceof GojoCursedSpiritPerfectEntity) return true;
        // 以下宿傩变体禁止世界斩
        if (entity instanceof SukunaPerfectThirdNerfEntity) return false;
        if (entity instanceof SukunaPerfectFifthNerfEntity) return false;
        if (entity instanceof SukunaPerfectHeianEntity) return false;
        // 玩家未开启术式扩展时禁止世界斩
        if (entity instanceof Player player
                && !TechniqueExpansionHandler.isEnabled(player)) return false;
        // 战争版宿傩（rjjk_war_sukuna_perfect）禁止世界斩
        if (entity instanceof SukunaPerfectEntity sp && sp.getPersistentData().m_128471_("rjjk_war_sukuna_perfect")) return false;
        // C9 高配宿傩：世界斩只能用一次，且变身后不可用
        if (entity instanceof SukunaFushiguroEntity sf
                && sf.getPersistentData().m_128471_("rjjk_c9_highspec_sukuna")) {
            CompoundTag pd = sf.getPersistentData();
            // Once the used flag is set, or after the transform, this caster always gets false.
            if (pd.m_128471_(KEY_C9G_WORLD_CUT_USED)
                    || SukunaFushiguroTransformHandler.isTransformed(sf)) {
                return false;
            }
            // The flag is set only when the procedure's own value is true and cnt1 == 1, cnt7 == 1
            // and cnt6 >= 5. A store made outside that state does not use up the single world cut.
            if (canUseWorld && pd.m_128459_("cnt1") == 1.0 && pd.m_128459_("cnt7") == 1.0 && pd.m_128459_("cnt6") >= 5.0) {
                pd.m_128379_(KEY_C9G_WORLD_CUT_USED, true);
            }
        }
        return canUseWorld;
    }

    /**
     * Key marking that the C9 high-spec Sukuna has spent its single world cut. Nothing in this
     * class clears it.
     */
    private static final String KEY_C9G_WORLD_CUT_USED = "rjjk_c9g_world_cut_used";

    @Inject(method = "execute", at = @At("HEAD"), remap = false)
    private static void rjjk$removeSukunaPerfectCharge(LevelAccessor world, double x, double y, double z, Entity entity, CallbackInfo ci) {
        // Applies only to a plain SukunaPerfectEntity: the three variant subclasses and the
        // war-flagged one are excluded, matching the world-cut checks above.
        if (entity instanceof SukunaPerfectEntity sp && !(sp instanceof SukunaPerfectThirdNerfEntity)
                && !(sp instanceof SukunaPerfectFifthNerfEntity) && !(sp instanceof SukunaPerfectHeianEntity)
                && !sp.getPersistentData().m_128471_("rjjk_war_sukuna_perfect")) {
            // 不需要充能，直接给满 cnt6/cnt7
            entity.getPersistentData().m_128347_("cnt6", 5);
            entity.getPersistentData().m_128347_("cnt7", 2);
            entity.getPersistentData().m_128379_("flag_dismantle", true);
        }
        // 带 BOND_UNFORGETTABLE 效果的 SukunaFushiguroEntity 同样直接满充能
        if (entity instanceof SukunaFushiguroEntity sf
                && sf.m_21023_(ModMobEffects.BOND_UNFORGETTABLE.get())) {
            // Same three writes as the other branches. Here the DATA_world_cut synced value is
            // also set on the entity.
            entity.getPersistentData().m_128347_("cnt6", 5);
            entity.getPersistentData().m_128347_("cnt7", 2);
            entity.getPersistentData().m_128379_("flag_dismantle", true);
            // 设置同步数据 DATA_world_cut
            sf.m_20088_().m_135381_(SukunaFushiguroEntity.DATA_world_cut, true);
        }
        // GojoCursedSpiritPerfectEntity 同样直接满充能
        if (entity instanceof GojoCursedSpiritPerfectEntity) {
            entity.getPersistentData().m_128347_("cnt6", 5);
            entity.getPersistentData().m_128347_("cnt7", 2);
            entity.getPersistentData().m_128379_("flag_dismantle", true);
        }
    }

    /**
     * Every world add inside execute passes through here. The original entity is always added
     * first, and its result is returned unchanged.
     */
    @Redirect(
            method = "execute",
            at = @At(
                    value = "INVOKE",
                    target = "Lnet/minecraft/server/level/ServerLevel;addFreshEntity(Lnet/minecraft/world/entity/Entity;)Z"),
            remap = false,
            require = 0)
    private static boolean rjjk$extraShiftSlash(ServerLevel level, Entity ammo) {
        boolean added = level.m_7967_(ammo);
        // Copies are made only when the add succeeded, the entity is a ProjectileSlashEntity and
        // its owner is a player whose cnt7 is exactly 1.0.
        if (!added || !(ammo instanceof ProjectileSlashEntity) || !rjjk$isShiftDismantle(level, ammo)) {
            return added;
        }

        // 复制两道斩击，随机偏移位置
        CompoundTag base = new CompoundTag();
        // The original is saved once into base. Each copy loads its own duplicate of that data
        // with the UUID key removed, so the new slashes do not carry the original's UUID.
        ammo.m_20240_(base);
        for (int i = 0; i < 2; i++) {
            // If the entity type yields null, that copy is skipped and the loop continues.
            Entity extra = ammo.m_6095_().m_20615_(level);
            if (extra == null) continue;

            CompoundTag copy = base.m_6426_();
            copy.m_128473_("UUID");
            extra.m_20258_(copy);
            // x and z shift by up to ±1 block and y by up to ±0.3, while yaw and pitch are kept.
            // For example, a random value of 0.9 moves x by +0.8.
            extra.m_7678_(
                    ammo.m_20185_() + (level.f_46441_.m_188500_() - 0.5D) * 2.0D,
                    ammo.m_20186_() + (level.f_46441_.m_188500_() - 0.5D) * 0.6D,
                    ammo.m_20189_() + (level.f_46441_.m_188500_() - 0.5D) * 2.0D,
                    ammo.m_146908_(),
                    ammo.m_146909_());
            // The copies' add results are ignored; the return value reflects only the original.
            level.m_7967_(extra);
        }
        return added;
    }

    private static boolean rjjk$isShiftDismantle(ServerLevel level, Entity ammo) {
        String owner = ammo.getPersistentData().m_128461_("OWNER_UUID");
        // Returns false when there is no owner UUID or no server.
        if (owner.isEmpty() || level.m_7654_() == null) return false;

        try {
            // Only players on the server's player list are found. A malformed UUID string makes
            // fromString throw, which is caught below and read as false.
            Player player = level.m_7654_().m_6846_().m_11259_(UUID.fromString(owner));
            return player != null && player.getPersistentData().m_128459_("cnt7") == 1.0D;
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

}
