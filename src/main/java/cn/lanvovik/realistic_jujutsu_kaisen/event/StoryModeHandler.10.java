package cn.lanvovik.realistic_jujutsu_kaisen.event;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import net.mcreator.jujutsucraft.init.JujutsucraftModEntities;
import net.mcreator.jujutsucraft.init.JujutsucraftModItems;
import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.ItemLike;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "realistic_jujutsu_kaisen")
public class StoryModeHandler {
    
    /**
     * Keyed by player UUID, so each player has at most one running story; start methods check
     * isStoryActive before adding an entry.
     */
    private static final Map<UUID, StorySession> SESSIONS = new ConcurrentHashMap<>();
    
    // 新宿决战·宿傩方敌人配置：{最大生命, 力量等级}
    private static final double[] C9S_KASHIMO_HP_STR = {500, 22.0};
    /**
     * The first value is passed as max health and the second is cast to int as the strength level,
     * so 20.0 becomes level 20.
     */
    private static final double[] C9S_ITADORI_HP_STR = {700, 20.0};
    private static final double[] C9S_HIGURUMA_HP_STR = {400, 18.0};
    
    /**
     * Spawns a named enemy that targets the session player. The name, friend number and follow
     * range are applied only when spawnRaw returns an entity, and the target only when it is a
     * Mob.
     */
    private static LivingEntity spawnC8Hostile(StorySession s, ServerLevel level, EntityType<?> type, double x,
            double y, double z, String name) {
        LivingEntity e = spawnRaw(level, type, x, y, z);
        if (e != null) {
            e.m_6593_(Component.m_237113_(name));
            // The friend number 1E09 is the same value turnKashimoEnemy uses to turn an ally
            // hostile, so spawned enemies are marked as hostile in the same way.
            setFriendNum(e, 1E09);
            applyC8Range(e);
        }
        if (e instanceof Mob mob) {
            // Called on every spawned Mob before it is given the player as target.
            mob.m_21530_();
            mob.m_6710_(s.player);
        }
        return e;
    }
    
    // 扩大追踪范围
    private static void applyC8Range(LivingEntity e) {
        if (e == null) {
            return;
        }
        // A missing follow-range attribute is skipped, so entities without it keep their default
        // range.
        AttributeInstance follow = e.m_21051_(Attributes.f_22277_);
        if (follow != null) {
            follow.m_22100_(60.0);
        }
    }
    
    // 让两名参赛者互相锁定为目标
    private static void forceC8ContestantsMutual(StorySession s) {
        // Both contestants must be Mobs and alive; if either has died, neither target is changed.
        if (s.c8Uro instanceof Mob uro && s.c8Uro.m_6084_() && s.c8Ryu instanceof Mob ryu && s.c8Ryu.m_6084_()) {
            uro.m_6710_(ryu);
            ryu.m_6710_(uro);
        }
    }
    
    private static void giveGodBladeOnce(ServerPlayer player) {
        // A persisted flag on the player makes this a once-per-player reward across sessions; the
        // flag is set even when the item had to be dropped.
        if (getPersisted(player, "rjjk_c8_god_blade_given")) {
            return;
        }
        ItemStack stack = new ItemStack((ItemLike) JujutsucraftModItems.SUPREME_MARTIAL_SOLUTION.get());
        // If the inventory is full the stack is dropped at the player instead of being lost.
        if (!player.m_36356_(stack)) {
            player.m_36176_(stack, false);
        }
        putPersisted(player, "rjjk_c8_god_blade_given", true);
        player.m_5661_(Component.m_237113_("\u83b7\u5f97\u7279\u7ea7\u5492\u5177\u300c\u795e\u6b66\u89e3\u300d")
                .m_130938_(style -> style.m_178520_(16777215)), false);
    }
    
