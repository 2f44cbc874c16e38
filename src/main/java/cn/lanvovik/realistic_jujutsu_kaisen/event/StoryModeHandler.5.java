package cn.lanvovik.realistic_jujutsu_kaisen.event;
import net.mcreator.jujutsucraft.init.JujutsucraftModEntities;
import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.mcreator.jujutsucrafts.init.JujutsucraftsModEntities;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "realistic_jujutsu_kaisen")
public class StoryModeHandler {

    /**
     * Drives one step of the fish arc per call, keyed on s.phase. Most steps wait until the queued
     * lines have drained, so each spawn happens only after the previous dialogue finishes playing.
     */
    private static void processFish(StorySession s, ServerLevel level) {
        switch (s.phase) {
            case 201 -> {
                if (s.lines.isEmpty()) {
                    s.spirit313 = spawnRaw(level, JujutsucraftModEntities.CURSED_SPIRIT_GRADE_313.get(),
                            s.nanami.m_20185_(), s.nanami.m_20186_(), s.nanami.m_20189_() + 2);
                    if (s.spirit313 instanceof Mob sp && s.nanami instanceof Mob nm) {
                        sp.m_6710_(nm); nm.m_6710_(sp);
                    }
                    resetLineTiming(s);
                    enqueue(s, colored("七海建人", "这只我来对付，虎杖，你去收拾另外一只。", 0xFFFFFF));
                    s.phase = 202;
                }
            }
            case 202 -> {
                if (s.lines.isEmpty()) {
                    s.spirit318 = spawnRaw(level, JujutsucraftModEntities.CURSED_SPIRIT_GRADE_318.get(),
                            s.player.m_20185_(), s.player.m_20186_(), s.player.m_20189_() + 6);
                    if (s.spirit318 instanceof Mob mob) mob.m_6710_(s.player);
                    s.phase = 203;
                }
            }
            case 203 -> {
                if (isDead(s.spirit313) && isDead(s.spirit318)) {
                    resetLineTiming(s);
                    enqueue(s, colored("七海建人", "虎杖，你听我说，刚才和我们战斗的，是人类", 0xFFFFFF));
                    enqueue(s, colored("七海建人", "不是你杀的，这一点可别误会了", 0xFFFFFF));
                    enqueue(s, colored("虎杖悠仁", "这事也太恶趣味了吧……", 0xFFFFFF));
                    s.phase = 204;
                }
            }
            case 204 -> {
                if (s.lines.isEmpty()) {
                    discardEntity(s.nanami);
                    s.junpei = spawnRaw(level, JujutsucraftModEntities.YOSHINO_JUNPEI.get(),
                            s.player.m_20185_(), s.player.m_20186_(), s.player.m_20189_() + 2);
                    if (s.junpei instanceof Mob mob) mob.m_6710_(s.player);
                    // Both the player's and Junpei's health are locked for the dialogue. Junpei's
                    // lock is lifted in phase 205, but nothing in this method lifts the player's.
                    LockHealthHandler.setLockHealth(s.player, true);
                    LockHealthHandler.setLockHealth(s.junpei, true);
                    resetLineTiming(s);
                    enqueue(s, colored("吉野顺平", "不分好坏，见人就救有什么意义", 0xFFFFFF));
                    enqueue(s, colored("吉野顺平", "不要搞错生命的价值啊！！！", 0xFFFFFF));
                    enqueue(s, colored("虎杖悠仁", "想要自己相信自己是正确的，没错吧？", 0xFFFFFF));
                    enqueue(s, colored("虎杖悠仁", "我不知道顺平的动机，但你肯定是有自己的理由。", 0xFFFFFF));
                    enqueue(s, colored("虎杖悠仁", "可是那真的，这种话你在那个人面前说的出口吗！？", 0xFFFFFF));
                    enqueue(s, colored("吉野顺平", "没有啊，不然的话，不然的话……", 0xFFFFFF));
                    enqueue(s, colored("吉野顺平", "难道妈妈和我，都是被人心诅咒了吗！？", 0xFFFFFF));
                    enqueue(s, colored("吉野顺平", "我已经不知道，什么是正确，什么是错误了。", 0xFFFFFF));
                        enqueue(s, colored("虎杖悠仁", "我绝对不会诅咒顺平，一起战斗吧", 0xFFFFFF));
                    s.phase = 205;
                }
            }
            case 205 -> {
                if (s.lines.isEmpty()) {
                    s.mahito = spawnRaw(level, JujutsucraftModEntities.MAHITO.get(),
                            s.player.m_20185_(), s.player.m_20186_(), s.player.m_20189_() + 6);
                    if (s.mahito instanceof Mob mob) mob.m_6710_(s.junpei);
                    LockHealthHandler.setLockHealth(s.junpei, false);
                    // spawnRaw's result is checked here because the persistent-data and effect
                    // calls would fail on a null Mahito.
                    if (s.mahito != null) {
                        // The tag is written before the effect and the health value, so anything
                        // reading it already sees this Mahito as fixed-strength when those apply.
                        s.mahito.getPersistentData().m_128379_("rjjk_story_fixed_strength", true);
                        // A duration of -1 makes the effect last indefinitely. Amplifier 13 means
                        // level 14.
                        s.mahito.m_147215_(new MobEffectInstance(MobEffects.f_19600_, -1, 13, false, false, true), null);
                        setHealthValue(s.mahito, 300);
                    }
                    resetLineTiming(s);
                    enqueue(s, colored("真人", "顺平你呀，是仅次于那些被你当成笨蛋的人都笨蛋喔，所以才会死", 0xFFFFFF));
                    s.phase = 206;
                }
            }
            case 206 -> {
                if (s.lines.isEmpty()) {
                    s.transfigured = spawnRaw(level, JujutsucraftsModEntities.TRANSFIGURED_HUMAN_JUNPEI.get(),
                            s.player.m_20185_(), s.player.m_20186_(), s.player.m_20189_() + 8);
                    if (s.transfigured instanceof Mob mob) mob.m_6710_(s.player);
                    // Both story enemies get the same large value, set only after the transfigured
                    // human exists so neither is skipped.
                    setFriendNum(s.mahito, 1.0e9);
                    setFriendNum(s.transfigured, 1.0e9);
                    resetLineTiming(s);
                    enqueue(s, colored("虎杖悠仁", "老子要宰了你", 0xFFFFFF));
                    enqueue(s, colored("真人", "是祓除才对吧，咒术师", 0xFFFFFF));
                    s.phase = 207;
                }
            }
            case 207 -> {
                if (s.lines.isEmpty()) {
                    s.phase = 208;
                    s.waitTicks = 0;
                }
            }
            case 208 -> {
                s.waitTicks++;
                if (s.waitTicks >= 100) {
                    s.nanami = spawnAlly(s, level, JujutsucraftModEntities.NANAMI_KENTO.get(),
                            s.player.m_20185_(), s.player.m_20186_(), s.player.m_20189_() + 2);
                    resetLineTiming(s);
                    enqueue(s, colored("七海建人", "待会再说教，先报告情况。", 0xFFFFFF));
                    enqueue(s, colored("虎杖悠仁", "没能，救到他们俩……", 0xFFFFFF));
                    enqueue(s, colored("七海建人", "始终只会考虑别人", 0xFFFFFF));
                    s.phase = 209;
                }
            }
            case 209 -> {
                if (s.lines.isEmpty()) {
                    s.phase = 210;
                }
            }
            // Triggers once Mahito's health falls below 60% of its maximum. For example, with the
            // 300 set in phase 205 and a maximum of at least 300, that is below 180.
            case 210 -> {
                // 真人血量剩60%
                if (hpBelow(s.mahito, 0.6f)) {
                    // The flag makes the domain effect apply at most once. The dialogue and the
                    // phase change still happen even if Mahito is already dead.
                    if (!isDead(s.mahito) && !s.mahitoDomainUsed) {
                        s.mahitoDomainUsed = true;
                        s.mahito.m_147215_(new MobEffectInstance(JujutsucraftModMobEffects.DOMAIN_EXPANSION.get(), 300, 0, false, false), null);
                    }
                    resetLineTiming(s);
                    enqueue(s, colored("真人", "我现在，只想感谢你", 0xFFFFFF));
                    s.phase = 211;
                }
            }
            case 211 -> {
                if (s.lines.isEmpty()) {
                    s.phase = 212;
                }
            }
            // Mahito is removed rather than killed at 50% of its maximum, so the fight ends
            // without it dying. For example, below 150 of 300.
            case 212 -> {
                // 真人血量剩50%
                if (hpBelow(s.mahito, 0.5f)) {
                    discardEntity(s.mahito);
                    resetLineTiming(s);
                    enqueue(s, colored("真人", "拜拜，我玩的很开心喔", 0xFFFFFF));
                    s.phase = 213;
                }
            }
            case 213 -> {
                if (s.lines.isEmpty()) {
                    endFishStory(s, level);
                }
            }
        }
    }

