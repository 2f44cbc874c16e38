package cn.lanvovik.realistic_jujutsu_kaisen.event;

import cn.lanvovik.realistic_jujutsu_kaisen.RealisticJujutsuKaisen;
import cn.lanvovik.realistic_jujutsu_kaisen.item.ModItems;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import net.mcreator.jujutsucraft.init.JujutsucraftModEntities;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "realistic_jujutsu_kaisen")
public class StoryModeHandler {

    private static final Map<UUID, StorySession> SESSIONS = new ConcurrentHashMap<>();

    // ===== 阶段5：起手雷同八十八桥 =====

    private static void startBridge(ServerPlayer player) {
        if (player.m_9236_().f_46443_) return;
        if (isStoryActive(player)) return;
        // The flag is set before anything else so a second start in the same tick is refused by
        // isStoryActive; rollbackStart undoes it through cleanup if any later step throws.
        player.getPersistentData().m_128379_("rjjk_story_active", true);

        StorySession session = new StorySession(player);
        session.chapter = 5;
        // The session is registered before the risky setup so that cleanup, run from
        // rollbackStart, can find it and restore what was already changed.
        SESSIONS.put(player.m_20148_(), session);

        try {
        ServerLevel level = player.m_284548_();
        sendTitle(player, "-起手雷同八十八桥-", 100);
        clearOtherLiving(level, player);

        // The current mob-spawning rule is saved before it is switched off, so the world's own
        // setting can be restored when the session ends.
        session.originalMobSpawning = level.m_46469_().m_46170_(GameRules.f_46134_).m_46223_();
        level.m_46469_().m_46170_(GameRules.f_46134_).m_46246_(false, player.m_20194_());

        session.anchor = player.m_20183_();
        buildBarrier(level, session);
        initFaction(session, level);
        LockHealthHandler.setLockHealth(player, true);

        // 钉崎与伏黑分别生成在玩家两侧
        session.nobaraBridge = spawnAlly(session, level, JujutsucraftModEntities.NOBARA_KUGISAKI.get(),
            player.m_20185_(), player.m_20186_(), player.m_20189_() + 2);
        session.fushiguroShibuya = spawnAlly(session, level, JujutsucraftModEntities.FUSHIGURO_MEGUMI_SHIBUYA.get(),
            player.m_20185_(), player.m_20186_(), player.m_20189_() - 2);

        // 剧情台词
        resetLineTiming(session);
        enqueue(session, colored("钉崎野蔷薇", "你也太不爱跟我们讲关于自己的事情了。", 0xFFFFFF));
        enqueue(session, colored("虎杖悠仁", "没错。", 0xFFFFFF));
        enqueue(session, colored("钉崎野蔷薇", "但至少需要帮助的时候要对我们讲啊，我们不是朋友吗？", 0xFFFFFF));
        enqueue(session, colored("钉崎野蔷薇", "到这都没发现我们，看来你是真的着急了。", 0xFFFFFF));
        enqueue(session, colored("虎杖悠仁", "我们倒不要求你什么事情都要告诉我们。", 0xFFFFFF));
        enqueue(session, colored("伏黑惠", "津美纪一直处在昏睡之中。这个八十八桥的诅咒只会出现在被诅咒者面前。如果本人不能申告的话，那她根本就不知道她什么时候会遇害。", 0xFFFFFF));
        enqueue(session, colored("伏黑惠", "所以，我想现在祓除它", 0xFFFFFF));
        // The phase number picks this chapter's first scripted step in processBridge. It is set
        // last, so a failed setup never reaches it.
        session.phase = 401;
        } catch (Exception e) { rollbackStart(player, session, e); }
    }

    // ===== 阶段6：涉谷事变 =====

