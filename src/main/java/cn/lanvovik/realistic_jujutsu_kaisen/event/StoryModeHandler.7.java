package cn.lanvovik.realistic_jujutsu_kaisen.event;
import net.mcreator.jujutsucraft.init.JujutsucraftModEntities;
import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.mcreator.jujutsucrafts.init.JujutsucraftsModEntities;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraftforge.fml.common.Mod;

/**
 * Story mode handler. processCullingPrelude runs the culling prelude story, advancing a
 * StorySession through its phases with the spawning and dialogue for each one.
 */
@Mod.EventBusSubscriber(modid = "realistic_jujutsu_kaisen")
public class StoryModeHandler {

    /**
     * Applied to every spawned enemy through setFriendNum so it does not match the player's side;
     * any value the player can hold would let that enemy be treated as friendly.
     */
    private static final double C7_ENEMY_FRIEND_NUM = 1_000_000_000.0;

    /**
     * Called repeatedly with the same session; each case either returns early or moves s.phase on,
     * so phases 601 to 615 run one after another and none is skipped. 611 is never set, so the
     * flow goes from 610 straight to 612.
     */
    private static void processCullingPrelude(StorySession s, ServerLevel level) {
        switch (s.phase) {
            case 601 -> {
                // Waits for the previous dialogue queue to drain, so spawns and new lines never
                // overlap lines still being shown.
                if (!s.lines.isEmpty()) return;
                s.c7Mai = spawnAlly(s, level, JujutsucraftsModEntities.ZENIN_MAI.get(),
                        s.player.m_20185_(), s.player.m_20186_(), s.player.m_20189_() + 5);
                if (s.c7Mai != null) s.c7Mai.m_6593_(Component.m_237113_("禅院真依"));
                resetLineTiming(s);
                enqueue(s, colored("禅院真依", "我在很久之前就弄清楚了，为什么双胞胎会被视为不幸。", 0xFFFFFF));
                enqueue(s, colored("禅院真依", "你就是我。我就是你。", 0xFFFFFF));
                enqueue(s, colored("禅院真依", "如果我不想变强，哪怕你拼命锻炼也没用。", 0xFFFFFF));
                enqueue(s, colored("禅院真依", "我把这个留给你，答应我一件事，把一切都毁掉。", 0xFFFFFF));
                enqueue(s, colored("禅院真依", "记住，是一切哦。", 0xFFFFFF));
                s.phase = 602;
            }
            case 602 -> {
                if (!s.lines.isEmpty()) return;
                // Mai is removed only after her queued lines have finished, so she stays on screen
                // while she talks.
                discardEntity(s.c7Mai);
                giveSoulReleaseBladeOnce(s.player);
                LivingEntity ogi = spawnRaw(level, JujutsucraftModEntities.ZENIN_OGI.get(),
                        s.player.m_20185_(), s.player.m_20186_(), s.player.m_20189_() + 6);
                setFriendNum(ogi, C7_ENEMY_FRIEND_NUM);
                setC7FollowRange(ogi);
                if (ogi instanceof Mob mob) { mob.m_21530_(); mob.m_6710_(s.player); }
                s.c7Enemies.add(ogi);
                resetLineTiming(s);
                enqueue(s, colored("禅院扇", "没关系！！那这一次我就亲自动手！连你的骨髓都烧成灰烬！！！", 0xFF5555));
                enqueue(s, colored("禅院扇", "来呀！！！你这废物！！！", 0xFF5555));
                s.phase = 603;
            }
            case 603 -> {
                // Both conditions are required: the next wave waits until Ogi is dead and his
                // taunts have finished.
                if (!allDead(s.c7Enemies) || !s.lines.isEmpty()) return;
                s.c7Enemies.clear();
                for (int i = 0; i < 50; i++) {
                    // Ten columns 2.5 apart, centred on the player: i%10 = 0 gives -11.25 and i%10
                    // = 9 gives +11.25. The five rows share those offsets and the same z of +8, so
                    // each column holds five enemies.
                    double sx = (i % 10) * 2.5 - 11.25;
                    LivingEntity k = spawnRaw(level, JujutsucraftModEntities.KUKURU.get(),
                            s.player.m_20185_() + sx, s.player.m_20186_(), s.player.m_20189_() + 8);
                    setFriendNum(k, C7_ENEMY_FRIEND_NUM);
                    setC7FollowRange(k);
                    if (k instanceof Mob mob) { mob.m_21530_(); mob.m_6710_(s.player); }
                    s.c7Enemies.add(k);
                }
                // waitTicks is reset here because phase 604 counts up from it.
                s.phase = 604; s.waitTicks = 0;
            }
            case 604 -> {
                s.waitTicks++;
                // The c7NamedSpawned flag keeps the four named Zenin from spawning twice if this
                // branch is reached again before the phase changes. At 100 ticks this is about
                // five seconds at 20 ticks per second.
                if (s.waitTicks >= 100 && !s.c7NamedSpawned) {
                    s.c7NamedSpawned = true;
                    spawnC7NamedZenin(s, level, "禅院信朗", JujutsucraftModEntities.ZENIN_NOBUAKI.get());
                    spawnC7NamedZenin(s, level, "禅院长寿郎", JujutsucraftModEntities.ZENIN_CHOJURO.get());
                    spawnC7NamedZenin(s, level, "禅院兰太", JujutsucraftModEntities.ZENIN_RANTA.get());
                    spawnC7NamedZenin(s, level, "禅院甚一", JujutsucraftModEntities.ZENIN_JINICHI.get());
                    resetLineTiming(s);
                    enqueue(s, colored("禅院兰太", "现在！！就在这里！！！杀了【" + s.player.m_7755_().getString() + "】！！", 0xFFAA55));
                    s.phase = 605;
                }
            }
            case 605 -> {
                // Only the named Zenin must die; the fodder wave is still alive here and is
                // discarded below rather than required to be killed.
                if (!allDead(s.c7Named) || !s.lines.isEmpty()) return;
                s.c7Named.clear();
                for (var e : s.c7Enemies) { discardEntity(e); }
                s.c7Enemies.clear();
                LivingEntity naoya = spawnRaw(level, JujutsucraftModEntities.ZENIN_NAOYA.get(),
                        s.player.m_20185_(), s.player.m_20186_(), s.player.m_20189_() + 6);
                setFriendNum(naoya, C7_ENEMY_FRIEND_NUM);
                setC7FollowRange(naoya);
                if (naoya instanceof Mob mob) { mob.m_21530_(); mob.m_6710_(s.player); }
                // Naoya can be null, so the effects are guarded. Each effect has amplifier 9
                // (level 10) and lasts 20000 ticks, about 16.7 minutes, which is long enough to
                // last the whole fight.
                if (naoya != null) {
                    naoya.m_147215_(new MobEffectInstance(MobEffects.f_19598_, 20000, 9, false, false, true), null);
                    naoya.m_147215_(new MobEffectInstance(MobEffects.f_19596_, 20000, 9, false, false, true), null);
                }
                // The list gets Naoya even when he is null, so allDead in phase 606 has to accept
                // null entries.
                s.c7Enemies.add(naoya);
                resetLineTiming(s);
                enqueue(s, colored("禅院直哉", "真是无情啊，你这人还有心吗？", 0xFFAA55));
                enqueue(s, colored("禅院直哉", "你不是他，不是甚尔！！", 0xFFAA55));
                enqueue(s, colored("禅院直哉", "杂鱼的原罪就是他们不懂得什么是真正的强大。", 0xFFAA55));
                enqueue(s, colored("禅院直哉", "没人能理解甚尔。大概，除了悟之外吧。", 0xFFAA55));
                enqueue(s, colored("禅院直哉", "能够和他们站在同等高度的人。是我！！！", 0xFFAA55));
                s.phase = 606;
            }
            case 606 -> {
                if (!allDead(s.c7Enemies) || !s.lines.isEmpty()) return;
                s.c7Enemies.clear(); s.phase = 607; s.waitTicks = 0;
            }
            case 607 -> {
                s.waitTicks++;
                // 200 ticks is a pause of about ten seconds before Hakari appears.
                if (s.waitTicks >= 200) {
                    s.c7Hakari = spawnAlly(s, level, JujutsucraftModEntities.HAKARI_KINJI.get(),
                            s.player.m_20185_(), s.player.m_20186_(), s.player.m_20189_() + 5);
                    if (s.c7Hakari != null) s.c7Hakari.m_6593_(Component.m_237113_("称金次"));
                    resetLineTiming(s);
                    enqueue(s, colored("称金次", "我热爱「激情」。", 0xFFDD88));
                    enqueue(s, colored("称金次", "「激情」就是「赌博」，「赌博」就是「人生」。", 0xFFDD88));
                    enqueue(s, colored("称金次", "然后，「爱」就是「支配」。我将来要通过赌拳比赛支配这个国家的「激情」。", 0xFFDD88));
                    enqueue(s, colored("称金次", "你愿不愿意试着跟随我的激情疯狂一把？", 0xFFDD88));
                    enqueue(s, colored("称金次", "喝点什么吗？", 0xFFDD88));
                    enqueue(s, colored("虎杖悠仁", "除了酒都行。", 0xFFFFFF));
                    enqueue(s, colored("称金次", "你酒量不好？五条悟的酒量也不好。", 0xFFDD88));
                    enqueue(s, colored("虎杖悠仁", "不是酒量的问题，我还是未成年。五条悟是谁？", 0xFFFFFF));
                    s.phase = 608;
                }
            }
            case 608 -> {
                if (!s.lines.isEmpty()) return;
                // Hakari turns from ally to enemy only after the friendly dialogue has been read:
                // he leaves the team, then targets the player.
                if (s.c7Hakari != null) { removeAllyFromTeam(s, level, s.c7Hakari); if (s.c7Hakari instanceof Mob mob) mob.m_6710_(s.player); }
                resetLineTiming(s);
                enqueue(s, colored("称金次", "这世上怎么会有术式不知道五条悟，你是高专派来的吧。", 0xFF5555));
                s.phase = 609;
            }
            case 609 -> {
                // The fight ends when Hakari falls under 20% health, not when he dies; it stays
                // blocked for good if Hakari is null.
                if (!s.lines.isEmpty() || s.c7Hakari == null || !hpBelow(s.c7Hakari, 0.2f)) return;
                // Hakari is put back on the team only while he is still alive, and his target is
                // cleared first so he stops attacking.
                if (s.c7Hakari.m_6084_()) {
                    if (s.c7Hakari instanceof Mob mob) mob.m_6710_(null);
                    addAllyToTeam(s, level, s.c7Hakari);
                }
                s.c7Megumi = spawnAlly(s, level, JujutsucraftModEntities.FUSHIGURO_MEGUMI_SHIBUYA.get(),
                        s.player.m_20185_(), s.player.m_20186_(), s.player.m_20189_() - 5);
                s.c7Panda = spawnAlly(s, level, JujutsucraftModEntities.PANDA_NORMAL.get(),
                        s.player.m_20185_(), s.player.m_20186_(), s.player.m_20189_() - 4);
                s.c7Kirara = spawnAlly(s, level, JujutsucraftModEntities.HOSHI_KIRARA.get(),
                        s.player.m_20185_(), s.player.m_20186_(), s.player.m_20189_() - 3);
                resetLineTiming(s);
                enqueue(s, colored("称金次", "……你们，过来吧，做个交易。", 0xFFDD88));
                enqueue(s, colored("伏黑惠", "咦？解决了……他认可我们了？", 0xFFFFFF));
                enqueue(s, colored("星绮罗罗", "虽然很讨厌高层的那些家伙，但是其实在高专也乐于助人的阿金他。", 0xFFFFFF));
                enqueue(s, colored("星绮罗罗", "才是最充满激情的那一个。", 0xFFFFFF));
                s.phase = 610;
            }
            case 610 -> {
                if (!s.lines.isEmpty()) return;
                discardEntity(s.c7Hakari); discardEntity(s.c7Megumi);
                discardEntity(s.c7Panda); discardEntity(s.c7Kirara);
                // The fields are cleared so later phases and isDead checks do not point at
                // discarded entities.
                s.c7Hakari = null; s.c7Megumi = null; s.c7Panda = null; s.c7Kirara = null;
                s.waitTicks = 0;
                s.phase = 612;
            }
            case 612 -> {
                s.waitTicks++;
                // Waits about five seconds; this assumes spawnRoundEnemy adds Haba and Hanyu to
                // c7Enemies, which phase 613 then waits on.
                if (s.waitTicks >= 100) {
                    spawnRoundEnemy(s, level, JujutsucraftModEntities.HABA.get());
                    spawnRoundEnemy(s, level, JujutsucraftModEntities.HANYU.get());
                    resetLineTiming(s);
                    s.phase = 613;
                }
            }
            case 613 -> {
                // The enemy list is cleared only after every round enemy is dead.
                if (!allDead(s.c7Enemies) || !s.lines.isEmpty()) return;
                s.c7Enemies.clear();
                s.c7Higuruma = spawnAlly(s, level, JujutsucraftModEntities.HIGURUMA_HIROMI.get(),
                        s.player.m_20185_(), s.player.m_20186_(), s.player.m_20189_() + 5);
                if (s.c7Higuruma != null) s.c7Higuruma.m_6593_(Component.m_237113_("日车宽见"));
                resetLineTiming(s);
                enqueue(s, colored("日车宽见", "你是谁？在那里干什么？", 0xFFFFFF));
                enqueue(s, colored("虎杖悠仁", "这话应该我问你吧。", 0xFFFFFF));
                enqueue(s, colored("虎杖悠仁", "你就是日车吧，我想和你聊聊。", 0xFFFFFF));
                enqueue(s, colored("日车宽见", "等一下，慢着、慢着！！我是律师。想跟我聊天需要收每30分钟5000日元的咨询费。", 0xFFFFFF));
                enqueue(s, colored("日车宽见", "开玩笑啦，我只是想试着扮演一下讨人厌的无良律师而已。", 0xFFFFFF));
                enqueue(s, colored("虎杖悠仁", "我就开门见山的说，我们想让死灭回游结束，因此希望你能把你的100分让给我们。", 0xFFFFFF));
                enqueue(s, colored("日车宽见", "我拒绝，法律有时候是无力的。", 0xFFFFFF));
                s.phase = 614;
            }
            case 614 -> {
                if (!s.lines.isEmpty()) return;
                if (s.c7Higuruma != null) {
                    removeAllyFromTeam(s, level, s.c7Higuruma);
                    if (s.c7Higuruma instanceof Mob mob) mob.m_6710_(s.player);
                    // A 300-tick domain expansion effect (15 seconds) is applied right as Higuruma
                    // turns hostile.
                    s.c7Higuruma.m_147215_(new MobEffectInstance(JujutsucraftModMobEffects.DOMAIN_EXPANSION.get(), 300, 0, false, false, true), null);
                }
                resetLineTiming(s);
                enqueue(s, colored("日车宽见", "你也一样……虎杖！！", 0xFF5555));
                enqueue(s, colored("日车宽见", "这世上所有人！！都是弱小且丑陋的！！", 0xFF5555));
                enqueue(s, colored("日车宽见", "你再怎么期望遇到高洁的灵魂。", 0xFF5555));
                enqueue(s, colored("日车宽见", "那都是白费功夫！眼前的黑暗！就只是黑暗！！", 0xFF5555));
                enqueue(s, colored("日车宽见", "即使你点亮了一盏灯！！也只会发现那令人眩晕的虚无正在扩散！！", 0xFF5555));
                s.phase = 615;
            }
            case 615 -> {
                // Unlike the other phases, this one never returns early, so the check simply
                // repeats until Higuruma is dead and the last line has been shown.
                if (isDead(s.c7Higuruma) && s.lines.isEmpty()) {
                    endCullingPreludeStory(s, level);
                }
            }
        }
    }

}
