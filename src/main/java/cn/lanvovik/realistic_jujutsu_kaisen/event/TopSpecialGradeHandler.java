/*
 * Records player kills of specific boss entities as boolean flags in the player's persistent data
 * and turns them into a grade level stored under rjjk_grade_level. Grade 1 needs the Jogo flag
 * plus the jujutsucraft sorcerer_grade_special advancement; grade 2 needs the Sukuna flag. Grades
 * only rise, through setGradeIfHigher, which writes the level, refreshes effects through
 * RewardManager and then grants the grade advancement. Login, death respawn, logout and the
 * per-tick hook hand curse-energy bookkeeping to RewardManager and rebuild flags and grade from
 * completed advancements.
 */
package cn.lanvovik.realistic_jujutsu_kaisen.event;

import cn.lanvovik.realistic_jujutsu_kaisen.entity.ChosoShinjukuEntity;

import net.mcreator.jujutsucraft.entity.EightHandledSwordDivergentSilaDivineGeneralMahoragaEntity;
import net.mcreator.jujutsucraft.entity.FushiguroTojiEntity;
import net.mcreator.jujutsucraft.entity.GojoSatoruSchoolDaysEntity;
import net.mcreator.jujutsucraft.entity.ItadoriYujiShinjukuEntity;
import net.mcreator.jujutsucraft.entity.JogoEntity;
import net.mcreator.jujutsucraft.entity.KenjakuEntity;
import net.mcreator.jujutsucraft.entity.OkkotsuYutaCullingGameEntity;
import net.mcreator.jujutsucraft.entity.SukunaEntity;
import net.mcreator.jujutsucraft.entity.TsukumoYukiEntity;
import net.mcreator.jujutsucraft.entity.YorozuEntity;
import net.mcreator.jujutsucrafts.entity.YorozuTsumakiEntity;
import net.minecraft.advancements.Advancement;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * 处理最高特级 / 超越特级的进阶逻辑：
 * <ol>
 *   <li>记录击杀标记（persistentData NBT）</li>
 *   <li>满足条件时提升 rjjk_grade_level，并通过 {@link RewardManager} 刷新等级效果</li>
 *   <li>通过 {@link RewardManager} 发放等级 advancement</li>
 * </ol>
 */
@Mod.EventBusSubscriber(modid = "realistic_jujutsu_kaisen")
public class TopSpecialGradeHandler {

    /**
     * Unless this advancement is completed, the Jogo kill alone does not raise the grade to 1.
     */
    private static final ResourceLocation PARENT_ADVANCEMENT =
            new ResourceLocation("jujutsucraft", "sorcerer_grade_special");

    // 脹相·新宿 单独成就——仅授予玩家本人该成就，不改变等级
    private static final ResourceLocation CHOSO_SHINJUKU_ADVANCEMENT =
            new ResourceLocation("realistic_jujutsu_kaisen", "thank_you_for_being_my_brother");
    /**
     * Must match a criterion name in the advancement's definition; awarding a criterion the
     * advancement does not have has no effect.
     */
    private static final String CHOSO_SHINJUKU_CRITERION_NAME = "thank_you_for_being_my_brother_0";

    // ==================== 事件监听 ====================

    @SubscribeEvent
    public static void onLivingDeath(LivingDeathEvent event) {
        // Deaths seen on the client are ignored; flags and advancements are only written on the
        // server.
        if (event.getEntity().m_9236_().f_46443_) return;

        LivingEntity victim = event.getEntity();
        // The responsible entity, e.g. the shooter of a projectile, is used rather than the
        // projectile itself.
        Entity killerEntity = event.getSource().m_7639_();

        // Kills credited to anything other than a server player, such as a mob, record nothing.
        if (!(killerEntity instanceof ServerPlayer player)) return;

        String flagKey = getKillFlagForEntity(victim);
        if (flagKey == null) return;

        player.getPersistentData().m_128379_(flagKey, true);

        // 脹相·新宿 击败 → 授予玩家本人 thank_you_for_being_my_brother 成就，不改变等级
        if (victim instanceof ChosoShinjukuEntity) {
            grantChosoShinjukuAdvancement(player);
        }

        // 检查是否完成超越特级（已击杀宿傩）
        if (hasAllTranscendKills(player)) {
            setGradeIfHigher(player, 2);
        }
        // 检查是否完成最高特级（已击杀漏瑚 + jujutsucraft sorcerer_grade_special 父进阶）
        else if (hasAllKills(player) && hasParentAdvancement(player)) {
            setGradeIfHigher(player, 1);
        }
    }

