/*
 * Injected into both technique-test procedures, this may force their boolean result for players
 * only. The checks run in a fixed order: quick taijutsu, chaos mimic, Ten Shadows summons, then
 * the stone and skill-book cases. For Ten Shadows, Divine Dog Totality and Merged Beast Agito
 * depend on whether the player already owns a matching shikigami within 128 blocks, found through
 * OWNER_UUID tags. Whenever no value is set, the original procedure runs and decides.
 */
package cn.lanvovik.realistic_jujutsu_kaisen.mixin;

import cn.lanvovik.realistic_jujutsu_kaisen.event.BipolarStoneHandler;
import cn.lanvovik.realistic_jujutsu_kaisen.event.BossStoneHandler;
import cn.lanvovik.realistic_jujutsu_kaisen.event.ChaosMimicHandler;
import cn.lanvovik.realistic_jujutsu_kaisen.item.SukunaSkillBookItem;
import cn.lanvovik.realistic_jujutsu_kaisen.util.JJKRGameRules;

import net.mcreator.jujutsucraft.entity.DivineDogTotalityEntity;
import net.mcreator.jujutsucraft.entity.MergedBeastAgitoEntity;
import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.mcreator.jujutsucraft.procedures.ChangeTechniqueTest2Procedure;
import net.mcreator.jujutsucraft.procedures.ChangeTechniqueTestProcedure;
import net.minecraft.advancements.Advancement;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.LevelAccessor;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = {ChangeTechniqueTestProcedure.class, ChangeTechniqueTest2Procedure.class}, remap = false)
public class MixinChangeTechniqueTestProcedure {

    // Technique 6 with Select 7 or 17 maps to Ten Shadows numbers 3 and 13, which name the
    // persistent-data keys read by isTechniqueLost.
    private static final double TECHNIQUE_TEN_SHADOWS = 6.0;
    private static final double SELECT_DIVINE_DOG_TOTALITY = 7.0;
    private static final double SELECT_MERGED_BEAST_AGITO = 17.0;
    private static final int TEN_SHADOWS_NUM_DIVINE_DOG_TOTALITY = 3;
    private static final int TEN_SHADOWS_NUM_MERGED_BEAST_AGITO = 13;
    // All four advancements must be done before Agito is handled like Divine Dog Totality.
    private static final String[] AGITO_REQUIRED_ADVANCEMENTS = {
            "jujutsucraft:skill_great_serpent",
            "jujutsucraft:skill_round_deer",
            "jujutsucraft:skill_nue",
            "jujutsucraft:skill_tiger_funeral"
    };

    @Inject(method = "execute", at = @At("HEAD"), cancellable = true, remap = false)
    private static void rjjk$bypassGateForStonePlayer(LevelAccessor world, double x, double y, double z,
                                                          Entity entity, double playerCT, double playerSelect,
                                                          CallbackInfoReturnable<Boolean> cir) {
        // Non-player entities are never changed.
        if (entity instanceof Player player) {
            // 快速徒手格斗：Select 0-2 直接返回 true
            if (playerSelect >= 0 && playerSelect <= 2 && JJKRGameRules.isQuickTaijutsu(player.m_9236_())) {
                cir.setReturnValue(true);
                return;
            }

            if (ChaosMimicHandler.isActive(player)) {
                cir.setReturnValue(false);
                return;
            }

            // 十影术：术式未丢失时，按附近是否存在自己的对应式神决定返回值
            if (playerCT == TECHNIQUE_TEN_SHADOWS) {
                if (playerSelect == SELECT_DIVINE_DOG_TOTALITY) {
                    // A lost technique leaves the result unset, so the original procedure handles
                    // it.
                    if (isTechniqueLost(player, TEN_SHADOWS_NUM_DIVINE_DOG_TOTALITY)) {
                        return;
                    }
                    // The result is true when at least one owned Divine Dog Totality exists
                    // nearby, and false otherwise.
                    cir.setReturnValue(hasOwnedShikigami(player, DivineDogTotalityEntity.class));
                    return;
                }
                if (playerSelect == SELECT_MERGED_BEAST_AGITO) {
                    if (player instanceof ServerPlayer serverPlayer) {
                        if (!hasAllAgitoAdvancements(serverPlayer)) {
                            // Missing any required advancement forces true before the lost check
                            // runs.
                            cir.setReturnValue(true);
                            return;
                        }
                        if (isTechniqueLost(player, TEN_SHADOWS_NUM_MERGED_BEAST_AGITO)) {
                            return;
                        }
                        cir.setReturnValue(hasOwnedShikigami(player, MergedBeastAgitoEntity.class));
                    }
                    // A player that is not a ServerPlayer reaches this return with no value set,
                    // so the original decides; Select values other than 7 and 17 fall through to
                    // the stone checks.
                    return;
                }
            }

            // 双极石 / boss 石 / CT=1 且拥有技能书进度
            boolean bipolar = BipolarStoneHandler.isBipolarPowered(player);
            boolean bossStone = BossStoneHandler.hasStoneActive(player);
            boolean skillBook = playerCT == 1 && player instanceof ServerPlayer sp
                    && SukunaSkillBookItem.hasSkillBookAdvancement(sp);
            // Example: with only the boss stone active, Select 21 and no DOMAIN_EXPANSION effect
            // gives true, while Select 5 sets nothing and the original runs.
            if (bipolar || bossStone || skillBook) {
                // 领域展开（Select=21）：未处于领域展开效果时返回 true
                if (playerSelect == 21 && !player.m_21023_(JujutsucraftModMobEffects.DOMAIN_EXPANSION.get())) {
                    cir.setReturnValue(true);
                    return;
                }
                if (bipolar) {
                    cir.setReturnValue(false);
                }
                // If both this branch and the bipolar one apply, both set false, so the outcome is
                // the same either way.
                if (skillBook && (playerSelect == 11 || playerSelect == 12 || playerSelect == 13)) {
                    cir.setReturnValue(false);
                }
            }
        }
    }

    // Searches the player's bounding box grown by 128 in every direction; on a non-server level it
    // always reports false.
    private static boolean hasOwnedShikigami(Player player, Class<? extends LivingEntity> type) {
        if (player.m_9236_() instanceof ServerLevel level) {
            String ownerId = player.m_20149_();
            return !level.m_6443_(type, player.m_20191_().m_82400_(128.0),
                    e -> ownerId.equals(e.getPersistentData().m_128461_("OWNER_UUID"))).isEmpty();
        }
        return false;
    }

    private static boolean isTechniqueLost(Player player, int tenShadowsNum) {
        // A missing key reads as 0, so a technique counts as lost only when its stored value is
        // negative, such as -1.
        return player.getPersistentData().m_128459_("TenShadowsTechnique" + tenShadowsNum) < 0.0;
    }

    // Returns false when there is no server, when an advancement id is not registered, or when its
    // progress is not done.
    private static boolean hasAllAgitoAdvancements(ServerPlayer player) {
        if (player.m_20194_() == null) {
            return false;
        }
        for (String advancementId : AGITO_REQUIRED_ADVANCEMENTS) {
            Advancement advancement = player.m_20194_().m_129889_().m_136041_(new ResourceLocation(advancementId));
            if (advancement == null || !player.m_8960_().m_135996_(advancement).m_8193_()) {
                return false;
            }
        }
        return true;
    }
}