    private static void endCullingEpilogueStory(StorySession s, ServerLevel level) {
        LockHealthHandler.setLockHealth(s.player, false);
        ((GameRules.BooleanValue) (Object) level.m_46469_().m_46170_(GameRules.f_46134_)).m_46246_(
                s.originalMobSpawning, s.player.m_20194_());
        removeBarrier(level, s);
        putPersisted(s.player, "rjjk_story_chapter8_done", true);
        sendTitle(s.player, "-死灭回游后篇-结束", 100);
        cleanup(s.player);
    }
    
    // 关闭刷怪并记录原值，新宿决战从 900 段开始
    private static void initShinjuku(StorySession s, ServerPlayer player) {
        ServerLevel level = player.m_284548_();
        // Saves the rule value before turning it off so the ending can restore it. Reading it
        // after the set would always save false.
        s.originalMobSpawning = ((GameRules.BooleanValue) (Object) level.m_46469_().m_46170_(GameRules.f_46134_)).m_46223_();
        ((GameRules.BooleanValue) (Object) level.m_46469_().m_46170_(GameRules.f_46134_)).m_46246_(false, player.m_20194_());
        // The anchor is the player's block position when the story starts.
        s.anchor = player.m_20183_();
        resetLineTiming(s);
        // Both Shinjuku sides start at 900, which waits for the line queue to empty before the
        // first spawn.
        s.phase = 900;
    }
    
    private static void startShinjukuGojo(ServerPlayer player) {
        if (!player.m_9236_().f_46443_ && !isStoryActive(player)) {
            // The active flag and the session entry are set before the risky steps, so
            // rollbackStart has a session to undo if a title, clear or init call throws.
            player.getPersistentData().m_128379_("rjjk_story_active", true);
            StorySession session = new StorySession(player);
            session.chapter = 9;
            SESSIONS.put(player.m_20148_(), session);
            try {
                sendTitle(player, "-\u65b0\u5bbf\u51b3\u6218\u00b7\u9ad8\u4e13\u65b9-", 100);
                // Other living entities are cleared before initShinjuku turns spawning off, so the
                // arena starts empty.
                clearOtherLiving(player.m_284548_(), player);
                initShinjuku(session, player);
            } catch (Exception e) {
                rollbackStart(player, session, e);
            }
        }
    }
    
    private static void startShinjukuSukuna(ServerPlayer player) {
        if (!player.m_9236_().f_46443_ && !isStoryActive(player)) {
            player.getPersistentData().m_128379_("rjjk_story_active", true);
            StorySession session = new StorySession(player);
            session.chapter = 10;
            SESSIONS.put(player.m_20148_(), session);
            try {
                sendTitle(player, "-\u65b0\u5bbf\u51b3\u6218\u00b7\u5bbf\u50a9\u65b9-", 100);
                clearOtherLiving(player.m_284548_(), player);
                initShinjuku(session, player);
                // Only the Sukuna side sets up a faction, after initShinjuku has saved and
                // disabled mob spawning.
                initFaction(session, player.m_284548_());
            } catch (Exception e) {
                rollbackStart(player, session, e);
            }
        }
    }
    
