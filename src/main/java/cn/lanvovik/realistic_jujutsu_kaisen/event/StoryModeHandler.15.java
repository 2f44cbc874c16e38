package cn.lanvovik.realistic_jujutsu_kaisen.event;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.ServerScoreboard;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.scores.PlayerTeam;
import net.minecraftforge.fml.common.Mod;

// Story / fate mode events.
@Mod.EventBusSubscriber(modid = "realistic_jujutsu_kaisen")
public class StoryModeHandler {

    /**
     * Immutable chapter description: a numeric id, a display title and a locked flag.
     */
    public static class ChapterInfo {
        public final int id;
        public final String title;
        public final boolean locked;
        public ChapterInfo(int id, String title, boolean locked) { this.id = id; this.title = title; this.locked = locked; }
    }

    /**
     * One story session per player UUID; a concurrent map because it is read and written from
     * event handlers.
     */
    private static final Map<UUID, StorySession> SESSIONS = new ConcurrentHashMap<>();

    // Active story barrier per level (server-side only): anchor column and radius.
    private static final Map<ServerLevel, BarrierInfo> ACTIVE_BARRIERS = new ConcurrentHashMap<>();
    /**
     * Only the anchor X/Z column and a radius are stored; the barrier ignores height.
     */
    private static final class BarrierInfo { final int anchorX, anchorZ, radius; BarrierInfo(int ax, int az, int r) { anchorX = ax; anchorZ = az; radius = r; } }

    /**
     * All mutable state of one player's story run. Entity fields can be null when the character
     * has not spawned yet or could not be found after a relog.
     */
    private static class StorySession {
        final ServerPlayer player;
        int chapter = 1;
        int phase = 0;
        BlockPos anchor;                 // spawn point of the story area
        boolean originalMobSpawning;

        // story border
        boolean borderSet;               // set by loadBarrier when a saved barrier exists
        boolean borderCaptured;          // border data were captured (so they can be reapplied on resume)
        double borderCenterX, borderCenterZ;  // story border centre
        double borderSize;               // story border diameter (blocks)
        int borderWarningBlocks;
        int borderWarningTime;
        double borderDamagePerBlock;
        double borderDamageSafeZone;
        int containCooldown;

        String teamName;                 // story team the player is put on
        double originalPlayerFriendNum;
        double friendNum;
        LivingEntity megumi, gojo, sukuna;
        LivingEntity spirit2, nobara, spirit01;
        final List<LivingEntity> wave1 = new ArrayList<>();
        final List<LivingEntity> spirits = new ArrayList<>();
        int waitTicks;
        boolean fingersGiven1, fingersGiven10;

        LivingEntity nanami, junpei;
        LivingEntity mahito;

        // episode 2
        LivingEntity transfigured;
        LivingEntity spirit313, spirit318;
        boolean mahitoDomainUsed;
        LivingEntity todo;
        LivingEntity kurourushi;
        LivingEntity hanami;

        // episode 3
        final List<LivingEntity> kyotoEnemies = new ArrayList<>();
        final List<LivingEntity> hanamiAllies = new ArrayList<>();
        LivingEntity nobaraBridge;
        LivingEntity fushiguroShibuya;
        LivingEntity kechizu;
        LivingEntity eso;
        LivingEntity fushiguroBridge;
        // episode 4
        LivingEntity curse22;
        LivingEntity awasaka;
        LivingEntity shibuyaMegumi;
        // episode 5
        LivingEntity choso;
        LivingEntity naobito;
        LivingEntity nanami6;
        LivingEntity maki;
        LivingEntity dagon;
        LivingEntity shibuyaMegumi2;

