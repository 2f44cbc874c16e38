/*
 * Lets a player with technique 6 and technique expansion enabled watch through one of their own
 * ten-shadow shikigami, in spectator mode with the camera on it. togglePossession is the entry
 * point: enterPossession finds the nearest owned shikigami within 24 blocks, and
 * enterPossessionInto checks the conditions. It then stores the previous game mode, target UUID
 * and entry tick in persistent data. exitPossession restores the camera and game mode.
 * onPlayerTick holds the camera and spectator mode every tick, and exits on death, on a lost
 * target, or on sneaking after a short guard.
 */
package cn.lanvovik.realistic_jujutsu_kaisen.event;

import java.util.UUID;

import net.mcreator.jujutsucraft.entity.DivineDogBlackEntity;
import net.mcreator.jujutsucraft.entity.DivineDogTotalityEntity;
import net.mcreator.jujutsucraft.entity.DivineDogWhiteEntity;
import net.mcreator.jujutsucraft.entity.EightHandledSwordDivergentSilaDivineGeneralMahoragaEntity;
import net.mcreator.jujutsucraft.entity.GreatSerpentEntity;
import net.mcreator.jujutsucraft.entity.MaxElephantEntity;
import net.mcreator.jujutsucraft.entity.MergedBeastAgitoEntity;
import net.mcreator.jujutsucraft.entity.NueEntity;
import net.mcreator.jujutsucraft.entity.PiercingOxEntity;
import net.mcreator.jujutsucraft.entity.RabbitEscapeEntity;
import net.mcreator.jujutsucraft.entity.RoundDeerEntity;
import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.GameType;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * 式神附身：十种影法术的玩家（需开启术式拓展）可将视角附到附近属于自己的十影式神上，
 * 期间切换为旁观模式；潜行、目标失效或玩家死亡时退出并恢复原游戏模式。
 * <p>
 * 状态保存在玩家 persistentData 中，跨重登保持。
 */
@Mod.EventBusSubscriber(modid = "realistic_jujutsu_kaisen")
public class FushiguroShikigamiPossessionHandler {

    /** 是否正处于附身状态 */
    public static final String POSSESS_KEY = "rjjk_shikigami_possess";
    /** 当前附身目标的UUID */
    private static final String TARGET_KEY = "rjjk_shikigami_target_uuid";
    /** 进入附身前的GameType ID */
    private static final String PREV_GAMEMODE_KEY = "rjjk_shikigami_prev_gamemode";
    /** 进入附身的游戏刻（潜行退出保护用） */
    private static final int ENTRY_EXIT_GUARD_TICKS = 5;
    /**
     * Holds the tick count at entry, which onPlayerTick compares against ENTRY_EXIT_GUARD_TICKS.
     */
    private static final String ENTRY_TICK_KEY = "rjjk_shikigami_possess_entry_tick";
    /** 搜索式神的范围 */
    private static final double SEARCH_RANGE = 24.0;

    private FushiguroShikigamiPossessionHandler() {}