    private static void startShibuya(ServerPlayer player) {
        if (player.m_9236_().f_46443_) return;
        if (isStoryActive(player)) return;
        player.getPersistentData().m_128379_("rjjk_story_active", true);

        StorySession session = new StorySession(player);
        session.chapter = 6;
        SESSIONS.put(player.m_20148_(), session);

        try {
        ServerLevel level = player.m_284548_();
        sendTitle(player, "-涉谷事变-", 100);
        clearOtherLiving(level, player);

        session.originalMobSpawning = level.m_46469_().m_46170_(GameRules.f_46134_).m_46223_();
        level.m_46469_().m_46170_(GameRules.f_46134_).m_46246_(false, player.m_20194_());

        session.anchor = player.m_20183_();
        buildBarrier(level, session);
        initFaction(session, level);
        LockHealthHandler.setLockHealth(player, true);

        // 生成咒灵，使其常驻并以玩家为目标
        session.curse22 = spawnRaw(level, JujutsucraftModEntities.CURSED_SPIRIT_GRADE_22.get(),
            player.m_20185_(), player.m_20186_(), player.m_20189_() + 5);
        // Mob-only setup is applied only if the spawned entity really is a Mob.
        if (session.curse22 instanceof Mob mob) {
            mob.m_21530_();
            mob.m_6710_(player);
        }

        // 剧情台词
        resetLineTiming(session);
        enqueue(session, colored("蝗GUY", "你是咒术师吧，我可聪明了", 0xFFFFFF));
        enqueue(session, colored("虎杖悠仁", "补丁脸咒灵来了对吧，他在哪里", 0xFFFFFF));
        enqueue(session, colored("蝗GUY", "真人在下面，我在这里守着帐", 0xFFFFFF));
        enqueue(session, colored("虎杖悠仁", "真人的咒术不好你知道吗", 0xFFFFFF));
        enqueue(session, colored("蝗GUY", "味道差多了，我可聪明了，能品尝出来。", 0xFFFFFF));
        enqueue(session, colored("虎杖悠仁", "你们这算家伙，不许瞧不起人类", 0xFFFFFF));
        session.phase = 501;
        } catch (Exception e) { rollbackStart(player, session, e); }
    }
    // ===== 阶段7：死灭回游前篇 =====

    private static void startCullingPrelude(ServerPlayer player) {
        if (player.m_9236_().f_46443_) return;
        if (isStoryActive(player)) return;
        player.getPersistentData().m_128379_("rjjk_story_active", true);

        StorySession session = new StorySession(player);
        session.chapter = 7;
        SESSIONS.put(player.m_20148_(), session);

        try {
        ServerLevel level = player.m_284548_();
        sendTitle(player, "-死灭回游前篇-", 100);
        clearOtherLiving(level, player);

        session.originalMobSpawning = level.m_46469_().m_46170_(GameRules.f_46134_).m_46223_();
        level.m_46469_().m_46170_(GameRules.f_46134_).m_46246_(false, player.m_20194_());

        session.anchor = player.m_20183_();
        buildBarrier(level, session);
        initFaction(session, level);
        LockHealthHandler.setLockHealth(player, true);
        resetLineTiming(session);
        session.phase = 601;
        } catch (Exception e) { rollbackStart(player, session, e); }
    }


    // ===== Tick 事件 =====

    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        if (!(event.player instanceof ServerPlayer player)) return;
        if (player.m_9236_().f_46443_) return;
        StorySession s = SESSIONS.get(player.m_20148_());
        if (s == null) return;