        // episode 6
        LivingEntity tojiBug;
        LivingEntity mimiko, nanako;
        LivingEntity jogo;
        LivingEntity shigemo;
        LivingEntity mahoraga;
        LivingEntity nanamiFarewell;
        LivingEntity mahito6;
        LivingEntity todo6;
        final List<LivingEntity> c7Enemies = new ArrayList<>();
        final List<LivingEntity> c7Named = new ArrayList<>();
        boolean c7NamedSpawned;
        LivingEntity c7Mai, c7Hakari, c7Megumi, c7Panda, c7Kirara, c7Higuruma; // chapter 7
        LivingEntity c8Dhruv, c8Kuro, c8Uro, c8Ryu, c8Kashimo, c8Kamo, c8Naoya; // chapter 8
        LivingEntity c8Megumi, c8Hana, c8Yorozu;
        LivingEntity c8SukunaFh, c8Gojo, c8Kenjaku;
        boolean c8NaoyaSpecial;
        boolean c8YorozuHostileSpawned;
        int c8TfStep;
        LivingEntity c9SukunaFh, c9Mahoraga;      // chapter 9
        boolean c9MahoragaSpawned;
        LivingEntity c9Gojo, c9Itadori, c9Okita;
        LivingEntity c9sGojo, c9sKashimo, c9sHiguruma, c9sItadori, c9sKusakabe, c9sChoso, c9sIno,
                c9sOkkotsu, c9sMaki, c9sLarue, c9sMiguel, c9sTodo, c9sOkkotsuGojo, c9sKurusu; // chapter 9 shinjuku
        boolean c9sGojoCloseLinesShown;
        boolean c9sKashimoFriendDone, c9sKashimoEnemy;
        boolean c9sHigurumaDomainGiven, c9sHigurumaDomainSeen;
        boolean c9sHigurumaDomainGone;
        boolean c9sTrioSpawned, c9sOkkotsuSpawned, c9sMakiSpawned, c9sLarueSpawned;
        boolean c9sStrengthCapped, c9sDomainBanned, c9sYujiLockRemoved;
        boolean c9sTodoSpawned, c9sOkkotsuGojoSpawned, c9sOkkotsuGojoDomainSeen, c9sKurusuSpawned;
        boolean c9sYujiDomainUsed, c9sPlayerDomainUsed, c9sChosoLockRemoved;
        boolean chosoEnemy;
        boolean dagonMegumiSpawned;
        boolean dagonTojiSpawned;
        boolean mahitoTodoSpawned;
        boolean sukunaDomainCleared;

        /**
         * Pending dialogue lines queued with the tick they are due to show.
         */
        final Deque<ScheduledLine> lines = new ArrayDeque<>();
        long lastLineDue;
        StorySession(ServerPlayer p) { player = p; }
    }

    /**
     * One dialogue line and the tick at which it should be sent.
     */
    private static class ScheduledLine {
        final Component comp;
        final long due;
        ScheduledLine(Component c, long d) { comp = c; due = d; }
    }

