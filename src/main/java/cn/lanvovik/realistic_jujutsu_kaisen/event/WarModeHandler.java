/*
 * Runs a scripted battle for one player at a time on the server. A start call records the player's
 * block position as the anchor, creates a scoreboard team, walls a square around the anchor, sends
 * a title and stores a WarSession in SESSIONS. The player tick listener then advances either the
 * human-side or the cursed-side phase machine once per tick. Each phase waits on a timer or on the
 * death of stored enemies, then spawns the next group and sends chat lines. Every spawned mob
 * carries a persistent war flag and a friend_num, which containment and cleanup use to find it.
 * Cleanup runs when the final boss dies, a tick throws, or the player logs out, dies or is cloned;
 * it removes the wall, the flagged mobs and both teams, and restores the player's friend_num.
 */
package cn.lanvovik.realistic_jujutsu_kaisen.event;

import cn.lanvovik.realistic_jujutsu_kaisen.RealisticJujutsuKaisen;
import cn.lanvovik.realistic_jujutsu_kaisen.entity.ModEntities;
import cn.lanvovik.realistic_jujutsu_kaisen.network.NetworkHandler;
import cn.lanvovik.realistic_jujutsu_kaisen.network.StoryTitlePacket;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.mcreator.jujutsucraft.init.JujutsucraftModEntities;
import net.mcreator.jujutsucraft.init.JujutsucraftModItems;
import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.mcreator.jujutsucraft.procedures.HollowPurpleProcedure;
import net.mcreator.jujutsucrafts.init.JujutsucraftsModEntities;
import net.mcreator.jujutsucrafts.init.JujutsucraftsModItems;
import net.mcreator.jujutsucrafts.procedures.MiguelOdurDomainSpawnProcedure;
import net.minecraft.ChatFormatting;
import net.minecraft.advancements.Advancement;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.ServerScoreboard;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ExperienceOrb;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.scores.PlayerTeam;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.registries.RegistryObject;

/**
 * 绝望战争服务端状态机。
 *
 * <p>在玩家周围建结界墙, 按阶段生成敌人并推送旁白/对话; 分为人类方与咒灵方两条流程,
 * 会话在玩家下线、死亡、重生或流程结束时清理。</p>
 */
