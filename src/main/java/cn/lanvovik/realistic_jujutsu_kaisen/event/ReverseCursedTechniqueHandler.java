/*
 * Grants the reverse_cursed_technique_3 advancement on the server and then boosts the holder's
 * reverse-technique effect. The death and item-use handlers only set sticky boolean flags in the
 * player's persistent data and try a grant. The per-tick handler retries the grant every tick, so
 * a player who killed Hakari Kinji before reaching grade 1 still gets it once their grade rises.
 * Once the advancement is done, the same tick raises REVERSE_CURSED_TECHNIQUE to amplifier 3.
 */
package cn.lanvovik.realistic_jujutsu_kaisen.event;

import net.mcreator.jujutsucraft.entity.HakariKinjiEntity;
import net.mcreator.jujutsucraft.init.JujutsucraftModItems;
import net.minecraft.advancements.Advancement;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * 反转术式第三章成就触发器
 * 目标 ID：realistic_jujutsu_kaisen:reverse_cursed_technique_3
 *
 * 满足以下任一条件即授予成就：
 *   A. 玩家等级 gradeLevel>=1 且击杀过秤金次（含其召唤物/所属实体击杀）
 *   B. 使用过 ITEM_MASTER_REVERSE_CURSED_TECHNIQUE 物品
 */
@Mod.EventBusSubscriber(modid = "realistic_jujutsu_kaisen")
public class ReverseCursedTechniqueHandler {

    private static final ResourceLocation RCT3_ADVANCEMENT = new ResourceLocation("realistic_jujutsu_kaisen", "reverse_cursed_technique_3");
    private static final String CRITERION = "reverse_cursed_technique_3_0";
    private static final String KILLED_KEY = "rjjk_killed_hakari_kinji";
    private static final String USED_ITEM_KEY = "rjjk_used_rct_item";

    private ReverseCursedTechniqueHandler() {}

    @SubscribeEvent
    public static void onLivingDeath(LivingDeathEvent event) {
        if (!(event.getEntity() instanceof HakariKinjiEntity)) return;
        if (event.getEntity().m_9236_().f_46443_) return;

        // The killer is resolved through OWNER_UUID links, so a kill by a player-owned entity is
        // credited to that player. A kill with no player owner sets nothing.
        Player player = resolvePlayerOwner(event.getSource().m_7639_());
        if (player instanceof ServerPlayer serverPlayer) {
            // The flag is set regardless of grade and stays set, letting a later tick finish the
            // grant.
            serverPlayer.getPersistentData().m_128379_(KILLED_KEY, true);
            tryGrant(serverPlayer);
        }
    }

    @SubscribeEvent
    public static void onRightClickItem(PlayerInteractEvent.RightClickItem event) {
        Player player = event.getEntity();
        if (player == null || player.m_9236_().f_46443_) return;

        ItemStack stack = event.getItemStack();
        if (stack.m_41720_() != JujutsucraftModItems.ITEM_MASTER_REVERSE_CURSED_TECHNIQUE.get()) return;
        if (!(player instanceof ServerPlayer serverPlayer)) return;

        // The flag is set as soon as the item is right-clicked on the server.
        serverPlayer.getPersistentData().m_128379_(USED_ITEM_KEY, true);
        tryGrant(serverPlayer);
    }

    @SubscribeEvent
    public static void onLivingTick(LivingEvent.LivingTickEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        if (player.m_9236_().f_46443_) return;
        tryGrant(player);
        upgradeReverseHeal(player);
    }

    /** 成就达成后：持有反转术式效果的玩家，效果等级提升至 3（保留时长与显示设置）。 */
    private static void upgradeReverseHeal(ServerPlayer player) {
        if (!isAdvancementDone(player, RCT3_ADVANCEMENT)) return;
        net.minecraft.world.effect.MobEffectInstance rct = player.m_21124_(net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects.REVERSE_CURSED_TECHNIQUE.get());
        // Returning when the amplifier is already 3 keeps the per-tick call from re-adding the
        // effect every tick.
        if (rct == null || rct.m_19564_() == 3) return;
        player.m_147215_(new net.minecraft.world.effect.MobEffectInstance(
                net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects.REVERSE_CURSED_TECHNIQUE.get(),
                rct.m_19557_(), 3, rct.m_19571_(), rct.m_19572_()), null);
    }

    private static void tryGrant(ServerPlayer player) {
        if (isAdvancementDone(player, RCT3_ADVANCEMENT)) return;

        boolean highGrade = RewardManager.getGradeLevel(player) >= 1;
        boolean killed = player.getPersistentData().m_128471_(KILLED_KEY);
        boolean usedItem = player.getPersistentData().m_128471_(USED_ITEM_KEY);

        // Condition A needs both grade and kill, while condition B needs only the item flag.
        if ((highGrade && killed) || usedItem) {
            grantAdvancement(player);
        }
    }

    private static void grantAdvancement(ServerPlayer player) {
        MinecraftServer server = player.m_20194_();
        if (server == null) return;
        // If the server or the advancement cannot be found, the grant does nothing and the tick
        // handler retries it.
        Advancement adv = server.m_129889_().m_136041_(RCT3_ADVANCEMENT);
        if (adv == null) return;
        player.m_8960_().m_135988_(adv, CRITERION);
    }

    private static boolean isAdvancementDone(ServerPlayer player, ResourceLocation location) {
        MinecraftServer server = player.m_20194_();
        if (server == null) return false;
        Advancement adv = server.m_129889_().m_136041_(location);
        return adv != null && player.m_8960_().m_135996_(adv).m_8193_();
    }

    /** 沿 OWNER_UUID 链向上查找所属玩家，最多 8 层。 */
    private static Player resolvePlayerOwner(net.minecraft.world.entity.Entity entity) {
        net.minecraft.world.entity.Entity current = entity;
        // Example: an entity summoned by a player's summon resolves at the third step (entity,
        // then summon, then player). The walk also stops on an empty OWNER_UUID, a level that is
        // not a ServerLevel, an owner not found in that level, or an owner that points to itself.
        for (int i = 0; i < 8 && current != null; i++) {
            if (current instanceof Player player) return player;
            String ownerUuid = current.getPersistentData().m_128461_("OWNER_UUID");
            if (ownerUuid.isEmpty() || !(current.m_9236_() instanceof ServerLevel serverLevel)) break;
            net.minecraft.world.entity.Entity owner = serverLevel.m_8791_(java.util.UUID.fromString(ownerUuid));
            if (owner == null || owner == current) break;
            current = owner;
        }
        // The current entity is checked again after the loop, so a player reached on the eighth
        // hop is still returned.
        return current instanceof Player player ? player : null;
    }
}
