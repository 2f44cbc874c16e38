package cn.lanvovik.realistic_jujutsu_kaisen.event;

import net.mcreator.jujutsucraft.init.JujutsucraftModEntities;
import net.minecraft.server.ServerScoreboard;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.scores.PlayerTeam;
import net.minecraftforge.fml.common.Mod;

/**
 * Drives the scripted story phases for the prologue and the fetal curse sequence,
 * advancing each story session through its dialogue lines and spawns.
 */
@Mod.EventBusSubscriber(modid = "realistic_jujutsu_kaisen")
public class StoryModeHandler {

    // ─── 状态机阶段分两段：序章（1-7）/ 胎内之呪（101-106） ───

    private static void processPrologue(StorySession s, ServerLevel level) {
        switch (s.phase) {

                // ── Phase 1: 台词播完后生成咒灵 ──
            case 1 -> {
                // Phase 1 stalls until the opening dialogue queue drains, so spirits only appear
                // after the last line has been shown.
                if (s.lines.isEmpty()) {
                    spawnSpirits(s, level);
                    s.phase = 2;
                }
            }

            // ── Phase 2: 等待所有咒灵死亡 → 给手指 + 生成二级咒灵 ──
            case 2 -> {
                // Checked every tick; phase moves to 3 in the same step, so the finger grant and
                // grade-2 spawn run once per session.
                if (allDead(s.spirits)) {
                    // The persistent-data key guards the grant, so re-entering this phase in a new
                    // session does not hand out a second first finger.
                    giveFingerOnce(s.player, "rjjk_story_finger_1_given");
                    // Spawns two blocks along Z from Megumi, which assumes s.megumi is non-null
                    // here even though the targeting check below tests for null.
                    s.spirit2 = spawn(level, JujutsucraftModEntities.CURSED_SPIRIT_GRADE_21.get(),
                            s.megumi.m_20185_(), s.megumi.m_20186_(), s.megumi.m_20189_() + 2.0);
                    // Targeting only applies if the spawn returned a Mob and Megumi is still
                    // alive; otherwise the spirit keeps its default target.
                    if (s.spirit2 instanceof Mob m && s.megumi != null && s.megumi.m_6084_()) {
                        m.m_6710_(s.megumi);
                    }
                    s.phase = 3;
                }
            }

            // ── Phase 3: 等待伏黑惠濒死或咒灵死亡 → 五条悟登场 ──
            case 3 -> {
                // Either condition ends the fight, so the scene continues whether the player saves
                // Megumi or he drops low first.
                if (megumiLowHp(s) || isDead(s.spirit2)) {
                    spawnGojo(s, level);

                    // Possession must end before the dialogue and the phase 4 possession, so the
                    // scripted possession starts from a clean state.
                    if (s.player.getPersistentData().m_128471_("rjjk_sukuna_possessed")) {
                        SukunaPossessionHandler.forceEndPossession(s.player);
                    }
                    // Line timing is reset before queuing so the first new line is not shown at
                    // once from a stale timer.
                    resetLineTiming(s);
                    enqueue(s, colored("五条悟", "现在这是什么情况", 0x4DA6FF));
                    enqueue(s, colored("虎杖悠仁", "抱歉，那个东西被我吃掉了", 0xFFFFFF));
                    // Megumi is removed while the lines are only queued, so he disappears before
                    // the dialogue finishes playing.
                    discardEntity(s.megumi);
                    enqueue(s, colored("五条悟", "你可以和宿傩互换？10s，10s后主动变回来。", 0x4DA6FF));
                    enqueue(s, colored("虎杖悠仁", "可是……", 0xFFFFFF));
                    enqueue(s, colored("五条悟", "没关系，我可是最强的", 0x4DA6FF));
                    s.phase = 4;
                }
            }

            // ── Phase 4: 台词播完后宿傩附身 ──
            case 4 -> {
                if (s.lines.isEmpty()) {
                    enterPossession(s, level);
                    s.phase = 5;
                }
            }

            // ── Phase 5: 等待宿傩死亡 ──
            case 5 -> {
                if (isDead(s.sukuna)) {
                    // Megumi may already be gone (discarded in phase 3), hence the null and alive
                    // checks before removing him.
                    if (s.megumi != null && s.megumi.m_6084_()) {
                        s.megumi.m_146870_();
                    }

                    // Reaching phase 5's end is the only path in this method that grants the grade
                    // 4 advancement.
                    grantGrade4Advancement(s.player);

                    resetLineTiming(s);
                    enqueue(s, colored("五条悟", "这次情况特殊，在搜寻宿傩手指的过程中少不了目睹凄惨的现场", 0x4DA6FF));
                    enqueue(s, colored("五条悟", "我不保证你也会变成那个样子，就当选个自己喜欢的地狱吧", 0x4DA6FF));
                    enqueue(s, colored("虎杖悠仁", "如果宿傩消失的话，被诅咒杀害的人也会减少吧，那个手指还在吗", 0xFFFFFF));
                    s.phase = 6;
                }
            }

            // ── Phase 6: 台词播完后给第二根手指 ──
            case 6 -> {
                if (s.lines.isEmpty()) {
                    // Uses a separate key from the first finger so each finger is granted at most
                    // once per player.
                    giveFingerOnce(s.player, "rjjk_story_finger_2_given");
                    resetLineTiming(s);
                    enqueue(s, colored("两面宿傩", "等我夺取了这小子的身体，第一个杀的就是你", 0xFF3030));
                    enqueue(s, colored("五条悟", "能被宿傩盯上，真是倍感光荣", 0x4DA6FF));
                    enqueue(s, colored("虎杖悠仁", "恢复全部力量的宿傩，应该挺难对付的吧？你会输吗？", 0xFFFFFF));
                    enqueue(s, colored("虎杖悠仁", "那跟老师你比起来谁更强？", 0xFFFFFF));
                    enqueue(s, colored("五条悟", "嗯——这个嘛。", 0x4DA6FF));
                    enqueue(s, colored("五条悟", "会赢的。", 0x4DA6FF));
                    s.phase = 7;
                }
            }

            // ── Phase 7: 台词播完 → 结束 ──
            case 7 -> {
                if (s.lines.isEmpty()) {
                    endStory(s, level);
                }
            }
        }
    }

