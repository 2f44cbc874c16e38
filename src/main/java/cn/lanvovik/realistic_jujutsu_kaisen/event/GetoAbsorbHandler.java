/*
 * Handles server-side main-hand right-clicks on entities by players whose technique value matches
 * GETO_TECHNIQUE and whose expansion is enabled. A plain click on an unowned living entity absorbs
 * it: it passes the creative or canAbsorbNonCreative check, takes a free slot from findFreeSlot,
 * is moved by teleportToManipDim to x 0, z 0 at a random height in the manipulation dimension, is
 * tagged with the player's UUID, and a ball item is handed out. A sneaking click on an owned
 * entity runs recallOwned instead. Slot state lives only in the player's persistent data, where a
 * stored height of 0 marks a slot as free.
 */
package cn.lanvovik.realistic_jujutsu_kaisen.event;

import java.util.function.Function;

import net.mcreator.jujutsucraft.init.JujutsucraftModItems;
import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.portal.PortalInfo;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.util.ITeleporter;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * 夏油 (Geto) 咒灵操术的服务端右键处理:
 *  - 普通右键: 吸收未拥有的实体 (创造模式 / 攻击差 / 低血量 任一满足)
 *  - Shift+右键: 把已拥有的实体收回邪灵操术维度
 */
@Mod.EventBusSubscriber(modid = "realistic_jujutsu_kaisen")
public class GetoAbsorbHandler {

    private GetoAbsorbHandler() {}

    /**
     * Compared with == against both technique fields in isGeto.
     */
    private static final double GETO_TECHNIQUE = 18.0;
    /** JJK 邪灵操术的维度 */
    private static final ResourceKey<Level> MANIP_DIM = ResourceKey.m_135785_(
            Registries.f_256858_,
            new ResourceLocation("jujutsucraft:cursed_spirit_manipulation_dimension"));
    /** 玩家 PersistentData 中槽位 key 的前缀 */
    private static final String SLOT_PREFIX = "data_cursed_spirit_manipulation";