    // Rebuild a session from the player's persistent data after a relog.
    private static StorySession loadSession(ServerPlayer player) {
        CompoundTag pd = player.getPersistentData();
        CompoundTag t = pd.m_128469_("rjjk_story_session");
        // getCompound hands back an empty tag when the key is absent, so an empty tag means no
        // saved session.
        if (t.m_128456_()) return null;
        ServerLevel lvl = player.m_284548_();
        if (lvl == null) return null;
        StorySession s = new StorySession(player);
        s.chapter = t.m_128451_("chapter");
        s.phase = t.m_128451_("phase");
        // The anchor is rebuilt only when anchorX was written; otherwise it stays null and
        // loadBarrier records no barrier area.
        if (t.m_128441_("anchorX")) s.anchor = new BlockPos(t.m_128451_("anchorX"), t.m_128451_("anchorY"), t.m_128451_("anchorZ"));
        s.originalMobSpawning = t.m_128471_("mobSpawning");
        s.borderCaptured = t.m_128471_("borderCaptured");
        // Border values are read only when they were captured; otherwise they keep their zero
        // defaults and must not be reapplied.
        if (s.borderCaptured) {
            s.borderCenterX = t.m_128459_("borderCenterX");
            s.borderCenterZ = t.m_128459_("borderCenterZ");
            s.borderSize = t.m_128459_("borderSize");
            s.borderWarningBlocks = t.m_128451_("borderWarningBlocks");
            s.borderWarningTime = t.m_128451_("borderWarningTime");
            s.borderDamagePerBlock = t.m_128459_("borderDamagePerBlock");
            s.borderDamageSafeZone = t.m_128459_("borderDamageSafeZone");
        }
        s.waitTicks = t.m_128451_("waitTicks");
        s.friendNum = t.m_128459_("friendNum");
        s.originalPlayerFriendNum = t.m_128459_("origFriendNum");
        // teamName stays null when absent, which makes reapplyFactionOnResume skip the team step.
        if (t.m_128441_("teamName")) s.teamName = t.m_128461_("teamName");
        // Each character is looked up by the key it was saved under; a key that was never saved,
        // or an entity that is gone, leaves the field as findEntity returns it.
        s.megumi = findEntity(lvl, t, "megumi");
        s.gojo = findEntity(lvl, t, "gojo");
        s.sukuna = findEntity(lvl, t, "sukuna");
        s.spirit2 = findEntity(lvl, t, "spirit2");
        s.nobara = findEntity(lvl, t, "nobara");
        s.spirit01 = findEntity(lvl, t, "spirit01");
        s.nanami = findEntity(lvl, t, "nanami");
        s.junpei = findEntity(lvl, t, "junpei");
        s.mahito = findEntity(lvl, t, "mahito");
        s.transfigured = findEntity(lvl, t, "transfigured");
        s.spirit313 = findEntity(lvl, t, "spirit313");
        s.spirit318 = findEntity(lvl, t, "spirit318");
        s.todo = findEntity(lvl, t, "todo");
        s.kurourushi = findEntity(lvl, t, "kurourushi");
        s.hanami = findEntity(lvl, t, "hanami");
        s.nobaraBridge = findEntity(lvl, t, "nobaraBridge");
        s.fushiguroShibuya = findEntity(lvl, t, "fushiguroShibuya");
        s.kechizu = findEntity(lvl, t, "kechizu");
        s.eso = findEntity(lvl, t, "eso");
        s.fushiguroBridge = findEntity(lvl, t, "fushiguroBridge");
        s.curse22 = findEntity(lvl, t, "curse22");
        s.awasaka = findEntity(lvl, t, "awasaka");
        s.shibuyaMegumi = findEntity(lvl, t, "shibuyaMegumi");
        s.choso = findEntity(lvl, t, "choso");
        s.naobito = findEntity(lvl, t, "naobito");
        s.nanami6 = findEntity(lvl, t, "nanami6");
        s.maki = findEntity(lvl, t, "maki");
        s.dagon = findEntity(lvl, t, "dagon");
        s.shibuyaMegumi2 = findEntity(lvl, t, "shibuyaMegumi2");
        s.tojiBug = findEntity(lvl, t, "tojiBug");
        s.mimiko = findEntity(lvl, t, "mimiko");
        s.nanako = findEntity(lvl, t, "nanako");
        s.jogo = findEntity(lvl, t, "jogo");
        s.shigemo = findEntity(lvl, t, "shigemo");
        s.mahoraga = findEntity(lvl, t, "mahoraga");
        s.nanamiFarewell = findEntity(lvl, t, "nanamiFarewell");
        s.mahito6 = findEntity(lvl, t, "mahito6");
        s.todo6 = findEntity(lvl, t, "todo6");
        s.c7Hakari = findEntity(lvl, t, "c7Hakari");
        s.c7Megumi = findEntity(lvl, t, "c7Megumi");
        s.c7Panda = findEntity(lvl, t, "c7Panda");
        s.c7Kirara = findEntity(lvl, t, "c7Kirara");
        s.c7Higuruma = findEntity(lvl, t, "c7Higuruma");
        // Lists are appended to the empty lists made in the constructor, so their order follows
        // the saved list order.
        s.c7Enemies.addAll(findEntityList(lvl, t, "c7Enemies"));
        s.c7Named.addAll(findEntityList(lvl, t, "c7Named"));
        s.c8Dhruv = findEntity(lvl, t, "c8Dhruv");
        s.c8Kuro = findEntity(lvl, t, "c8Kuro");
        s.c8Uro = findEntity(lvl, t, "c8Uro");
        s.c8Ryu = findEntity(lvl, t, "c8Ryu");
        s.c8Kashimo = findEntity(lvl, t, "c8Kashimo");
        s.c8Kamo = findEntity(lvl, t, "c8Kamo");
        s.c8Naoya = findEntity(lvl, t, "c8Naoya");
        s.c8Megumi = findEntity(lvl, t, "c8Megumi");
        s.c8Hana = findEntity(lvl, t, "c8Hana");
        s.c8Yorozu = findEntity(lvl, t, "c8Yorozu");
        s.c8SukunaFh = findEntity(lvl, t, "c8SukunaFh");
        s.c8Gojo = findEntity(lvl, t, "c8Gojo");
        s.c8Kenjaku = findEntity(lvl, t, "c8Kenjaku");
        s.c9SukunaFh = findEntity(lvl, t, "c9SukunaFh");
        s.c9Mahoraga = findEntity(lvl, t, "c9Mahoraga");
        s.c9Gojo = findEntity(lvl, t, "c9Gojo");
        s.c9Itadori = findEntity(lvl, t, "c9Itadori");
        s.c9Okita = findEntity(lvl, t, "c9Okita");
        s.c9sGojo = findEntity(lvl, t, "c9sGojo");
        s.c9sKashimo = findEntity(lvl, t, "c9sKashimo");
        s.c9sHiguruma = findEntity(lvl, t, "c9sHiguruma");
        s.c9sItadori = findEntity(lvl, t, "c9sItadori");
        s.c9sKusakabe = findEntity(lvl, t, "c9sKusakabe");
        s.c9sChoso = findEntity(lvl, t, "c9sChoso");
        s.c9sIno = findEntity(lvl, t, "c9sIno");
        s.c9sOkkotsu = findEntity(lvl, t, "c9sOkkotsu");
        s.c9sMaki = findEntity(lvl, t, "c9sMaki");
        s.c9sLarue = findEntity(lvl, t, "c9sLarue");
        s.c9sMiguel = findEntity(lvl, t, "c9sMiguel");
        s.c9sTodo = findEntity(lvl, t, "c9sTodo");
        s.c9sOkkotsuGojo = findEntity(lvl, t, "c9sOkkotsuGojo");
        s.c9sKurusu = findEntity(lvl, t, "c9sKurusu");
        s.c9sStrengthCapped = t.m_128471_("c9sStrengthCapped");
        s.c9sDomainBanned = t.m_128471_("c9sDomainBanned");
        s.c9sGojoCloseLinesShown = t.m_128471_("c9sGojoCloseLinesShown");
        s.c9sKashimoFriendDone = t.m_128471_("c9sKashimoFriendDone");
        s.c9sKashimoEnemy = t.m_128471_("c9sKashimoEnemy");
        s.c9sHigurumaDomainGiven = t.m_128471_("c9sHigurumaDomainGiven");
        s.c9sHigurumaDomainSeen = t.m_128471_("c9sHigurumaDomainSeen");
        s.c9sTrioSpawned = t.m_128471_("c9sTrioSpawned");
        s.c9sOkkotsuSpawned = t.m_128471_("c9sOkkotsuSpawned");
        s.c9sMakiSpawned = t.m_128471_("c9sMakiSpawned");
        s.c9sLarueSpawned = t.m_128471_("c9sLarueSpawned");
        s.c9sTodoSpawned = t.m_128471_("c9sTodoSpawned");
        s.c9sOkkotsuGojoSpawned = t.m_128471_("c9sOkkotsuGojoSpawned");
        s.c9sKurusuSpawned = t.m_128471_("c9sKurusuSpawned");
        s.c9sYujiDomainUsed = t.m_128471_("c9sYujiDomainUsed");
        s.c9sPlayerDomainUsed = t.m_128471_("c9sPlayerDomainUsed");
        s.c9sYujiLockRemoved = t.m_128471_("c9sYujiLockRemoved");
        s.c9sChosoLockRemoved = t.m_128471_("c9sChosoLockRemoved");
        s.c9MahoragaSpawned = t.m_128471_("c9MahoragaSpawned");
        s.c8NaoyaSpecial = t.m_128471_("c8NaoyaSpecial");
        s.c8YorozuHostileSpawned = t.m_128471_("c8YorozuHostileSpawned");
        s.c8TfStep = t.m_128451_("c8TfStep");
        s.wave1.addAll(findEntityList(lvl, t, "wave1"));
        s.spirits.addAll(findEntityList(lvl, t, "spirits"));
        s.kyotoEnemies.addAll(findEntityList(lvl, t, "kyotoEnemies"));
        s.hanamiAllies.addAll(findEntityList(lvl, t, "hanamiAllies"));
        s.mahitoDomainUsed = t.m_128471_("mahitoDomainUsed");
        s.chosoEnemy = t.m_128471_("chosoEnemy");
        s.dagonMegumiSpawned = t.m_128471_("dagonMegumiSpawned");
        s.dagonTojiSpawned = t.m_128471_("dagonTojiSpawned");
        s.mahitoTodoSpawned = t.m_128471_("mahitoTodoSpawned");
        s.sukunaDomainCleared = t.m_128471_("sukunaDomainCleared");
        s.fingersGiven1 = t.m_128471_("fingersGiven1");
        s.fingersGiven10 = t.m_128471_("fingersGiven10");
        // Reading a missing long gives 0, so a session saved without lines has a lastLineDue of 0.
        s.lastLineDue = t.m_128454_("lastLineDue");
        if (t.m_128441_("lines")) {
            // Type 10 is the compound tag id, so only compound entries are returned; entries of
            // another type give an empty list.
            ListTag ll = t.m_128437_("lines", 10);
            for (int i = 0; i < ll.size(); i++) {
                CompoundTag line = ll.m_128728_(i);
                // A line whose text fails to parse is dropped on its own without aborting the rest
                // of the restore.
                try {
                    Component c = Component.Serializer.m_130701_(line.m_128461_("text"));
                    // Lines are added in saved order, keeping the queue ordered by due time as it
                    // was written.
                    if (c != null) s.lines.add(new ScheduledLine(c, line.m_128454_("due")));
                } catch (Exception ignored) {}
            }
        }
        return s;
    }

