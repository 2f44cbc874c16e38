package cn.lanvovik.realistic_jujutsu_kaisen.event;
import cn.lanvovik.realistic_jujutsu_kaisen.init.ModMobEffects;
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
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.ServerScoreboard;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.border.WorldBorder;
import net.minecraft.world.scores.PlayerTeam;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.network.PacketDistributor;

@Mod.EventBusSubscriber(modid = "realistic_jujutsu_kaisen")
public class StoryModeHandler {

    // Barrier currently active per level; spawnRaw clamps story spawns inside it.
    private static final Map<ServerLevel, BarrierInfo> ACTIVE_BARRIERS = new ConcurrentHashMap<>();

    private static final class BarrierInfo {
        final int anchorX, anchorZ, radius;
        BarrierInfo(int anchorX, int anchorZ, int radius) {
            this.anchorX = anchorX; this.anchorZ = anchorZ; this.radius = radius;
        }
    }

    private static void spawnGojo(StorySession s, ServerLevel level) {
        s.gojo = spawn(level, (EntityType<?>) JujutsucraftModEntities.GOJO_SATORU.get(), s.megumi.m_20185_(), s.megumi.m_20186_(), s.megumi.m_20189_() + 2.0);
        if (s.gojo != null && s.teamName != null) {
            ServerScoreboard sb = level.m_6188_();
            PlayerTeam team = sb.m_83489_(s.teamName);
            if (team != null) sb.m_6546_(s.gojo.m_6302_(), team);
        }
        setFriendNum(s.gojo, s.friendNum);
        // Gojo targets the second curse.
        if (s.gojo instanceof Mob g && s.spirit2 instanceof Mob c) g.m_6710_(c);
    }

    private static void enterPossession(StorySession s, ServerLevel level) {
        s.player.m_147215_(new MobEffectInstance((MobEffect) JujutsucraftModMobEffects.SUKUNA_EFFECT.get(), -1, 0, false, false, true), null);
        if (s.player.m_21023_((MobEffect) ModMobEffects.SUKUNA_COOLDOWN.get())) s.player.m_21195_((MobEffect) ModMobEffects.SUKUNA_COOLDOWN.get());
        s.sukuna = SukunaPossessionHandler.startPossession(s.player);
        // Sukuna targets Gojo.
        if (s.sukuna instanceof Mob k && s.gojo != null) k.m_6710_(s.gojo);
        s.player.m_5661_(colored("两面宿傩", "不管哪个时代，咒术师都是一样烦人啊。", 0xFF3030), false);
    }

    /** 按 key 只给一次宿傩手指（记录在持久数据里） */
    private static void giveFingerOnce(ServerPlayer player, String key) {
        if (getPersisted(player, key)) return;
        putPersisted(player, key, true);
        ItemStack stack = new ItemStack((ItemLike) JujutsucraftModItems.SUKUNA_FINGER.get());
        if (!player.m_36356_(stack)) player.m_36176_(stack, false);
    }

    private static void endStory(StorySession s, ServerLevel level) {
        // Restores the mob-spawning game rule to the value saved in the session before the barrier
        // and team are torn down; cleanup later forces it to true, so this write only matters if
        // cleanup takes the no-session path.
        level.m_46469_().m_46170_(GameRules.f_46134_).m_46246_(s.originalMobSpawning, s.player.m_20194_());
        removeBarrier(level, s);
        putPersisted(s.player, "rjjk_story_prologue_done", true);
        sendTitle(s.player, "-序章-结束", 100);
        cleanup(s.player);
    }

    private static void endFetalCurseStory(StorySession s, ServerLevel level) {
        // Tidy up the possession if it was on.
        if (s.player.getPersistentData().m_128471_("rjjk_sukuna_possessed")) SukunaPossessionHandler.forceEndPossession(s.player);
        s.player.m_21195_((MobEffect) JujutsucraftModMobEffects.SUKUNA_EFFECT.get());
        LockHealthHandler.setLockHealth(s.sukuna, false);
        discardEntity(s.megumi);
        level.m_46469_().m_46170_(GameRules.f_46134_).m_46246_(s.originalMobSpawning, s.player.m_20194_());
        removeBarrier(level, s);
        grantGrade3Advancement(s.player);
        putPersisted(s.player, "rjjk_story_chapter2_done", true);
        sendTitle(s.player, "-咒胎戴天-结束", 100);
        cleanup(s.player);
    }