    /**
     * Phases are numbered from 101 so a session's phase value alone tells which story it belongs
     * to.
     */
    private static void processFetalCurse(StorySession s, ServerLevel level) {
        switch (s.phase) {

            // ── Phase 101: 台词播完后生成第一波 ──
            case 101 -> {
                if (s.lines.isEmpty()) {
                    spawnWave1(s, level);
                    resetLineTiming(s);
                    enqueue(s, colored("虎杖悠仁", "我要是死了，你也会死。", 0xFFFFFF));
                    enqueue(s, colored("虎杖悠仁", "不想死的话就帮我！宿傩！", 0xFFFFFF));
                    enqueue(s, colored("两面宿傩", "我拒绝，就算你死了我还有18份灵魂碎片。", 0xFF3030));
                    enqueue(s, colored("两面宿傩", "最让我可气的是，我还不是这具肉体的支配者。", 0xFF3030));
                    enqueue(s, colored("两面宿傩", "你想要换的话，我也可以换，到到时候我会先杀了伏黑惠。再杀钉崎。", 0xFF3030));
                    s.phase = 102;
                }
            }

            // ── Phase 102: 台词播完后生成特级咒灵 01 ──
            case 102 -> {
                if (s.lines.isEmpty()) {
                    spawnSpirit01(s, level);
                    resetLineTiming(s);
                    enqueue(s, colored("虎杖悠仁", "拜托你了，伏黑", 0xFFFFFF));
                    s.phase = 103;
                }
            }

            // ── Phase 103: 清理队友 + 宿傩进入 + 发信息 ──
            case 103 -> {
                if (s.lines.isEmpty()) {
                    // 清理伏黑惠、钉崎和第一波
                    discardEntity(s.megumi);
                    discardEntity(s.nobara);
                    // Only entities stored in wave1 are cleared; anything spawned elsewhere stays
                    // in the world.
                    for (LivingEntity e : s.wave1) discardEntity(e);

                    // 宿傩进入虎杖身体
                    enterFetalCursePossession(s, level);

                    resetLineTiming(s);
                    enqueue(s, colored("两面宿傩", "你小子，真是越看越可憎呀。", 0xFF3030));
                    s.phase = 104;
                }
            }

            // ── Phase 104: 等待台词播完 ──
            case 104 -> {
                // Phase 104 exists only to let Sukuna's line finish before the fight with spirit
                // 01 is tracked.
                if (s.lines.isEmpty()) {
                    s.phase = 105;
                }
            }

            // ── Phase 105: 等待 01 死亡 → 生成伏黑惠 + 发信息 ──
            case 105 -> {
                if (isDead(s.spirit01)) {
                    s.megumi = spawn(level, JujutsucraftModEntities.FUSHIGURO_MEGUMI.get(),
                            s.player.m_20185_(), s.player.m_20186_(), s.player.m_20189_() + 2.0);
                    // The new Megumi joins the session's team only if both a team name was stored
                    // and that team still exists on the scoreboard.
                    if (s.megumi != null && s.teamName != null) {
                        ServerScoreboard sb = level.m_6188_();
                        PlayerTeam team = sb.m_83489_(s.teamName);
                        if (team != null) sb.m_6546_(s.megumi.m_6302_(), team);
                    }
                    // Called even when the spawn returned null, so setFriendNum receives whatever
                    // spawn produced.
                    setFriendNum(s.megumi, s.friendNum);

                    resetLineTiming(s);
                    enqueue(s, colored("两面宿傩", "那小子不会回来了", 0xFF3030));
                    enqueue(s, colored("两面宿傩", "我要宰了你，没有什么特别理由", 0xFF3030));
                    enqueue(s, colored("伏黑惠", "和那时立场交换了呢", 0xFFFFFF));
                    s.phase = 106;
                }
            }

            // ── Phase 106: 台词播完 → 结束 ──
            case 106 -> {
                if (s.lines.isEmpty()) {
                    endFetalCurseStory(s, level);
                }
            }
        }
    }
}
