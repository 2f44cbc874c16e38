/*
 * Lets a player who has the chaos evolution state swap their active technique for a chosen one and
 * later get the original back. requestToggle refuses, reverts, or sends ChaosMimicOpenPacket so
 * the client can pick a technique, and the pick comes back through select. On first activation,
 * select saves the current technique and which slot (first or second) it came from. All state
 * lives in the player's persistent data under the four keys, shared by select, deactivate, the
 * per-tick enforcement, logout and death handling. Each server tick rewrites the slot to the
 * chosen technique, and ends mimicry once ChaosEvolutionHandler stops reporting active.
 */
package cn.lanvovik.realistic_jujutsu_kaisen.event;

import cn.lanvovik.realistic_jujutsu_kaisen.network.ChaosMimicOpenPacket;
import cn.lanvovik.realistic_jujutsu_kaisen.network.NetworkHandler;

import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.network.PacketDistributor;

/**
 * 《混沌衍化石 · 拟态》服务端逻辑。服务端维护拟态状态：吃下混沌衍化石后可启用，
 * 把玩家当前技术替换为所选技术（通过同步 capability）。
 * 解除时还原原技术；跨死亡还原。
 */
@Mod.EventBusSubscriber(modid = "realistic_jujutsu_kaisen")
public class ChaosMimicHandler {

    /**
     * ACTIVE marks mimicry on, TECH holds the chosen technique, ORIG the technique it replaced,
     * and ORIG_SECOND whether that value came from the second-technique slot.
     */
    public static final String ACTIVE_KEY   = "rjjk_chaos_mimic_active";
    public static final String TECH_KEY     = "rjjk_chaos_mimic_tech";
    public static final String ORIG_KEY     = "rjjk_chaos_mimic_orig";
    public static final String ORIG_SECOND_KEY = "rjjk_chaos_mimic_orig_second";

    private ChaosMimicHandler() {}

    public static boolean isActive(Player player) {
        return player != null && player.getPersistentData().m_128471_(ACTIVE_KEY);
    }

    /** 拟态前保存的原技术。 */
    public static double originalTechnique(Player player) {
        // A null player yields 0.0.
        return player == null ? 0.0 : player.getPersistentData().m_128459_(ORIG_KEY);
    }