    /**
     * Drives the Kyoto arc. Note that phase 302 jumps straight to 304.
     */
    private static void processKyoto(StorySession s, ServerLevel level) {
        switch (s.phase) {
            case 301 -> {
                if (s.lines.isEmpty()) {
                    addAllyToTeam(s, level, s.todo);
                    if (s.todo instanceof Mob mob) mob.m_6710_(null);
                    spawnKyotoEnemies(s, level);
                    resetLineTiming(s);
                    enqueue(s, colored("东堂葵", "我说过了吧，敢碍我的事，就杀了你能，给我滚", 0xFFFFFF));
                    enqueue(s, colored("加茂宪纪", "不对吧，你说的指挥你的话，就格杀勿论吧", 0xFFFFFF));
                    enqueue(s, colored("东堂葵", "都一样，给我滚", 0xFFFFFF));
                    s.phase = 302;
                }
            }
            case 302 -> {
                if (s.lines.isEmpty()) {
                    // Every spawned Kyoto enemy is discarded, and the list is then emptied so a
                    // later pass cannot discard them again.
                    for (LivingEntity e : s.kyotoEnemies) discardEntity(e);
                    s.kyotoEnemies.clear();
                    resetLineTiming(s);
                    enqueue(s, colored("东堂葵", "虎杖，你那个有延迟的咒力，是你的坏习惯吧？", 0xFFFFFF));
                    enqueue(s, colored("东堂葵", "虎杖，听好了，我们是全心全力的存在于这个世界上的。", 0xFFFFFF));
                    enqueue(s, colored("东堂葵", "因为太过理所当然，以至于大家都忘了这件事。", 0xFFFFFF));
                    enqueue(s, colored("虎杖悠仁", "谢谢你东堂，我好像明白了。", 0xFFFFFF));
                    s.phase = 304;
                }
            }
            case 304 -> {
                if (s.lines.isEmpty()) {
                    grantGrade2Advancement(s.player);
                    discardEntity(s.todo);
                    s.kurourushi = spawnRaw(level, JujutsucraftModEntities.KUMIYA_JUZO.get(),
                            s.player.m_20185_(), s.player.m_20186_(), s.player.m_20189_() + 6);
                    if (s.kurourushi instanceof Mob mob) mob.m_6710_(s.player);
                    s.phase = 305;
                }
            }
            case 305 -> {
                if (isDead(s.kurourushi)) {
                    // Restores the player to full health before the boss fight.
                    s.player.m_21153_(s.player.m_21233_());
                    spawnHanamiAndAllies(s, level);
                    resetLineTiming(s);
                    enqueue(s, colored("花御", "我要拯救这个地球", 0xFFFFFF));
                    enqueue(s, colored("虎杖悠仁", "你的伙伴里，有没有一个满脸缝合线的人形咒灵", 0xFFFFFF));
                    enqueue(s, colored("花御", "如果我说有呢", 0xFFFFFF));
                    enqueue(s, colored("虎杖悠仁/东堂葵", "来吧，开始料理吧", 0xFFFFFF));
                    // Runs after the lines are queued but in the same call, so the effect starts
                    // at once. 1200 is the duration and 9 the amplifier, which is level 10.
                    s.player.m_147215_(new MobEffectInstance(JujutsucraftModMobEffects.DEEP_CONCENTRATION.get(), 1200, 9, false, false), null);
                    s.phase = 306;
                }
            }
            case 306 -> {
                // Nanami is discarded here and a new one is spawned in phase 208 and reassigned to
                // s.nanami, so code reading s.nanami between these phases sees the discarded
                // entity.
                if (s.lines.isEmpty()) {
                    s.phase = 307;
                }
            }
            // Counts calls, not time. The step advances on the 100th call after phase 207 zeroed
            // waitTicks, so the pause scales with how often this handler runs.
            case 307 -> {
                // Gojo appears only once Hanami is below 30% of its maximum health. The null check
                // avoids reading Hanami's position when the spawn failed, but the phase still
                // advances to 308.
                if (hpBelow(s.hanami, 0.3f)) {
                    if (s.hanami != null) {
                        s.gojo = spawnRaw(level, JujutsucraftModEntities.GOJO_SATORU.get(),
                                s.hanami.m_20185_() + 10, s.hanami.m_20186_(), s.hanami.m_20189_());
                        if (s.gojo instanceof Mob mob) mob.m_6710_(s.hanami);
                    }
                    s.phase = 308;
                }
            }
            case 308 -> {
                // The story ends only when Hanami dies. Gojo is not required to survive.
                if (isDead(s.hanami)) {
                    endKyotoStory(s, level);
                }
            }
        }
    }

