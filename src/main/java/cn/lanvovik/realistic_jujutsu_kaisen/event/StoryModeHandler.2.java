package cn.lanvovik.realistic_jujutsu_kaisen.event;

import cn.lanvovik.realistic_jujutsu_kaisen.network.ChapterListPacket;
import cn.lanvovik.realistic_jujutsu_kaisen.network.NetworkHandler;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import net.mcreator.jujutsucraft.init.JujutsucraftModEntities;
import net.minecraft.network.chat.Component;
import net.minecraft.server.ServerScoreboard;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.scores.PlayerTeam;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.network.PacketDistributor;

@Mod.EventBusSubscriber(modid = "realistic_jujutsu_kaisen")
public class StoryModeHandler
{
    /**
     * Sessions are keyed by player UUID and may be read from more than one thread, so a concurrent
     * map is used; each start method puts its session here before any world changes so that a
     * failure can still find and roll back the session.
     */
    private static final Map<UUID, StorySession> SESSIONS = new ConcurrentHashMap<>();

    /** 章节列表条目：发送给客户端的章节信息。 */
    public static class ChapterInfo {
        public final int id;
        public final String title;
        public final boolean locked;

        public ChapterInfo(int id, String title, boolean locked) {
            this.id = id;
            this.title = title;
            this.locked = locked;
        }
    }

    // ==================== 开始剧情 ====================

    /**
     * 按章节ID开始对应剧情；前置章节未完成时提示章节已锁定。
     */
    public static void startChapter(ServerPlayer player, int chapterId) {
        // Story logic runs only on the server side; on a client-side level the call does nothing.
        if (player.m_9236_().f_46443_) return;
        if (isStoryActive(player)) {
            player.m_5661_(Component.m_237115_("message.rjjk.story_already_active"), true); // 忙碌中
            return;
        }
        // Each chapter needs the one before it to be finished. Chapters 9 and 10 are two branches
        // that both need only chapter 8. An unknown id does nothing and sends no message.
        switch (chapterId) {
            case 1 -> startPrologue(player);
            case 2 -> {
                // A locked chapter gets an action-bar message and starts nothing.
                if (!isPrologueDone(player)) { player.m_5661_(Component.m_237115_("message.rjjk.story_chapter_locked"), true); return; }
                startFetalCurse(player);
            }
            case 3 -> {
                if (!isChapter2Done(player)) { player.m_5661_(Component.m_237115_("message.rjjk.story_chapter_locked"), true); return; }
                startFish(player);
            }
            case 4 -> {
                if (!isChapter3Done(player)) { player.m_5661_(Component.m_237115_("message.rjjk.story_chapter_locked"), true); return; }
                startKyoto(player);
            }
            case 5 -> {
                if (!isChapter4Done(player)) { player.m_5661_(Component.m_237115_("message.rjjk.story_chapter_locked"), true); return; }
                startBridge(player);
            }
            case 6 -> {
                if (!isChapter5Done(player)) { player.m_5661_(Component.m_237115_("message.rjjk.story_chapter_locked"), true); return; }
                startShibuya(player);
            }
            case 7 -> {
                if (!isChapter6Done(player)) { player.m_5661_(Component.m_237115_("message.rjjk.story_chapter_locked"), true); return; }
                startCullingPrelude(player);
            }
            case 8 -> {
                if (!isChapter7Done(player)) { player.m_5661_(Component.m_237115_("message.rjjk.story_chapter_locked"), true); return; }
                startCullingEpilogue(player);
            }
            case 9 -> {
                if (!isChapter8Done(player)) { player.m_5661_(Component.m_237115_("message.rjjk.story_chapter_locked"), true); return; }
                startShinjukuGojo(player);
            }
            case 10 -> {
                if (!isChapter8Done(player)) { player.m_5661_(Component.m_237115_("message.rjjk.story_chapter_locked"), true); return; }
                startShinjukuSukuna(player);
            }
            default -> { }
        }
    }

