/*
 * Changes the block-destruction procedure in two ways. Its NBT reads are redirected so that
 * certain tags see altered range, effect and boolean values. Its start is intercepted so that
 * merged-purple, strong-open and waffle cases clear blocks through GojoExpansionHandler instead.
 * Ownership by SukunaYutaUnstableEntity is found by walking OWNER_UUID links from the acting
 * entity. Both redirects use require = 0, so if their target calls are absent the procedure runs
 * without them.
 */
package cn.lanvovik.realistic_jujutsu_kaisen.mixin;

import cn.lanvovik.realistic_jujutsu_kaisen.entity.SukunaYutaUnstableEntity;
import cn.lanvovik.realistic_jujutsu_kaisen.event.GojoExpansionHandler;
import cn.lanvovik.realistic_jujutsu_kaisen.event.TechniqueExpansionHandler;

import net.mcreator.jujutsucraft.procedures.BlockDestroyAllDirectionProcedure;
import net.mcreator.jujutsucraft.procedures.GetEntityFromUUIDProcedure;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.LevelAccessor;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Mixin for BlockDestroyAllDirectionProcedure.
 * <p>
 * 1. 带 rjjk_dark_jogo_meteor 标记的陨石：BlockRange 最多 6 格，且 effect 读作 0。
 * 2. 召唤的宿傩 BlockRange 减半；合并茈 BlockRange 翻倍。
 * 3. 宿傩·乙骨所属、合并茈、强化开：ExtinctionBlock 视为 true，方块直接替换为空气。
 * 4. waffle 标记：ExtinctionBlock 与 noParticle 视为 true。
 */
@Mixin(value = BlockDestroyAllDirectionProcedure.class, remap = false)
public class MixinBlockDestroyAllDirectionProcedure {

    @Unique
    private static final double METEOR_BLOCK_RANGE = 6.0;

    /**
     * Every getDouble call in execute passes through here, and the meteor flag is checked first,
     * so a meteor tag never gets the summon or merge changes. Example: a meteor tag with
     * BlockRange 10 reads as 6, one with 4 stays 4, and a summon tag with 10 reads as 5.
     */
    @Redirect(method = "execute",
            at = @At(value = "INVOKE",
                    target = "Lnet/minecraft/nbt/CompoundTag;getDouble(Ljava/lang/String;)D",
                    remap = false),
            require = 0)
    private static double rjjk$reduceDarkJogoMeteorBlockRange(CompoundTag instance, String key) {
        if (instance.m_128471_("rjjk_dark_jogo_meteor")) {
            if ("BlockRange".equals(key)) {
                return Math.min(instance.m_128459_(key), METEOR_BLOCK_RANGE);
            }
            // 陨石跳过 effect 分支
            if ("effect".equals(key)) {
                return 0.0D;
            }
        }

        // Summon is tested before merge purple, so a tag carrying both is only halved.
        if ("BlockRange".equals(key) && instance.m_128471_("rjjk_sukuna_summon")) {
            return instance.m_128459_(key) * 0.5D;
        }
        if ("BlockRange".equals(key) && GojoExpansionHandler.isMergePurpleTag(instance)) {
            return instance.m_128459_(key) * GojoExpansionHandler.MERGE_PURPLE_DESTROY_MULT;
        }
        return instance.m_128459_(key);
    }

    /**
     * The extra parameters capture execute's own arguments so ownership can be traced from the
     * acting entity; any key not forced to true falls back to the stored boolean.
     */
    @Redirect(method = "execute",
            at = @At(value = "INVOKE",
                    target = "Lnet/minecraft/nbt/CompoundTag;getBoolean(Ljava/lang/String;)Z",
                    remap = false),
            require = 0)
    private static boolean rjjk$sukunaYutaReplaceBlockWithAir(CompoundTag instance, String key, LevelAccessor world, double x, double y, double z, Entity entity) {
        if ("ExtinctionBlock".equals(key)) {
            if (isSukunaYutaOwned(entity, world) || GojoExpansionHandler.isMergePurpleTag(instance) || TechniqueExpansionHandler.isStrongOpenTag(instance)) {
                return true;
            }
        }

        // waffle 标记：直接替换为空气，不显示方块粒子。
        if (instance.m_128471_("waffle")) {
            if ("ExtinctionBlock".equals(key)) {
                return true;
            }
            if ("noParticle".equals(key)) {
                return true;
            }
        }

        return instance.m_128471_(key);
    }

    /**
     * On the server only, clears blocks itself and cancels the original procedure for the custom
     * cases; otherwise execute continues with the redirects above applied.
     */
    @Inject(method = "execute", at = @At("HEAD"), cancellable = true, remap = false)
    private static void rjjk$enhancedDirectAir(LevelAccessor world, double x, double y, double z, Entity entity, CallbackInfo ci) {
        if (world.m_5776_() || entity == null) {
            return;
        }

        if (GojoExpansionHandler.isMergePurple(entity)) {
            GojoExpansionHandler.replaceBlocksWithAir(world, x, y, z, entity);
            ci.cancel();
            return;
        }

        if (TechniqueExpansionHandler.isStrongOpenTag(entity.getPersistentData())) {
            GojoExpansionHandler.replaceBlocksWithAir(world, x, y, z, entity, 1.0D);
            ci.cancel();
        }

        // waffle 标记：由自定义清理接管，取消原版流程。
        if (entity.getPersistentData().m_128471_("waffle")) {
            GojoExpansionHandler.replaceBlocksWithAir(world, x, y, z, entity, 1.0D, true, true);
            ci.cancel();
        }
    }

    @Unique
    private static boolean isSukunaYutaOwned(Entity entity, LevelAccessor world) {
        if (entity == null) {
            return false;
        }

        Entity cur = entity;
        // A projectile with a living owner is traced from that owner, so projectiles fired by a
        // SukunaYutaUnstableEntity count as owned by it.
        if (cur instanceof Projectile projectile && projectile.m_19749_() instanceof LivingEntity) {
            cur = projectile.m_19749_();
        }

        // Follows at most four OWNER_UUID hops, stopping on an empty UUID, a missing or non-living
        // owner, or an entity that names itself as owner, which prevents an endless self-loop.
        for (int i = 0; i < 4; i++) {
            if (cur instanceof SukunaYutaUnstableEntity) {
                return true;
            }
            String ownerUuid = cur.getPersistentData().m_128461_("OWNER_UUID");
            if (ownerUuid.isEmpty()) {
                break;
            }
            Entity owner = GetEntityFromUUIDProcedure.execute(world, ownerUuid);
            if (!(owner instanceof LivingEntity) || owner == cur) {
                break;
            }
            cur = owner;
        }
        // Checks again after the loop because the fourth hop assigns cur without testing it inside
        // the loop.
        return cur instanceof SukunaYutaUnstableEntity;
    }
}
