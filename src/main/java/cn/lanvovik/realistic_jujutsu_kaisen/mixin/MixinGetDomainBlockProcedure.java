/*
 * Runs after GetDomainBlockProcedure and, for domain number 130, overwrites the domain_inside and
 * domain_floor strings in the entity's persistent data with this mod's speed_force_domain_block
 * id. Every other domain keeps the values the procedure set.
 */
package cn.lanvovik.realistic_jujutsu_kaisen.mixin;

import net.mcreator.jujutsucraft.procedures.GetDomainBlockProcedure;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * <p>在原版 GetDomainBlockProcedure 执行后，若领域编号为 130，
 * 则把领域内部与地面方块改为 RJJK 的 speed_force_domain_block。</p>
 */
@Mixin(value = GetDomainBlockProcedure.class, remap = false)
public class MixinGetDomainBlockProcedure {
    private static final String SF_DOMAIN_BLOCK = "realistic_jujutsu_kaisen:speed_force_domain_block";

    @Inject(method = "execute", at = @At("TAIL"), remap = false)
    private static void rjjk$speedForceDomainBlock(Entity entity, CallbackInfo ci) {
        if (entity == null)
            return;
        CompoundTag tag = entity.getPersistentData();
        // A positive select wins over skill_domain. For example, select 0 and skill_domain 130
        // give 130, while select 5 and skill_domain 130 give 5, so nothing changes.
        double domainNum = tag.m_128459_("select") > 0 ? tag.m_128459_("select") : tag.m_128459_("skill_domain");
        if (domainNum != 130)
            return;
        tag.m_128359_("domain_inside", SF_DOMAIN_BLOCK);
        tag.m_128359_("domain_floor", SF_DOMAIN_BLOCK);
    }
}