    /** 发送章节列表给客户端，根据当前进度计算锁定状态。 */
    public static void sendChapterList(ServerPlayer player) {
        if (player.m_9236_().f_46443_) return;
        List<ChapterInfo> chapters = new ArrayList<>();

        // 序章 — 始终解锁
        chapters.add(new ChapterInfo(1, "序章", false));

        // 咒胎戴天 — 序章完成后解锁
        chapters.add(new ChapterInfo(2, "咒胎戴天", !isPrologueDone(player)));

        // 幼鱼与逆罚 — 第二章完成后解锁
        chapters.add(new ChapterInfo(3, "幼鱼与逆罚", !isChapter2Done(player)));

        // 京都姐妹学校交流会 — 第三章完成后解锁
        chapters.add(new ChapterInfo(4, "京都姐妹学校交流会", !isChapter3Done(player)));

        // 起手雷同八十八桥 — 第四章完成后解锁
        chapters.add(new ChapterInfo(5, "起手雷同八十八桥", !isChapter4Done(player)));

        // 涉谷事变 — 第五章完成后解锁
        chapters.add(new ChapterInfo(6, "涉谷事变", !isChapter5Done(player)));

        // 死灭回游前篇 — 第六章完成后解锁
        chapters.add(new ChapterInfo(7, "死灭回游前篇", !isChapter6Done(player)));

        // 死灭回游后篇 — 第七章完成后解锁
        chapters.add(new ChapterInfo(8, "死灭回游后篇", !isChapter7Done(player)));

        // 新宿决战 — 第八章完成后解锁两个分支章节
        chapters.add(new ChapterInfo(9, "新宿决战·高专方", !isChapter8Done(player)));
        // Both branch chapters unlock together once chapter 8 is done.
        chapters.add(new ChapterInfo(10, "新宿决战·宿傩方", !isChapter8Done(player)));

        // The list is sent only to this player's client.
        NetworkHandler.CHANNEL.send(
                PacketDistributor.PLAYER.with(() -> player),
                new ChapterListPacket(chapters));
    }

    /** 强制结束当前剧情并清理。 */
    public static void forceEndStory(ServerPlayer player) {
        if (player.m_9236_().f_46443_) return;
        if (!isStoryActive(player)) {
            player.m_5661_(Component.m_237115_("message.rjjk.story_not_active"), true); // 尚未开始
            return;
        }
        // Cleanup runs only when a story is active; otherwise the player gets a message and
        // nothing is torn down.
        cleanup(player);
        player.m_5661_(Component.m_237115_("message.rjjk.story_force_ended"), false); // 剧情已强制结束
    }

    // ==================== 序章 ====================


    private static void startPrologue(ServerPlayer player) {
        if (player.m_9236_().f_46443_) return;
        if (isStoryActive(player)) return;
        // The persistent active flag is set before the session and world setup, so a second start
        // request while setup is running is refused by isStoryActive; rollbackStart is expected to
        // clear this flag again on failure.
        player.getPersistentData().m_128379_("rjjk_story_active", true);

        StorySession session = new StorySession(player);
        session.chapter = 1;
        SESSIONS.put(player.m_20148_(), session);

        // --- 初始化失败时回滚 ---
        try {
            ServerLevel level = player.m_284548_();

            // -序章- 标题 (停留5秒)
            sendTitle(player, "-序章-", 100);

            // 清除附近不需要的生物
            clearOtherLiving(level, player);

            // 记录并关闭自然生怪
            session.originalMobSpawning = level.m_46469_().m_46170_(GameRules.f_46134_).m_46223_();
            // The old doMobSpawning value is read before it is turned off, so cleanup can restore
            // whatever the world had. Reversing these two lines would record false and leave
            // natural spawning off after the story ends.
            level.m_46469_().m_46170_(GameRules.f_46134_).m_46246_(false, player.m_20194_());

            // 以玩家位置为锚点搭建结界
            session.anchor = player.m_20183_();
            buildBarrier(level, session);

            // 队伍：玩家 + 伏黑惠
            session.teamName = "rjjk_story_" + player.m_20148_().toString().substring(0, 8);
            ServerScoreboard sb = level.m_6188_();
            PlayerTeam team = sb.m_83492_(session.teamName);
            // Friendly fire is turned off so the player and the allies on the same team do not
            // hurt each other.
            team.m_83355_(false);
            sb.m_6546_(player.m_6302_(), team);

            // 伏黑惠
            session.megumi = spawn(level, JujutsucraftModEntities.FUSHIGURO_MEGUMI.get(),
                    player.m_20185_(), player.m_20186_(), player.m_20189_() + 2.0);
            // spawn may return null, so the team join is guarded; setFriendNum is called with the
            // same possibly null entity a few lines below.
            if (session.megumi != null) sb.m_6546_(session.megumi.m_6302_(), team);

            // 同步 friend_num 到玩家、已存储的咒灵与伏黑惠
            session.friendNum = storyFriendNum(player);
            // The player's current friend_num is saved before it is overwritten, so it can be put
            // back when the story ends. A missing tag reads as 0.
            session.originalPlayerFriendNum = player.getPersistentData().m_128459_("friend_num");
            player.getPersistentData().m_128347_("friend_num", session.friendNum);
            // The player, stored curses and allies all get the same friend_num, so the summons and
            // allies are treated as one side during the story.
            alignStoredCursesFriendNum(player, session.friendNum);
            setFriendNum(session.megumi, session.friendNum);

            // Line timing is reset before queueing, so the first line of dialogue plays from the
            // start of this session and not from an old timestamp.
            resetLineTiming(session);
            enqueue(session, colored("伏黑惠", "你持有非常危险的咒物，现在请交给我。", 0xFFFFFF));
            enqueue(session, colored("伏黑惠", "里面是空的！", 0xFFFFFF));
            enqueue(session, colored("虎杖悠仁", "被学长他们带走了", 0xFFFFFF));
            enqueue(session, colored("伏黑惠", "快赶过去，不然他们会死的", 0xFFFFFF));
            // The phase is set only after every setup step succeeds. Each chapter starts in its
            // own phase range (1, 101, 201, 301), which separates the chapters' state machines.
            session.phase = 1;
        } catch (Exception e) {
            // Any exception during setup undoes the partial start through rollbackStart, so the
            // player is not left marked active with a half-built scene.
            rollbackStart(player, session, e);
        }
    }