    /**
     * 玩家登录时：
     * <ol>
     *   <li>从 advancement 同步击杀标记</li>
     *   <li>从 advancement 同步等级</li>
     *   <li>按当前等级重新应用等级效果</li>
     * </ol>
     */
    @SubscribeEvent
    public static void onPlayerLoggedIn(PlayerEvent.PlayerLoggedInEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        // The curse energy the player logged out with comes back first; the grade buffs below
        // apply on top of it.
        RewardManager.onPlayerLogin(player);
        // The flag sync can already raise and grant a grade; the advancement-based grade sync
        // follows, and buffs are reapplied last for whatever level results.
        syncKillFlagsFromAdvancements(player);
        RewardManager.syncGradeFromAdvancements(player);
        reapplyGradeBuffs(player);
    }

    @SubscribeEvent
    public static void onPlayerLoggedOut(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) RewardManager.onPlayerLogout(player);
    }

    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        // The tick event fires in both START and END phases; acting only in END runs the hook once
        // per tick.
        if (event.phase == TickEvent.Phase.END && event.player instanceof ServerPlayer player)
            RewardManager.preserveCurseAcrossTechniqueSwitch(player);
    }

    /**
     * 仅在死亡复制路径：从 advancement 同步等级，然后按当前等级重新应用等级效果。
     */
    @SubscribeEvent
    public static void onPlayerClone(PlayerEvent.Clone event) {
        // Only the respawn copy after death is handled; copies for other reasons skip this.
        if (!event.isWasDeath()) return;
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        RewardManager.syncGradeFromAdvancements(player);
        reapplyGradeBuffs(player);
    }

    /**
     * 按 persistentData 的 rjjk_grade_level 重新应用等级效果。
     */
    private static void reapplyGradeBuffs(ServerPlayer player) {
        // A missing key reads as 0, so players without a grade get no buffs here.
        int gradeLevel = player.getPersistentData().m_128451_("rjjk_grade_level");
        if (gradeLevel == 1) applyTopGradeBuffs(player);
        else if (gradeLevel == 2) applyTranscendBuffs(player);
    }

    // ==================== 工具方法 ====================

    /** 由敌人实体决定要置哪个击杀 flag；返回 null 表示这个敌人不在本系统的关注名单里。 */
    private static String getKillFlagForEntity(LivingEntity entity) {
        // Checked with instanceof, so subclasses of ChosoShinjukuEntity also set this flag.
        if (entity instanceof ChosoShinjukuEntity) {
            return "rjjk_killed_choso_shinjuku";
        }

        // Entries compared with cls match only that exact class, while instanceof entries also
        // match subclasses; a subclass of SukunaEntity, for example, matches no Sukuna entry and
        // gets null unless a later instanceof catches it.
        Class<?> cls = entity.getClass();

        if (cls == OkkotsuYutaCullingGameEntity.class) {
            return "rjjk_killed_okkotsu_yuta_culling_game";
        }

        if (cls == JogoEntity.class) {
            return "rjjk_killed_jogo";
        }

        if (entity instanceof KenjakuEntity) {
            return "rjjk_killed_kenjaku";
        }

        if (cls == ItadoriYujiShinjukuEntity.class) {
            return "rjjk_killed_itadori_yuji_shinjuku";
        }

        if (entity instanceof TsukumoYukiEntity) {
            return "rjjk_killed_tsukumo_yuki";
        }

        if (entity instanceof GojoSatoruSchoolDaysEntity) {
            return "rjjk_killed_gojo_satoru_school_days";
        }

        if (entity instanceof FushiguroTojiEntity) {
            return "rjjk_killed_fushiguro_toji";
        }

        if (cls == SukunaEntity.class) {
            return "rjjk_killed_sukuna";
        }

        if (entity instanceof EightHandledSwordDivergentSilaDivineGeneralMahoragaEntity) {
            return "rjjk_killed_mahoraga";
        }

        // Both Yorozu entity types share one flag.
        if ((entity instanceof YorozuEntity) || (entity instanceof YorozuTsumakiEntity)) {
            return "rjjk_killed_yorozu";
        }

        // Null makes onLivingDeath ignore the death.
        return null;
    }

    // ==================== 条件检查 ====================

    /** 最高特级击杀条件：已击杀漏瑚（rjjk_killed_jogo）。 */
    private static boolean hasAllKills(ServerPlayer player) {
        // Reads a single flag; an absent key reads as false.
        return player.getPersistentData().m_128471_("rjjk_killed_jogo");
    }

    /** 需 jujutsucraft 的 sorcerer_grade_special 进阶也已完成，才允许发放最高特级。 */
    private static boolean hasParentAdvancement(ServerPlayer player) {
        Advancement parent = player.m_20194_().m_129889_().m_136041_(PARENT_ADVANCEMENT);
        // When the advancement is not loaded on the server, grade 1 can never be granted.
        if (parent == null) return false;
        return player.m_8960_().m_135996_(parent).m_8193_();
    }

    /**
     * 写入新等级 + 应用等级效果 + 发放等级 advancement。
     * grade ≤ 当前等级的不再写入，避免反复覆盖。
     */
    private static void setGradeIfHigher(ServerPlayer player, int grade) {
        int currentGrade = player.getPersistentData().m_128451_("rjjk_grade_level");
        // A missing level reads as 0, so the first call with 1 writes; with a current level of 2,
        // a call with 1 returns here and never lowers the grade.
        if (grade <= currentGrade) return;

        player.getPersistentData().m_128405_("rjjk_grade_level", grade);

        // 先应用等级效果
        if (grade == 1) {
            applyTopGradeBuffs(player);
        } else if (grade == 2) {
            applyTranscendBuffs(player);
        }

        // 再发放等级 advancement
        RewardManager.grantGradeAdvancement(player, grade);
    }

    // ==================== 超越特级 ====================

    /**
     * 超越特级条件：
     * 1. 已击杀宿傩（rjjk_killed_sukuna = true）
     */
    private static boolean hasAllTranscendKills(ServerPlayer player) {
        return player.getPersistentData().m_128471_("rjjk_killed_sukuna");
    }

    /**
     * 通过 {@link RewardManager} 刷新超越特级效果。
     */
    private static void applyTranscendBuffs(ServerPlayer player) {
        // Both buff methods call the same refresh; the level already written to persistent data is
        // what differs between them.
        RewardManager.refresh(player);
    }

    // ==================== 最高特级 ====================

    /**
     * 通过 {@link RewardManager} 刷新最高特级效果。
     */
    private static void applyTopGradeBuffs(ServerPlayer player) {
        RewardManager.refresh(player);
    }

    // ==================== 脹相·新宿单独成就 ====================

    /**
     * 授予 thank_you_for_being_my_brother 这条单一成就（仅本人），不改变等级。
     * 已获得则跳过避免重复触发。
     */
    private static void grantChosoShinjukuAdvancement(ServerPlayer player) {
        Advancement adv = player.m_20194_().m_129889_().m_136041_(CHOSO_SHINJUKU_ADVANCEMENT);
        if (adv == null) return;
        // A completed advancement is skipped so repeated Choso kills do not award it again.
        if (player.m_8960_().m_135996_(adv).m_8193_()) return;
        player.m_8960_().m_135988_(adv, CHOSO_SHINJUKU_CRITERION_NAME);
    }

    // ==================== 同步 ====================

    /**
     * 登录时从 advancement（battle_jogo / battle_sukuna）反向同步击杀 flag，再据此回填等级。
     * 仅设 true 不会撤销。
     */
    private static void syncKillFlagsFromAdvancements(ServerPlayer player) {
        MinecraftServer server = player.m_20194_();
        // Without a server the advancement lookups below are impossible, so nothing is synced.
        if (server == null) return;

        // 漏瑚
        Advancement jogoAdv = server.m_129889_().m_136041_(
                new ResourceLocation("jujutsucraft", "battle_jogo"));
        if (jogoAdv != null) {
            // Flags are only ever set to true here; a player who has the flag but not the
            // advancement keeps the flag.
            if (player.m_8960_().m_135996_(jogoAdv).m_8193_()
                    && !player.getPersistentData().m_128471_("rjjk_killed_jogo")) {
                player.getPersistentData().m_128379_("rjjk_killed_jogo", true);
            }
        }

        // 宿傩
        Advancement sukunaAdv = server.m_129889_().m_136041_(
                new ResourceLocation("jujutsucraft", "battle_sukuna"));
        if (sukunaAdv != null) {
            if (player.m_8960_().m_135996_(sukunaAdv).m_8193_()
                    && !player.getPersistentData().m_128471_("rjjk_killed_sukuna")) {
                player.getPersistentData().m_128379_("rjjk_killed_sukuna", true);
            }
        }

        // 按击杀 flag 回填等级
        if (hasAllTranscendKills(player)) {
            setGradeIfHigher(player, 2);
        } else if (hasAllKills(player) && hasParentAdvancement(player)) {
            setGradeIfHigher(player, 1);
        }
    }

}