    private static void endFishStory(StorySession s, ServerLevel level) {
        LockHealthHandler.setLockHealth(s.player, false);
        level.m_46469_().m_46170_(GameRules.f_46134_).m_46246_(s.originalMobSpawning, s.player.m_20194_());
        removeBarrier(level, s);
        grantGrade2SemiAdvancement(s.player);
        putPersisted(s.player, "rjjk_story_chapter3_done", true);
        sendTitle(s.player, "-幼鱼与逆罚-结束", 100);
        cleanup(s.player);
    }

    private static void endKyotoStory(StorySession s, ServerLevel level) {
        LockHealthHandler.setLockHealth(s.player, false);
        level.m_46469_().m_46170_(GameRules.f_46134_).m_46246_(s.originalMobSpawning, s.player.m_20194_());
        removeBarrier(level, s);
        putPersisted(s.player, "rjjk_story_chapter4_done", true);
        sendTitle(s.player, "-京都姐妹学校交流会-结束", 100);
        cleanup(s.player);
    }

    private static void endBridgeStory(StorySession s, ServerLevel level) {
        LockHealthHandler.setLockHealth(s.player, false);
        level.m_46469_().m_46170_(GameRules.f_46134_).m_46246_(s.originalMobSpawning, s.player.m_20194_());
        removeBarrier(level, s);
        grantGrade1SemiAdvancement(s.player);
        putPersisted(s.player, "rjjk_story_chapter5_done", true);
        sendTitle(s.player, "-起手雷同八十八桥-结束", 100);
        cleanup(s.player);
    }

