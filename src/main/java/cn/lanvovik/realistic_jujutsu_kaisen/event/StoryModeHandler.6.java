package cn.lanvovik.realistic_jujutsu_kaisen.event;
import cn.lanvovik.realistic_jujutsu_kaisen.entity.ModEntities;
import java.util.UUID;
import net.mcreator.jujutsucraft.init.JujutsucraftModAttributes;
import net.mcreator.jujutsucraft.init.JujutsucraftModEntities;
import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "realistic_jujutsu_kaisen")
public class StoryModeHandler {

    // =========================
    // Shibuya story
    // =========================

    /** Advances the Shibuya story by one tick (phases 501 to 525). */
    private static void processShibuya(StorySession s, ServerLevel level) {
        switch (s.phase) {
            case 501 -> {
                if (s.lines.isEmpty()) s.phase = 502;
            }
            case 502 -> {
                // The 100-tick countdown starts only once the curse is dead. waitTicks is not
                // reset before this phase, so it assumes the counter was left at zero on entry.
                if (isDead(s.curse22)) {
                    s.waitTicks++;
                    if (s.waitTicks >= 100) {
                        s.awasaka = spawnRaw(level, JujutsucraftModEntities.AWASAKA_JIRO.get(),
                                s.player.m_20185_(), s.player.m_20186_(), s.player.m_20189_() + 5);
                        // Each spawnRaw result is checked with instanceof before use, so a null
                        // spawn skips targeting instead of failing.
                        if (s.awasaka instanceof Mob m) { m.m_21530_(); m.m_6710_(s.player); }
                        s.shibuyaMegumi = spawnAlly(s, level,
                                JujutsucraftModEntities.FUSHIGURO_MEGUMI_SHIBUYA.get(),
                                s.player.m_20185_(), s.player.m_20186_(), s.player.m_20189_() - 2);
                        if (s.shibuyaMegumi instanceof Mob m && s.awasaka != null) m.m_6710_(s.awasaka);
                        resetLineTiming(s);
                        enqueue(s, colored("粟坂二良", "现在的年轻人就不懂得什么叫尊老吗", 0xFFFFFF));
                        enqueue(s, colored("伏黑惠", "我们可没多少时间了", 0xFFFFFF));
                        enqueue(s, colored("虎杖悠仁", "放心，用不了多少时间", 0xFFFFFF));
                        s.phase = 503;
                    }
                }
            }
            case 503 -> {
                // waitTicks is cleared here so that phase 504 can use a value of zero to detect
                // its first tick after the fight ends.
                if (s.lines.isEmpty()) { s.waitTicks = 0; s.phase = 504; }
            }
            case 504 -> {
                if (isDead(s.awasaka)) {
                    // This zero check makes the Megumi discard and the full heal happen once.
                    // Later ticks only count up towards 100.
                    if (s.waitTicks == 0) {
                        discardEntity(s.shibuyaMegumi);
                        s.player.m_21153_(s.player.m_21233_());
                    }
                    s.waitTicks++;
                    if (s.waitTicks >= 100) {
                        s.choso = spawnAlly(s, level, JujutsucraftModEntities.CHOSO.get(),
                                s.player.m_20185_(), s.player.m_20186_(), s.player.m_20189_() + 2);
                        resetLineTiming(s);
                        enqueue(s, colored("胀相", "我有话想问你", 0xFFFFFF));
                        enqueue(s, colored("胀相", "我的弟弟们，临终有没有留下遗言？", 0xFFFFFF));
                        enqueue(s, colored("虎杖悠仁", "弟弟？", 0xFFFFFF));
                        enqueue(s, colored("胀相", "就是被你杀害的那两个人", 0xFFFFFF));
                        enqueue(s, colored("虎杖悠仁", "并没有什么遗言，但是他哭了。", 0xFFFFFF));
                        s.phase = 505;
                    }
                }
            }
            case 505 -> {
                if (s.lines.isEmpty()) {
                    removeAllyFromTeam(s, level, s.choso);
                    // Choso leaves the ally team before he is turned on the player. The order
                    // matters because allies are presumably kept from targeting the player.
                    if (s.choso instanceof Mob m) m.m_6710_(s.player);  // attack the player
                    s.chosoEnemy = true;
                    s.waitTicks = 0;
                    s.phase = 506;
                }
            }
            case 506 -> {
                s.waitTicks++;
                // The fight ends when Choso drops below 10% health, or after 600 ticks even if he
                // has not. This keeps the story from stalling if the player cannot bring him down.
                if (hpBelow(s.choso, 0.10f) || s.waitTicks >= 600) {
                    // Choso rejoins the team and his target is cleared before the dialogue. The
                    // next phase then discards him once the lines finish.
                    addAllyToTeam(s, level, s.choso);
                    if (s.choso instanceof Mob m) m.m_6710_(null); // untargeted
                    resetLineTiming(s);
                    enqueue(s, colored("胀相", "这是怎么回事……为什么你……", 0xFFFFFF));
                    s.waitTicks = 0;
                    s.phase = 507;
                }
            }
            case 507 -> {
                if (s.lines.isEmpty()) {
                    // waitTicks was reset in phase 506, so this block runs once after the dialogue
                    // queue empties.
                    if (s.waitTicks == 0) {
                        discardEntity(s.choso);
                        s.player.m_21153_(s.player.m_21233_());
                    }
                    s.waitTicks++;
                    if (s.waitTicks >= 100) {
                        s.naobito = spawnAlly(s, level, JujutsucraftModEntities.ZENIN_NAOBITO.get(),
                                s.player.m_20185_(), s.player.m_20186_(), s.player.m_20189_() + 2);
                        s.nanami6 = spawnAlly(s, level, JujutsucraftModEntities.NANAMI_KENTO.get(),
                                s.player.m_20185_(), s.player.m_20186_(), s.player.m_20189_() - 2);
                        s.maki = spawnAlly(s, level, JujutsucraftModEntities.ZENIN_MAKI.get(),
                                s.player.m_20185_(), s.player.m_20186_(), s.player.m_20189_() + 4);
                        s.dagon = spawnRaw(level, JujutsucraftModEntities.DAGON.get(),
                                s.player.m_20185_(), s.player.m_20186_(), s.player.m_20189_() + 6);
                        if (s.dagon instanceof Mob m) { m.m_21530_(); m.m_6710_(s.player); } // attack the player

                        // Every ally is locked onto Dagon individually. An ally that is not locked
                        // here would have no target.
                        lockAlliesOn(s, s.naobito, s.dagon);
                        lockAlliesOn(s, s.nanami6, s.dagon);
                        lockAlliesOn(s, s.maki, s.dagon);

                        resetLineTiming(s);
                        enqueue(s, colored("禅院直毘人", "咒灵，你知道动画的1s有多少帧吗？", 0xFFFFFF));
                        enqueue(s, colored("坨艮", "我叫坨艮", 0xFFFFFF));
                        enqueue(s, colored("禅院直毘人", "近年来的风潮，一味的注重提高分辨率和帧率，开口闭口4k,60FPS的", 0xFFFFFF));
                        enqueue(s, colored("坨艮", "我们都是有名字的！！", 0xFFFFFF));
                        enqueue(s, colored("禅院直毘人", "不觉得太不风雅了嘛！！？", 0xFFFFFF));
                        s.phase = 508;
                    }
                }
            }
            case 508 -> {
                if (s.lines.isEmpty()) s.phase = 509;
            }
            case 509 -> {
                // Each reinforcement is guarded by its own one-shot flag. Dagon's health staying
                // below 70% or 40% across many ticks still spawns only one Megumi and one Toji.
                if (!s.dagonMegumiSpawned && hpBelow(s.dagon, 0.70f)) {
                    s.dagonMegumiSpawned = true;
                    s.shibuyaMegumi2 = spawnAlly(s, level, JujutsucraftModEntities.FUSHIGURO_MEGUMI_SHIBUYA.get(),
                            s.player.m_20185_(), s.player.m_20186_(), s.player.m_20189_() - 2);
                    lockAlliesOn(s, s.shibuyaMegumi2, s.dagon);
                }
                if (!s.dagonTojiSpawned && hpBelow(s.dagon, 0.40f)) {
                    s.dagonTojiSpawned = true;
                    s.tojiBug = spawnRaw(level, JujutsucraftModEntities.FUSHIGURO_TOJI_BUG.get(),
                            s.dagon.m_20185_(), s.dagon.m_20186_(), s.dagon.m_20189_() + 2);
                    if (s.tojiBug instanceof Mob m) { m.m_21530_(); m.m_6710_(s.dagon); }
                }
                // keep toji fighting dagon
                if (s.tojiBug instanceof Mob m && s.dagon != null && s.dagon.m_6084_() && m.m_5448_() != s.dagon) {
                    m.m_6710_(s.dagon);
                }
                // dagon dies -> clear the fighters and enter the sukuna cutscene
                if (isDead(s.dagon)) {
                    discardEntity(s.tojiBug);
                    discardEntity(s.naobito);
                    discardEntity(s.shibuyaMegumi2);
                    discardEntity(s.maki);
                    discardEntity(s.nanami6);
                    s.waitTicks = 0;
                    s.phase = 525; // entry for sukuna cutscene
                }
            }
            case 510 -> {
                s.waitTicks++;
                // With the 60 ticks from phase 525 this gives a short pause before the ten-finger
                // possession. Together with the single finger from 525, that makes 11 fingers
                // given in this story.
                if (s.waitTicks >= 40) {
                    eatSukunaFingers(s.player, 10);
                    s.fingersGiven10 = true;
                    enterShibuyaPossession(s, level);
                    resetLineTiming(s);
                    enqueue(s, colored("两面宿傩", "头抬得太高了。", 0xFF3030));
                    s.phase = 511;
                }
            }
            case 511 -> {
                if (s.lines.isEmpty()) {
                    // Jogo is hit once for 100 rather than killed outright. The 9999 hits aimed at
                    // Mimiko and Nanako are meant to be lethal.
                    if (s.jogo != null && s.jogo.m_6084_())
                        s.jogo.m_6469_(s.jogo.m_269291_().m_287172_(), 100f);
                    resetLineTiming(s);
                    enqueue(s, colored("两面宿傩", "你觉得单膝跪地就够了吗？", 0xFF3030));
                    enqueue(s, colored("两面宿傩", "稻穗越是丰满，头垂得越低。我看你的脑袋倒是蛮轻的。", 0xFF3030));
                    enqueue(s, colored("两面宿傩", "女娃们，先从你们开始。你们有话想对我说吧？", 0xFF3030));
                    enqueue(s, colored("两面宿傩", "看在一根手指的份上，我就听你们讲讲。说吧。", 0xFF3030));
                    s.phase = 512;
                }
            }
            case 512 -> {
                if (s.lines.isEmpty()) {
                    resetLineTiming(s);
                    enqueue(s, colored("菜菜子/美美子", "求你，解放夏油大人", 0xFFFFFF));
                    enqueue(s, colored("菜菜子/美美子", "我们知道另一根手指的藏身处，只要替我们杀掉他，我们就告诉您。", 0xFFFFFF));
                    s.phase = 513;
                }
            }
            case 513 -> {
                if (s.lines.isEmpty()) {
                    if (s.mimiko != null && s.mimiko.m_6084_())
                        s.mimiko.m_6469_(s.mimiko.m_269291_().m_287172_(), 9999f);
                    resetLineTiming(s);
                    enqueue(s, colored("两面宿傩", "不过是一两根手指，就想对我发号施令，令人不爽", 0xFF3030));
                    s.phase = 514;
                }
            }
            case 514 -> {
                if (s.lines.isEmpty()) { s.waitTicks = 0; s.phase = 515; }
            }
            case 515 -> {
                s.waitTicks++;
                // A 20-tick gap after Mimiko is struck, before Nanako gets the same treatment.
                if (s.waitTicks >= 20) {
                    if (s.nanako != null && s.nanako.m_6084_())
                        s.nanako.m_6469_(s.nanako.m_269291_().m_287172_(), 9999f);
                    resetLineTiming(s);
                    enqueue(s, colored("两面宿傩", "轮到你了，咒灵。所为何事？", 0xFF3030));
                    s.phase = 516;
                }
            }
            case 516 -> {
                if (s.lines.isEmpty()) {
                    resetLineTiming(s);
                    enqueue(s, colored("漏壶", "不为任何事，我们的目的是将您完全复活", 0xFFFFFF));
                    enqueue(s, colored("两面宿傩", "给你一个机会", 0xFF3030));
                    s.phase = 517;
                }
            }
            case 517 -> {
                if (s.lines.isEmpty()) {
                    // The player, Jogo and the sisters were frozen in phase 525. Only the player
                    // and Jogo are released here.
                    setPlayerNoMove(s.player, false);
                    if (s.jogo instanceof Mob j) j.m_21557_(false);
                    // Release Jogo and turn him on Sukuna's body, or on the player when no body is alive.
                    LivingEntity sukunaBody = (s.sukuna != null && s.sukuna.m_6084_()) ? s.sukuna : s.player;
                    // A huge friend number appears to separate Jogo from the session's team, which
                    // shares s.friendNum. That lets him attack Sukuna's body.
                    setFriendNum(s.jogo, 1.0E9);
                    if (s.jogo instanceof Mob m) m.m_6710_(sukunaBody);
                }
                if (isDead(s.jogo)) {
                    resetLineTiming(s);
                    enqueue(s, colored("两面宿傩", "骄傲吧，你很强", 0xFF3030));
                    s.waitTicks = 0;
                    s.phase = 518;
                }
            }
            case 518 -> {
                if (s.lines.isEmpty()) {
                    // The counter only advances once the line about Jogo has been shown. The fight
                    // therefore starts 100 ticks after the dialogue ends.
                    s.waitTicks++;
                    if (s.waitTicks >= 100) {
                        // Shigemo and Mahoraga both go after Sukuna's body (or the player when none is alive).
                        LivingEntity sukunaBody = (s.sukuna != null && s.sukuna.m_6084_()) ? s.sukuna : s.player;
                        s.shigemo = spawnRaw(level, JujutsucraftModEntities.SHIGEMO_HARUTA.get(),
                                s.player.m_20185_(), s.player.m_20186_(), s.player.m_20189_() + 6);
                        if (s.shigemo instanceof Mob m) { m.m_21530_(); m.m_6710_(sukunaBody); }
                        s.mahoraga = spawnRaw(level, JujutsucraftModEntities.EIGHT_HANDLED_SWORD_DIVERGENT_SILA_DIVINE_GENERAL_MAHORAGA.get(),
                                s.player.m_20185_(), s.player.m_20186_(), s.player.m_20189_() + 8);
                        if (s.mahoraga instanceof Mob m) { m.m_21530_(); m.m_6710_(sukunaBody); }
                        // Enlarge Mahoraga through the size attribute.
                        if (s.mahoraga != null) {
                            AttributeInstance sizeAttr = s.mahoraga.m_21051_(JujutsucraftModAttributes.SIZE.get());
                            if (sizeAttr != null) {
                                // A fixed UUID adds 1.5 to the size attribute. Adding a modifier
                                // with the same UUID a second time would clash, and this phase
                                // runs only once.
                                sizeAttr.m_22125_(new AttributeModifier(UUID.fromString("8f2e1c50-4a0a-4f2c-9a7e-8c1b2d3e4f56"),
                                        "rjjk_shibuya_mahoraga_scale", 1.5D, AttributeModifier.Operation.ADDITION));
                            }
                        }
                        // Sukuna's body is aimed at Mahoraga so the two fight each other instead
                        // of the player.
                        if (s.sukuna instanceof Mob m) m.m_6710_(s.mahoraga);
                        resetLineTiming(s);
                        enqueue(s, colored("两面宿傩", "让我来尝尝，你的滋味吧。", 0xFF3030));
                        s.phase = 519;
                    }
                }
            }
            case 519 -> {
                if (isDead(s.mahoraga)) {
                    // Once Mahoraga is dead: clear the Sukuna and domain effects and end the possession.
                    if (!s.sukunaDomainCleared) {
                        s.sukunaDomainCleared = true;
                        s.player.m_21195_(JujutsucraftModMobEffects.SUKUNA_EFFECT.get());
                        s.player.m_21195_(JujutsucraftModMobEffects.DOMAIN_EXPANSION.get());
                    }
                    // The forced end is called only while the possession flag is still set, so it
                    // is skipped if the possession has already ended.
                    if (s.player.getPersistentData().m_128471_("rjjk_sukuna_possessed")) {
                        SukunaPossessionHandler.forceEndPossession(s.player);
                    }
                    discardEntity(s.shigemo);
                    s.waitTicks = 0;
                    s.phase = 520;
                }
            }
            case 520 -> {
                s.waitTicks++;
                if (s.waitTicks >= 200) {
                    s.nanamiFarewell = spawnRaw(level, ModEntities.NANAMI_FAREWELL.get(),
                            s.player.m_20185_(), s.player.m_20186_(), s.player.m_20189_() + 5);
                    // This sets Nanami's health to 1.0 right after the spawn.
                    if (s.nanamiFarewell != null) s.nanamiFarewell.m_21153_(1.0f); // left at 1 health

                    // If Nanami fails to spawn, Mahito is placed relative to the player and
                    // targets the player instead.
                    double nx = s.nanamiFarewell != null ? s.nanamiFarewell.m_20185_() : s.player.m_20185_();
                    double nz = s.nanamiFarewell != null ? s.nanamiFarewell.m_20189_() : s.player.m_20189_();
                    s.mahito6 = spawnRaw(level, JujutsucraftModEntities.MAHITO.get(),
                            nx, s.player.m_20186_(), nz + 2);
                    if (s.mahito6 instanceof Mob m) { m.m_21530_(); m.m_6710_(s.nanamiFarewell != null ? s.nanamiFarewell : s.player); }
                    // Mark Mahito as fixed-strength for story mode.
                    if (s.mahito6 != null) {
                        // Persistent tag marking Mahito for the rest of the mod's story handling.
                        // The Strength effect below has duration -1, which means infinite, and its
                        // particles and icon are hidden.
                        s.mahito6.getPersistentData().m_128379_("rjjk_story_fixed_strength", true);
                        // Permanent hidden Strength effect, amplifier 15.
                        s.mahito6.m_147215_(new MobEffectInstance(MobEffects.f_19600_, -1, 15, false, false, true), null);
                    }
                    grantGrade1Advancement(s.player);
                    resetLineTiming(s);
                    enqueue(s, colored("七海建人", "马来西亚...对...马来西亚...关丹就很不错", 0xFFFFFF));
                    enqueue(s, colored("七海建人", "原来你也在啊", 0xFFFFFF));
                    s.phase = 521;
                }
            }
            case 521 -> {
                if (s.lines.isEmpty()) {
                    resetLineTiming(s);
                    enqueue(s, colored("七海建人", "虎杖，后面就拜托你了。", 0xFFFFFF));
                    enqueue(s, colored("虎杖悠仁", "你到底想干什么！！真人！！", 0xFFFFFF));
                    enqueue(s, colored("真人", "用不着喊那么大声。我听得见！！虎杖悠仁！！", 0xFFFFFF));
                    s.phase = 522;
                }
            }
            case 522 -> {
                if (s.lines.isEmpty()) s.phase = 523;
            }
            case 523 -> {
                if (!s.mahitoTodoSpawned && hpBelow(s.mahito6, 0.80f)) {
                    s.mahitoTodoSpawned = true;
                    s.todo6 = spawnAlly(s, level, JujutsucraftModEntities.TODO_AOI.get(),
                            s.player.m_20185_(), s.player.m_20186_(), s.player.m_20189_() + 2);
                    lockAlliesOn(s, s.todo6, s.mahito6);
                }
                if (isDead(s.mahito6)) {
                    // Finishing the Mahito fight ends the Shibuya story. No further phase is set
                    // here.
                    endShibuyaStory(s, level);
                }
            }
            case 525 -> {
                s.waitTicks++;
                if (s.waitTicks >= 60) {
                    Vec3 look = s.player.m_20154_();
                    // horizontal forward, normalized; fall back to +Z if looking straight up/down.
                    double dx = look.f_82479_, dz = look.f_82481_;
                    // The look vector is flattened to XZ and normalised. For example, a look of
                    // (0.6, -0.8, 0) flattens to (0.6, 0), which has length 0.6 and normalises to
                    // (1, 0). A nearly vertical look has length below 0.001 and falls back to +Z.
                    double len = Math.sqrt(dx * dx + dz * dz);
                    if (len < 1e-3) { dx = 0; dz = 1; } else { dx /= len; dz /= len; }
                    double px = s.player.m_20185_(), py = s.player.m_20186_(), pz = s.player.m_20189_();

                    // Jogo spawns 6 blocks in front of the player.
                    s.jogo = spawnRaw(level, JujutsucraftModEntities.JOGO.get(), px + dx * 6, py, pz + dz * 6);
                    if (s.jogo instanceof Mob m) {
                        m.m_21530_();
                        setFriendNum(s.jogo, s.friendNum);   // share the session's friend number
                        setNoMove(s.jogo);                    // held in place until phase 517
                    }

                    // Mimiko and Nanako stand 4 blocks ahead, 2 blocks to either side.
                    double ppx = -dz, ppz = dx; // perpendicular of (dx,dz)
                    s.mimiko = spawnAlly(s, level, JujutsucraftModEntities.MIMIKO.get(),
                            px + dx * 4 + ppx * 2, py, pz + dz * 4 + ppz * 2);
                    s.nanako = spawnAlly(s, level, JujutsucraftModEntities.NANAKO.get(),
                            px + dx * 4 - ppx * 2, py, pz + dz * 4 - ppz * 2);
                    setNoMove(s.mimiko); setNoMove(s.nanako);
                    setPlayerNoMove(s.player, true);

                    // +1 Sukuna finger
                    eatSukunaFingers(s.player, 1);
                    s.fingersGiven1 = true;

                    // The counter is reset so that phase 510 counts its 40 ticks from zero.
                    s.waitTicks = 0;
                    s.phase = 510;
                }
            }
            default -> {}
        }
    }

}