    /** 开关：未拟态→让客户端打开选择界面；已拟态→解除并还原。 */
    public static void requestToggle(ServerPlayer player) {
        // This check comes first, so a mimic without the chaos state can't be toggled off here;
        // onServerTick ends it instead.
        if (!ChaosEvolutionHandler.isActive(player)) {
            player.m_213846_(Component.m_237113_("§7[混沌:拟态] 需要先吃下混沌衍化石。"));
            return;
        }
        if (isActive(player)) {
            deactivate(player);
            return;
        }
        NetworkHandler.CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), new ChaosMimicOpenPacket());
    }

    /** 选定要拟态的技术并激活。 */
    public static void select(ServerPlayer player, double technique) {
        if (!ChaosEvolutionHandler.isActive(player)) return;
        CompoundTag data = player.getPersistentData();
        // Only the first selection records the original. Example: original 5, select 10, then
        // select 20: ORIG stays 5 and deactivation returns 5, not 10.
        boolean first = !isActive(player);
        if (first) {
            player.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(vars -> {
                boolean second = vars.SecondTechnique;
                // The slot in use at this moment is recorded in ORIG_SECOND_KEY, and
                // applyTechnique, restore and the tick all write to that slot afterwards.
                data.m_128347_(ORIG_KEY, second ? vars.PlayerCurseTechnique2 : vars.PlayerCurseTechnique);
                data.m_128379_(ORIG_SECOND_KEY, second);
            });
        }
        data.m_128347_(TECH_KEY, technique);
        data.m_128379_(ACTIVE_KEY, true);
        // applyTechnique reads ORIG_SECOND_KEY, so it must run after the block above has written
        // it.
        applyTechnique(player, technique);
        // The cast to long drops any fraction from the shown technique number.
        player.m_213846_(Component.m_237113_("§5[混沌:拟态] 已拟态为术式 " + (long) technique + "，可无条件使用其全部术式。(再次按 = 解除)"));
    }

    /** 解除拟态，还原原技术。 */
    public static void deactivate(ServerPlayer player) {
        if (!isActive(player)) return;
        // TECH and ORIG are left stored; only the ACTIVE flag is cleared.
        restore(player);
        player.getPersistentData().m_128379_(ACTIVE_KEY, false);
        player.m_213846_(Component.m_237113_("§7[混沌:拟态] 已解除，返回原术式。"));
    }

    /** 把技术写入记录的技术槽并同步到客户端。 */
    private static void applyTechnique(ServerPlayer player, double technique) {
        player.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(vars -> {
            if (player.getPersistentData().m_128471_(ORIG_SECOND_KEY)) vars.PlayerCurseTechnique2 = technique;
            else vars.PlayerCurseTechnique = technique;
            vars.syncPlayerVariables(player);
        });
    }

    private static void restore(ServerPlayer player) {
        CompoundTag data = player.getPersistentData();
        double original = data.m_128459_(ORIG_KEY);
        boolean second = data.m_128471_(ORIG_SECOND_KEY);
        player.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(vars -> {
            if (second) vars.PlayerCurseTechnique2 = original;
            else vars.PlayerCurseTechnique = original;
            vars.syncPlayerVariables(player);
        });
    }

    /** 数据层保持所选技术；失去混沌衍化石时自动解除。 */
    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        // ServerTickEvent fires in both phases, so this keeps the work to once per tick.
        if (event.phase != TickEvent.Phase.START) return;
        for (ServerPlayer p : event.getServer().m_6846_().m_11314_()) {
            if (!p.getPersistentData().m_128471_(ACTIVE_KEY)) continue;
            if (!ChaosEvolutionHandler.isActive(p)) {
                deactivate(p);
                continue;
            }
            double tech = p.getPersistentData().m_128459_(TECH_KEY);
            p.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(vars -> {
                boolean second = p.getPersistentData().m_128471_(ORIG_SECOND_KEY);
                double current = second ? vars.PlayerCurseTechnique2 : vars.PlayerCurseTechnique;
                // Any other code that changes the recorded slot is overwritten each tick. Sync is
                // sent only on a real change to avoid a packet every tick.
                if (current != tech) {
                    if (second) vars.PlayerCurseTechnique2 = tech;
                    else vars.PlayerCurseTechnique = tech;
                    vars.syncPlayerVariables(p);
                }
            });
        }
    }

    @SubscribeEvent
    public static void onPlayerLoggedOut(PlayerEvent.PlayerLoggedOutEvent event) {
        // Writing the original back on logout means the player rejoins unmimicked with their own
        // technique.
        if (event.getEntity() instanceof ServerPlayer sp && isActive(sp)) {
            restore(sp);
            sp.getPersistentData().m_128379_(ACTIVE_KEY, false);
        }
    }

    /** 死亡时还原本体持有的原技术，并清拟态标记。 */
    @SubscribeEvent
    public static void onPlayerClone(PlayerEvent.Clone event) {
        // Clones not caused by death return here and leave every key untouched.
        if (!event.isWasDeath()) return;
        CompoundTag src = event.getOriginal().getPersistentData();
        boolean wasMimic = src.m_128471_(ACTIVE_KEY);
        // The saved state is read from the old body and the restored technique is written into the
        // new body's capability.
        double original = src.m_128459_(ORIG_KEY);
        boolean second = src.m_128471_(ORIG_SECOND_KEY);
        if (wasMimic) {
            event.getEntity().getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(vars -> {
                if (second) vars.PlayerCurseTechnique2 = original;
                else vars.PlayerCurseTechnique = original;
                vars.syncPlayerVariables(event.getEntity());
            });
        }
        // The flag is cleared on the new body whether or not mimicry was active.
        event.getEntity().getPersistentData().m_128379_(ACTIVE_KEY, false);
    }
}
