/*
 * Intercepts the Ten Shadows death procedure for entities flagged rjjk_expansion_shikigami. It
 * finds the owner through the stored OWNER_UUID and gets the shikigami's number from
 * ReturnTenShadowsNumProcedure. It then writes 1.0 into the owner's matching TenShadowsTechnique
 * slot and cancels the original handling. Unflagged entities and client-side calls fall through to
 * the original procedure.
 */
package cn.lanvovik.realistic_jujutsu_kaisen.mixin;

import net.mcreator.jujutsucraft.procedures.DieTenShadowsTechniqueProcedure;
import net.mcreator.jujutsucraft.procedures.GetEntityFromUUIDProcedure;
import net.mcreator.jujutsucraft.procedures.ReturnTenShadowsNumProcedure;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.LevelAccessor;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * 展开式十影式神死亡时保留术式：
 * 对带 rjjk_expansion_shikigami 标记的实体，把其对应的 {@code TenShadowsTechnique{N}} 写回主人为 1，
 * 并取消原版死亡处理。
 */
@Mixin(value = DieTenShadowsTechniqueProcedure.class, remap = false)
public class MixinDieTenShadowsTechniqueProcedure {

    @Inject(method = "execute", at = @At("HEAD"), cancellable = true, remap = false)
    private static void rjjk$expansionShikigamiKeepsTechnique(LevelAccessor world, Entity entity, CallbackInfo ci) {
        // 客户端跳过
        if (world.m_5776_()) return;
        CompoundTag pd = entity.getPersistentData();
        if (!pd.m_128471_("rjjk_expansion_shikigami")) return;

        String ownerUuid = pd.m_128461_("OWNER_UUID");
        // An empty UUID, an unresolved owner or a non-positive number only skips the write. The
        // cancel below still runs, so a flagged shikigami never reaches the original death
        // handling on the server.
        if (!ownerUuid.isEmpty()) {
            Entity owner = GetEntityFromUUIDProcedure.execute(world, ownerUuid);
            if (owner != null) {
                double num = ReturnTenShadowsNumProcedure.execute(entity);
                // 只在能识别出式神编号时写回主人的对应格子
                if (num > 0) {
                    // For example, a number of 3.0 writes TenShadowsTechnique3 = 1.0 on the owner.
                    owner.getPersistentData().m_128347_("TenShadowsTechnique" + Math.round(num), 1.0);
                }
            }
        }

        ci.cancel();
    }
}
