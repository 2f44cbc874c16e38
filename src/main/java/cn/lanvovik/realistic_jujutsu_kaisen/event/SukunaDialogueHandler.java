/*
 * Runs timed speech bubbles for Gojo and Sukuna mobs on the server. Each speaker's current line
 * and its expiry tick live in that entity's persistent NBT, and every change is pushed to tracking
 * clients as a DialoguePacket. Death events choose a kill line for a Gojo or Sukuna killer, and
 * living ticks send each Gojo to handleGojo and each Sukuna to handleSukuna. Most scripted lines
 * need the pair to target each other, and flags in the NBT let each line play only once. Each tick
 * ends with clearExpired, which blanks a line once its expiry tick has passed.
 */
package cn.lanvovik.realistic_jujutsu_kaisen.event;

import cn.lanvovik.realistic_jujutsu_kaisen.entity.TenShadowsTojiEntity;
import cn.lanvovik.realistic_jujutsu_kaisen.network.DialoguePacket;
import cn.lanvovik.realistic_jujutsu_kaisen.network.NetworkHandler;

import java.util.ArrayList;
import java.util.List;

import net.mcreator.jujutsucraft.entity.DaburaKarabaEntity;
import net.mcreator.jujutsucraft.entity.EightHandledSwordDivergentSilaDivineGeneralMahoragaEntity;
import net.mcreator.jujutsucraft.entity.GojoSatoruEntity;
import net.mcreator.jujutsucraft.entity.PurpleEntity;
import net.mcreator.jujutsucraft.entity.SukunaFushiguroEntity;
import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.network.PacketDistributor;

@Mod.EventBusSubscriber(modid = "realistic_jujutsu_kaisen")
public class SukunaDialogueHandler {

    /**
     * Keys into each entity's persistent NBT. A missing key reads back as zero or false, and the
     * code treats that as unset.
     */
    private static final String KEY_TEXT                      = "rjjk_dialogue_text";
    private static final String KEY_EXPIRE                    = "rjjk_dialogue_expire";
    private static final String KEY_CHAIN_STEP                = "rjjk_chain_step";
    private static final String KEY_CHAIN_START               = "rjjk_chain_start";
    private static final String KEY_CHAIN_DONE                = "rjjk_chain_done";
    private static final String KEY_BURNOUT_WAS               = "rjjk_dlg_burnout_was";
    private static final String KEY_BURNOUT_COUNT             = "rjjk_dlg_burnout_count";
    private static final String KEY_BURNOUT_SHOWN             = "rjjk_dlg_burnout_shown";
    private static final String KEY_SECOND_BURNOUT_SHOWN      = "rjjk_dlg_second_burnout_shown";
    private static final String KEY_MAHORAGA_SHOWN            = "rjjk_dlg_mahoraga_shown";
    private static final String KEY_MAHORAGA_RELEASE          = "rjjk_dlg_mahoraga_release_tick";
    private static final String KEY_MAHORAGA_LINE_SHOWN       = "rjjk_dlg_mahoraga_line_shown";
    private static final String KEY_STUDENTS_PENDING          = "rjjk_dlg_students_pending";
    private static final String KEY_STUDENTS_SHOWN            = "rjjk_dlg_students_shown";
    private static final String KEY_PURPLE_TRIGGERED          = "rjjk_purple_triggered_ids";
    private static final String KEY_KILL_GOJO_LINE2_AT        = "rjjk_kill_gojo_line2_at";

    private static final String LINE_KILL_GOJO_1  = "令人愉悦，五条悟";
    private static final String LINE_KILL_GOJO_2  = "我大概一生都不会忘了你吧";
    private static final String LINE_KILL_SUKUNA  = "打的很爽啊";
    private static final String LINE_KILL_DABURA  = "这就是外星的术式吗";
    /**
     * The second Gojo-kill line comes 40 ticks after the first, which would otherwise stay up for
     * 60 ticks, so the second line replaces the first 20 ticks early.
     */
    private static final long   KILL_LINE_DELAY_TICKS = 40L;

    /**
     * Ranges are in blocks. The chain start compares squared distance with this value squared,
     * while the Mahoraga and Purple checks grow the speaker's bounding box by their range on every
     * side.
     */
    private static final double SUKUNA_NEAR_GOJO_RANGE       = 10.0;
    private static final double MAHORAGA_NEAR_GOJO_RANGE     = 22.0;
    private static final double MAHORAGA_NEAR_SUKUNA_RANGE   = 48.0;
    private static final double PURPLE_RANGE                 = 48.0;