    /**
     * Drives the bridge arc, in which each enemy spawns only after the previous one is dead.
     */
    private static void processBridge(StorySession s, ServerLevel level) {
        switch (s.phase) {
            case 401 -> {
                if (s.lines.isEmpty()) {
                    s.phase = 402;
                    s.waitTicks = 0;
                }
            }
            // Waits 40 calls after phase 401 before swapping Fushiguro out and spawning Kechizu.
            case 402 -> {
                s.waitTicks++;
                if (s.waitTicks >= 40) {
                    discardEntity(s.fushiguroShibuya);
                    s.kechizu = spawnRaw(level, JujutsucraftModEntities.KECHIZU.get(),
                            s.player.m_20185_(), s.player.m_20186_(), s.player.m_20189_() + 6);
                    if (s.kechizu instanceof Mob mob) mob.m_6710_(s.player);
                    s.phase = 403;
                }
            }
            case 403 -> {
                if (isDead(s.kechizu)) {
                    s.eso = spawnRaw(level, JujutsucraftModEntities.ESO.get(),
                            s.player.m_20185_(), s.player.m_20186_(), s.player.m_20189_() + 8);
                    if (s.eso instanceof Mob mob) mob.m_6710_(s.player);
                    s.phase = 404;
                }
            }
            case 404 -> {
                if (isDead(s.eso)) {
                    discardEntity(s.nobaraBridge);
                    s.fushiguroBridge = spawnAlly(s, level, JujutsucraftModEntities.FUSHIGURO_MEGUMI_SHIBUYA.get(),
                            s.player.m_20185_(), s.player.m_20186_(), s.player.m_20189_() + 2);
                    s.spirit01 = spawnRaw(level, JujutsucraftModEntities.CURSED_SPIRIT_GRADE_01.get(),
                            s.player.m_20185_(), s.player.m_20186_(), s.player.m_20189_() + 6);
                    // Targets the new ally only when spawnAlly returned one, so the spirit is
                    // never pointed at null.
                    if (s.spirit01 instanceof Mob mob && s.fushiguroBridge != null) mob.m_6710_(s.fushiguroBridge);
                    s.phase = 405;
                }
            }
            case 405 -> {
                if (isDead(s.spirit01)) {
                    endBridgeStory(s, level);
                }
            }
        }
    }
}