    // On relog, silently resume an active story session.
    private static void tryResumeStory(ServerPlayer player) {
        // The logical-side flag is set on client levels, so resuming runs only on the server copy
        // of the player.
        if (player.m_9236_().f_46443_) return;
        CompoundTag pd = player.getPersistentData();
        if (!pd.m_128471_("rjjk_story_active")) return;
        // A session already held in SESSIONS wins over saved data; reloading would replace live
        // entity references with fresh lookups.
        if (SESSIONS.containsKey(player.m_20148_())) return;     // already live in this server run
        StorySession s = loadSession(player);
        // loadSession returns null when the saved tag is empty or the level is missing; both the
        // saved data and the active flag are cleared so later logins do not retry.
        if (s == null) {                                          // no usable session - end the run cleanly
            clearSavedSession(player);
            pd.m_128379_("rjjk_story_active", false);
            return;
        }
        // The session is registered before faction and barrier are restored, so it is live even if
        // one of those steps fails silently.
        SESSIONS.put(player.m_20148_(), s);
        // restore the story team and friend_num after rejoining
        reapplyFactionOnResume(s, player.m_284548_());
        // rebuild the barrier area if one was saved
        loadBarrier(player, s);
        player.m_5661_(Component.m_237115_("message.rjjk.story_resumed"), false);
    }