        process(s);
        // The post-decrement runs every tick, so containment fires once every 21 ticks: it runs
        // when the counter reaches -1, is reset to 20, and counts down again.
        if (s.containCooldown-- <= 0) {
            s.containCooldown = 20;
            containStoryMobs(player.m_284548_(), s);
        }
        // 冻结时清除水平速度，只允许下落
        if (isPlayerFrozen(player)) {
            Vec3 mv = player.m_20184_();
            player.m_20334_(0, Math.min(0, mv.f_82480_), 0);
        }
    }

    // 剧情参与者单次受到的伤害不超过其最大生命值的四分之一（至少 1）
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onStoryParticipantHurt(LivingHurtEvent event) {
        if (event.getEntity().m_9236_().f_46443_) return;
        LivingEntity victim = event.getEntity();
        if (!isStoryParticipant(victim)) return;

        float max = victim.m_21233_();
        // A max health of zero or less gives no meaningful cap, so the event is left unchanged.
        if (max <= 0) return;

        // The floor of 1 keeps entities with very low max health from being capped below one point
        // of damage.
        float cap = Math.max(1.0f, max * 0.25f);
        if (event.getAmount() > cap) {
            event.setAmount(cap);
        }
    }

    /**
     * The same cap is applied again at the damage stage, because armour and other listeners
     * between the hurt and damage events can change the amount. Example: max health 20 gives a cap
     * of 5 per hit, and max health 2 gives a cap of 1 because of the minimum.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onStoryParticipantDamage(LivingDamageEvent event) {
        if (event.getEntity().m_9236_().f_46443_) return;
        LivingEntity victim = event.getEntity();
        if (!isStoryParticipant(victim)) return;

        float max = victim.m_21233_();
        if (max <= 0) return;

        float cap = Math.max(1.0f, max * 0.25f);
        if (event.getAmount() > cap) {
            event.setAmount(cap);
        }
    }

    private static boolean isStoryParticipant(LivingEntity victim) {
        if (victim instanceof ServerPlayer player && SESSIONS.containsKey(player.m_20148_())) {
            return true;
        }
        // 宿傩附身的实体归属于其拥有者的剧情会话
        if (victim.getPersistentData().m_128471_("rjjk_sukuna_possess_entity")) {
            String ownerUuid = victim.getPersistentData().m_128461_("rjjk_sukuna_possess_owner");
            if (!ownerUuid.isEmpty()) {
                // A malformed UUID string is treated as not belonging to any session instead of
                // letting the exception escape the event.
                try { return SESSIONS.containsKey(UUID.fromString(ownerUuid)); }
                catch (IllegalArgumentException e) { return false; }
            }
        }
        return false;
    }

    // ===== 事件 =====

    @SubscribeEvent
    public static void onPlayerLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        if (SESSIONS.containsKey(player.m_20148_())) cleanup(player);
    }

    @SubscribeEvent
    public static void onPlayerClone(PlayerEvent.Clone event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        if (player.m_9236_().f_46443_) return;
        // Cleanup runs unconditionally on clone, which covers both respawn and dimension return,
        // because the new player object must not keep the old session state.
        cleanup(player);
    }

    @SubscribeEvent
    public static void onPlayerDeath(LivingDeathEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        if (player.m_9236_().f_46443_) return;
        if (SESSIONS.containsKey(player.m_20148_())) cleanup(player);
    }

    @SubscribeEvent
    public static void onPlayerLoggedIn(PlayerEvent.PlayerLoggedInEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        if (player.m_9236_().f_46443_) return;
        // 每个玩家只发放一次剧情记录水晶（按存档标记去重），背包满时掉落在地
        if (!getPersisted(player, "rjjk_memory_crystal_given")) {
            // The flag is written before the item is given, so a failure while granting cannot
            // lead to a second crystal at the next login.
            putPersisted(player, "rjjk_memory_crystal_given", true);
            if (!player.m_36356_(new ItemStack(ModItems.MEMORY_CRYSTAL.get()))) {
                player.m_36176_(new ItemStack(ModItems.MEMORY_CRYSTAL.get()), false);
            }
            player.m_5661_(Component.m_237115_("message.rjjk.story_crystal_grant"), false);
        }
        // Barrier blocks left near the player, in a 121 by 121 column around them, are cleared
        // before any resume. For a radius of 60 this scans the full world height, which is costly
        // on each login.
        removeBarrierAround(player.m_284548_(), player.m_20185_(), player.m_20189_(), 60);
        tryResumeStory(player);
    }

    // 清除以 (cx, cz) 为中心、指定半径内整个高度范围的屏障方块
    private static void removeBarrierAround(ServerLevel level, double cx, double cz, int radius) {
        int x0 = (int) Math.floor(cx) - radius, x1 = (int) Math.floor(cx) + radius;
        int z0 = (int) Math.floor(cz) - radius, z1 = (int) Math.floor(cz) + radius;
        int minY = level.m_141937_(), maxY = level.m_151558_() - 1;
        // The scan covers every height from the level's minimum build height to its top, with maxY
        // inclusive.
        for (int x = x0; x <= x1; x++) for (int z = z0; z <= z1; z++)
            for (int y = minY; y <= maxY; y++) {
                BlockPos pos = new BlockPos(x, y, z);
                if (level.m_8055_(pos).m_60713_(Blocks.f_50375_)) {
                    // Flag 3 updates neighbours and sends the change to clients.
                    level.m_7731_(pos, Blocks.f_50016_.m_49966_(), 3);
                }
            }
    }

    // ===== 核心 =====

    private static void process(StorySession s) {
        try {
        ServerLevel level = s.player.m_284548_();
        consumeDueLines(s, level);

        if (s.chapter == 2) processFetalCurse(s, level);
        else if (s.chapter == 3) processFish(s, level);
        else if (s.chapter == 4) processKyoto(s, level);
        else if (s.chapter == 5) processBridge(s, level);
        else if (s.chapter == 6) processShibuya(s, level);
        else if (s.chapter == 7) processCullingPrelude(s, level);
        else if (s.chapter == 8) processCullingEpilogue(s, level);
        else if (s.chapter == 9) processShinjukuGojo(s, level);
        else if (s.chapter == 10) processShinjukuSukuna(s, level);
        else processPrologue(s, level);

        // The session is saved only if it is still registered, because a chapter step may have
        // ended the story and removed it during this tick.
        if (SESSIONS.containsKey(s.player.m_20148_())) {
            saveSession(s);
        }
        } catch (Exception e) {
            RealisticJujutsuKaisen.LOGGER.error("剧情模式推进出错, 已回滚以避免卡死: {}", s.player, e);
            cleanup(s.player);
        }
    }

    // ===== 剧情开场 =====

    /** 开场失败时记录错误、清理会话并通知玩家。 */
    private static void rollbackStart(ServerPlayer player, StorySession session, Exception e) {
        RealisticJujutsuKaisen.LOGGER.error("剧情模式启动失败, 已回滚以避免卡死: {}", player, e);
        cleanup(player);
        player.m_5661_(Component.m_237115_("message.rjjk.story_start_failed"), false);
    }

}