@Mod.EventBusSubscriber(modid = "realistic_jujutsu_kaisen", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class WarModeHandler {

    /**
     * Keyed by player UUID, so there is at most one session per player. Both start paths refuse a
     * second entry, and cleanup removes the entry when a run ends or fails.
     */
    private static final Map<UUID, WarSession> SESSIONS = new ConcurrentHashMap<>();

    /** Merger 咒灵标记: 受伤时概率免疫/减伤, 造成的伤害加成 */
    public static final String MERGER_KEY = "rjjk_war_merger";
    /** 战争生成实体的统一标记, 用于拉回结界与清理 */
    private static final String WAR_MOB_KEY = "rjjk_war_mob";
    /** 五条悟（咒灵化）boss 标记 */
    public static final String GOJO_KEY = "rjjk_war_gojo";
    /** 友方宿傩标记 */
    public static final String SUKUNA_PERFECT_KEY = "rjjk_war_sukuna_perfect";

    /** 人类方战争中生成实体的 friend_num */
    public static final double WAR_FACTION_FRIEND_NUM = 2_000_000_000.0;
    /** 咒灵方战争中生成实体的 friend_num */
    private static final double CURSED_SIDE_FACTION_FRIEND_NUM = 1_900_000_000.0;
    /** 战争实体的跟随范围 */
    private static final double CURSED_SIDE_FOLLOW_RANGE = 60.0;

    /** 结界墙半径(格)。超出结界的战争怪会被拉回 */
    private static final int BARRIER_RADIUS = 35;
    /** 结界墙底端低于锚点的高度 */
    private static final int BARRIER_BELOW = 10;
    /** 结界墙顶端高于锚点的高度 */
    private static final int BARRIER_ABOVE = 60;
    /** 战争怪拉回时距结界边缘的缩进, 防止贴墙 */
    private static final int BARRIER_SPAWN_MARGIN = 2;

    /**
     * 判定两个 friend_num 是否分属人类方战争阵营 {@link #WAR_FACTION_FRIEND_NUM}
     * 与咒灵方战争阵营 {@link #CURSED_SIDE_FACTION_FRIEND_NUM}(顺序无关)。
     */
    public static boolean isOpposingWarFaction(double a, double b) {
        // Exact equality works for values read back from friend_num written by spawnAt, because
        // both constants are whole numbers a double holds exactly. Any other pair gives false,
        // including two values from the same side.
        return (a == WAR_FACTION_FRIEND_NUM && b == CURSED_SIDE_FACTION_FRIEND_NUM)
                || (b == WAR_FACTION_FRIEND_NUM && a == CURSED_SIDE_FACTION_FRIEND_NUM);
    }

    /**
     * 判定 {@code attacker} 是否与某个战争会话的友方阵营同 friend_num,
     * 且 {@code target} 的 {@code OWNER_UUID/MASTER_UUID} 指向该会话的玩家。
     */
    public static boolean isFriendlyWarMobTargetingPlayerShikigami(Mob attacker, LivingEntity target) {
        // A null attacker or target gives false without touching SESSIONS.
        if (attacker == null || target == null) return false;
        // Sessions are only ever created where the player's level has f_46443_ clear (both start
        // methods return otherwise), so an attacker in a level with the flag set is rejected at
        // once.
        if (attacker.m_9236_().f_46443_) return false;
        double friendNum = attacker.getPersistentData().m_128459_("friend_num");
        // Without an owner UUID on the target, no session can match, so the scan is skipped.
        UUID ownerUuid = resolveLinkedOwner(target);
        if (ownerUuid == null) return false;
        for (WarSession session : SESSIONS.values()) {
            // friendNum stays 0 until setupFriendlyFaction runs when the Gojo boss spawns, and
            // restoreFriendlyFaction sets it back to 0. Sessions before or after that stage never
            // match.
            if (session.player == null || session.friendNum == 0.0) continue;
            // Compares bit patterns rather than using ==. For the whole numbers warFriendNum
            // produces the result is the same: an attacker carrying 50000004.0 matches a session
            // whose friendNum is 50000004.0.
            if (Double.doubleToLongBits(friendNum) == Double.doubleToLongBits(session.friendNum)
                    && ownerUuid.equals(session.player.m_20148_())) {
                return true;
            }
        }
        return false;
    }

    /** 取召唤物归属 UUID (OWNER_UUID / MASTER_UUID), 没有或格式错误时返回 null */
    private static UUID resolveLinkedOwner(LivingEntity entity) {
        CompoundTag tag = entity.getPersistentData();
        // Key order matters: OWNER_UUID is tried first, and the first key present decides the
        // result.
        for (String key : new String[]{"OWNER_UUID", "MASTER_UUID"}) {
            if (tag.m_128441_(key)) {
                try {
                    return UUID.fromString(tag.m_128461_(key));
                } catch (IllegalArgumentException ignored) {
                    // A malformed value in the first present key returns null at once, without
                    // falling back to MASTER_UUID.
                    return null;
                }
            }
        }
        return null;
    }

    // 人类方开场旁白
    private static final String[] NARRATOR = {
            "\u65c1\u767d\uff1a\u8fd9\u662f\u4e00\u4e2a\u7edd\u671b\u7684\u4e16\u754c\uff0c\u5411\u4f60\u53d1\u51fa\u4e86\u547c\u5524",
            "\u65c1\u767d\uff1a\u6b7b\u706d\u56de\u6e38\u5f00\u59cb\u65f6\uff0c\u56e0\u4e3a\u672a\u77e5\u5492\u7075\u4ecb\u5165\u5bfc\u81f4\u7ed3\u754c\u5931\u63a7\uff0c\u5492\u7075\u5728\u5168\u7403\u8303\u56f4\u7206\u53d1\uff0c\u4eba\u7c7b\u635f\u5931\u60e8\u91cd\u3002",
            "\u65c1\u767d\uff1a\u7f82\u7d22\uff0c\u5929\u5143\u88ab\u5492\u7075\u63a7\u5236\uff0c\u88c5\u6709\u4e94\u6761\u609f\u7684\u72f1\u95e8\u7586\u548c\u72f1\u95e8\u7586\u3010\u91cc\u3011\u4e00\u540c\u4e22\u5931\u3002",
            "\u65c1\u767d\uff1a\u516b\u63e1\u5251 \u5f02\u6212\u795e\u5c06 \u9b54\u865a\u7f57\u5728\u51fb\u6570\u6740\u767e\u4e07\u5492\u7075\u540e\u88ab\u7591\u4f3c\u6f0f\u58f6\u7684\u5492\u7075\u6d88\u706d\uff0c\u540c\u65f6\u4f0f\u9ed1\u60e0\u6b7b\u4ea1",
            "\u65c1\u767d\uff1a\u5f02\u80fd\u8005 \u4e59\u9aa8\u5fe7\u592a\u5728\u6267\u884c\u65a9\u9996\u8ba1\u5212\u540e\u9500\u58f0\u533f\u8ff9\u3002",
            "\u65c1\u767d\uff1a\u4ec5\u5b58\u7684\u4eba\u7c7b\u4e3b\u52a8\u5e2e\u52a9\u641c\u5bfb\u624b\u6307\uff0c\u864e\u6756\u60a0\u4ec1\u4e0e\u4e24\u9762\u5bbf\u50a9\u8fbe\u6210\u4ea4\u6613\u3002",
            "\u65c1\u767d\uff1a\u4e24\u9762\u5bbf\u50a9\u9f50\u805a\u529b\u91cf\u540e\u524d\u5f80\u4e1c\u4eac\uff0c2\u5929\u540e\uff0c\u4e1c\u4eac\u7248\u56fe\u5728\u5730\u56fe\u4e0a\u6d88\u5931\uff0c\u5492\u7075\u6cdb\u6ee5\u6301\u7eed\u8fdb\u884c\u3002",
    };

    // 咒灵方开场旁白
    private static final String[] CURSED_NARRATOR = {
            "\u65c1\u767d\uff1a\u73b0\u4ee3\u5b66\u8005\u666e\u904d\u8ba4\u4e3a\u5e73\u5b89\u4eac\u65f6\u4ee3\u662f\u5492\u672f\u9ec4\u91d1\u65f6\u4ee3\u7684\u5f00\u7aef",
            "\u65c1\u767d\uff1a\u4f20\u8bf4\u6700\u4f1f\u5927\u7684\u5492\u672f\u5e08\u4e24\u9762\u5bbf\u50a9\u56e0\u4e3a\u5bb6\u4eba\u6b7b\u4e8e\u5492\u7075\u4e4b\u624b\uff0c\u4ed6\u6210\u957f\u8d77\u6765\u540e\u5c31\u5f00\u59cb\u5168\u529b\u527f\u706d\u5492\u7075",
            "\u65c1\u767d\uff1a\u4e24\u9762\u5bbf\u50a9\u4e34\u6b7b\u4e4b\u9645\uff0c\u5e26\u7740\u8ffd\u968f\u4ed6\u7684\u4eba\u5728\u7f82\u7d22\u7684\u5e2e\u52a9\u4e0b\u4ee5\u81ea\u8eab\u4e3a\u7ed3\u754c\u4e2d\u5fc3\u5f62\u6210\u4e86\u8bc5\u5492\u7f1a\u6740\u7ed3\u754c\uff0c\u80fd\u591f\u968f\u65f6\u51fb\u6740\u65b0\u8bde\u751f\u7684\u5492\u7075",
            "\u65c1\u767d\uff1a\u5929\u5143\u5bf9\u7ed3\u754c\u52a0\u4ee5\u6539\u9020\uff0c\u8ba9\u5492\u7075\u51e0\u4e4e\u8bde\u751f\u5728\u65e5\u672c\u5883\u5185\uff0c\u5e76\u4e14\u8bde\u751f\u7684\u77ac\u95f4\u5c31\u4f1a\u88ab\u6740\u6b7b",
            "\u65c1\u767d\uff1a\u5492\u7075\u6b7b\u4ea1\u540e\u5492\u529b\u6ea2\u6563\uff0c\u53cd\u54fa\u5492\u672f\u5e08\u8d8a\u6765\u8d8a\u5f3a\u3002",
            "\u65c1\u767d\uff1a\u4f46\u662f\u5929\u65e0\u7edd\u4eba\u4e4b\u8def\uff0c\u4f5c\u4e3a\u5492\u7075\u6b7b\u4ea1\u6028\u6068\u7684\u805a\u5408\u4f53\uff0c\u4f60\u8bde\u751f\u4e86\uff0c\u5e76\u4e14\u51b3\u5b9a\u521b\u9020\u4e00\u4e2a\u5c5e\u4e8e\u5492\u7075\u7684\u4e16\u754c",
    };

    // 五条悟（咒灵化）登场后的对话。条目第 0 段为 "P" 时用紫色显示, 否则为普通文本。
    private static final String[][] GOJO_DIALOGUE = {
            {"P", "\u4e94\u6761\u609f\uff08\u5492\u7075\u5316\uff09\uff1a\u6211\u5df2\u7ecf\u627e\u5230\u4e86\u8ba9\u5492\u7075\u72ec\u7acb\u4e8e\u4eba\u7c7b\u7684\u65b9\u6cd5\u4e86"},
            {"P", "\u4e94\u6761\u609f\uff08\u5492\u7075\u5316\uff09\uff1a\u73b0\u5728\u7684\u6211\u662f\u5492\u7075\uff0c\u4e5f\u662f\u7cbe\u7075\uff01"},
            {"P", "\u4e94\u6761\u609f\uff08\u5492\u7075\u5316\uff09\uff1a\u4f5c\u4e3a\u65e7\u65f6\u4ee3\u7684\u4eba\u7c7b\uff0c\u8be5\u8ba9\u51fa\u5c5e\u4e8e\u6211\u4eec\u7684\u5730\u4f4d\u4e86\uff01\uff01"},
            {"W", "\u4e24\u9762\u5bbf\u50a9\uff1a\u8fd9\u4e48\u6709\u81ea\u4fe1\u5417\uff0c\u5492\u7075\uff0c\u6211\u5c31\u8bf4\u90a3\u5929\u5728\u4e1c\u4eac\u600e\u4e48\u611f\u53d7\u5230\u4e86\u4e94\u6761\u609f\u7684\u6c14\u606f"},
            {"W", "\u4e24\u9762\u5bbf\u50a9\uff1a\u6211\u8fd8\u662f\u7b2c\u4e00\u6b21\u89c1\u5230\u80fd\u591f\u4f7f\u7528\u53cd\u8f6c\u672f\u5f0f\u7684\u5492\u7075"},
            {"P", "\u4e94\u6761\u609f\uff08\u5492\u7075\u5316\uff09\uff1a\u4f60\u5c45\u7136\u8fd8\u6ca1\u6b7b\uff0c\u4e0d\u8fc7\u80fd\u6740\u6b7b\u6697\u8272\u5ca9\u6f0f\u58f6\u91cd\u4f24\u7ba1\u539f\u9053\u771f\u4e5f\u7b97\u6709\u4e9b\u5b9e\u529b\u3002"},
            {"W", "\u4e24\u9762\u5bbf\u50a9\uff1a\u90a3\u4e2a\u5c0f\u9b3c\uff0c\u628a\u8eab\u4f53\u5f7b\u5e95\u8ba9\u7ed9\u4e86\u6211\uff0c\u4ee3\u4ef7\u662f\u6211\u5fc5\u987b\u62ef\u6551\u4eba\u7c7b"},
            {"W", "\u4e24\u9762\u5bbf\u50a9\uff1a\u6211\u5bf9\u62ef\u6551\u4eba\u7c7b\u6ca1\u4ec0\u4e48\u5174\u8da3\uff0c\u4f46\u662f\u80fd\u548c\u4f60\u8fd9\u79cd\u5f3a\u8005\u4ea4\u624b\u5f88\u6709\u5174\u8da3\u3002"},
            {"P", "\u4e94\u6761\u609f\uff08\u5492\u7075\u5316\uff09\uff1a\u4e0d\u77e5\u8005\u65e0\u754f\uff01\uff01"},
    };
    // 每句 3s ≈ 60 tick
    private static final int DIALOGUE_INTERVAL = 60;

    // 五条悟战期间随机召唤的咒灵类型池
    private static final RegistryObject<? extends EntityType<?>>[] SPIRIT_TYPES = new RegistryObject[]{
            JujutsucraftModEntities.CURSED_SPIRIT_GRADE_01,
            JujutsucraftModEntities.CURSED_SPIRIT_GRADE_06,
            JujutsucraftModEntities.CURSED_SPIRIT_GRADE_010,
            JujutsucraftModEntities.CURSED_SPIRIT_GRADE_011,
            JujutsucraftModEntities.CURSED_SPIRIT_GRADE_014,
            JujutsucraftModEntities.CURSED_SPIRIT_GRADE_015,
    };

    private WarModeHandler() {
    }

    /** 校验会话状态并按阵营分派。0 = 人类方, 否则 = 咒灵方 */
    public static void onWarStart(ServerPlayer player, int side) {
        // Checks a running story before a running war. Both refusals send a translatable message
        // key and create nothing.
        if (StoryModeHandler.isStoryActive(player)) {
            player.m_5661_(Component.m_237115_("message.rjjk.war_story_conflict"), true);
            return;
        }
        if (SESSIONS.containsKey(player.m_20148_())) {
            player.m_5661_(Component.m_237115_("message.rjjk.war_already_active"), true);
            return;
        }
        // Any value other than 0 selects the cursed-side flow, for example 1 or -1.
        if (side == 0) {
            startWar(player);
        } else {
            startCursedSpiritWar(player);
        }
    }

    /** 启动绝望战争(人类方): 记录锚点 → 建玩家专属计分板队 → 建结界 → 发标题 → 开始旁白 */
    public static void startWar(ServerPlayer player) {
        // Repeats the duplicate check, so a direct caller that skips onWarStart still cannot start
        // a second session for the same player.
        if (player.m_9236_().f_46443_) return;
        if (SESSIONS.containsKey(player.m_20148_())) return;

        // The level is fixed for the session here. Every later spawn, wall edit and scoreboard
        // change goes through this stored level.
        WarSession session = new WarSession(player, player.m_284548_());
        SESSIONS.put(player.m_20148_(), session);
        session.anchor = player.m_20183_();
        // Takes the first 8 characters of the UUID string, so UUID 1a2b3c4d-… gives
        // rjjk_war_1a2b3c4d.
        session.teamName = "rjjk_war_" + player.m_20148_().toString().substring(0, 8);
        // 建专属计分板队, 战争怪加入此队
        session.level.m_6188_().m_83492_(session.teamName);
        buildBarrier(session);
        sendTitle(player, "-\u7edd\u671b\u6218\u4e89-", 100);
        // With lineTicks 1, phase 0 prints its first line on the second tick: the first tick sees
        // 1 and leaves 0, the next sees 0 and fires.
        session.lineTicks = 1;
    }

    /** 启动绝望战争（咒灵方）: 与人类方共用会话/结界/清理流程 */
    private static void startCursedSpiritWar(ServerPlayer player) {
        if (player.m_9236_().f_46443_) return;
        if (SESSIONS.containsKey(player.m_20148_())) return;

        WarSession session = new WarSession(player, player.m_284548_());
        // Set before the session is visible in SESSIONS. The first tick then routes to
        // processCursedSide, and spawnAt picks the cursed-side friend_num.
        session.cursedSide = true;
        SESSIONS.put(player.m_20148_(), session);
        session.anchor = player.m_20183_();
        // Uses a different prefix from the human side, so the two flows build different team names
        // for the same player.
        session.teamName = "rjjk_war_spirit_" + player.m_20148_().toString().substring(0, 8);
        session.level.m_6188_().m_83492_(session.teamName);
        buildBarrier(session);
        sendTitle(player, "-\u7edd\u671b\u6218\u4e89\uff08\u5492\u7075\u65b9\uff09-", 100);
        session.lineTicks = 1;
    }

    /** 每 tick 推进人类方剧本阶段 */
    private static void process(WarSession session) {
        // Each case either returns while waiting, or does its step and moves phase forward.
        // Counters use post-decrement, so a value of N holds for N ticks and the step runs on the
        // tick after.
        switch (session.phase) {
            case 0 -> {
                if (session.lineTicks-- <= 0) {
                    // There are seven NARRATOR lines: the first on tick 2, then one every 51 ticks
                    // (50 plus the tick that sees 0). The last line lands on tick 308, and the
                    // tick that finds the index past the end, tick 359, switches to phase 1.
                    if (session.dialogueIndex < NARRATOR.length) {
                        narrate(session.player, NARRATOR[session.dialogueIndex]);
                        session.dialogueIndex++;
                        session.lineTicks = 50; // 每句 2.5s
                    } else {
                        session.phase = 1;
                        session.ticks = 200; // 10 秒后生成第一波
                    }
                }
            }
            case 1 -> {
                // With ticks set to 200, the first wave spawns 201 ticks after phase 1 begins,
                // which is tick 560 with the narration timing above.
                if (session.ticks-- > 0) return;
                // 100 spirits are spawned with both power bounds 0, so spawnMany gives them no
                // extra effect; they all go into wave.
                spawnMany(session, JujutsucraftModEntities.CURSED_SPIRIT_GRADE_01.get(), 100, 0, 0);
                session.phase = 2;
                session.ticks = 600; // 第一波最多等 30 秒
            }
            case 2 -> {
                // The timer is decremented on every tick because it is evaluated first. The phase
                // moves on when the 600-tick budget runs out or every entry in wave is dead, so a
                // wave whose spawns all failed passes at once.
                if (session.ticks-- > 0 && !allDead(session.wave)) return;
                session.wave.clear();
                // Two groups of 25 join the same wave, each mob with a random power from 5 to 15
                // applied in spawnMany.
                spawnMany(session, JujutsucraftModEntities.CURSED_SPIRIT_GRADE_04.get(), 25, 5, 15);
                spawnMany(session, JujutsucraftModEntities.CURSED_SPIRIT_GRADE_08.get(), 25, 5, 15);
                session.phase = 3;
                session.ticks = 1200; // 第二波最多等 60 秒, 超时跳过
            }
            case 3 -> {
                if (session.ticks-- > 0 && !allDead(session.wave)) return;
                session.wave.clear();
                // spawnNamed fills all rather than wave, so the next gate has no timeout.
                spawnNamed(session);
                session.phase = 4;
            }
            case 4 -> {
                // Untimed gate: the phase stays here until every entity in all is dead.
                if (!allDead(session.all)) return;
                session.all.clear();
                speak(session.player, "\uff1f\uff1f\uff1f\uff1a\u6ca1\u60f3\u5230\uff0c\u6211\u8fd8\u4ee5\u4e3a\u4eba\u7c7b\u7684\u5f3a\u8005\u90fd\u6b7b\u5b8c\u4e86\uff0c\u5012\u662f\u4f60\u5230\u5e95\u662f\u8c01");
                speak(session.player, "\uff1f\uff1f\uff1f\uff1a\u6211\u8fd8\u60f3\u6ca1\u542c\u8bf4\u8fc7\u8fd8\u6709\u4f60\u8fd9\u79cd\u7ea7\u522b\u7684\u4eba\u7c7b\uff0c\u96be\u9053\u4f60\u4e5f\u662f\u6765\u81ea\u5176\u4ed6\u4e16\u754c");
                // spawnBoss arguments are 1500 health, 30 armor, strength 40, no weakness,
                // resistance 4 and no custom name.
                session.plagueGod = spawnBoss(session, ModEntities.PLAGUE_GOD.get(), 1500, 30, 40, 0, 4, null);
                speak(session.player, "\u761f\u75ab\u4ea1\u75c5\u795e\uff1a\u4f60\u6bd4\u90a3\u4e2a\u53eb\u4e59\u9aa8\u5fe7\u592a\u7684\u8981\u5f3a\uff0c\u4f46\u662f\u4f60\u8fd8\u662f\u7559\u5728\u8fd9\u91cc\u5427\uff01");
                session.phase = 5;
            }
            case 5 -> {
                // A boss that failed to spawn is null and counts as not alive, so the phase
                // advances on the next tick instead of stalling.
                if (isAlive(session.plagueGod)) return;
                session.hanami = spawnBoss(session, ModEntities.CARBON_HANAMI.get(), 1900, 25, 35, 0, 3, null);
                // Both spawn at the same point 6 blocks from the player; each gets strength 25 and
                // resistance 3.
                session.dagon = spawnBoss(session, ModEntities.CHICXULUB_DAGON.get(), 2500, 25, 35, 0, 3, null);
                markWarRestricted(session.hanami);
                markWarRestricted(session.dagon);
                speak(session.player, "\u82b1\u5fa1/\u5768\u826e:\u4e0d\u4f1a\u8ba9\u4f60\u963b\u6b62\u5927\u4eba\u7684\u8ba1\u5212\u7684\uff01");
                session.phase = 6;
            }
            case 6 -> {
                // Waits until both stored bosses are dead; a null field counts as dead.
                if (isAlive(session.hanami) || isAlive(session.dagon)) return;
                speak(session.player, "\u5492\u7075\u7ba1\u539f\u9053\u771f\uff1a\u8f9b\u82e6\u4f60\u4eec\u4e86\uff0c\u4eba\u7c7b\u4f60\u6765\u665a\u4e86\uff0c\u5b87\u5b99\u4e2d\u6700\u5f3a\u5927\u7684\u5492\u7075\u5373\u5c06\u8bde\u751f\uff0c\u4f60\u4e0d\u4f1a\u6709\u673a\u4f1a\u4e86\u3002");
                speak(session.player, "\u5492\u7075\u7ba1\u539f\u9053\u771f\uff1a\u5c5e\u4e8e\u5492\u7075\u7684\u65b0\u4e16\u754c\u7ec8\u5c06\u5230\u6765");
                // Spawned with 1000 health, armor 20, strength 38, weakness 8, resistance 4 and a
                // custom name.
                session.sugawara = spawnBoss(session, JujutsucraftsModEntities.CURSED_SPIRIT_SUGAWARA_MICHIZANE.get(), 1000, 20, 38, 8, 4, "\u7ba1\u539f\u9053\u771f\uff08\u91cd\u4f24\uff09");
                session.phase = 7;
            }
            case 7 -> {
                if (isAlive(session.sugawara)) return;
                speak(session.player, "\u7ba1\u539f\u9053\u771f\uff1a\u6211\u4f1a\u5728\u7075\u9b42\u901a\u9053\u91cc\u7b49\u7740\u4f60\u7684\u5230\u6765\u3002");
                session.phase = 8;
                // Starts the phase 8 countdown.
                session.ticks = 200;
            }
            case 8 -> {
                // The sound plays when the value after decrement is a multiple of 10. From 199
                // down to 0 that is 190, 180 … 10, 0, so 20 sounds play before phase 9 begins.
                if (session.ticks-- > 0) {
                    if (session.ticks % 10 == 0) {
                        // Plays at the player's position with volume 2 and pitch 0.2 in the
                        // HOSTILE source.
                        session.level.m_6263_(null, session.player.m_20185_(), session.player.m_20186_(), session.player.m_20189_(),
                                SoundEvents.f_11913_, SoundSource.HOSTILE, 2f, 0.2f);
                    }
                    return;
                }
                // phase is set before the spawn attempt. If spawnGojoBoss fails, gojoBoss stays
                // null and phase 9 keeps retrying it.
                session.phase = 9;
                spawnGojoBoss(session);
            }
            case 9 -> {
                // Retries the boss spawn on each tick until it succeeds; nothing else in this
                // phase runs without the boss.
                if (session.gojoBoss == null) { spawnGojoBoss(session); return; }
                // 生成后若干 tick 内重复穿戴装备
                if (session.gojoEquipRetries > 0) {
                    session.gojoEquipRetries--;
                    equipGojoEquipment(session.gojoBoss);
                }
                // spawnGojoBoss reset dialogueIndex from 7 (left over from the narration) to 0, so
                // all nine rows play. With DIALOGUE_INTERVAL 60 they come 61 ticks apart, the
                // first on the second tick of this phase.
                if (session.dialogueIndex < GOJO_DIALOGUE.length && session.lineTicks-- <= 0) {
                    speakDialogue(session, GOJO_DIALOGUE[session.dialogueIndex++]);
                    session.lineTicks = DIALOGUE_INTERVAL;
                }
                // ticks was set to 100 by spawnGojoBoss and only counts down while sukunaPerfect
                // is null, so Sukuna arrives on the 101st tick of this phase. If that spawn fails,
                // the counter stays at or below 0 and the spawn is retried every tick.
                if (session.sukunaPerfect == null && session.ticks-- <= 0) {
                    spawnFriendlySukuna(session);
                }
                // Reset to 200 after each use, so a random spirit appears every 201 ticks while
                // this phase runs.
                if (session.summonTicks-- <= 0) {
                    session.summonTicks = 200;
                    summonRandomSpirit(session);
                }
                // The death check comes after the dialogue, Sukuna and summon steps. On the tick
                // the boss is found dead, one of those may still fire before cleanup discards
                // every flagged mob.
                if (!isAlive(session.gojoBoss)) {
                    speak(session.player, "\u65c1\u767d\uff1a\u7b3c\u7f69\u4e16\u754c\u7684\u8bc5\u5492\u70df\u6d88\u4e91\u6563\uff0c\u4f60\uff0c\u6d3b\u4e86\u4e0b\u6765\u3002");
                    // The advancement is granted before cleanup, while the session's player
                    // reference is still in use.
                    grantHumanitySavior(session.player);
                    cleanup(session);
                }
            }
        }
    }

    /** 每 tick 推进咒灵方剧本阶段 */
    private static void processCursedSide(WarSession session) {
        switch (session.phase) {
            case 0 -> {
                // There are six CURSED_NARRATOR lines with the same 51-tick spacing as the human
                // side, printed in purple through cursedNarrate.
                if (session.lineTicks-- <= 0) {
                    if (session.dialogueIndex < CURSED_NARRATOR.length) {
                        cursedNarrate(session.player, CURSED_NARRATOR[session.dialogueIndex]);
                        session.dialogueIndex++;
                        session.lineTicks = 50;
                    } else {
                        session.phase = 1;
                        session.ticks = 200;
                    }
                }
            }
            // Both spawn through spawnCursedEnemy, so they join all and get the fixed-strength
            // flag and follow range 60. A failed spawn leaves the field null, which later checks
            // treat as dead.
            case 1 -> { // 米格尔与拉鲁登场
                if (session.ticks-- > 0) return;
                session.miguel = spawnCursedEnemy(session, JujutsucraftModEntities.MIGUEL_DANCER.get(), 1400, 30, 50, "\u7c73\u683c\u5c14 \u9ec4\u91d1\u65f6\u4ee3");
                session.larue = spawnCursedEnemy(session, JujutsucraftModEntities.LARUE.get(), 600, 20, 30, "\u62c9\u9c81 \u9ec4\u91d1\u65f6\u4ee3");
                speak(session.player, "\u7c73\u683c\u5c14\uff1a\u5492\u7075\uff1f\u771f\u662f\u7a00\u5947\uff0c\u4e0d\u8fc7\u4e0d\u80fd\u518d\u653e\u4efb\u4f60\u80e1\u6765\u4e86");
                session.phase = 2;
            }
            case 2 -> {
                if (isAlive(session.miguel)) {
                    // 血量低于 70% 时展开一次领域, 领域位置取米格尔当前坐标
                    if (!session.miguelDomainUsed && session.miguel.m_21223_() < session.miguel.m_21233_() * 0.7f) {
                        session.miguelDomainUsed = true;
                        // The three keys are written right before the procedure call, so they hold
                        // Miguel's coordinates at the moment of triggering.
                        session.miguel.getPersistentData().m_128347_("x_pos_doma", session.miguel.m_20185_());
                        session.miguel.getPersistentData().m_128347_("y_pos_doma", session.miguel.m_20186_());
                        session.miguel.getPersistentData().m_128347_("z_pos_doma", session.miguel.m_20189_());
                        MiguelOdurDomainSpawnProcedure.execute(session.level, session.miguel);
                    }
                    return;
                }
                // Larue is only checked once Miguel is dead, so the phase waits for both.
                if (isAlive(session.larue)) return;
                session.phase = 3;
                // The second wave follows 101 ticks after both are dead.
                session.ticks = 100;
            }
            case 3 -> { // 第二波
                if (session.ticks-- > 0) return;
                // Three named enemies spawn through spawnCursedEnemy with the health, armor and
                // strength shown; all three share one spawn point 6 blocks from the player.
                session.inumaki = spawnCursedEnemy(session, JujutsucraftModEntities.INUMAKI_TOGE.get(), 800, 30, 35, "\u72d7\u5377\u68d8 \u9ec4\u91d1\u65f6\u4ee3");
                session.kamo = spawnCursedEnemy(session, JujutsucraftModEntities.KAMO_NORITOSHI.get(), 800, 30, 35, "\u52a0\u8302\u5baa\u7eaa \u9ec4\u91d1\u65f6\u4ee3");
                session.nanami = spawnCursedEnemy(session, JujutsucraftModEntities.NANAMI_KENTO.get(), 1000, 35, 40, "\u4e03\u6d77\u5efa\u4eba \u9ec4\u91d1\u65f6\u4ee3");
                if (session.nanami != null) {
                    // Adds a JujutsucraftModMobEffects.DEEP_CONCENTRATION effect with amplifier 4
                    // and duration -1, the same duration every permanent effect in this class
                    // uses.
                    session.nanami.m_147215_(new MobEffectInstance(JujutsucraftModMobEffects.DEEP_CONCENTRATION.get(), -1, 4, false, false), null);
                }
                // Placed through spawnAt directly, so it keeps its default health and armor and
                // gets no name or fixed-strength flag. It is added to all and given follow range
                // 60 by hand, as spawnCursedEnemy would do.
                session.nishimiya = spawnAt(session, ModEntities.WIND_WITCH_NISHIMIYA.get(),
                        session.player.m_20185_(), session.player.m_20186_(), session.player.m_20189_() + 5);
                if (session.nishimiya != null) {
                    session.all.add(session.nishimiya);
                    setFollowRange(session.nishimiya, CURSED_SIDE_FOLLOW_RANGE);
                }
                speak(session.player, "\u5343\u98ce\u9b54\u5973\u897f\u5bab\u6843\uff1a\u8fd9\u5c31\u662f\u4f20\u8bf4\u4e2d\u7684\u5492\u7075\u5417\uff0c\u6211\u8fd8\u662f\u7b2c\u4e00\u6b21\u5728\u6559\u79d1\u4e66\u4ee5\u5916\u7684\u5730\u65b9\u770b\u89c1");
                speak(session.player, "\u4e03\u6d77\u5efa\u4eba \u9ec4\u91d1\u65f6\u4ee3\uff1a\u4e0d\u8981\u6389\u4ee5\u8f7b\u5fc3\uff0c\u8fd9\u5bb6\u4f19\u53ef\u4ee5\u628a\u90a3\u4e2a\u7c73\u683c\u5c14\u90fd\u6740\u6b7b\u4e86\u3002");
                session.phase = 4;
            }
            case 4 -> { // 第二波全灭后进入下一波
                // Checks the four stored fields rather than all. all also holds Miguel and Larue,
                // whose deaths phase 2 already required.
                if (isAlive(session.inumaki) || isAlive(session.kamo) || isAlive(session.nanami) || isAlive(session.nishimiya)) return;
                speak(session.player, "\uff1f\uff1f\uff1f\uff1a\u53ef\u6076\uff0c\u8fd8\u662f\u6765\u665a\u4e86\u4e00\u6b65\u5417\u3002");
                session.phase = 5;
                session.ticks = 100;
            }
            case 5 -> { // 第三波
                if (session.ticks-- > 0) return;
                // Only Kusakabe is stored in a field; the rest of this wave is reachable only
                // through all, which gates phase 6.
                session.kusakabe = spawnCursedEnemy(session, JujutsucraftModEntities.KUSAKABE_ATSUYA.get(), 1300, 40, 45, "\u65e5\u4e0b\u90e8\u7b03\u4e5f \u9ec4\u91d1\u65f6\u4ee3");
                spawnCursedEnemy(session, JujutsucraftModEntities.TODO_AOI.get(), 1300, 40, 45, "\u4e1c\u5802\u8475 \u9ec4\u91d1\u65f6\u4ee3");
                spawnCursedEnemy(session, JujutsucraftModEntities.ZENIN_RANTA.get(), 1000, 35, 38, "\u7985\u9662\u5170\u592a \u9ec4\u91d1\u65f6\u4ee3");
                spawnCursedEnemy(session, JujutsucraftModEntities.ZENIN_OGI.get(), 1000, 35, 38, "\u7985\u9662\u6247 \u9ec4\u91d1\u65f6\u4ee3");
                spawnCursedEnemy(session, JujutsucraftModEntities.ZENIN_JINICHI.get(), 1000, 35, 38, "\u7985\u9662\u751a\u4e00 \u9ec4\u91d1\u65f6\u4ee3");
                spawnCursedEnemy(session, JujutsucraftModEntities.ZENIN_CHOJURO.get(), 1000, 35, 38, "\u7985\u9662\u957f\u5bff\u90ce \u9ec4\u91d1\u65f6\u4ee3");
                spawnCursedEnemy(session, JujutsucraftModEntities.ZENIN_NAOYA.get(), 1200, 38, 40, "\u7985\u9662\u76f4\u54c9 \u9ec4\u91d1\u65f6\u4ee3");
                LivingEntity naobito = spawnCursedEnemy(session, JujutsucraftModEntities.ZENIN_NAOBITO.get(), 1300, 40, 45, "\u7985\u9662\u76f4\u6bd8\u4eba \u9ec4\u91d1\u65f6\u4ee3");
                if (naobito != null) {
                    // Replaces the main-hand item with the FESTER_LIFE_BLADE stack.
                    naobito.m_8061_(EquipmentSlot.MAINHAND, new ItemStack(JujutsucraftModItems.FESTER_LIFE_BLADE.get()));
                }
                LivingEntity toji = spawnAt(session, ModEntities.TEN_SHADOWS_TOJI.get(),
                        session.player.m_20185_(), session.player.m_20186_(), session.player.m_20189_() + 5);
                if (toji != null) {
                    session.all.add(toji);
                    setFollowRange(toji, CURSED_SIDE_FOLLOW_RANGE);
                }
                spawnCursedEnemy(session, JujutsucraftModEntities.ZENIN_MAKI_CULLING_GAME.get(), 1400, 40, 60, "\u7985\u9662\u771f\u5e0c \u9ec4\u91d1\u65f6\u4ee3");
                session.phase = 6;
            }
            case 6 -> { // 日下部死后对话, 全灭后进入下一波
                if (isAlive(session.kusakabe)) return;
                // The case reruns every tick until all is dead, so this flag keeps the line to a
                // single send.
                if (!session.kusakabeDialogueDone) {
                    session.kusakabeDialogueDone = true;
                    speak(session.player, "\u65e5\u4e0b\u90e8\u7b03\u4e5f\uff1a\u5176\u4ed6\u7279\u7ea7\u5df2\u7ecf\u5728\u8d76\u6765\u7684\u8def\u4e0a\u4e86");
                }
                // all now holds every cursed enemy since phase 1. The earlier ones were required
                // dead in phases 2 and 4, so this waits on the third wave and then empties the
                // list for the next.
                if (!allDead(session.all)) return;
                session.all.clear();
                session.phase = 7;
                session.ticks = 100; // 5 秒后下一波
            }
            case 7 -> { // 乙骨、九十九、龙登场
                if (session.ticks-- > 0) return;
                // Okkotsu and Yuki spawn with 1700 health and armor 45; their strengths differ (55
                // and 51).
                session.okkotsu = spawnCursedEnemy(session, JujutsucraftModEntities.OKKOTSU_YUTA_CULLING_GAME.get(), 1700, 45, 55, "\u4e59\u9aa8\u5fe7\u592a \u9ec4\u91d1\u65f6\u4ee3");
                session.yuki = spawnCursedEnemy(session, JujutsucraftModEntities.TSUKUMO_YUKI.get(), 1700, 45, 51, "\u4e5d\u5341\u4e5d\u7531\u57fa \u9ec4\u91d1\u65f6\u4ee3");
                LivingEntity ryu = spawnAt(session, ModEntities.STRONGEST_OUTPUT_RYU.get(),
                        session.player.m_20185_(), session.player.m_20186_(), session.player.m_20189_() + 5);
                if (ryu != null) {
                    session.all.add(ryu);
                    setFollowRange(ryu, CURSED_SIDE_FOLLOW_RANGE);
                }
                session.phase = 8;
            }
            case 8 -> { // 乙骨死后对话; 全灭后进入最终阶段
                if (isAlive(session.okkotsu)) {
                    // Runs on every tick while Okkotsu lives, so summons appearing at any point in
                    // the fight are caught.
                    adjustSummonedRikaHealth(session);
                    return;
                }
                // Sent once, after Okkotsu's death, even while Yuki and the other entries of all
                // are still fighting.
                if (!session.okkotsuDialogueDone) {
                    session.okkotsuDialogueDone = true;
                    speak(session.player, "\u4e59\u9aa8\u5fe7\u592a\uff1a\u5e0c\u671b\u8001\u5e08\u4ed6\u4eec\u7684\u8ba1\u5212\u80fd\u591f\u6210\u529f\uff0c\u4f60\u592a\u5371\u9669\u4e86\uff0c\u6211\u4eec\u65e9\u77e5\u9053\u4e0d\u662f\u4f60\u7684\u5bf9\u624b");
                    speak(session.player, "\u4e59\u9aa8\u5fe7\u592a\uff1a\u8001\u5e08\uff0c\u6211\u662f\u5426\u4e0d\u8d1f\u5631\u6258");
                }
                if (isAlive(session.yuki)) return;
                if (!allDead(session.all)) return;
                session.all.clear();
                session.phase = 9;
                // Yuji spawns 201 ticks after the gate passes.
                session.ticks = 200; // 10 秒后虎杖登场
            }
            case 9 -> { // 虎杖（五条之志）登场并穿戴装备
                if (session.ticks-- > 0) return;
                // Spawned with 2500 health, armor 50, strength 70 and a custom name.
                session.yuji = spawnCursedEnemy(session, ModEntities.YUJI_GOJO_WILL.get(), 2500, 50, 70, "\u864e\u6756\u60a0\u4ec1\uff08\u4e94\u6761\u4e4b\u5fd7\uff09");
                if (session.yuji != null) {
                    session.yuji.getPersistentData().m_128379_("rjjk_war_yuji_will", true);
                    // Five slots are filled with fresh stacks, overwriting whatever the entity
                    // spawned with.
                    session.yuji.m_8061_(EquipmentSlot.HEAD, new ItemStack(JujutsucraftModItems.CLOTHES_DECISIVE_BATTLE_HELMET.get()));
                    session.yuji.m_8061_(EquipmentSlot.CHEST, new ItemStack(JujutsucraftModItems.CLOTHES_DECISIVE_BATTLE_CHESTPLATE.get()));
                    session.yuji.m_8061_(EquipmentSlot.LEGS, new ItemStack(JujutsucraftModItems.CLOTHES_DECISIVE_BATTLE_LEGGINGS.get()));
                    session.yuji.m_8061_(EquipmentSlot.MAINHAND, new ItemStack(JujutsucraftModItems.ITADORI_ARM.get()));
                    session.yuji.m_8061_(EquipmentSlot.OFFHAND, new ItemStack(JujutsucraftModItems.ITADORI_ARM.get()));
                }
                speakColor(session.player, "\u864e\u6756\u60a0\u4ec1\uff1a\u5230\u6b64\u4e3a\u6b62\u4e86\uff0c\u5492\u7075\uff0c\u80cc\u8d1f\u7740\u4eba\u4eec\u7684\u610f\u5fd7\uff0c\u6211\u51b3\u4e0d\u80fd\u8f93\uff01", ChatFormatting.LIGHT_PURPLE);
                session.phase = 10;
            }
            case 10 -> { // 虎杖血量低于 20% 时施放一次虚式「茈」
                if (isAlive(session.yuji)) {
                    // With 2500 max health the trigger point is below 500. yujiPurpleUsed limits
                    // it to one cast.
                    if (!session.yujiPurpleUsed && session.yuji.m_21223_() < session.yuji.m_21233_() * 0.2f) {
                        session.yujiPurpleUsed = true;
                        // Executed at Yuji's current coordinates, with Yuji as the entity
                        // argument.
                        HollowPurpleProcedure.execute(session.level, session.yuji.m_20185_(), session.yuji.m_20186_(), session.yuji.m_20189_(), session.yuji);
                    }
                    return;
                }
                // 虎杖死亡: 授予成就 + 结尾旁白, 结束会话
                grantCursedWorldSavior(session.player);
                speak(session.player, "\u864e\u6756\u60a0\u4ec1\uff1a\u7ec8\u7a76\u8fd8\u662f.....");
                cursedNarrate(session.player, "\u65c1\u767d\uff1a\u4f60\u7834\u574f\u4e86\u8bc5\u5492\u7f1a\u6740\u7ed3\u754c\uff0c\u5e76\u4e14\u5f00\u59cb\u6709\u8ba1\u5212\u7684\u706d\u7edd\u4eba\u7c7b\uff0c\u8bc5\u5492\u518d\u6b21\u5174\u76db\u8d77\u6765");
                cursedNarrate(session.player, "\u65c1\u767d\uff1a\u7ed3\u754c\u7834\u574f\u65f6\u7684\u5de8\u5927\u5492\u529b\u7206\u53d1\uff0c\u673a\u7f18\u5de7\u5408\u4e0b\u51fa\u73b0\u4e86\u4e00\u4e2a\u7279\u6b8a\u901a\u9053\uff0c\u4f60\u8d70\u4e86\u8fdb\u53bb\u53d1\u73b0\u8fd9\u662f\u53e6\u4e00\u4e2a\u4e16\u754c");
                speak(session.player, "\u7ba1\u539f\u9053\u771f\uff1a\u4f60\u662f\u8c01\uff0c\u4ee4\u4eba\u7a92\u606f\u7684\u538b\u8feb\u611f");
                // The line is prefixed with the string of the player's m_7755_ component.
                speak(session.player, session.player.m_7755_().getString() + "\uff1a\u4f60\u60f3\u8981\u81ea\u7531\u5417\uff0c\u4e00\u4e2a\u5c5e\u4e8e\u5492\u7075\u4e16\u754c\u7684\uff0c\u771f\u6b63\u7684\u81ea\u7531\uff01");
                // Ends the session; the flagged enemies, wall and teams go with it.
                cleanup(session);
            }
        }
    }

    /** 咒灵方敌人生成: 标记 rjjk_story_fixed_strength, 计入会话以推进阶段并设跟随范围 */
    private static LivingEntity spawnCursedEnemy(WarSession session, EntityType<?> type, double hp, double armor,
                                                 int strength, String displayName) {
        // Passes 0 for weakness and resistance, so spawnBoss applies only the strength effect.
        LivingEntity e = spawnBoss(session, type, hp, armor, strength, 0, 0, displayName);
        if (e != null) {
            // Flags the entity with rjjk_story_fixed_strength, adds it to all so the phase gates
            // wait on it, and sets follow range 60.
            e.getPersistentData().m_128379_("rjjk_story_fixed_strength", true);
            session.all.add(e);
            setFollowRange(e, CURSED_SIDE_FOLLOW_RANGE);
        }
        return e;
    }

    /** 把乙骨的召唤物(OWNER_UUID 指向乙骨)的最大生命与血量固定为 1600 */
    private static void adjustSummonedRikaHealth(WarSession session) {
        // Okkotsu's field is null when his spawn failed; nothing is adjusted then.
        if (session.okkotsu == null) return;
        String ownerUuid = session.okkotsu.m_20148_().toString();
        // Scans every entity of the session level on each tick while Okkotsu is alive.
        for (Entity e : session.level.m_8583_()) {
            // Matches living entities whose OWNER_UUID string equals Okkotsu's UUID string;
            // entities failing m_6084_ are skipped.
            if (e instanceof LivingEntity le && e.m_6084_() && ownerUuid.equals(le.getPersistentData().m_128461_("OWNER_UUID"))) {
                AttributeInstance hpAttr = le.m_21051_(Attributes.f_22276_);
                // Acts only while m_22115_ differs from 1600. Once m_22100_ has set 1600, later
                // scans leave the summon alone, so its current health is not refilled every tick.
                if (hpAttr != null && hpAttr.m_22115_() != 1600) {
                    hpAttr.m_22100_(1600);
                    le.m_21153_(1600f);
                }
            }
        }
    }

    /** 授予 cursed_world_savior 成就 */
    private static void grantCursedWorldSavior(ServerPlayer player) {
        MinecraftServer server = player.m_20194_();
        if (server == null) return;
        // Looks the advancement up by id on the player's server. A missing server or advancement
        // grants nothing.
        Advancement adv = server.m_129889_().m_136041_(
                new ResourceLocation("realistic_jujutsu_kaisen", "cursed_world_savior"));
        if (adv != null) {
            // Awards the criterion named reward.
            player.m_8960_().m_135988_(adv, "reward");
        }
    }

    /** 紫色旁白 */
    private static void cursedNarrate(ServerPlayer player, String text) {
        player.m_213846_(Component.m_237113_(text).m_130940_(ChatFormatting.LIGHT_PURPLE));
    }

    /** 带指定颜色的聊天说话 */
    private static void speakColor(ServerPlayer player, String text, ChatFormatting color) {
        player.m_213846_(Component.m_237113_(text).m_130940_(color));
    }

    /** 在指定坐标生成实体, 标记为战争怪, 设阵营并加入战争队 */
    @SuppressWarnings("null")
    private static LivingEntity spawnAt(WarSession session, EntityType<?> type, double x, double y, double z) {
        // The entity is created but not yet in the world; it is placed at x, y, z with both angles
        // 0.
        Entity e = type.m_20615_(session.level);
        if (e == null) return null;
        e.m_7678_(x, y, z, 0, 0);
        // A non-living result is never added to the world and the method returns null, which every
        // caller treats as a failed spawn.
        if (e instanceof LivingEntity living) {
            // Every Mob gets m_21557_(false) before it enters the world.
            if (living instanceof net.minecraft.world.entity.Mob mob) mob.m_21557_(false);
            living.getPersistentData().m_128379_(WAR_MOB_KEY, true);
            // The side decides the friend_num, so human-side and cursed-side spawns can be told
            // apart by isOpposingWarFaction.
            living.getPersistentData().m_128347_("friend_num", session.cursedSide
                    ? CURSED_SIDE_FACTION_FRIEND_NUM : WAR_FACTION_FRIEND_NUM);
            // Joins the war team before m_7967_ adds the entity to the level.
            addToWarTeam(session, living);
            session.level.m_7967_(living);
            return living;
        }
        return null;
    }

    /** 把战争实体加入玩家专属计分板队(若队已不存在则跳过) */
    private static void addToWarTeam(WarSession session, LivingEntity living) {
        // teamName is null after removeWarTeam, so spawns after that point skip the join.
        if (session.teamName == null) return;
        PlayerTeam team = session.level.m_6188_().m_83489_(session.teamName);
        if (team != null) {
            // m_83355_(false) is set again on each join, not only when the team is created.
            team.m_83355_(false);
            session.level.m_6188_().m_6546_(living.m_6302_(), team);
        }
    }

    /** 在玩家周围随机散开 count 个实体加入本波; maxPower > minPower 时附加 minPower~maxPower 级力量 */
    private static void spawnMany(WarSession session, EntityType<?> type, int count, int minPower, int maxPower) {
        // Places each mob on a circle around the player. The angle is one draw times 2π and the
        // distance is 4 plus 10 times another draw: draws of 0.25 and 0.5 give angle π/2 and
        // distance 9, so the mob lands 9 blocks toward +z at the player's height.
        for (int i = 0; i < count; i++) {
            double angle = session.level.f_46441_.m_188500_() * Math.PI * 2;
            double dist = 4 + session.level.f_46441_.m_188500_() * 10;
            LivingEntity e = spawnAt(session, type, session.player.m_20185_() + Math.cos(angle) * dist,
                    session.player.m_20186_(),
                    session.player.m_20189_() + Math.sin(angle) * dist);
            if (e != null) {
                // Equal bounds skip the effect. With bounds 5 and 15 the draw is m_188503_(11); a
                // draw of 3 gives amp 8 and an effect amplifier of 7.
                if (maxPower > minPower) {
                    int amp = minPower + session.level.f_46441_.m_188503_(maxPower - minPower + 1);
                    e.m_147215_(new MobEffectInstance(MobEffects.f_19600_, -1, amp - 1, false, false), null);
                }
                // Only spawned entities enter wave; failures leave nothing behind, which lets
                // phase 2's all-dead check pass on an empty list.
                session.wave.add(e);
            }
        }
    }

    /** 第三波: 多种咒灵共 38 只, 全部计入 all, 全体死亡才进下一阶段 */
    private static void spawnNamed(WarSession session) {
        // Adds 5 + 5 + 5 + 4 + 10 + 5 + 4 = 38 spawns through addMany, without power effects and
        // into all rather than wave.
        addMany(session, JujutsucraftModEntities.CURSED_SPIRIT_GRADE_015.get(), 5);
        addMany(session, JujutsucraftModEntities.CURSED_SPIRIT_GRADE_06.get(), 5);
        addMany(session, JujutsucraftModEntities.CURSED_SPIRIT_GRADE_014.get(), 5);
        addMany(session, JujutsucraftModEntities.CURSED_SPIRIT_GRADE_010.get(), 4);
        addMany(session, JujutsucraftModEntities.CURSED_SPIRIT_GRADE_011.get(), 10);
        addMany(session, JujutsucraftModEntities.CURSED_SPIRIT_GRADE_07.get(), 5);
        addMany(session, JujutsucraftModEntities.CURSED_SPIRIT_GRADE_09.get(), 4);
    }

    /**
     * Same circle placement as spawnMany, with distance 4 plus 8 times the draw and no effects;
     * results go into all.
     */
    private static void addMany(WarSession session, EntityType<?> type, int count) {
        for (int i = 0; i < count; i++) {
            double angle = session.level.f_46441_.m_188500_() * Math.PI * 2;
            double dist = 4 + session.level.f_46441_.m_188500_() * 8;
            LivingEntity e = spawnAt(session, type, session.player.m_20185_() + Math.cos(angle) * dist,
                    session.player.m_20186_(),
                    session.player.m_20189_() + Math.sin(angle) * dist);
            if (e != null) session.all.add(e);
        }
    }

    /**
     * 在玩家旁生成一个 boss 并直接设定生命/护甲/效果/名称, 返回实体(生成失败返回 null)。
     */
    @SuppressWarnings("null")
    private static LivingEntity spawnBoss(WarSession session, EntityType<?> type, double hp, double armor,
                                          int strength, int weakness, int resistance, String displayName) {
        // Spawns 6 blocks toward +z from the player at the same height. The entity is already in
        // the world when the attributes below change.
        LivingEntity e = spawnAt(session, type, session.player.m_20185_(),
                session.player.m_20186_(), session.player.m_20189_() + 6);
        if (e == null) return null;
        // Sets max health first, then current health to the same value, so hp 1500 gives a full
        // 1500 bar. Without the attribute, only current health is set.
        AttributeInstance hpAttr = e.m_21051_(Attributes.f_22276_);
        if (hpAttr != null) hpAttr.m_22100_(hp);
        e.m_21153_((float) hp);
        // 记录设定的最大生命
        e.getPersistentData().m_128347_("rjjk_spec_max_health", hp);
        AttributeInstance armorAttr = e.m_21051_(Attributes.f_22284_);
        if (armorAttr != null) armorAttr.m_22100_(armor);
        // Each level parameter N above 0 becomes amplifier N - 1 with duration -1, so strength 40
        // gives amplifier 39. A value of 0 skips that effect.
        if (strength > 0) e.m_147215_(new MobEffectInstance(MobEffects.f_19600_, -1, strength - 1, false, false), null);
        if (weakness > 0) e.m_147215_(new MobEffectInstance(MobEffects.f_19613_, -1, weakness - 1, false, false), null);
        if (resistance > 0) e.m_147215_(new MobEffectInstance(MobEffects.f_19606_, -1, resistance - 1, false, false), null);
        if (displayName != null) e.m_6593_(Component.m_237113_(displayName));
        return e;
    }

    /** 给战争 boss 打上 rjjk_war_restricted_boss 标记 */
    private static void markWarRestricted(LivingEntity e) {
        if (e != null) e.getPersistentData().m_128379_("rjjk_war_restricted_boss", true);
    }

    /** 生成 Merger 咒灵, 打上 MERGER_KEY 并记入会话 */
    private static void spawnMerger(WarSession session) {
        // Spawned with 5000 health, armor 50, strength 75 and resistance 4, plus an f_19603_
        // effect at amplifier 5.
        LivingEntity e = spawnBoss(session, JujutsucraftsModEntities.MERGER_CURSED_SPIRIT.get(),
                5000, 50, 75, 0, 4, null);
        if (e == null) return;
        e.m_147215_(new MobEffectInstance(MobEffects.f_19603_, -1, 5, false, false), null);
        // onLivingDamage reads this flag for both the victim and the attacker.
        e.getPersistentData().m_128379_(MERGER_KEY, true);
        session.merger = e;
    }

    /** 生成五条悟（咒灵化）boss: 穿戴装备, 移除结界, 设置友方阵营, 开始对话与召唤计时 */
    private static void spawnGojoBoss(WarSession session) {
        // Spawned with 3500 health, armor 45, strength 70, resistance 4 and a custom name.
        LivingEntity e = spawnBoss(session, ModEntities.GOJO_CURSED_SPIRIT.get(),
                3500, 45, 70, 0, 4, "\u4e94\u6761\u609f\uff08\u5492\u7075\u5316\uff09");
        // Returning here leaves gojoBoss null, which is how phase 9 knows to retry.
        if (e == null) return;
        e.getPersistentData().m_128379_(GOJO_KEY, true);
        setFollowRange(e, CURSED_SIDE_FOLLOW_RANGE);
        equipGojoEquipment(e);
        session.gojoEquipRetries = 20;
        session.gojoBoss = e;
        // The wall comes down when the boss appears. With anchor then null, clearDroppedItems and
        // containWarMobs do nothing for the rest of the session.
        removeBarrier(session);
        // The player switches to a per-player ally friend_num at this point, which also enables
        // isFriendlyWarMobTargetingPlayerShikigami for this session.
        setupFriendlyFaction(session);
        // Resets the shared counters phase 9 uses: dialogue from row 0, first line on the second
        // tick, Sukuna after 100 ticks, first summon after 200.
        session.dialogueIndex = 0;
        session.lineTicks = 1;
        session.ticks = 100; // 5 秒后友方宿傩登场
        session.summonTicks = 200; // 10 秒后首次召唤
    }

    /** 把玩家 friend_num 改为按 UUID 算出的友方阵营值(保存原值以便恢复), 并加入友方计分板队 */
    private static void setupFriendlyFaction(WarSession session) {
        // The original friend_num is read before it is overwritten, so restoreFriendlyFaction can
        // write it back.
        session.friendNum = warFriendNum(session.player);
        session.originalPlayerFriendNum = session.player.getPersistentData().m_128459_("friend_num");
        session.player.getPersistentData().m_128347_("friend_num", session.friendNum);
        session.allyTeamName = "rjjk_war_ally_" + session.player.m_20148_().toString().substring(0, 8);
        ServerScoreboard sb = session.level.m_6188_();
        // Creates a second team under the rjjk_war_ally_ name and puts the player in it.
        PlayerTeam team = sb.m_83492_(session.allyTeamName);
        team.m_83355_(false);
        sb.m_6546_(session.player.m_6302_(), team);
    }

    /** 按玩家 UUID 算出 1~100000000 的阵营值 */
    private static double warFriendNum(ServerPlayer player) {
        // XORs the two halves of the UUID, takes the remainder by 100000000, its absolute value
        // and adds 1, giving 1 to 100000000. For example, h = -150000000 gives remainder
        // -50000000, absolute 50000000, result 50000001. Different players can get the same value.
        long h = player.m_20148_().getMostSignificantBits()
                ^ player.m_20148_().getLeastSignificantBits();
        return Math.abs(h % 100000000L) + 1.0;
    }

    /** 在玩家旁生成与玩家同阵营的友方宿傩 */
    private static void spawnFriendlySukuna(WarSession session) {
        // Created directly rather than through spawnAt, so it carries the player's ally friend_num
        // instead of a side constant and joins the ally team instead of the war team.
        Entity e = JujutsucraftModEntities.SUKUNA_PERFECT.get().m_20615_(session.level);
        // If creation fails or the result is not living, sukunaPerfect stays null and phase 9
        // tries again next tick.
        if (e == null || !(e instanceof LivingEntity living)) return;
        // Placed 3 blocks toward +z from the player, closer than the 5 or 6 blocks used for
        // enemies.
        living.m_7678_(session.player.m_20185_(), session.player.m_20186_(),
                session.player.m_20189_() + 3, 0, 0);
        if (living instanceof net.minecraft.world.entity.Mob mob) mob.m_21557_(false);
        // Still gets the war flag, so containment and cleanup handle it like any other war mob.
        living.getPersistentData().m_128379_(WAR_MOB_KEY, true);
        living.getPersistentData().m_128379_(SUKUNA_PERFECT_KEY, true);
        living.getPersistentData().m_128347_("friend_num", session.friendNum);
        addAllyToWarTeam(session, living);
        setFollowRange(living, CURSED_SIDE_FOLLOW_RANGE);
        session.level.m_7967_(living);
        // The field is set last; a non-null value stops phase 9 from spawning another Sukuna.
        session.sukunaPerfect = living;
    }

    /** 把友方实体加入友方计分板队; 队不存在时跳过 */
    private static void addAllyToWarTeam(WarSession session, LivingEntity e) {
        // allyTeamName is null until setupFriendlyFaction and again after restoreFriendlyFaction,
        // so ally joins outside that window are skipped.
        if (session.allyTeamName == null) return;
        PlayerTeam team = session.level.m_6188_().m_83489_(session.allyTeamName);
        if (team != null) {
            team.m_83355_(false);
            session.level.m_6188_().m_6546_(e.m_6302_(), team);
        }
    }

    /** 移除 setupFriendlyFaction 设置的友方阵营, 恢复玩家原 friend_num + 删除友方队 */
    private static void restoreFriendlyFaction(WarSession session) {
        // Clears the name after removing the team, so a second call does nothing.
        if (session.allyTeamName != null) {
            ServerScoreboard sb = session.level.m_6188_();
            PlayerTeam team = sb.m_83489_(session.allyTeamName);
            if (team != null) sb.m_83475_(team);
            session.allyTeamName = null;
        }
        // friendNum is non-zero only after setupFriendlyFaction, because warFriendNum never
        // returns 0. Players who never reached the Gojo stage keep their friend_num untouched.
        // Resetting to 0 makes a repeat call a no-op.
        if (session.friendNum != 0) {
            session.player.getPersistentData().m_128347_("friend_num", session.originalPlayerFriendNum);
            session.friendNum = 0;
        }
    }

    private static void setFollowRange(LivingEntity e, double range) {
        // An entity without the f_22277_ attribute is left unchanged.
        AttributeInstance attr = e.m_21051_(Attributes.f_22277_);
        if (attr != null) attr.m_22100_(range);
    }

    /** 给五条悟（咒灵化）穿戴全套装备(头盔+胸甲+护腿+靴子+双手武器) */
    private static void equipGojoEquipment(LivingEntity e) {
        // Each call writes fresh stacks into all six slots, which phase 9 relies on when it
        // re-equips the boss for 20 ticks.
        e.m_8061_(EquipmentSlot.HEAD, new ItemStack(JujutsucraftModItems.CLOTHES_ANGEL_HELMET.get()));
        e.m_8061_(EquipmentSlot.CHEST, new ItemStack(JujutsucraftsModItems.WINGKING_CHOSO_CHESTPLATE.get()));
        e.m_8061_(EquipmentSlot.LEGS, new ItemStack(JujutsucraftModItems.CLOTHES_ZENIN_LEGGINGS.get()));
        e.m_8061_(EquipmentSlot.FEET, new ItemStack(JujutsucraftModItems.CLOTHES_ZENIN_BOOTS.get()));
        e.m_8061_(EquipmentSlot.MAINHAND, new ItemStack(JujutsucraftsModItems.HEAVEN_POINT_BLADE_EXTENDED.get()));
        e.m_8061_(EquipmentSlot.OFFHAND, new ItemStack(JujutsucraftsModItems.GODS_CLOUD_SWORD.get()));
    }

    /** 五条悟战对话: 第 0 段 "P" = 紫色显示, 其余 = 普通文本 */
    private static void speakDialogue(WarSession session, String[] line) {
        // Each row holds a marker in slot 0 and text in slot 1. "P" is sent in purple; any other
        // marker goes through speak without a colour.
        if ("P".equals(line[0])) {
            session.player.m_213846_(Component.m_237113_(line[1]).m_130940_(ChatFormatting.LIGHT_PURPLE));
        } else {
            speak(session.player, line[1]);
        }
    }

    /** 授予 humanity_savior 成就 */
    private static void grantHumanitySavior(ServerPlayer player) {
        MinecraftServer server = player.m_20194_();
        if (server == null) return;
        Advancement adv = server.m_129889_().m_136041_(
                new ResourceLocation("realistic_jujutsu_kaisen", "humanity_savior"));
        if (adv != null) {
            player.m_8960_().m_135988_(adv, "reward");
        }
    }

    /** 在玩家旁随机生成一只咒灵: 1000 生命 + 40 级力量, 计入 all */
    @SuppressWarnings("null")
    private static void summonRandomSpirit(WarSession session) {
        // Picks one of the six SPIRIT_TYPES entries with a single m_188503_ draw bounded by the
        // array length.
        EntityType<?> type = SPIRIT_TYPES[session.level.f_46441_.m_188503_(SPIRIT_TYPES.length)].get();
        LivingEntity e = spawnAt(session, type, session.player.m_20185_(),
                session.player.m_20186_(), session.player.m_20189_() + 5);
        if (e != null) {
            AttributeInstance hpAttr = e.m_21051_(Attributes.f_22276_);
            // Sets max and current health to 1000 and a strength effect at amplifier 39. The
            // spirit is added to all and carries the war flag from spawnAt.
            if (hpAttr != null) hpAttr.m_22100_(1000);
            e.m_21153_(1000f);
            e.m_147215_(new MobEffectInstance(MobEffects.f_19600_, -1, 39, false, false), null);
            session.all.add(e);
        }
    }

    /**
     * Null entries are skipped, and an empty list counts as all dead, so a gate over a list whose
     * spawns all failed passes at once.
     */
    private static boolean allDead(List<LivingEntity> list) {
        for (LivingEntity e : list) {
            if (e != null && e.m_6084_()) return false;
        }
        return true;
    }

    private static boolean isAlive(LivingEntity e) {
        return e != null && e.m_6084_();
    }

    /** 金色旁白 */
    private static void narrate(ServerPlayer player, String text) {
        player.m_213846_(Component.m_237113_(text).m_130940_(ChatFormatting.GOLD));
    }

    /** 普通聊天说话 */
    private static void speak(ServerPlayer player, String text) {
        player.m_213846_(Component.m_237113_(text));
    }

    /** 向玩家发送剧情标题 */
    private static void sendTitle(ServerPlayer player, String title, int ticks) {
        // Sends a StoryTitlePacket through NetworkHandler.CHANNEL to this player only, with the
        // title and its tick count.
        NetworkHandler.CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), new StoryTitlePacket(title, ticks));
    }

    // ===== 事件监听 =====

    /** 每 tick 推进剧本并清理结界内掉落物, 每秒把越界的战争怪拉回结界; 出错时清理会话 */
    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        // Handles only the END phase, so the session advances once per player tick.
        if (event.phase != TickEvent.Phase.END) return;
        if (!(event.player instanceof ServerPlayer player)) return;
        // Sessions are only created where f_46443_ is clear, so players in other levels are
        // ignored here.
        if (player.m_9236_().f_46443_) return;
        WarSession session = SESSIONS.get(player.m_20148_());
        if (session == null) return;
        try {
            if (session.cursedSide) {
                processCursedSide(session);
            } else {
                process(session);
            }
            // Runs after the phase step. If that step ended the session, anchor is already null
            // and this returns at once.
            clearDroppedItems(session);
            // 每秒一次: 把越界的战争怪拉回结界
            if (player.f_19797_ % 20 == 0) {
                containWarMobs(session);
            }
        } catch (Exception ex) {
            RealisticJujutsuKaisen.LOGGER.error("\u7edd\u671b\u6218\u4e89\u63a8\u8fdb\u51fa\u9519, \u6e05\u7406\u4f1a\u8bdd", ex);
            cleanup(session);
        }
    }

    /**
     * Merger 咒灵受伤时 20% 概率免疫该次伤害, 否则伤害 ×0.7;
     * Merger 造成的伤害 ×1.2。
     */
    @SubscribeEvent
    public static void onLivingDamage(LivingDamageEvent event) {
        // The check runs on every damage event, on both the victim's flag and the attacker's flag.
        if (event.getEntity().m_9236_().f_46443_) return;
        if (event.getEntity().getPersistentData().m_128471_(MERGER_KEY)) {
            // One random float below 0.2 cancels the hit outright. Otherwise the hit is scaled, so
            // 100 damage becomes 70.
            if (event.getEntity().m_217043_().m_188501_() < 0.2f) {
                event.setCanceled(true);
                return;
            }
            event.setAmount(event.getAmount() * 0.7f);
        }
        // Merger 造成的伤害加强
        if (event.getSource().m_7639_() != null && event.getSource().m_7639_().getPersistentData().m_128471_(MERGER_KEY)) {
            event.setAmount(event.getAmount() * 1.2f);
        }
    }

    /** 会话进行中玩家下线/死亡/重生时直接清理 */
    @SubscribeEvent
    public static void onPlayerLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        // Removes the entry and passes it to cleanup. A player without a session yields null,
        // which cleanup ignores.
        if (event.getEntity() instanceof ServerPlayer player) cleanup(SESSIONS.remove(player.m_20148_()));
    }

    @SubscribeEvent
    public static void onPlayerDeath(LivingDeathEvent event) {
        // LivingDeathEvent fires for every living entity; only ServerPlayer deaths end a session.
        if (event.getEntity() instanceof ServerPlayer player) cleanup(SESSIONS.remove(player.m_20148_()));
    }

    @SubscribeEvent
    public static void onPlayerClone(PlayerEvent.Clone event) {
        // A clone event also ends the session, the same way as logout and death.
        if (event.getEntity() instanceof ServerPlayer player) cleanup(SESSIONS.remove(player.m_20148_()));
    }

    /** 清理会话: 移除结界、战争怪、专属计分板队, 恢复友方阵营 */
    private static void cleanup(WarSession session) {
        // Listener paths pass the result of SESSIONS.remove, which is null for players without a
        // session.
        if (session == null) return;
        // The entry is removed first, so the next player tick finds no session even if a later
        // step throws.
        SESSIONS.remove(session.player.m_20148_());
        removeBarrier(session);
        discardWarMobs(session);
        removeWarTeam(session);
        restoreFriendlyFaction(session);
        // Clears the Merger flag from the stored entity so the damage modifiers stop applying to
        // it.
        if (session.merger != null) {
            session.merger.getPersistentData().m_128473_(MERGER_KEY);
        }
    }

    /** 删除战争会话计分板队 */
    private static void removeWarTeam(WarSession session) {
        // Clears the name after removing the team, so addToWarTeam skips later joins and a repeat
        // call does nothing.
        if (session.teamName != null) {
            ServerScoreboard sb = session.level.m_6188_();
            PlayerTeam team = sb.m_83489_(session.teamName);
            if (team != null) sb.m_83475_(team);
            session.teamName = null;
        }
    }

    private static void discardWarMobs(WarSession session) {
        // Selection goes by the persistent flag, so entities held in no session field, such as
        // unnamed third-wave enemies or summoned spirits, are still removed.
        for (Entity e : session.level.m_8583_()) {
            if (e != null && e.getPersistentData().m_128471_(WAR_MOB_KEY)) {
                e.m_146870_(); // 清理战争怪, 避免在原世界游荡
            }
        }
    }

    // ===== 结界墙 =====

    /** 在锚点周围建方形结界墙, 只替换空气 */
    private static void buildBarrier(WarSession session) {
        // Without an anchor no wall is built and borderSet stays false.
        if (session.anchor == null) return;
        for (BlockPos pos : barrierRing(session.anchor)) {
            // Only air positions are replaced, with update flag 2. removeBarrier clears only this
            // block type, so terrain standing on the ring survives both steps.
            if (session.level.m_8055_(pos).m_60795_()) {
                session.level.m_7731_(pos, Blocks.f_50375_.m_49966_(), 2);
            }
        }
        // Marks the wall as built, which is what removeBarrier checks before touching any block.
        session.borderSet = true;
    }

    /** 移除本会话建的结界墙: 仅把仍是结界方块的位置还原为空气; 无论是否建过都清掉锚点 */
    private static void removeBarrier(WarSession session) {
        // Reverts only positions that still hold Blocks.f_50375_, setting them to Blocks.f_50016_
        // with flag 2.
        if (session.borderSet && session.anchor != null) {
            for (BlockPos pos : barrierRing(session.anchor)) {
                if (session.level.m_8055_(pos).m_60713_(Blocks.f_50375_)) {
                    session.level.m_7731_(pos, Blocks.f_50016_.m_49966_(), 2);
                }
            }
            session.borderSet = false;
            session.anchor = null;
            return;
        }
        // The anchor is cleared even when no wall was built, which stops containment and item
        // clearing either way.
        session.anchor = null;
    }

    /** 半径 BARRIER_RADIUS 的方形墙位置, 从锚点下 BARRIER_BELOW 到上 BARRIER_ABOVE */
    private static List<BlockPos> barrierRing(BlockPos anchor) {
        // Each layer adds 4 × (2r + 1) = 284 positions, with the four corners listed twice. Layers
        // run from 10 below to 60 above the anchor: 71 layers and 20164 entries. Duplicates are
        // harmless because the second visit no longer sees air when building or the wall block
        // when removing.
        List<BlockPos> out = new ArrayList<>();
        int r = BARRIER_RADIUS;
        int yFrom = anchor.m_123342_() - BARRIER_BELOW;
        int yTo = anchor.m_123342_() + BARRIER_ABOVE;
        for (int y = yFrom; y <= yTo; y++) {
            for (int i = -r; i <= r; i++) {
                out.add(new BlockPos(anchor.m_123341_() + r, y, anchor.m_123343_() + i));
                out.add(new BlockPos(anchor.m_123341_() - r, y, anchor.m_123343_() + i));
                out.add(new BlockPos(anchor.m_123341_() + i, y, anchor.m_123343_() + r));
                out.add(new BlockPos(anchor.m_123341_() + i, y, anchor.m_123343_() - r));
            }
        }
        return out;
    }

    /**
     * 把水平方向越出结界的存活战争怪拉回结界内最近的位置(高度限制在结界上下范围内)。
     */
    private static void containWarMobs(WarSession session) {
        // anchor becomes null when the Gojo boss removes the wall, so mobs are no longer pulled
        // back from then on.
        if (session.anchor == null) return;
        int r = BARRIER_RADIUS;
        int m = r - BARRIER_SPAWN_MARGIN; // 距结界边缘的缩进
        for (Entity e : session.level.m_8583_()) {
            // Only living entities that pass m_6084_ and carry the war flag are moved; other
            // entities in the level are ignored.
            if (!(e instanceof LivingEntity le) || !e.m_6084_()) continue;
            if (!e.getPersistentData().m_128471_(WAR_MOB_KEY)) continue;
            double dx = le.m_20185_() - session.anchor.m_123341_();
            double dz = le.m_20189_() - session.anchor.m_123343_();
            // The square test matches the wall lines: with anchor x 100, a mob at x 134 or 135
            // stays where it is.
            if (Math.abs(dx) <= r && Math.abs(dz) <= r) continue; // 结界内不管
            // Clamps each axis to the inner square. With anchor x 100, a mob at x 140 moves to x
            // 133, while an axis already inside keeps its value. Height is clamped to between 10
            // below and 60 above the anchor, but only the x/z test decides whether a mob moves.
            double tx = Math.max(session.anchor.m_123341_() - m, Math.min(session.anchor.m_123341_() + m, le.m_20185_()));
            double tz = Math.max(session.anchor.m_123343_() - m, Math.min(session.anchor.m_123343_() + m, le.m_20189_()));
            double ty = Math.max(session.anchor.m_123342_() - BARRIER_BELOW,
                    Math.min(session.anchor.m_123342_() + BARRIER_ABOVE, le.m_20186_()));
            // Moves the mob with m_6021_ to the clamped point.
            le.m_6021_(tx, ty, tz);
        }
    }

    /** 清除结界范围内的掉落物/经验球, 避免堆积 */
    private static void clearDroppedItems(WarSession session) {
        // Without an anchor, drops are left alone.
        if (session.anchor == null) return;
        int r = BARRIER_RADIUS;
        // The box starts from the anchor block and is inflated: x and z run from 35 below to 36
        // above the anchor, and y from 60 below to 61 above. It therefore reaches further down
        // than the wall does.
        AABB box = new AABB(session.anchor).m_82377_(r, BARRIER_ABOVE, r);
        // Every item entity and experience orb in the box is discarded on each tick of the
        // session.
        for (ItemEntity item : session.level.m_45976_(ItemEntity.class, box)) {
            item.m_146870_();
        }
        for (ExperienceOrb orb : session.level.m_45976_(ExperienceOrb.class, box)) {
            orb.m_146870_();
        }
    }

    /** 单个玩家的战争会话状态 */
    private static final class WarSession {
        final ServerPlayer player;
        final ServerLevel level;
        boolean cursedSide; // 咒灵方
        /**
         * The same phase numbers mean different steps depending on cursedSide.
         */
        int phase = 0;
        /**
         * Several phases reuse ticks for their countdowns; phase 9 of the human side uses it for
         * the Sukuna delay.
         */
        int ticks = 0;
        /**
         * Indexes the opening narration, then is reset to 0 for the Gojo dialogue.
         */
        int dialogueIndex = 0;
        /**
         * Countdown between dialogue lines, shared by both narrations and the Gojo dialogue.
         */
        int lineTicks = 0;
        /**
         * Countdown to the next random spirit in phase 9 of the human side.
         */
        int summonTicks = 0;
        /**
         * Number of ticks left on which the Gojo boss is re-equipped.
         */
        int gojoEquipRetries = 0;

        /**
         * Entities whose deaths gate phases without a timeout; cleared each time such a gate
         * passes.
         */
        final List<LivingEntity> all = new ArrayList<>();
        /**
         * The human side's first two waves, gated by a timer or by all of them dying, whichever
         * comes first.
         */
        final List<LivingEntity> wave = new ArrayList<>();

        /**
         * Boss fields are checked with isAlive, so a failed spawn leaves null and counts as dead.
         */
        LivingEntity plagueGod;
        LivingEntity hanami;
        LivingEntity dagon;
        LivingEntity sugawara;
        LivingEntity merger; // Merger 咒灵
        LivingEntity gojoBoss; // 五条悟（咒灵化）
        LivingEntity sukunaPerfect; // 友方宿傩

        LivingEntity miguel; // 咒灵方敌人
        LivingEntity larue;
        /**
         * Each used flag keeps a one-time effect (domain, dialogue, purple cast) from firing again
         * on later ticks.
         */
        boolean miguelDomainUsed;
        LivingEntity inumaki;
        LivingEntity kamo;
        LivingEntity nanami;
        LivingEntity nishimiya;
        LivingEntity kusakabe;
        boolean kusakabeDialogueDone;
        LivingEntity okkotsu;
        LivingEntity yuki;
        boolean okkotsuDialogueDone;
        LivingEntity yuji;
        boolean yujiPurpleUsed;

        double friendNum; // 友方阵营值, 0 表示未设置
        double originalPlayerFriendNum; // 玩家原 friend_num, 清理时恢复
        String allyTeamName; // 友方队名, cleanup 时删除

        BlockPos anchor; // 战争起始位置, 结界围绕此点
        /**
         * True from buildBarrier until removeBarrier reverts the wall blocks.
         */
        boolean borderSet; // 是否已建结界墙
        /**
         * Null after removeWarTeam, which stops addToWarTeam from joining new mobs.
         */
        String teamName;

        WarSession(ServerPlayer player, ServerLevel level) {
            this.player = player;
            this.level = level;
        }
    }
}