    private static void processShinjukuGojo(StorySession s, ServerLevel level) {
        switch (s.phase) {
            case 900:
                if (s.lines.isEmpty()) {
                    s.phase = 901;
                }
                break;
            case 901:
                if (s.lines.isEmpty()) {
                    // Spawns 6 blocks along +Z from the player's feet.
                    s.c9SukunaFh = spawnC8Hostile(s, level, (EntityType) JujutsucraftModEntities.SUKUNA_FUSHIGURO.get(),
                            s.player.m_20185_(), s.player.m_20186_(), s.player.m_20189_() + 6.0,
                            "\u4e24\u9762\u5bbf\u50a9\u00b7\u4f0f\u9ed1\u60e0");
                    if (s.c9SukunaFh != null) {
                        s.c9SukunaFh.m_8061_(EquipmentSlot.HEAD,
                                new ItemStack((ItemLike) JujutsucraftModItems.MAHORAGA_WHEEL_HELMET.get()));
                        s.c9SukunaFh.getPersistentData().m_128379_("rjjk_c9_highspec_sukuna", true);
                        // The suppression is applied at spawn and again on every tick in phase 902
                        // while the boss is alive.
                        BossAttributeHandler.suppressGuardianSlashPermanently(s.c9SukunaFh);
                        AttributeInstance follow = s.c9SukunaFh.m_21051_(Attributes.f_22277_);
                        if (follow != null) {
                            // 80 replaces the 60 that applyC8Range set inside spawnC8Hostile; this
                            // override has to come after the spawn.
                            follow.m_22100_(80.0);
                        }
                    }
                    // Timing is reset before the narration lines are queued so the first line is
                    // not delayed by earlier waits.
                    resetLineTiming(s);
                    enqueue(s, colored("\u65c1\u767d", "\u7edd\u5bf9\u7684\u5f3a\u8005\uff01\uff01", 16777215));
                    enqueue(s, colored("\u65c1\u767d", "\u7531\u6b64\u800c\u8bde\u751f\u7684\u5b64\u72ec\uff01\uff01",
                            16777215));
                    enqueue(s, colored("\u65c1\u767d", "\u6559\u4f1a\u4f60\u7231\u7684\u662f\u2026\u2026", 16777215));
                    s.phase = 902;
                }
                break;
            case 902:
                if (s.c9SukunaFh != null && s.c9SukunaFh.m_6084_()) {
                    BossAttributeHandler.suppressGuardianSlashPermanently(s.c9SukunaFh);
                }
                // Requires both an empty line queue and a dead boss, so defeating it mid-narration
                // waits for the lines to finish.
                if (s.lines.isEmpty() && isDead(s.c9SukunaFh)) {
                    s.c9SukunaFh = null;
                    s.c9Mahoraga = null;
                    resetLineTiming(s);
                    enqueue(s, colored(s.player.m_7755_().getString(),
                            "\u503c\u5f97\u4f69\u670d\uff0c\u4e24\u9762\u5bbf\u50a9", 16777215));
                    enqueue(s, colored(s.player.m_7755_().getString(),
                            "\u6050\u6015\u6211\u4e00\u751f\u90fd\u4e0d\u4f1a\u5fd8\u4e86\u4f60\u5427", 16777215));
                    s.phase = 905;
                }
                break;
            case 905:
                if (s.lines.isEmpty()) {
                    endShinjuku(s, level);
                }
                break;
            default:
                break;
        }
    }
    