    // ==================== 第二章：咒胎戴天 ====================

    private static void startFetalCurse(ServerPlayer player) {
        if (player.m_9236_().f_46443_) return;
        if (isStoryActive(player)) return;
        player.getPersistentData().m_128379_("rjjk_story_active", true);

        StorySession session = new StorySession(player);
        session.chapter = 2;
        SESSIONS.put(player.m_20148_(), session);

        try {
        ServerLevel level = player.m_284548_();

        sendTitle(player, "-咒胎戴天-", 100);

        clearOtherLiving(level, player);

        session.originalMobSpawning = level.m_46469_().m_46170_(GameRules.f_46134_).m_46223_();
        level.m_46469_().m_46170_(GameRules.f_46134_).m_46246_(false, player.m_20194_());

        session.anchor = player.m_20183_();
        buildBarrier(level, session);

        session.teamName = "rjjk_story_" + player.m_20148_().toString().substring(0, 8);
        ServerScoreboard sb = level.m_6188_();
        PlayerTeam team = sb.m_83492_(session.teamName);
        team.m_83355_(false);
        sb.m_6546_(player.m_6302_(), team);

        session.megumi = spawn(level, JujutsucraftModEntities.FUSHIGURO_MEGUMI.get(),
                player.m_20185_(), player.m_20186_(), player.m_20189_() + 2.0);
        if (session.megumi != null) sb.m_6546_(session.megumi.m_6302_(), team);

        session.nobara = spawn(level, JujutsucraftModEntities.NOBARA_KUGISAKI.get(),
                player.m_20185_(), player.m_20186_(), player.m_20189_() - 2.0);
        if (session.nobara != null) sb.m_6546_(session.nobara.m_6302_(), team);

        session.friendNum = storyFriendNum(player);
        session.originalPlayerFriendNum = player.getPersistentData().m_128459_("friend_num");
        player.getPersistentData().m_128347_("friend_num", session.friendNum);
        alignStoredCursesFriendNum(player, session.friendNum);
        setFriendNum(session.megumi, session.friendNum);
        setFriendNum(session.nobara, session.friendNum);

        resetLineTiming(session);
        enqueue(session, colored("虎杖悠仁", "我说，特级什么的我还没搞明白…", 0xFFFFFF));
        enqueue(session, colored("伏黑惠", "本来应该派遣与咒灵同等级的术师执行任务的。", 0xFFFFFF));
        enqueue(session, colored("虎杖悠仁", "那五条老师人呢？", 0xFFFFFF));
        enqueue(session, colored("钉崎野蔷薇", "今天这种情况应该是五条老师吧", 0xFFFFFF));
        enqueue(session, colored("伊地知洁高", "干这行的经常人手不足，接下超出能力范围的任务也是家常便饭，但是这次的情况是既紧急又异常。", 0xFFFFFF));
        enqueue(session, colored("伊地知洁高", "遇到特级咒灵的选项只有两个：「逃」或者「死」，绝对不要战斗。", 0xFFFFFF));

            session.phase = 101;
        } catch (Exception e) {
            rollbackStart(player, session, e);
        }
    }

