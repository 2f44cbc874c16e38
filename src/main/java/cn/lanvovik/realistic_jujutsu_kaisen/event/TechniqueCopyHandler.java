/*
 * Lets a player whose active technique is 5 select and use a copied skill in slot 8, and unlocks
 * that copy when they are hurt by a matching source. cycle handles slot switching, dispatch runs
 * the slot's procedure from a packed "skill" value, and onLivingHurt grants the advancement that
 * cycle later requires. The only state is the player's capability variables, the entity persistent
 * data and that advancement. A server tick handler also caps how many
 * EntityJacobsLadderCircleEntity instances each level keeps.
 */
package cn.lanvovik.realistic_jujutsu_kaisen.event;

import net.mcreator.jujutsucraft.entity.EntityJacobsLadderCircleEntity;
import net.mcreator.jujutsucraft.entity.KurusuHanaEntity;
import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.mcreator.jujutsucraft.procedures.LocateRikaProcedure;
import net.mcreator.jujutsucraft.procedures.TechniqueDecideProcedure;
import net.mcreator.jujutsucraft.procedures.TechniqueJacobsLadderProcedure;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.LevelAccessor;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * 术式 5 的「技能复制」：切换到第 9 格时使用来栖华的术式。
 * 成就 skill_copy_kurusu_hana 在受到来栖华伤害时授予。
 */
@Mod.EventBusSubscriber(modid = "realistic_jujutsu_kaisen")
public final class TechniqueCopyHandler {
    /**
     * Compared against the active technique value, taken from PlayerCurseTechnique2 when
     * SecondTechnique is set and from PlayerCurseTechnique otherwise.
     */
    public static final double YUTA_TECHNIQUE = 5.0;
    /**
     * 技能栏索引（从 0 起）：第 9 格
     */
    public static final int SELECT_KURUSU_HANA = 8;
    /**
     * 第 9 格的术式成本
     */
    public static final double COST_KURUSU_HANA = 700.0;
    /**
     * 写入 PlayerSelectCurseTechniqueCostOrgin 的原始成本
     */
    public static final double COST_ORIGIN_KURUSU_HANA = 680.0;
    /**
     * 雅各布天梯的 skill 值，用于复制来源判定
     */
    private static final double JACOBS_LADDER_SKILL = 2815.0;
    public static final ResourceLocation COPY_KURUSU_HANA = new ResourceLocation("realistic_jujutsu_kaisen",
            "skill_copy_kurusu_hana");

    /**
     * The upper limit on circle entities kept per level by onServerTick.
     */
    private static final int MAX_JACOBS_CIRCLES = 16;

    private TechniqueCopyHandler() {}