    private static void processShinjukuSukuna(StorySession s, ServerLevel level) {
        // These three helpers run on every tick before the phase switch, whatever the phase is.
        tickSagaConstraints(s);
        sagaRetargetPlayer(s);
        sagaAlignSummonedRika(s, level);
        switch (s.phase) {
            case 900:
                if (s.lines.isEmpty()) {
                    spawnSagaGojo(s, level);
                    s.phase = 941;
                }
                break;
            case 905:
                if (s.lines.isEmpty()) {
                    endShinjuku(s, level);
                }
                break;
            case 941:
                // 五条悟靠近玩家时只播放一次旁白
                if (!s.c9sGojoCloseLinesShown && s.c9sGojo != null && s.c9sGojo.m_6084_()
                        && s.c9sGojo.m_20270_(s.player) < 5.0 && s.lines.isEmpty()) {
                    s.c9sGojoCloseLinesShown = true;
                    enqueue(s, colored("\u65c1\u767d", "\u7edd\u5bf9\u7684\u5f3a\u8005\uff01\uff01", 16777215));
                    enqueue(s, colored("\u65c1\u767d", "\u7531\u6b64\u800c\u8bde\u751f\u7684\u5b64\u72ec\uff01\uff01",
                            16777215));
                    enqueue(s, colored("\u65c1\u767d", "\u6559\u4f1a\u4f60\u7231\u7684\u662f\u2026\u2026", 16777215));
                }
                // Because lines are queued when Gojo comes close, his death waits until those
                // lines have played out.
                if (s.lines.isEmpty() && isDead(s.c9sGojo)) {
                    s.c9sGojo = null;
                    weakenPlayerStrength(s);
                    resetLineTiming(s);
                    String pn = s.player.m_7755_().getString();
                    enqueue(s, colored(pn, "\u503c\u5f97\u4f69\u670d\uff0c\u4e94\u6761\u609f", 16777215));
                    enqueue(s, colored(pn, "\u6050\u6015\u6211\u4e00\u751f\u90fd\u4e0d\u4f1a\u5fd8\u4e86\u4f60\u5427",
                            16777215));
                    // The counter is reset before phase 942 starts, which counts ticks only while
                    // no lines are queued.
                    s.waitTicks = 0;
                    s.phase = 942;
                }
                break;
            case 942:
                if (s.lines.isEmpty()) {
                    s.waitTicks++;
                    // 100 ticks is about 5 seconds at the normal 20 ticks per second.
                    if (s.waitTicks >= 100) {
                        s.waitTicks = 0;
                        spawnSagaKashimoFriend(s, level);
                        s.phase = 943;
                    }
                }
                break;
            case 943:
                if (s.lines.isEmpty()) {
                    // Kashimo turns hostile only after all his friendly dialogue has played.
                    turnKashimoEnemy(s);
                    s.phase = 945;
                }
                break;
            case 945:
                if (s.lines.isEmpty() && isDead(s.c9sKashimo)) {
                    s.c9sKashimo = null;
                    s.waitTicks = 0;
                    s.phase = 946;
                }
                break;
            case 946:
                if (s.lines.isEmpty()) {
                    s.waitTicks++;
                    // 60 ticks is about 3 seconds at 20 ticks per second.
                    if (s.waitTicks >= 60) {
                        s.waitTicks = 0;
                        spawnHigurumaAndItadori(s, level);
                        s.phase = 947;
                    }
                }
                break;
            case 947:
                // The domain is marked as seen once Higuruma has the effect, so "domain gone"
                // cannot be true before the domain has even started.
                if (s.c9sHiguruma != null && s.c9sHiguruma.m_6084_()
                        && s.c9sHiguruma.m_21023_((MobEffect) JujutsucraftModMobEffects.DOMAIN_EXPANSION.get())) {
                    s.c9sHigurumaDomainSeen = true;
                }
                // 日车的领域展开结束后召出三人组
                if (s.c9sHigurumaDomainGiven && s.c9sHigurumaDomainSeen && !s.c9sTrioSpawned) {
                    // A dead Higuruma also counts as the domain having ended; isDead is checked
                    // first so the effect check runs on a live reference.
                    boolean domainGone = isDead(s.c9sHiguruma)
                            || !s.c9sHiguruma.m_21023_((MobEffect) JujutsucraftModMobEffects.DOMAIN_EXPANSION.get());
                    if (domainGone) {
                        // spawnSagaTrio may run again each tick while this stays true;
                        // c9sTrioSpawned is the guard that stops it.
                        spawnSagaTrio(s, level);
                    }
                }
                if (s.c9sHigurumaDomainGiven && s.lines.isEmpty() && isDead(s.c9sHiguruma)) {
                    s.c9sHiguruma = null;
                    resetLineTiming(s);
                    enqueue(s, colored(s.player.m_7755_().getString(),
                            "\u6211\u73b0\u5728\u975e\u5e38\u786e\u5b9a\u7684\uff0c\u8981\u7c89\u788e\u4f60\u4eec\u7684\u7406\u60f3\u3002",
                            16777215));
                    s.phase = 949;
                }
                break;
            case 949:
                if (s.lines.isEmpty()) {
                    spawnOkkotsu(s, level);
                    s.phase = 950;
                }
                break;
            case 950:
                if (s.lines.isEmpty() && isDead(s.c9sOkkotsu)) {
                    s.c9sOkkotsu = null;
                    // Kusakabe's health lock is lifted only after Okkotsu dies, so he can be
                    // killed in the next phase.
                    if (s.c9sKusakabe != null && LockHealthHandler.hasLockHealth(s.c9sKusakabe)) {
                        LockHealthHandler.setLockHealth(s.c9sKusakabe, false);
                    }
                    spawnMaki(s, level);
                    s.phase = 951;
                }
                break;
            case 951:
                if (s.lines.isEmpty() && isDead(s.c9sKusakabe)) {
                    s.c9sKusakabe = null;
                    spawnLarueAndMiguel(s, level);
                    // The player's domain ban is lifted at the same step that Larue and Miguel
                    // spawn.
                    releasePlayerDomainBan(s);
                    s.phase = 952;
                }
                break;
            case 952:
                if (s.lines.isEmpty() && isDead(s.c9sLarue)) {
                    // Miguel is removed as soon as Larue dies, whether or not Miguel is still
                    // alive.
                    discardEntity(s.c9sMiguel);
                    s.c9sMiguel = null;
                    s.c9sLarue = null;
                    s.phase = 953;
                }
                break;
            case 953:
                processSagaTail(s, level);
                break;
            default:
                break;
        }
    }
    