    /**
     * Default time a line stays on screen, in ticks.
     */
    private static final long TICKS_LINE = 60L;

    /**
     * CHAIN_LINES, CHAIN_SUKUNA and CHAIN_OFFSETS are parallel arrays of eight entries. Index i
     * gives the text, whether Sukuna (true) or Gojo says it, and its tick offset from the chain
     * start.
     */
    private static final String[] CHAIN_LINES = {
            "事先声明，你才是挑战者",
            "臭小鬼  挑战者？",
            "看来一次偷袭成功，令你颇为欣喜若狂呢。 ",
            "五条悟，你不过是条俎上之鱼。 那就让我先把你的鳞片剥下来吧。",
            "那你又为什么还在用那张脸",
            "很遗憾，我经过特殊训练，如果是惠的话，我可以动真格的去揍哦。",
            "我之后说，全都是你弄坏的哦",
            "你好意思？",
    };

    private static final boolean[] CHAIN_SUKUNA = {false, true, true, true, false, false, false, true};

    /**
     * A line stays up until the next line's offset. For example, the line at 60 lasts 100 - 60 =
     * 40 ticks, and the last line, at 280, uses TICKS_LINE. Offsets must rise, or the expiry falls
     * before now and show sends a zero duration.
     */
    private static final long[] CHAIN_OFFSETS = {0L, 20L, 60L, 100L, 120L, 160L, 260L, 280L};

    private static final String LINE_BURNOUT         = "太好了，论术式性能，我的优势是压倒性的";
    private static final String LINE_SECOND_BURNOUT  = "梅开二度了呢";
    private static final String LINE_MAHORAGA        = "术式反转！";
    private static final String LINE_MAHORAGA_RELEASED = "再见了，侥幸出生在了没有我的时代的凡夫";
    private static final String LINE_STUDENTS        = "我的学生们都看着呢，再让我耍会帅吧";
    private static final String LINE_PURPLE          = "九纲、偏光、鸟与声明、表里之间 ";

    @SubscribeEvent
    public static void onLivingDeath(LivingDeathEvent event) {
        LivingEntity dead = event.getEntity();
        // Kill lines are set only on the server side, and clients learn of them only through the
        // packet sent by show.
        if (dead.m_9236_().f_46443_) return;
        // A null killer fails both instanceof tests below, so the method returns.
        LivingEntity killer = resolveKiller(event.getSource());
        // Only a Gojo or a Sukuna speaks over a kill; a TenShadowsTojiEntity counts as no Sukuna,
        // as in hostileSukuna.
        if (!(killer instanceof GojoSatoruEntity || killer instanceof SukunaFushiguroEntity)
                || killer instanceof TenShadowsTojiEntity) return;
        CompoundTag data = killer.getPersistentData();
        long now = killer.m_9236_().m_46467_();
        // The Gojo pair is Sukuna's: its second line is shown by processKillLine2 on his tick.
        if (dead instanceof GojoSatoruEntity && killer instanceof SukunaFushiguroEntity) {
            show(killer, data, LINE_KILL_GOJO_1, now + TICKS_LINE);
            // This is an absolute game tick, not a countdown, and zero means nothing is pending.
            data.m_128356_(KEY_KILL_GOJO_LINE2_AT, now + KILL_LINE_DELAY_TICKS);
        } else if (dead instanceof SukunaFushiguroEntity) {
            show(killer, data, LINE_KILL_SUKUNA, now + TICKS_LINE);
        } else if (dead instanceof DaburaKarabaEntity) {
            show(killer, data, LINE_KILL_DABURA, now + TICKS_LINE);
        }
    }

    /**
     * Credits the entity that the damage source names, or, for a projectile, its owner if that
     * owner is living. Any other case gives null.
     */
    private static LivingEntity resolveKiller(DamageSource src) {
        Entity direct = src.m_7639_();
        if (direct instanceof LivingEntity) return (LivingEntity) direct;
        if (direct instanceof Projectile) {
            Entity owner = ((Projectile) direct).m_19749_();
            if (owner instanceof LivingEntity) return (LivingEntity) owner;
        }
        return null;
    }

