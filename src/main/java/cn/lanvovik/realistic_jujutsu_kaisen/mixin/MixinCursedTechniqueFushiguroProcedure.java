/*
 * Before the Ten Shadows procedure summons Divine Dog Totality (607) or Merged Beast Agito (617)
 * for a server player, the HEAD hook flags that owner's black and white dogs to despawn. When
 * expansion is enabled it also stores the skill under a pending key and flags older summons of the
 * same type. The RETURN hook runs on every later call, waits until the player's skill is back to
 * 0, clears the key, and then copies the newly spawned summon into a ring of four. The pending key
 * in player persistent data is the only state the two hooks share, and a value of 0.0 means
 * nothing is pending.
 */
package cn.lanvovik.realistic_jujutsu_kaisen.mixin;

import cn.lanvovik.realistic_jujutsu_kaisen.event.TechniqueExpansionHandler;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.mcreator.jujutsucraft.entity.DivineDogBlackEntity;
import net.mcreator.jujutsucraft.entity.DivineDogTotalityEntity;
import net.mcreator.jujutsucraft.entity.DivineDogWhiteEntity;
import net.mcreator.jujutsucraft.entity.MergedBeastAgitoEntity;
import net.mcreator.jujutsucraft.procedures.CursedTechniqueFushiguroProcedure;
import net.mcreator.jujutsucraft.procedures.ReturnTenShadowsNumProcedure;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.LevelAccessor;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * 玩家召唤玉犬·浑（607）或八握剑异戒神将魔虚罗以外的合体兽（617）时：
 * 先让已有的黑白玉犬消失；若 {@link TechniqueExpansionHandler#isEnabled} 为真，
 * 则在召唤完成后把新召唤的式神扩展为 4 只。
 */
@Mixin(value = CursedTechniqueFushiguroProcedure.class, remap = false)
public class MixinCursedTechniqueFushiguroProcedure {

    private static final double SKILL_DIVINE_DOG_TOTALITY = 607.0;
    private static final double SKILL_MERGED_BEAST_AGITO = 617.0;

    /**
     * Half-width in blocks added on each side of the player's bounding box for every owner search,
     * so summons farther away are neither despawned nor expanded.
     */
    private static final double SHIKIGAMI_SEARCH_RANGE = 128.0;
    /**
     * Total summons after expansion, counting the original, so three copies are made.
     */
    private static final int EXPANSION_COUNT = 4;
    private static final String EXPANSION_PENDING_KEY = "rjjk_expansion_shikigami_pending";

    @Inject(method = "execute", at = @At("HEAD"), remap = false)
    private static void rjjk$despawnDogsBeforeSummon(
            LevelAccessor world, double x, double y, double z, Entity entity, CallbackInfo ci) {
        // Client calls and non-player casters skip both the despawn and the pending bookkeeping.
        if (world.m_5776_() || !(entity instanceof ServerPlayer player)) return;

        double skill = player.getPersistentData().m_128459_("skill");
        if (skill != SKILL_DIVINE_DOG_TOTALITY && skill != SKILL_MERGED_BEAST_AGITO) return;

        if (!(player.m_9236_() instanceof ServerLevel serverLevel)) return;
        String owner = player.m_20149_();
        // Only black and white dogs whose OWNER_UUID string equals the player's ID string are
        // flagged; other owners' dogs are untouched.
        for (LivingEntity dog : serverLevel.m_6443_(LivingEntity.class,
                player.m_20191_().m_82400_(SHIKIGAMI_SEARCH_RANGE),
                e -> (e instanceof DivineDogBlackEntity || e instanceof DivineDogWhiteEntity)
                        && owner.equals(e.getPersistentData().m_128461_("OWNER_UUID")))) {
            dog.getPersistentData().m_128379_("flag_despawn", true);
        }

        // 开关启用时记录待扩展的技能，并让同类旧式神消失
        if (TechniqueExpansionHandler.isEnabled(player)) {
            player.getPersistentData().m_128347_(EXPANSION_PENDING_KEY, skill);
            despawnOwnedSameType(serverLevel, player, skill);
        } else {
            player.getPersistentData().m_128473_(EXPANSION_PENDING_KEY);
        }
    }

    @Inject(method = "execute", at = @At("RETURN"), remap = false)
    private static void rjjk$expandSummonOnSpawnTick(
            LevelAccessor world, double x, double y, double z, Entity entity, CallbackInfo ci) {
        if (world.m_5776_() || !(entity instanceof ServerPlayer player)) return;

        double pending = player.getPersistentData().m_128459_(EXPANSION_PENDING_KEY);
        // Most calls end here, since the key exists only between a 607 or 617 cast and its
        // expansion.
        if (pending == 0.0) return;

        if (!(player.m_9236_() instanceof ServerLevel serverLevel)) {
            // Without a server level the pending expansion is dropped, not kept for later.
            player.getPersistentData().m_128473_(EXPANSION_PENDING_KEY);
            return;
        }

        // 技能仍在执行时等待；若已换成其他技能则取消 pending
        double skill = player.getPersistentData().m_128459_("skill");
        // While the summoning skill is still running, the key is kept; any other nonzero skill
        // means the cast was replaced, so the key is removed.
        if (skill != 0.0) {
            if (skill != SKILL_DIVINE_DOG_TOTALITY && skill != SKILL_MERGED_BEAST_AGITO) {
                player.getPersistentData().m_128473_(EXPANSION_PENDING_KEY);
            }
            return;
        }
        // The key is removed before searching, so an expansion is tried only once, even if no
        // fresh summon is found.
        player.getPersistentData().m_128473_(EXPANSION_PENDING_KEY);

        Class<? extends LivingEntity> type = (pending == SKILL_DIVINE_DOG_TOTALITY)
                ? DivineDogTotalityEntity.class
                : MergedBeastAgitoEntity.class;
        expandSummon(serverLevel, player, type);
    }

    /** 让同种类 + 同 owner 的全部旧式神消失 */
    private static void despawnOwnedSameType(ServerLevel level, ServerPlayer player, double skill) {
        // Callers only pass 607 or 617, so any value other than 607 selects Agito.
        Class<? extends LivingEntity> type = (skill == SKILL_DIVINE_DOG_TOTALITY)
                ? DivineDogTotalityEntity.class
                : MergedBeastAgitoEntity.class;
        String owner = player.m_20149_();
        for (LivingEntity e : level.m_6443_(type,
                player.m_20191_().m_82400_(SHIKIGAMI_SEARCH_RANGE),
                cand -> owner.equals(cand.getPersistentData().m_128461_("OWNER_UUID")))) {
            e.getPersistentData().m_128379_("flag_despawn", true);
        }
    }

    private static void expandSummon(ServerLevel level, ServerPlayer player, Class<? extends LivingEntity> type) {
        String owner = player.m_20149_();
        // 只复制刚生成的式神（f_19797_ ≤ 1），且尚未被扩展过
        List<? extends LivingEntity> spawnedThisTick = level.m_6443_(type,
                player.m_20191_().m_82400_(SHIKIGAMI_SEARCH_RANGE),
                cand -> owner.equals(cand.getPersistentData().m_128461_("OWNER_UUID"))
                        && cand.f_19797_ <= 1
                        && !cand.getPersistentData().m_128471_("rjjk_expansion_shikigami"));
        // With no fresh, unexpanded summon nearby, nothing is copied and, since the key is already
        // cleared, nothing is retried.
        if (spawnedThisTick.isEmpty()) return;

        // The first match is used as the template when the search returns more than one.
        LivingEntity main = spawnedThisTick.get(0);
        List<LivingEntity> all = new ArrayList<>();
        all.add(main);

        // copy 3 副本，环绕 main 1.5 m 半径
        for (int i = 1; i < EXPANSION_COUNT; i++) {
            Entity copyEntity = main.m_6095_().m_20615_(level);
            // A created entity that is not living is skipped, so fewer than four summons can
            // result.
            if (!(copyEntity instanceof LivingEntity copy)) continue;
            copy.m_20361_(main);
            // The copy is given a new random UUID after copying from main, so the two are not one
            // identity.
            copy.m_20084_(UUID.randomUUID());
            // Copies sit on a 1.5-block circle around main at quarter turns: i=1 gives x+0, z+1.5;
            // i=2 gives x-1.5; i=3 gives z-1.5.
            double angle = 2 * Math.PI * i / EXPANSION_COUNT;
            copy.m_7678_(main.m_20185_() + Math.cos(angle) * 1.5,
                    main.m_20186_(),
                    main.m_20189_() + Math.sin(angle) * 1.5,
                    main.m_146908_(), main.m_146909_());
            level.m_7967_(copy);
            all.add(copy);
        }

        for (LivingEntity e : all) {
            // Marking the original and every copy makes later searches exclude them, so they are
            // never expanded again.
            e.getPersistentData().m_128379_("rjjk_expansion_shikigami", true);
        }

        // 按主式神的影号为玩家标记该式神
        double num = ReturnTenShadowsNumProcedure.execute(main);
        // Example: a number of 6.0 writes TenShadowsTechnique6 = 1.0 on the player; a number of 0
        // or less writes nothing.
        if (num > 0) {
            player.getPersistentData().m_128347_("TenShadowsTechnique" + Math.round(num), 1.0);
        }
    }
}