    // Restore the story faction state on relog.
    private static void reapplyFactionOnResume(StorySession s, ServerLevel level) {
        ServerScoreboard sb = level.m_6188_();
        // re-attach the player to the story team (the team is recreated if the server forgot it).
        if (s.teamName != null) {
            PlayerTeam team = sb.m_83489_(s.teamName);
            // A recreated team has friendly fire turned off, matching the story team's setup.
            if (team == null) { team = sb.m_83492_(s.teamName); team.m_83355_(false); }
            // Adding a player to a team can throw IllegalStateException; the exception is ignored
            // so resuming continues.
            try { sb.m_6546_(s.player.m_6302_(), team); } catch (IllegalStateException ignored) { }
        }
        // Zero is treated as "never set", so a friendNum of 0 leaves the player's friend_num
        // untouched.
        if (s.friendNum != 0) s.player.getPersistentData().m_128347_("friend_num", s.friendNum);
    }

    private static void clearSavedSession(ServerPlayer player) {
        // Removing both keys means the next login finds no session and no barrier marker.
        player.getPersistentData().m_128473_("rjjk_story_session");
        player.getPersistentData().m_128473_("rjjk_story_barrier");
    }

    // Mark the story barrier as active in the player's persistent data so it survives disconnects.
    private static void persistBarrier(StorySession s) {
        // Only the presence of this key matters; loadBarrier checks for the key and ignores its
        // contents, so an empty tag is enough.
        s.player.getPersistentData().m_128365_("rjjk_story_barrier", new CompoundTag());
    }

    // Rebuild a persisted barrier around the session anchor.
    private static void loadBarrier(ServerPlayer player, StorySession s) {
        // Without the marker the session resumes with borderSet false and no barrier entry.
        if (!player.getPersistentData().m_128441_("rjjk_story_barrier")) return;
        s.borderSet = true;
        if (s.anchor != null && player.m_284548_() != null) {
            // The barrier is keyed by level, so one story barrier per level is recorded and a
            // later put for the same level replaces it. The radius is fixed at 25 blocks around
            // the anchor column, whatever border size was saved.
            ACTIVE_BARRIERS.put(player.m_284548_(), new BarrierInfo(s.anchor.m_123341_(), s.anchor.m_123343_(), 25));
        }
    }
}