    @SubscribeEvent
    public static void onEntityInteract(PlayerInteractEvent.EntityInteract event) {
        // Client-side events stop here, so persistent data, items and dimension changes are only
        // touched on the server.
        if (event.getLevel().m_5776_()) return;
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        // 只处理主手
        if (event.getHand() != InteractionHand.MAIN_HAND) return;
        if (!isGeto(player)) return;
        if (!TechniqueExpansionHandler.isEnabled(player)) return;

        Entity target = event.getTarget();
        // Players and projectiles are excluded, and any target that is not a living entity or
        // fails the following check is also left alone.
        if (target instanceof Player) return;
        if (target instanceof Projectile) return;
        if (!(target instanceof LivingEntity livingTarget) || !livingTarget.m_6084_()) return;

        // "拥有" 判定: 目标的 OWNER_UUID 是这个玩家的 — 适用于已吸收实体
        boolean owned = target.getPersistentData().m_128461_("OWNER_UUID")
                .equals(player.m_20149_());

        // 非潜行且主手持宿傩手指时放行, 交给原有交互处理
        if (!player.m_6144_() && player.m_21205_().m_41720_() == JujutsucraftModItems.SUKUNA_FINGER.get()) {
            return;
        }

        // —— 召回路径 · Shift + 右键 (已吸收的实体召回) ——
        if (player.m_6144_()) {
            // A sneaking click on an unowned entity returns without cancelling, so other
            // interaction handling still runs.
            if (owned) {
                recallOwned(player, livingTarget);
                event.setCanceled(true);
                // Marking the event cancelled with a consumed result keeps the default entity
                // interaction from also running.
                event.setCancellationResult(InteractionResult.m_19078_(true));
            }
            return;
        }

        // —— 吸收路径 · 普通 右键 (只处理未拥有) ——
        if (owned) return; // 已拥有实体不处理

        // 非创造模式需满足吸收条件
        if (!player.f_8941_.m_9290_().equals(GameType.CREATIVE)) {
            // Example: player attack 25 against target attack 4 gives 21, which is at least 20, so
            // it passes; against attack 10 it gives 15 and passes only if the target is at or
            // below a tenth of its max health.
            if (!canAbsorbNonCreative(player, livingTarget)) {
                player.m_5661_(
                        Component.m_237115_("message.rjjk.geto_absorb_too_strong"), true);
                // The click is consumed even when absorption is refused, so it does not fall
                // through to other handlers.
                event.setCanceled(true);
                event.setCancellationResult(InteractionResult.m_19078_(true));
                return;
            }
        }

        // 找空槽位
        int n = findFreeSlot(player);
        // -1 means all 10000 slots hold a nonzero height; this path returns without cancelling the
        // event.
        if (n < 1) {
            player.m_5661_(
                    Component.m_237115_("message.rjjk.geto_absorb_full"), true);
            return;
        }
        ServerLevel manipDim = player.m_20194_() != null ? player.m_20194_().m_129880_(MANIP_DIM) : null;
        if (manipDim == null) {
            player.m_5661_(
                    Component.m_237115_("message.rjjk.geto_absorb_fail"), true);
            return;
        }
        // 强制加载维度的 (0, 0) 区块
        manipDim.m_8602_(0, 0, true);

        // 填充 friend_num
        if (player.getPersistentData().m_128459_("friend_num") == 0) {
            // Math.random() is in [0, 1), and 0 is read as unset, so a value is drawn once per
            // player and then copied onto every entity that player absorbs.
            player.getPersistentData().m_128347_("friend_num", Math.random());
        }
        double friendNum = player.getPersistentData().m_128459_("friend_num");
        // Height in [64, 128), for example random 0.5 gives 96; it is never 0, so writing it to
        // the slot marks that slot as taken.
        double storeY = 64 + (64 * Math.random());

        // 传送到邪灵操术维度
        Entity moved = teleportToManipDim(livingTarget, manipDim, storeY);
        // On a null result nothing is tagged and the slot keys stay unwritten, so slot n remains
        // free.
        if (moved == null) {
            player.m_5661_(
                    Component.m_237115_("message.rjjk.geto_absorb_fail"), true);
            return;
        }
        // Tags go on the returned entity, which can be a different instance from livingTarget
        // after the dimension change.
        moved.getPersistentData().m_128359_("OWNER_UUID", player.m_20149_());
        moved.getPersistentData().m_128359_("TARGET_UUID", "");
        moved.getPersistentData().m_128347_("friend_num", friendNum);
        moved.getPersistentData().m_128347_("friend_num_worker", friendNum);
        moved.getPersistentData().m_128379_("JujutsuSorcerer",
                player.getPersistentData().m_128471_("JujutsuSorcerer"));
        moved.getPersistentData().m_128379_("CurseUser",
                player.getPersistentData().m_128471_("CurseUser"));
        moved.getPersistentData().m_128379_("Player", false);
        moved.getPersistentData().m_128379_("CursedSpirit", true);
        if (moved instanceof Mob mob) mob.m_21530_();
        moved.m_20331_(true);
        if (moved instanceof Mob mob) mob.m_21557_(true);

        // The slot records the height, the display name that recallOwned later matches on, and a
        // counter reset to 0.
        player.getPersistentData().m_128347_(SLOT_PREFIX + n, storeY);
        player.getPersistentData().m_128359_(SLOT_PREFIX + n + "_name", moved.m_7755_().getString());
        player.getPersistentData().m_128347_(SLOT_PREFIX + n + "_num", 0);

        // The ball's y_data receives the slot number n, not the stored height.
        giveBall(player, moved.m_7755_().getString(), n);
        player.m_5661_(
                Component.m_237110_("message.rjjk.geto_absorb_ok", moved.m_7755_().getString()), true);

        event.setCanceled(true);
        event.setCancellationResult(InteractionResult.m_19078_(true));
    }

    /** 召回路径: Shift+右键已拥有的实体. 把它送回邪灵操术维度. */
    private static void recallOwned(ServerPlayer player, LivingEntity living) {
        // Same dimension lookup and chunk loading as the absorb path, since recall also lands at x
        // 0, z 0.
        ServerLevel manipDim = player.m_20194_() != null ? player.m_20194_().m_129880_(MANIP_DIM) : null;
        if (manipDim == null) {
            player.m_5661_(Component.m_237115_("message.rjjk.geto_recall_fail"), true);
            return;
        }
        manipDim.m_8602_(0, 0, true);
        if (player.getPersistentData().m_128459_("friend_num") == 0) {
            player.getPersistentData().m_128347_("friend_num", Math.random());
        }
        // 找当前玩家存的那只对应 name 的 slot Y, 找不到就分配新的
        double y = -1;
        String slotKey = null;
        // At each n the name check runs before the free check, so the first free slot ends the
        // search. Example: slot 1 "Zombie", slot 2 free, slot 3 "Skeleton"; recalling a Skeleton
        // stops at 2 and writes a new slot there. Two entities sharing a display name resolve to
        // the same slot and height.
        for (int n = 1; n <= 10000; n++) {
            String storedName = player.getPersistentData().m_128461_(SLOT_PREFIX + n + "_name");
            if (storedName.equals(living.m_7755_().getString())) {
                y = player.getPersistentData().m_128459_(SLOT_PREFIX + n);
                slotKey = SLOT_PREFIX + n;
                break;
            }
            // 没匹配到: 分配新的槽位
            if (player.getPersistentData().m_128459_(SLOT_PREFIX + n) == 0) {
                y = 64 + (64 * Math.random());
                player.getPersistentData().m_128347_(SLOT_PREFIX + n, y);
                player.getPersistentData().m_128359_(SLOT_PREFIX + n + "_name", living.m_7755_().getString());
                slotKey = SLOT_PREFIX + n;
                break;
            }
        }
        // y stays -1 only when all 10000 slots are taken by other names.
        if (y < 0) {
            player.m_5661_(Component.m_237115_("message.rjjk.geto_recall_fail"), true);
            return;
        }
        Entity moved = teleportToManipDim(living, manipDim, y);
        if (moved == null) {
            player.m_5661_(Component.m_237115_("message.rjjk.geto_recall_fail"), true);
            return;
        }
        moved.m_20331_(true);
        if (moved instanceof Mob mob) {
            mob.m_21530_();
            mob.m_21557_(true);
        }
        if (slotKey != null) {
            // The matched or new slot's counter is reset to 0, as on absorb.
            player.getPersistentData().m_128347_(slotKey + "_num", 0);
        }
        player.m_5661_(
                Component.m_237110_("message.rjjk.geto_recall_ok", living.m_7755_().getString()), true);
    }