    private static void spawnSagaGojo(StorySession s, ServerLevel level) {
        s.c9sGojo = spawnC9SHostile(s, level, (EntityType) JujutsucraftModEntities.GOJO_SATORU.get(), 0.0, 20.0,
                "\u4e94\u6761\u609f");
        if (s.c9sGojo != null) {
            s.c9sGojo.m_8061_(EquipmentSlot.HEAD,
                    new ItemStack((ItemLike) JujutsucraftModItems.CLOTHES_DECISIVE_BATTLE_HELMET.get()));
            s.c9sGojo.m_8061_(EquipmentSlot.CHEST,
                    new ItemStack((ItemLike) JujutsucraftModItems.CLOTHES_DECISIVE_BATTLE_CHESTPLATE.get()));
            s.c9sGojo.m_8061_(EquipmentSlot.LEGS,
                    new ItemStack((ItemLike) JujutsucraftModItems.CLOTHES_DECISIVE_BATTLE_LEGGINGS.get()));
            // The first spawn argument pair is passed as offsets 0.0 and 20.0; 215.0 is the skill
            // id given to castSagaSkill.
            castSagaSkill(s.c9sGojo, 215.0);
        }
    }
    
    // 鹿紫云一先以友方身份登场并对话，之后由 turnKashimoEnemy 转为敌对
    private static void spawnSagaKashimoFriend(StorySession s, ServerLevel level) {
        s.c9sKashimo = spawnAlly(s, level, (EntityType) JujutsucraftModEntities.KASHIMO_HAJIME.get(),
                s.player.m_20185_(), s.player.m_20186_(), s.player.m_20189_() + 3.0);
        // Passing -1.0 as the second value gives Kashimo different stats from Higuruma (20.0) and
        // Itadori (35.0).
        applySagaEnemyStats(s.c9sKashimo, C9S_KASHIMO_HP_STR[0], -1.0, (int) C9S_KASHIMO_HP_STR[1]);
        String pn = s.player.m_7755_().getString();
        resetLineTiming(s);
        enqueue(s, colored("\u9e7f\u7d2b\u4e91\u4e00",
                pn + "\uff0c\u4f60\u662f\u540e\u5929\u53d8\u6210\u6700\u5f3a\u7684\uff1f\u8fd8\u662f\u751f\u6765\u4fbf\u662f\u6700\u5f3a\uff1f",
                12285951));
        enqueue(s, colored(pn, "\u8c01\u77e5\u9053\u5462\u3002", 16777215));
        enqueue(s, colored("\u9e7f\u7d2b\u4e91\u4e00",
                "\u4e0d\u8bc6\u4eba\u4e4b\u8f6f\u5f31\uff0c\u5982\u4f55\u4e0e\u4eba\u76f8\u4ea4\uff1f\u5982\u4f55\u6148\u60b2\u5f85\u4eba\uff1f\u6211\u4e0d\u66fe\u505a\u5230\u3002\u4e8e\u6211\u800c\u8a00\uff0c\u65c1\u4eba\u4e0d\u8fc7\u662f\u8106\u5f31\u7684\u571f\u5076\u3002",
                12285951));
        enqueue(s, colored("\u9e7f\u7d2b\u4e91\u4e00",
                "\u544a\u8bc9\u6211\uff0c\u5f3a\u5927\u662f\u5426\u5c31\u662f\u5b64\u72ec\uff1f\u4e3a\u8ffd\u6c42\u65e0\u5c3d\u529b\u91cf\u7684\u8868\u73b0\u800c\u5f77\u5fa8\u4e0d\u65ad\uff0c\u662f\u5426\u662f\u5f3a\u8005\u5fc5\u987b\u63a5\u53d7\u7684\u60e9\u7f5a\uff1f",
                12285951));
        enqueue(s, colored(pn,
                "\u8eab\u5728\u798f\u4e2d\u4e0d\u77e5\u798f\uff0c\u4e94\u6761\u609f\u6050\u6015\u4e5f\u548c\u4f60\u4e00\u6837\u8d2a\u5f97\u65e0\u538c\u3002\u6211\u5c31\u6307\u70b9\u4f60\u4e00\u4e8c\u5427\uff0c\u653e\u9a6c\u8fc7\u6765\uff0c\u4ea1\u7075\u3002",
                16777215));
        // Set after the dialogue is queued; phase 943 waits for the lines to empty before turning
        // him hostile.
        s.c9sKashimoFriendDone = true;
    }
    