    @SubscribeEvent
    public static void onLivingTick(LivingEvent.LivingTickEvent event) {
        if (event.getEntity().m_9236_().f_46443_) return;
        if (event.getEntity() instanceof GojoSatoruEntity gojo) handleGojo(gojo);
        else if (event.getEntity() instanceof SukunaFushiguroEntity sukuna) handleSukuna(sukuna);
    }

    private static void processKillLine2(SukunaFushiguroEntity sukuna, long now) {
        CompoundTag data = sukuna.getPersistentData();
        long at = data.m_128454_(KEY_KILL_GOJO_LINE2_AT);
        // The key is reset to zero before the line is shown, so the second line fires once per
        // kill.
        if (at == 0L || now < at) return;
        data.m_128356_(KEY_KILL_GOJO_LINE2_AT, 0L);
        show(sukuna, data, LINE_KILL_GOJO_2, now + TICKS_LINE);
    }

    private static void handleGojo(GojoSatoruEntity gojo) {
        long                now        = gojo.m_9236_().m_46467_();
        CompoundTag         data       = gojo.getPersistentData();
        // Null unless Gojo and a living Sukuna target each other. The steps that need Sukuna then
        // wait.
        SukunaFushiguroEntity sukuna   = hostileSukuna(gojo);

        // Burnout is counted on every tick, even with no hostile Sukuna, so the effect still adds
        // to the count when gained outside a fight.
        trackBurnout(gojo);

        if (sukuna != null) {
            processChain(gojo, sukuna, now);
            showBurnoutLines(gojo, sukuna, now);
            checkMahoragaNearGojo(gojo, now);
            processStudentsLine(gojo, now);
        }

        // The Purple and expiry checks run whether or not a hostile Sukuna is present.
        checkUnlimitedPurple(gojo, now);
        clearExpired(gojo, data, now);
    }

    private static void handleSukuna(SukunaFushiguroEntity sukuna) {
        long        now      = sukuna.m_9236_().m_46467_();
        CompoundTag data     = sukuna.getPersistentData();
        GojoSatoruEntity gojo = hostileGojo(sukuna);

        if (gojo != null) {
            // Sukuna's Mahoraga timing advances only while he and Gojo target each other.
            processMahoragaRelease(sukuna, gojo, now);
        }

        // The second kill line needs no target, since the Gojo it follows is already dead.
        processKillLine2(sukuna, now);
        clearExpired(sukuna, data, now);
    }

    // step 0 = not started; step n (1-based) = next line to show is CHAIN_LINES[n - 1]
    private static void processChain(GojoSatoruEntity gojo, SukunaFushiguroEntity sukuna, long now) {
        CompoundTag data = gojo.getPersistentData();
        if (data.m_128471_(KEY_CHAIN_DONE)) return;

        int step = data.m_128451_(KEY_CHAIN_STEP);

        if (step == 0) {
            if (gojo.m_20280_(sukuna) > SUKUNA_NEAR_GOJO_RANGE * SUKUNA_NEAR_GOJO_RANGE) return;
            data.m_128405_(KEY_CHAIN_STEP, 1);
            data.m_128356_(KEY_CHAIN_START, now);
            return;
        }

        if (step > CHAIN_LINES.length) {
            data.m_128379_(KEY_CHAIN_DONE, true);
            return;
        }

        // Times count from the start tick, not from the previous line, so a late tick does not
        // push the later lines back.
        long at = data.m_128454_(KEY_CHAIN_START) + CHAIN_OFFSETS[step - 1];
        if (now < at) return;

        long    duration = (step < CHAIN_LINES.length)
                ? CHAIN_OFFSETS[step] - CHAIN_OFFSETS[step - 1]
                : TICKS_LINE;
        String  line     = CHAIN_LINES[step - 1];

        // A Sukuna line is written into Sukuna's own data, so his clearExpired is what hides it.
        if (CHAIN_SUKUNA[step - 1]) {
            show(sukuna, sukuna.getPersistentData(), line, now + duration);
        } else {
            show(gojo, data, line, now + duration);
        }

        // The step advances only after a line is shown, so each call shows at most one line.
        data.m_128405_(KEY_CHAIN_STEP, step + 1);
    }