    /**
     * Linear scan from 1; a missing key reads as 0.0 from the tag, so never-used slots count as
     * free.
     */
    private static int findFreeSlot(ServerPlayer player) {
        for (int n = 1; n <= 10000; n++) {
            if (player.getPersistentData().m_128459_(SLOT_PREFIX + n) == 0) {
                return n;
            }
        }
        return -1;
    }

    /** 非创造模式下吸收条件: (我方攻击 - 目标攻击) >= 20 OR 目标血量 <= 10% */
    private static boolean canAbsorbNonCreative(ServerPlayer player, LivingEntity target) {
        // Health example: max health 20 makes the threshold 2.0, so a target at 2 health qualifies
        // whatever its attack.
        double playerAtk = player.m_21133_(Attributes.f_22281_);
        // 没有攻击属性的目标按 0 计算
        double targetAtk = target.m_21051_(Attributes.f_22281_) != null
                ? target.m_21133_(Attributes.f_22281_) : 0.0;
        if (playerAtk - targetAtk >= 20D) return true;
        return target.m_21223_() <= (target.m_21233_() * 0.1F);
    }

    /**
     * The teleporter ignores the default portal logic and always places the entity at (0, y, 0)
     * with zero velocity, keeping its current rotation; placeEntity just applies the reposition
     * function. Returns whatever changeDimension returns, which may be null.
     */
    private static Entity teleportToManipDim(LivingEntity living, ServerLevel manipDim, double y) {
        return living.changeDimension(manipDim, new ITeleporter() {
            @Override
            public boolean isVanilla() { return false; }
            @Override
            public PortalInfo getPortalInfo(
                    Entity ent, ServerLevel destWorld,
                    Function<ServerLevel, PortalInfo> defaultPortalInfo) {
                return new PortalInfo(
                        new Vec3(0, y, 0),
                        Vec3.f_82478_,
                        ent.m_146908_(), ent.m_146909_());
            }
            @Override
            public Entity placeEntity(Entity ent, ServerLevel currentWorld, ServerLevel destWorld,
                                      float yaw, Function<Boolean, Entity> repositionEntity) {
                return repositionEntity.apply(true);
            }
        });
    }

    /**
     * Stores name, slot number and owner display name in the item's tag; if the first inventory
     * call reports the stack was not added, the second call is used instead.
     */
    private static void giveBall(ServerPlayer player, String nameData, int yData) {
        ItemStack ball = new ItemStack(JujutsucraftModItems.CURSED_SPIRIT_BALL.get());
        ball.m_41784_().m_128359_("name_data", nameData);
        ball.m_41784_().m_128347_("y_data", yData);
        ball.m_41784_().m_128359_("owner_name_data", player.m_7755_().getString());
        if (!player.m_36356_(ball)) player.m_36176_(ball, false);
    }

    private static boolean isGeto(ServerPlayer player) {
        // A one-element array lets the lambda set the result; if the capability is absent the
        // lambda never runs and false is returned.
        final boolean[] result = {false};
        player.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(v -> {
            if (v.PlayerCurseTechnique == GETO_TECHNIQUE || v.PlayerCurseTechnique2 == GETO_TECHNIQUE) {
                result[0] = true;
            }
        });
        return result[0];
    }
}