    private static void turnKashimoEnemy(StorySession s) {
        if (s.c9sKashimo != null && s.c9sKashimo.m_6084_()) {
            // The ally team entry is removed first so the new friend number and the player target
            // take effect without team protection.
            removeAllyFromTeam(s, s.player.m_284548_(), s.c9sKashimo);
            setFriendNum(s.c9sKashimo, 1E09);
            if (s.c9sKashimo instanceof Mob mob) {
                mob.m_6710_(s.player);
            }
            // Duration -1 means the effect does not run out, and the particles are hidden.
            s.c9sKashimo.m_147215_(new MobEffectInstance((MobEffect) JujutsucraftModMobEffects.MYTHICAL_BEAST_AMBER_EFFECT.get(),
                    -1, 0, false, false, true), null);
            s.c9sKashimoEnemy = true;
        }
    }
    
    private static void spawnHigurumaAndItadori(StorySession s, ServerLevel level) {
        s.c9sHiguruma = spawnC9SHostile(s, level, (EntityType) JujutsucraftModEntities.HIGURUMA_HIROMI.get(), 2.0, 3.0,
                "\u65e5\u8f66\u5bbd\u89c1\uff08\u4eba\u5916\u9b54\u5883\u65b0\u5bbf\u51b3\u6218\uff09");
        if (s.c9sHiguruma != null) {
            applySagaEnemyStats(s.c9sHiguruma, C9S_HIGURUMA_HP_STR[0], 20.0, (int) C9S_HIGURUMA_HP_STR[1]);
            castSagaSkill(s.c9sHiguruma, 2720.0);
            // Set only when Higuruma actually spawned; phase 947 needs it before checking the
            // domain or treating his death as progress.
            s.c9sHigurumaDomainGiven = true;
        }
        s.c9sItadori = spawnC9SHostile(s, level, (EntityType) JujutsucraftModEntities.ITADORI_YUJI_SHINJUKU.get(), -2.0,
                3.0, "\u864e\u6756\u60a0\u4ec1\uff08\u65b0\u5bbf\u51b3\u6218\uff09");
        if (s.c9sItadori != null) {
            applySagaEnemyStats(s.c9sItadori, C9S_ITADORI_HP_STR[0], 35.0, (int) C9S_ITADORI_HP_STR[1]);
            // The health lock is set with 0.2F, so Itadori cannot be killed through normal damage
            // while the lock holds.
            LockHealthHandler.setLockHealth(s.c9sItadori, true, 0.2F);
        }
    }
}