    /**
     * Counts rising edges of the CANCEL_CURSED_TECHNIQUE effect. Last tick's state is stored, and
     * the count grows only when the effect goes from absent to present, so holding it over many
     * ticks adds one.
     */
    private static void trackBurnout(GojoSatoruEntity gojo) {
        CompoundTag data = gojo.getPersistentData();
        boolean burnoutActive = gojo.m_21023_(JujutsucraftModMobEffects.CANCEL_CURSED_TECHNIQUE.get());
        boolean was = data.m_128471_(KEY_BURNOUT_WAS);
        data.m_128379_(KEY_BURNOUT_WAS, burnoutActive);
        if (burnoutActive && !was) {
            data.m_128405_(KEY_BURNOUT_COUNT, data.m_128451_(KEY_BURNOUT_COUNT) + 1);
        }
    }

    private static void showBurnoutLines(GojoSatoruEntity gojo, SukunaFushiguroEntity sukuna, long now) {
        CompoundTag data  = gojo.getPersistentData();
        int         count = data.m_128451_(KEY_BURNOUT_COUNT);

        // A count of 1 gives Gojo's line once, and 2 or more gives Sukuna's line once. If the
        // count passes 1 while no hostile Sukuna is present, the first line is skipped for good.
        if (count == 1 && !data.m_128471_(KEY_BURNOUT_SHOWN)) {
            data.m_128379_(KEY_BURNOUT_SHOWN, true);
            show(gojo, data, LINE_BURNOUT, now + TICKS_LINE);
        } else if (count >= 2 && !data.m_128471_(KEY_SECOND_BURNOUT_SHOWN)) {
            data.m_128379_(KEY_SECOND_BURNOUT_SHOWN, true);
            show(sukuna, sukuna.getPersistentData(), LINE_SECOND_BURNOUT, now + TICKS_LINE);
        }
    }

    private static void checkMahoragaNearGojo(GojoSatoruEntity gojo, long now) {
        CompoundTag data = gojo.getPersistentData();
        if (data.m_128471_(KEY_MAHORAGA_SHOWN)) return;
        // Any living Mahoraga in Gojo's box grown by 22 blocks shows the line, and the shown flag
        // stops it from repeating.
        boolean near = !gojo.m_9236_()
                .m_6443_(EightHandledSwordDivergentSilaDivineGeneralMahoragaEntity.class,
                        gojo.m_20191_().m_82400_(MAHORAGA_NEAR_GOJO_RANGE), e -> e.m_6084_())
                .isEmpty();
        if (near) {
            data.m_128379_(KEY_MAHORAGA_SHOWN, true);
            show(gojo, data, LINE_MAHORAGA, now + TICKS_LINE);
        }
    }

    private static void processMahoragaRelease(SukunaFushiguroEntity sukuna, GojoSatoruEntity gojo, long now) {
        CompoundTag data    = sukuna.getPersistentData();
        long        release = data.m_128454_(KEY_MAHORAGA_RELEASE);

        // Phase one records the first tick a living Mahoraga is within 48 blocks of Sukuna. The
        // release key is written only here, so this happens once per Sukuna.
        if (release == 0L) {
            boolean near = !sukuna.m_9236_()
                    .m_6443_(EightHandledSwordDivergentSilaDivineGeneralMahoragaEntity.class,
                            sukuna.m_20191_().m_82400_(MAHORAGA_NEAR_SUKUNA_RANGE), e -> e.m_6084_())
                    .isEmpty();
            if (near) data.m_128356_(KEY_MAHORAGA_RELEASE, now);
            return;
        }

        // Phase two runs 200 ticks later: Sukuna speaks once and writes into Gojo's data a tick
        // for the students line. For example, a release at 500 speaks at 700 or later and sets
        // Gojo's pending tick to 760, when this line ends.
        if (!data.m_128471_(KEY_MAHORAGA_LINE_SHOWN) && now >= release + 200L) {
            data.m_128379_(KEY_MAHORAGA_LINE_SHOWN, true);
            show(sukuna, data, LINE_MAHORAGA_RELEASED, now + TICKS_LINE);
            gojo.getPersistentData().m_128356_(KEY_STUDENTS_PENDING, now + TICKS_LINE);
        }
    }