    private static void cleanup(ServerPlayer player) {
        // Removing from SESSIONS first means a second cleanup call for the same player finds
        // nothing in memory and falls back to the persisted session.
        StorySession s = SESSIONS.remove(player.m_20148_());
        // Only on the server side, and only when a saved session tag exists, is the session
        // rebuilt from persistent data, so cleanup still works after a reload cleared the
        // in-memory map.
        if (s == null && !player.m_9236_().f_46443_ && player.m_284548_() != null
                && player.getPersistentData().m_128441_("rjjk_story_session")) s = loadSession(player);
        // 内存里没有障壁记录时，从持久数据恢复障壁信息，以便下面清理。
        if (s != null && !player.m_9236_().f_46443_ && player.m_284548_() != null
                && !s.borderSet && player.getPersistentData().m_128441_("rjjk_story_barrier")) loadBarrier(player, s);
        // The finally block always clears the saved session and the active flag, even if
        // discarding an entity or restoring the border throws, so a player is never left marked as
        // in a story.
        try {
            if (s != null && !player.m_9236_().f_46443_ && player.m_284548_() != null) {
                if (s.anchor != null) removeBarrier(player.m_284548_(), s);
                restoreBorder(player.m_284548_(), s);
                // Mob spawning is set to true here regardless of the value the session recorded.
                player.m_284548_().m_46469_().m_46170_(GameRules.f_46134_).m_46246_(true, player.m_20194_());
                removeFriendlyTeam(player.m_284548_(), s);
                // 清掉所有剧情 NPC / 刷出物
                discardEntity(s.megumi);
                discardEntity(s.gojo);
                discardEntity(s.sukuna);
                discardEntity(s.spirit2);
                discardEntity(s.nobara);
                discardEntity(s.spirit01);
                for (LivingEntity e : s.spirits) discardEntity(e);
                for (LivingEntity e : s.wave1) discardEntity(e);
                discardEntity(s.nanami);
                discardEntity(s.junpei);
                discardEntity(s.mahito);
                discardEntity(s.transfigured);
                discardEntity(s.spirit313);
                discardEntity(s.spirit318);
                discardEntity(s.todo);
                discardEntity(s.kurourushi);
                discardEntity(s.hanami);
                for (LivingEntity e : s.kyotoEnemies) discardEntity(e);
                for (LivingEntity e : s.hanamiAllies) discardEntity(e);
                discardEntity(s.nobaraBridge);
                discardEntity(s.fushiguroShibuya);
                discardEntity(s.kechizu);
                discardEntity(s.eso);
                discardEntity(s.fushiguroBridge);
                discardEntity(s.curse22);
                discardEntity(s.awasaka);
                discardEntity(s.shibuyaMegumi);
                discardEntity(s.choso);
                // Each discardEntity call tolerates null and already-dead entities, so fields
                // never filled by the current chapter are harmless.
                discardEntity(s.naobito); discardEntity(s.nanami6); discardEntity(s.maki);
                discardEntity(s.dagon); discardEntity(s.shibuyaMegumi2); discardEntity(s.tojiBug);
                discardEntity(s.mimiko); discardEntity(s.nanako); discardEntity(s.jogo);
                discardEntity(s.shigemo); discardEntity(s.mahoraga); discardEntity(s.nanamiFarewell);
                discardEntity(s.mahito6); discardEntity(s.todo6);
                for (LivingEntity e : s.c7Enemies) discardEntity(e);
                // The lists are cleared after discarding so a session reused from the map does not
                // keep references to removed entities.
                s.c7Enemies.clear();
                for (LivingEntity e : s.c7Named) discardEntity(e);
                s.c7Named.clear();
                discardEntity(s.c7Mai);
                discardEntity(s.c7Hakari); discardEntity(s.c7Megumi); discardEntity(s.c7Panda);
                discardEntity(s.c7Kirara); discardEntity(s.c7Higuruma);
                discardEntity(s.c8Dhruv); discardEntity(s.c8Kuro); discardEntity(s.c8Uro); discardEntity(s.c8Ryu);
                discardEntity(s.c8Kashimo); discardEntity(s.c8Kamo); discardEntity(s.c8Naoya);
                discardEntity(s.c8Megumi); discardEntity(s.c8Hana); discardEntity(s.c8Yorozu);
                discardEntity(s.c8SukunaFh); discardEntity(s.c8Gojo); discardEntity(s.c8Kenjaku);
                discardEntity(s.c9SukunaFh); discardEntity(s.c9Mahoraga); discardEntity(s.c9Gojo);
                discardEntity(s.c9Itadori); discardEntity(s.c9Okita);
                discardEntity(s.c9sGojo); discardEntity(s.c9sKashimo); discardEntity(s.c9sHiguruma);
                discardEntity(s.c9sItadori); discardEntity(s.c9sKusakabe); discardEntity(s.c9sChoso);
                discardEntity(s.c9sIno); discardEntity(s.c9sOkkotsu); discardEntity(s.c9sMaki);
                discardEntity(s.c9sLarue); discardEntity(s.c9sMiguel); discardEntity(s.c9sTodo);
                discardEntity(s.c9sOkkotsuGojo); discardEntity(s.c9sKurusu);
                // 宿傩附身状态不能带出剧情
                if (s.player.getPersistentData().m_128471_("rjjk_sukuna_possessed")) SukunaPossessionHandler.forceEndPossession(s.player);
                LockHealthHandler.setLockHealth(player, false);
                setPlayerNoMove(player, false);
                // Puts back the friend_num the player had before the story, then aligns stored
                // curses to the same value so they stay on the player's side.
                player.getPersistentData().m_128347_("friend_num", s.originalPlayerFriendNum);
                alignStoredCursesFriendNum(player, s.originalPlayerFriendNum);
                restorePlayerStrength(player);
            }
        } finally {
            // Always drop the saved session and the active flag.
            clearSavedSession(player);
            player.getPersistentData().m_128379_("rjjk_story_active", false);
        }
    }

    private static void removeFriendlyTeam(ServerLevel level, StorySession s) {
        if (s.teamName == null) return;
        ServerScoreboard sb = level.m_6188_();
        PlayerTeam team = sb.m_83489_(s.teamName);
        if (team != null) {
            // Leaving the team can throw IllegalStateException when the player is not on it; that
            // case is ignored so the team is still removed below.
            try { sb.m_6519_(s.player.m_6302_(), team); } catch (IllegalStateException ignored) {}
            sb.m_83475_(team);
        }
        // Cleared even when the team was already gone, so a later call returns early.
        s.teamName = null;
    }