    /**
     * 玩家术式是否为十种影法术（{@code PlayerCurseTechnique == 6}）。
     */
    private static boolean isMegumiTechnique(ServerPlayer player) {
        // A one-element array lets the capability lambda write the result; if the capability is
        // absent, the result stays false.
        boolean[] result = {false};
        player.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null)
                .ifPresent(v -> {
                    if (v.PlayerCurseTechnique == 6.0) {
                        result[0] = true;
                    }
                });
        return result[0];
    }

    /** 在附身与退出之间切换（按键入口调用） */
    public static void togglePossession(ServerPlayer player) {
        // The stored boolean alone decides the direction, so every exit path clears it.
        if (player.getPersistentData().m_128471_(POSSESS_KEY)) {
            exitPossession(player);
        } else {
            enterPossession(player);
        }
    }

    private static void enterPossession(ServerPlayer player) {
        // Only the nearest owned shikigami is taken; with none in range the player gets a message
        // and no state changes.
        LivingEntity target = findOwnedShikigami(player);
        if (target == null) {
            player.m_5661_(Component.m_237115_("message.rjjk.shikigami_possess_no_shikigami"), true);
            return;
        }
        enterPossessionInto(player, target);
    }

    /**
     * 校验术式与术式拓展后，记录原游戏模式与目标，切换为旁观模式并附身到目标。
     */
    private static void enterPossessionInto(ServerPlayer player, LivingEntity target) {
        // Technique and expansion are checked here, after enterPossession has already searched for
        // a target. A player with no shikigami nearby therefore sees the no-shikigami message
        // first.
        if (!isMegumiTechnique(player)) {
            player.m_5661_(Component.m_237115_("message.rjjk.shikigami_possess_need_megumi"), true);
            return;
        }
        if (!TechniqueExpansionHandler.isEnabled(player)) {
            player.m_5661_(Component.m_237115_("message.rjjk.shikigami_possess_need_expansion"), true);
            return;
        }
        // Re-checks the target in case a caller passes a null or dead entity.
        if (target == null || !target.m_6084_()) {
            player.m_5661_(Component.m_237115_("message.rjjk.shikigami_possess_no_shikigami"), true);
            return;
        }
        // The previous game mode is saved as its numeric id, which exitPossession converts back
        // with GameType.byId.
        player.getPersistentData().m_128405_(PREV_GAMEMODE_KEY, player.f_8941_.m_9290_().m_46392_());
        player.getPersistentData().m_128379_(POSSESS_KEY, true);
        player.getPersistentData().m_128359_(TARGET_KEY, target.m_20149_());
        player.getPersistentData().m_128405_(ENTRY_TICK_KEY, player.f_19797_);
        player.f_8941_.m_143473_(GameType.SPECTATOR);
        player.m_9213_(target);
        player.m_5661_(Component.m_237115_("message.rjjk.shikigami_possess_start"), true);
    }

    /** 退出附身：恢复原视角与原GameType */
    private static void exitPossession(ServerPlayer player) {
        player.m_9213_(player);
        // A missing key reads as 0, which GameType maps to survival.
        int prev = player.getPersistentData().m_128451_(PREV_GAMEMODE_KEY);
        GameType gt = GameType.m_46393_(prev);
        // The game mode is only changed when it differs from the saved one.
        if (player.f_8941_.m_9290_() != gt) {
            player.f_8941_.m_143473_(gt);
        }
        player.getPersistentData().m_128379_(POSSESS_KEY, false);
        player.getPersistentData().m_128473_(TARGET_KEY);
        player.getPersistentData().m_128473_(PREV_GAMEMODE_KEY);
        player.m_5661_(Component.m_237115_("message.rjjk.shikigami_possess_end"), true);
    }

    /** 在玩家附近查找属于该玩家（OWNER_UUID）的最近一头十影 */
    private static LivingEntity findOwnedShikigami(ServerPlayer player) {
        LivingEntity nearest = null;
        double bestDist = Double.MAX_VALUE;
        // The search box is the player's bounding box grown by 24 blocks each way, filtered to
        // ten-shadow types owned by the player. The loop keeps the candidate with the smallest
        // squared distance.
        for (LivingEntity e : player.m_9236_().m_6443_(LivingEntity.class,
                player.m_20191_().m_82400_(SEARCH_RANGE),
                candidate -> isTenShadow(candidate) && isOwnedBy(candidate, player))) {
            double d = e.m_20280_(player);
            if (d < bestDist) {
                bestDist = d;
                nearest = e;
            }
        }
        return nearest;
    }

    /** persistentData的OWNER_UUID指向该玩家 */
    private static boolean isOwnedBy(LivingEntity shikigami, ServerPlayer player) {
        String ownerUuid = shikigami.getPersistentData().m_128461_("OWNER_UUID");
        if (ownerUuid.isEmpty()) return false;
        // Ownership requires an exact match with the player's UUID string.
        return ownerUuid.equals(player.m_20149_());
    }

    /** 是否为十种影法术的式神 */
    private static boolean isTenShadow(LivingEntity e) {
        return e instanceof DivineDogBlackEntity || e instanceof DivineDogWhiteEntity
                || e instanceof DivineDogTotalityEntity || e instanceof RabbitEscapeEntity
                || e instanceof NueEntity || e instanceof GreatSerpentEntity
                || e instanceof MaxElephantEntity || e instanceof RoundDeerEntity
                || e instanceof PiercingOxEntity || e instanceof MergedBeastAgitoEntity
                || e instanceof EightHandledSwordDivergentSilaDivineGeneralMahoragaEntity;
    }

    /** 读取持久化的附身目标；无效（死亡/卸载/被移除）返回null */
    private static LivingEntity findTarget(ServerPlayer player) {
        String uuid = player.getPersistentData().m_128461_(TARGET_KEY);
        if (uuid.isEmpty()) return null;
        try {
            // Only the player's current server level is searched, so a target in another dimension
            // counts as gone.
            Entity e = player.m_284548_().m_8791_(UUID.fromString(uuid));
            if (!(e instanceof LivingEntity le) || !le.m_6084_()) return null;
            return le;
        } catch (IllegalArgumentException ex) {
            return null;
        }
    }

    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        // Runs once per tick, in the end phase, on the server, and only while possession is
        // active.
        if (event.phase != TickEvent.Phase.END) return;
        if (!(event.player instanceof ServerPlayer player)) return;
        if (player.m_9236_().f_46443_) return;
        if (!player.getPersistentData().m_128471_(POSSESS_KEY)) return;

        // 玩家死亡时退出附身
        if (player.m_21224_()) {
            // Death ends possession before the target is even looked up.
            exitPossession(player);
            return;
        }

        LivingEntity target = findTarget(player);
        if (target == null) {
            exitPossession(player);
            return;
        }

        // 潜行退出（进入后的保护期内忽略）
        if (player.m_6144_()
                && player.f_19797_ - player.getPersistentData().m_128451_(ENTRY_TICK_KEY) > ENTRY_EXIT_GUARD_TICKS) {
            // Sneaking only exits after the guard. For an entry at tick 100, sneaking at tick 105
            // gives 5 and is ignored, while tick 106 gives 6 and exits. This way a sneak still
            // held right after entry does not end possession.
            exitPossession(player);
            return;
        }

        // 持续锁定视角与旁观模式
        player.m_9213_(target);
        if (player.f_8941_.m_9290_() != GameType.SPECTATOR) {
            player.f_8941_.m_143473_(GameType.SPECTATOR);
        }
    }

    @SubscribeEvent
    public static void onPlayerClone(PlayerEvent.Clone event) {
        // Only clones caused by death are handled.
        if (!event.isWasDeath()) return;
        if (event.getEntity() instanceof ServerPlayer sp) {
            // The new player's camera is reset to itself and the possession keys are cleared, so
            // onPlayerTick sees no possession after respawn.
            sp.m_9213_(sp);
        }
        event.getEntity().getPersistentData().m_128379_(POSSESS_KEY, false);
        event.getEntity().getPersistentData().m_128473_(TARGET_KEY);
        event.getEntity().getPersistentData().m_128473_(PREV_GAMEMODE_KEY);
    }

    /** 登录时复核目标：离线期间目标死亡/卸载则立即退出附身 */
    @SubscribeEvent
    public static void onPlayerLoggedIn(PlayerEvent.PlayerLoggedInEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        // A stored target that cannot be found alive at login ends possession and restores the
        // saved game mode.
        if (player.getPersistentData().m_128471_(POSSESS_KEY) && findTarget(player) == null) {
            exitPossession(player);
        }
    }
}