    private static void processStudentsLine(GojoSatoruEntity gojo, long now) {
        CompoundTag data    = gojo.getPersistentData();
        long        pending = data.m_128454_(KEY_STUDENTS_PENDING);
        // Waits for the tick set by processMahoragaRelease. It is reached only while Sukuna is
        // hostile, because handleGojo calls it only then.
        if (pending == 0L || now < pending) return;
        if (data.m_128471_(KEY_STUDENTS_SHOWN)) return;
        data.m_128379_(KEY_STUDENTS_SHOWN, true);
        show(gojo, data, LINE_STUDENTS, now + TICKS_LINE);
    }

    private static void checkUnlimitedPurple(GojoSatoruEntity gojo, long now) {
        CompoundTag data = gojo.getPersistentData();
        // A purple counts as Gojo's when either its MASTER_UUID or its OWNER_UUID string equals
        // his UUID text.
        String uuid = gojo.m_20148_().toString();

        List<Integer> present = new ArrayList<>();
        for (PurpleEntity p : gojo.m_9236_().m_6443_(PurpleEntity.class,
                gojo.m_20191_().m_82400_(PURPLE_RANGE), e -> e.m_6084_())) {
            String master = p.getPersistentData().m_128461_("MASTER_UUID");
            String owner  = p.getPersistentData().m_128461_("OWNER_UUID");
            if (!uuid.equals(master) && !uuid.equals(owner)) continue;
            // Entity ids are collected to tell purples apart between ticks.
            present.add(p.m_19879_());
        }

        // With no matching purple in range, the stored id list is left unchanged.
        if (present.isEmpty()) return;

        // Only stored ids that are still present are kept. If any present id is not among them, a
        // new purple has appeared. For example, stored [5] and present [5, 9] make 9 new, so the
        // line shows.
        List<Integer> triggered = new ArrayList<>();
        for (int id : data.m_128465_(KEY_PURPLE_TRIGGERED)) {
            if (present.contains(id)) triggered.add(id);
        }

        boolean newOne = false;
        for (int id : present) {
            if (!triggered.contains(id)) { newOne = true; break; }
        }

        if (newOne) show(gojo, data, LINE_PURPLE, now + TICKS_LINE);

        // The list is overwritten with the present ids, so a purple is announced once while it
        // stays in range.
        data.m_128385_(KEY_PURPLE_TRIGGERED, present.stream().mapToInt(Integer::intValue).toArray());
    }

    private static void clearExpired(LivingEntity entity, CompoundTag data, long now) {
        long expire = data.m_128454_(KEY_EXPIRE);
        // Blanking with expire 0 sends an empty line of zero duration and stops further clears,
        // since a zero expiry is skipped.
        if (expire != 0L && now >= expire) show(entity, data, "", 0L);
    }

    /**
     * Requires mutual targeting: Gojo's living target must be a Sukuna, not a
     * TenShadowsTojiEntity, and that Sukuna must target Gojo back.
     */
    private static SukunaFushiguroEntity hostileSukuna(GojoSatoruEntity gojo) {
        Entity target = gojo.m_5448_();
        if (!(target instanceof SukunaFushiguroEntity) || !target.m_6084_()) return null;
        if (target instanceof TenShadowsTojiEntity) return null;
        if (((SukunaFushiguroEntity) target).m_5448_() != gojo) return null;
        return (SukunaFushiguroEntity) target;
    }

    /**
     * Mirrors hostileSukuna from Sukuna's side, without the TenShadowsTojiEntity check.
     */
    private static GojoSatoruEntity hostileGojo(SukunaFushiguroEntity sukuna) {
        Entity target = sukuna.m_5448_();
        if (!(target instanceof GojoSatoruEntity) || !target.m_6084_()) return null;
        if (((GojoSatoruEntity) target).m_5448_() != sukuna) return null;
        return (GojoSatoruEntity) target;
    }

    /**
     * The only writer of the text and expiry keys. It stores both, then sends the entity id, the
     * text and the remaining ticks to every client tracking the entity. The remaining ticks are
     * clamped at zero and cast to int.
     */
    private static void show(LivingEntity entity, CompoundTag data, String text, long expire) {
        data.m_128359_(KEY_TEXT,   text);
        data.m_128356_(KEY_EXPIRE, expire);
        long duration = Math.max(0L, expire - entity.m_9236_().m_46467_());
        NetworkHandler.CHANNEL.send(
                PacketDistributor.TRACKING_ENTITY.with(() -> entity),
                new DialoguePacket(entity.m_19879_(), text, (int) duration));
    }
}