    /**
     * Returns -999 when the capability is absent, which never equals 5.0, so isYuta is false for
     * such players.
     */
    private static double effectiveTechnique(Player player) {
        JujutsucraftModVariables.PlayerVariables vars =
                player.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).orElse(null);
        if (vars == null)
            return -999;
        return vars.SecondTechnique ? vars.PlayerCurseTechnique2 : vars.PlayerCurseTechnique;
    }

    private static boolean isYuta(Player player) {
        return effectiveTechnique(player) == YUTA_TECHNIQUE;
    }

    /**
     * 切换术式时调用：若下一格为第 9 格且已解锁复制成就，则选中来栖华的术式。
     *
     * @return 是否已选中复制的术式
     */
    public static boolean cycle(Entity entity) {
        if (!(entity instanceof Player player))
            return false;
        JujutsucraftModVariables.PlayerVariables vars =
                player.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).orElse(null);
        if (vars == null)
            return false;
        double tech = vars.SecondTechnique ? vars.PlayerCurseTechnique2 : vars.PlayerCurseTechnique;
        if (tech != YUTA_TECHNIQUE)
            return false;

        // Slots wrap over 0 to 21: stepping back from 0 gives 21, and stepping forward from 21
        // gives 0.
        boolean backward = player.m_6144_();
        int current = (int) vars.PlayerSelectCurseTechnique;
        int select = current;
        // When noChangeTechnique is set, select stays at current, so a player already on slot 8
        // picks it again.
        if (!vars.noChangeTechnique) {
            select += backward ? -1 : 1;
        }
        if (select < 0)
            select = 21;
        else if (select > 21)
            select = 0;

        // Slot 8 is also picked when moving backward from slot 10, so slot 9 is passed over in
        // that direction. For example, current 10 going back gives select 9, and pickEight is
        // still true.
        boolean pickEight = select == SELECT_KURUSU_HANA
                || (backward && current == 10);

        if (!pickEight)
            return false;

        // Only a server player holding the copy advancement can pick the slot, and
        // LocateRikaProcedure must also return true. On any failure the method returns false
        // without changing vars.
        if (!(player instanceof ServerPlayer serverPlayer)
                || !SkillUnlockHandler.hasAdvancement(serverPlayer, COPY_KURUSU_HANA))
            return false;
        if (!LocateRikaProcedure.execute(player.m_9236_(), player))
            return false;

        // Called with cost 700, technique 5 and slot 8, and with the translated advancement title
        // as the last argument.
        TechniqueDecideProcedure.execute(entity, false, false, COST_KURUSU_HANA,
                YUTA_TECHNIQUE, (double) SELECT_KURUSU_HANA,
                Component.m_237115_("advancements.skill_copy_kurusu_hana.title").getString());

        // 写入原始成本并同步到客户端
        if (player instanceof ServerPlayer server) {
            server.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(v -> {
                v.PlayerSelectCurseTechniqueCostOrgin = COST_ORIGIN_KURUSU_HANA;
                v.syncPlayerVariables(server);
            });
        }
        return true;
    }

    /**
     * skill 为术式 5 的第 9 格时执行雅各布天梯术式。
     *
     * @return 是否已执行
     */
    public static boolean dispatch(LevelAccessor world, double x, double y, double z, Entity entity) {
        if (entity == null)
            return false;
        // A skill value packs technique and slot as technique*100 + slot, for example 508 gives
        // technique 5 and slot 8.
        double skill = entity.getPersistentData().m_128459_("skill");
        int technique = (int) Math.floor(skill / 100.0);
        // For example, 508.4 gives floor 5 and a rounded remainder of 8, so it dispatches; 509
        // fails the slot check.
        if (technique != YUTA_TECHNIQUE)
            return false;
        if (Math.round(skill % 100.0) != SELECT_KURUSU_HANA)
            return false;
        TechniqueJacobsLadderProcedure.execute(world, entity);
        return true;
    }

    @SubscribeEvent
    public static void onLivingHurt(LivingHurtEvent event) {
        if (event.getEntity().m_9236_().m_5776_())
            return;
        if (!(event.getEntity() instanceof ServerPlayer player) || !isYuta(player))
            return;
        // Both entities read from the damage source are checked, so a match on either one grants
        // the advancement.
        Entity source = event.getSource().m_7639_();
        Entity direct = event.getSource().m_7640_();
        if (fromKurusuHana(source) || fromKurusuHana(direct)) {
            SkillUnlockHandler.grant(player, COPY_KURUSU_HANA);
        }
    }

    /**
     * A source matches in any of three ways, tested in order: being a KurusuHanaEntity, having a
     * registry key equal to "kurusu_hana" in any namespace, or having a persistent "skill" equal
     * to 2815.
     */
    private static boolean fromKurusuHana(Entity entity) {
        if (entity == null)
            return false;
        if (entity instanceof KurusuHanaEntity)
            return true;
        ResourceLocation key = ForgeRegistries.ENTITY_TYPES.getKey(entity.m_6095_());
        if (key != null && key.m_135815_().equals("kurusu_hana"))
            return true;
        return entity.getPersistentData().m_128459_("skill") == JACOBS_LADDER_SKILL;
    }

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        // Runs once per server tick, in the END phase only.
        if (event.phase != TickEvent.Phase.END || event.getServer() == null)
            return;
        for (ServerLevel level : event.getServer().m_129785_()) {
            // Each level is scanned only when its counter is a multiple of 5, to limit the cost of
            // iterating over all its entities.
            if (level.m_46467_() % 5L != 0)
                continue;
            int count = 0;
            // Circles are counted in iteration order, and m_146870_ is called on every circle
            // after the 16th, so the first 16 found are kept.
            for (Entity e : level.m_8583_()) {
                if (e instanceof EntityJacobsLadderCircleEntity circle) {
                    count++;
                    if (count > MAX_JACOBS_CIRCLES)
                        circle.m_146870_();
                }
            }
        }
    }
}