    private static void discardEntity(LivingEntity e) {
        // Only live entities are discarded; null or already-removed ones are skipped.
        if (e != null && e.m_6084_()) e.m_146870_();
    }

    /** 向玩家发送剧情标题 */
    private static void sendTitle(ServerPlayer player, String title, int ticks) {
        NetworkHandler.CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), new StoryTitlePacket(title, ticks));
    }

    private static void clearOtherLiving(ServerLevel level, ServerPlayer player) {
        // Removes every non-player living entity in the level, not only story mobs.
        for (Entity e : level.m_8583_())
            if (e instanceof LivingEntity living && !(living instanceof Player)) living.m_146870_();
    }

    // ====== Anchor barrier ======
    private static void buildBarrier(ServerLevel level, StorySession s) {
        if (s.anchor == null) return;
        // 只在空气格放玻璃，不动已有方块。
        for (BlockPos pos : barrierRing(s.anchor)) {
            // Flag 2 sends the change to clients without neighbor block updates.
            if (level.m_8055_(pos).m_60795_()) level.m_7731_(pos, Blocks.f_50375_.m_49966_(), 2);
        }
        // borderSet is set before capture and persistence so removeBarrier knows there is glass to
        // tear down.
        s.borderSet = true;
        captureBorder(level, s);
        // The radius 25 stored here must match the hardcoded r in barrierRing and
        // containStoryMobs, or spawn clamping and the glass ring disagree.
        ACTIVE_BARRIERS.put(level, new BarrierInfo(s.anchor.m_123341_(), s.anchor.m_123343_(), 25));
        persistBarrier(s);
    }

    private static void removeBarrier(ServerLevel level, StorySession s) {
        // The active entry is dropped first, so spawn clamping stops even if this session never
        // built the ring.
        ACTIVE_BARRIERS.remove(level);
        if (!s.borderSet || s.anchor == null) return;
        // 只拆掉环上的玻璃。
        for (BlockPos pos : barrierRing(s.anchor)) {
            // Only glass on the ring is turned back to air; any other block placed there since is
            // left alone.
            if (level.m_8055_(pos).m_60713_(Blocks.f_50375_))
                level.m_7731_(pos, Blocks.f_50016_.m_49966_(), 2);
        }
        removeBarrierAround(level, s.anchor.m_123341_(), s.anchor.m_123343_(), 25);
        s.borderSet = false;
    }

    /** 记录障壁起建前的世界边界 */
    private static void captureBorder(ServerLevel level, StorySession s) {
        WorldBorder wb = level.m_6857_();
        s.borderCenterX = wb.m_6347_(); s.borderCenterZ = wb.m_6345_(); s.borderSize = wb.m_61959_();
        s.borderWarningBlocks = wb.m_61968_(); s.borderWarningTime = wb.m_61967_();
        s.borderDamagePerBlock = wb.m_61965_(); s.borderDamageSafeZone = wb.m_61964_();
        // restoreBorder only acts once per capture; it clears this flag so a repeated restore is a
        // no-op.
        s.borderCaptured = true;
    }

    private static void restoreBorder(ServerLevel level, StorySession s) {
        if (!s.borderCaptured) return;
        WorldBorder wb = level.m_6857_();
        wb.m_61949_(s.borderCenterX, s.borderCenterZ); wb.m_61917_(s.borderSize);
        wb.m_61952_(s.borderWarningBlocks); wb.m_61944_(s.borderWarningTime);
        wb.m_61947_(s.borderDamagePerBlock); wb.m_61939_(s.borderDamageSafeZone);
        s.borderCaptured = false;
    }

    /** 把跑出半径 25 方形障壁环的剧情生物拉回环内（向内缩 2 格）。 */
    private static void containStoryMobs(ServerLevel level, StorySession s) {
        if (s.anchor == null || level.f_46443_) return;
        // Mobs inside the ring (|dx| and |dz| both at most 25) are left alone; others are clamped
        // to 23 from the anchor on each axis. Example: anchor x=100, mob at x=140 moves to x=123.
        int r = 25, m = r - 2;
        for (Entity e : level.m_8583_()) {
            if (e instanceof LivingEntity le && le.m_6084_() && le.getPersistentData().m_128471_("rjjk_story_mob")) {
                double dx = le.m_20185_() - s.anchor.m_123341_(), dz = le.m_20189_() - s.anchor.m_123343_();
                if (Math.abs(dx) <= r && Math.abs(dz) <= r) continue;
                double tx = Math.max(s.anchor.m_123341_() - m, Math.min(s.anchor.m_123341_() + m, le.m_20185_()));
                double tz = Math.max(s.anchor.m_123343_() - m, Math.min(s.anchor.m_123343_() + m, le.m_20189_()));
                // Height is clamped to the same span as the ring, anchorY-10 to anchorY+60.
                double ty = Math.max(s.anchor.m_123342_() - 10, Math.min(s.anchor.m_123342_() + 60, le.m_20186_()));
                le.m_6021_(tx, ty, tz);
            }
        }
    }

    /** anchor 周围半径 r 的方形四边上的方块，y∈[anchorY-10, anchorY+60] */
    private static List<BlockPos> barrierRing(BlockPos anchor) {
        // The list holds 71 layers times 4 edges times 51 positions, about 14,484 entries; corners
        // are added twice, which is harmless for both placing and removing.
        List<BlockPos> out = new ArrayList<>();
        int r = 25;
        int yFrom = anchor.m_123342_() - 10;
        int yTo = anchor.m_123342_() + 60;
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

    private static LivingEntity spawn(ServerLevel level, EntityType<?> type, double x, double y, double z) {
        LivingEntity e = spawnRaw(level, type, x, y, z);
        // Called on the spawned mob before it is returned; spawnRaw skips this call.
        if (e instanceof Mob m) m.m_21530_();
        return e;
    }

    private static LivingEntity spawnRaw(ServerLevel level, EntityType<?> type, double x, double y, double z) {
        // 剧情刷怪不许刷到障壁环外
        BarrierInfo b = ACTIVE_BARRIERS.get(level);
        // Spawn coordinates are clamped to radius-2 of the active barrier's anchor, so a position
        // of anchorX+40 becomes anchorX+23; y is not clamped.
        if (b != null) {
            int m = b.radius - 2;
            x = Math.max(b.anchorX - m, Math.min(b.anchorX + m, x));
            z = Math.max(b.anchorZ - m, Math.min(b.anchorZ + m, z));
        }
        Entity e = type.m_20615_(level);
        // A type that cannot be created here yields null, and callers must handle a null entity.
        if (e == null) return null;
        e.m_7678_(x, y, z, 0.0F, 0.0F);
        if (e instanceof LivingEntity living) {
            // This call is made with false on every spawned mob.
            if (living instanceof Mob m) m.m_21557_(false);
            living.getPersistentData().m_128379_("rjjk_story_mob", true);
            AttributeInstance fa = living.m_21051_(Attributes.f_22277_);
            // Each spawned living entity gets this attribute set to 60.0, the same value
            // storyLockDistance returns by default.
            if (fa != null) fa.m_22100_(60.0);
            level.m_7967_(living);
            return living;
        }
        // A created entity that is not living is never added to the level and null is returned.
        return null;
    }

    /** 是否带有剧情生物标记 */
    public static boolean isStoryMob(LivingEntity e) {
        return e != null && e.getPersistentData().m_128471_("rjjk_story_mob");
    }

    /** 剧情锁定距离：默认 60，C9 的特殊剧情生物更远。 */
    public static double storyLockDistance(Entity e) {
        if (e != null) {
            CompoundTag pd = e.getPersistentData();
            // The Sukuna tag is checked first, so an entity carrying both tags gets 80.
            if (pd.m_128471_("rjjk_c9_highspec_sukuna")) return 80.0;
            if (pd.m_128471_("rjjk_c9s_saga_mob")) return 70.0;
        }
        return 60.0;
    }

    private static boolean allDead(List<LivingEntity> list) {
        // Null entries and dead entities both count as dead, so an empty list or a list of nulls
        // is all dead.
        for (LivingEntity e : list) if (e != null && e.m_6084_()) return false;
        return true;
    }

    // ====== session ======
    private static final Map<UUID, StorySession> SESSIONS = new ConcurrentHashMap<>();

}