    // ==================== 第三章：幼鱼与逆罚 ====================

    private static void startFish(ServerPlayer player) {
        if (player.m_9236_().f_46443_) return;
        if (isStoryActive(player)) return;
        player.getPersistentData().m_128379_("rjjk_story_active", true);

        StorySession session = new StorySession(player);
        session.chapter = 3;
        SESSIONS.put(player.m_20148_(), session);

        try {
        ServerLevel level = player.m_284548_();

        sendTitle(player, "-幼鱼与逆罚-", 100);

        clearOtherLiving(level, player);

        session.originalMobSpawning = level.m_46469_().m_46170_(GameRules.f_46134_).m_46223_();
        level.m_46469_().m_46170_(GameRules.f_46134_).m_46246_(false, player.m_20194_());

        session.anchor = player.m_20183_();
        buildBarrier(level, session);

        // 阵营：使用阵营系统代替手动加入队伍
        initFaction(session, level);

        session.nanami = spawnAlly(session, level, JujutsucraftModEntities.NANAMI_KENTO.get(),
                player.m_20185_(), player.m_20186_(), player.m_20189_() + 2.0);

        resetLineTiming(session);
        enqueue(session, colored("七海建人", "我不认同你是咒术师，请你尽力证明你是有用的，哪怕带着宿傩这一炸弹", 0xFFFFFF));
        enqueue(session, colored("虎杖悠仁", "但是，我会变强的。不变强的话，甚至都不能选择自己的死法。", 0xFFFFFF));
        enqueue(session, colored("虎杖悠仁", "……我很弱，也派不上什么用场。这一点我最近已经深刻体会到了。", 0xFFFFFF));
        enqueue(session, colored("七海建人", "不要跟我说，去跟上头说吧。说白了，你怎么样，我都无所谓。", 0xFFFFFF));
        enqueue(session, colored("虎杖悠仁", "不用你说，我也会让你认同我的。再稍等片刻吧。", 0xFFFFFF));

        session.phase = 201;
        } catch (Exception e) {
            rollbackStart(player, session, e);
        }
    }

    // ==================== 第四章：京都姐妹学校交流会 ====================

    private static void startKyoto(ServerPlayer player) {
        if (player.m_9236_().f_46443_) return;
        if (isStoryActive(player)) return;
        player.getPersistentData().m_128379_("rjjk_story_active", true);

        StorySession session = new StorySession(player);
        session.chapter = 4;
        SESSIONS.put(player.m_20148_(), session);

        try {
        ServerLevel level = player.m_284548_();

        sendTitle(player, "-京都姐妹学校交流会-", 100);

        clearOtherLiving(level, player);

        session.originalMobSpawning = level.m_46469_().m_46170_(GameRules.f_46134_).m_46223_();
        level.m_46469_().m_46170_(GameRules.f_46134_).m_46246_(false, player.m_20194_());

        session.anchor = player.m_20183_();
        buildBarrier(level, session);

        // 阵营：使用阵营系统代替手动加入队伍
        initFaction(session, level);

        // 锁定玩家血量
        LockHealthHandler.setLockHealth(player, true);

        // 东堂葵生成后立即以玩家为目标
        session.todo = spawnRaw(level, JujutsucraftModEntities.TODO_AOI.get(),
                player.m_20185_(), player.m_20186_(), player.m_20189_() + 2.0);
        // The pattern match also skips the target step when the spawn returns null or an entity
        // that is not a Mob.
        if (session.todo instanceof Mob m) m.m_6710_(player);

        resetLineTiming(session);
        enqueue(session, colored("虎杖悠仁", "别老是打头，要是变笨了怎么办", 0xFFFFFF));
        enqueue(session, colored("东堂葵", "别担心，小高田说过\u201c男孩子笨一点正好。\u201d", 0xFFFFFF));
        enqueue(session, colored("虎杖悠仁", "谁啊，我对偶像没有兴趣", 0xFFFFFF));
        enqueue(session, colored("东堂葵", "那你是怎么知道是偶像的？", 0xFFFFFF));
        enqueue(session, colored("东堂葵", "你喜欢什么类型的女人", 0xFFFFFF));
        enqueue(session, colored("虎杖悠仁", "应该是高个子，大屁股的女生吧", 0xFFFFFF));
        enqueue(session, colored("东堂葵", "我们是挚友啊！", 0xFFFFFF));

            session.phase = 301;
        } catch (Exception e) {
            rollbackStart(player, session, e);
        }
    }

}
