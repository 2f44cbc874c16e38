/*
 * Runs a per-player scripted boss challenge on the server, with all progress kept in a Session
 * stored in SESSIONS under the player's UUID. start() registers the session and sends a title
 * packet. Each END player tick then calls process(), which moves from phase 0 (timed dialogue
 * lines) to phase 1 (spawn delay) to phase 2 (combat). In combat the boss and its clones have
 * their buffs and equipment reapplied, gain support effects on cooldowns, and cast a four-skill
 * rotation. A boss death is canceled while a live clone remains: that clone is consumed and two
 * new ones spawn. The session ends with an advancement once the boss truly dies, or through
 * cleanup on player death, logout or an exception.
 */
package cn.lanvovik.realistic_jujutsu_kaisen.event;

import cn.lanvovik.realistic_jujutsu_kaisen.RealisticJujutsuKaisen;
import cn.lanvovik.realistic_jujutsu_kaisen.entity.GojoCursedSpiritPerfectEntity;
import cn.lanvovik.realistic_jujutsu_kaisen.entity.ModEntities;
import cn.lanvovik.realistic_jujutsu_kaisen.init.ModMobEffects;
import cn.lanvovik.realistic_jujutsu_kaisen.network.NetworkHandler;
import cn.lanvovik.realistic_jujutsu_kaisen.network.StoryTitlePacket;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.mcreator.jujutsucraft.init.JujutsucraftModItems;
import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.mcreator.jujutsucraft.procedures.ResetCounterProcedure;
import net.mcreator.jujutsucrafts.init.JujutsucraftsModItems;
import net.minecraft.ChatFormatting;
import net.minecraft.advancements.Advancement;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.network.PacketDistributor;

/**
 * “崩坏的世界”事件控制器: 剧情演出 → 生成五条悟完美态及分身 → 击败后发放进度并结束。
 */
@Mod.EventBusSubscriber(modid = "realistic_jujutsu_kaisen")
public final class BrokenWorldHandler {

    /**
     * One active challenge per player: start() refuses a second entry, and every ending path goes
     * through cleanup(), which removes the entry.
     */
    private static final Map<UUID, Session> SESSIONS = new ConcurrentHashMap<>();

    /** 标记事件生成的 boss。 */
    public static final String BOSS_KEY = "rjjk_broken_world_boss";

    private static final String TITLE = "崩坏的世界-咒灵历10年";
    private static final int TITLE_TICKS = 60;
    private static final int DIALOGUE_INTERVAL = 30;   // 每行剧情间隔
    private static final int SPAWN_DELAY_TICKS = 40;   // 剧情结束后的过渡
    /**
     * Amplifier 254 shows as level 255; ensureBuffs reapplies the effect whenever the current
     * instance is weaker or has a finite duration.
     */
    private static final int DEEP_CONCENTRATION_AMP = 254;

    // 五条悟技能序号 (写入持久化数据 skill)
    private static final double WORLD_CUT_SKILL = 105;
    private static final double ITADORI_CLEAVE_SKILL = 2116;
    private static final double BLACK_FLASH_SKILL = 2107;
    private static final double DABURA_DARKNESS_SKILL = 7115;

    // 辅助机能: 简易领域 / 反转术式
    private static final int SIMPLE_DOMAIN_DURATION = 200;          // 10s
    /**
     * The cooldown only counts down on ticks when the effect is absent, so the 240 ticks run after
     * the 200-tick domain expires, not from the moment it was cast.
     */
    private static final int SIMPLE_DOMAIN_COOLDOWN_TICKS = 240;    // 12s 重新开启
    private static final int REVERSE_TECHNIQUE_DURATION = 120;      // 6s
    private static final int REVERSE_TECHNIQUE_COOLDOWN_TICKS = 200; // 10s 重启
    private static final int REVERSE_TECHNIQUE_AMPLIFIER = -1;

    // 五条悟分身: 3500 血量 / 35 护甲, 力量 52 级, 抗性 3 级, 可释放技能
    private static final String CLONE_KEY = "rjjk_broken_world_clone";
    private static final String CLONE_OWNER_KEY = "OWNER_UUID";
    private static final double CLONE_HEALTH = 3500.0;
    private static final double CLONE_ARMOR = 35.0;
    private static final int CLONE_STRENGTH_AMP = 51;
    private static final int CLONE_RESISTANCE_AMP = 2;
    /**
     * Same 160-tick period the boss uses through Session.skillTicks, so the boss and its clones
     * cast at the same rate.
     */
    private static final int CLONE_SKILL_INTERVAL_TICKS = 160;

    // 剧情线: [颜色键, 文本]
    private static final String[][] LINES = {
            {"N", "旁白：无数的平行宇宙有着无限的可能，这个世界没有那么幸运"},
            {"N", "旁白：十年前，两面宿傩带领仅剩的咒术师发起反抗，却被五条悟（咒灵化）10分钟内消灭殆尽。"},
            {"N", "旁白：十年前"},
            {"P", "咒灵五条悟：两面宿傩，你的实力很强，成为咒灵吧，我会让你变得更强。"},
            {"W", "两面宿傩（虎杖同心）：这可不好笑，咒灵。不过没想到你居然会干这种蠢事，成了咒灵的话，说不定你会被我杀掉。"},
            {"P", "咒灵五条悟：呵，我是完美的存在，而且你觉你能赢吗。"},
            {"W", "两面宿傩（虎杖同心）：这可说不准，领域展开！以我的生命为束缚！5分钟后我就会死，但是你能撑过这5分钟吗，咒灵啊？"},
            {"P", "咒灵五条悟：这个感觉，是封闭领域。我能明白你的想法，但是你却低估了我的能力。我已经学会了，领域展开！"},
            {"N", "旁白：五条悟在十年间不断开发自己的能力，并帮助咒灵进化成了精灵，最为出色的就是在战争期间新诞生的花御。"},
            {"N", "旁白：来自多元宇宙的访客，你来到了这个宇宙。"},
            {"P", "咒灵五条悟（十年后）：人类，如果你能告诉我你是谁，你是怎么来到这里的，我可以饶你一命，把你也从人类的身份中解放。"},
    };

    private BrokenWorldHandler() {
    }

    /**
     * Ignores null and client-side players. A second call while a session exists only shows an
     * action-bar message (displayClientMessage with true).
     */
    public static void start(ServerPlayer player) {
        if (player == null || player.level().isClientSide) return;
        if (SESSIONS.containsKey(player.getUUID())) {
            player.displayClientMessage(Component.literal("崩坏的世界挑战已在进行中。"), true);
            return;
        }
        Session session = new Session(player, player.serverLevel());
        SESSIONS.put(player.getUUID(), session);
        NetworkHandler.CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), new StoryTitlePacket(TITLE, TITLE_TICKS));
        // Worked timing: lineTicks 60 makes process() return on 60 ticks, so the first line is
        // spoken on tick 61. Each later line then follows 31 ticks after the one before.
        session.lineTicks = TITLE_TICKS; // 标题出完后再开始台词
    }

    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        // Player ticks fire in both START and END phases; filtering to END runs process() once per
        // tick.
        if (event.phase != TickEvent.Phase.END) return;
        if (!(event.player instanceof ServerPlayer player) || player.level().isClientSide) return;
        Session session = SESSIONS.get(player.getUUID());
        if (session == null) return;
        // Any exception ends the session through cleanup, so a broken session cannot keep throwing
        // on every tick.
        try {
            process(session);
        } catch (Exception ex) {
            RealisticJujutsuKaisen.LOGGER.error("崩坏的世界推进出错, 清理会话", ex);
            cleanup(session);
        }
    }

    private static void process(Session s) {
        if (s.phase == 0) {
            // Post-decrement: the check passes while lineTicks is still positive, so a value of N
            // waits N ticks and the line goes out when the counter reaches 0.
            if (s.lineTicks-- > 0) return;
            if (s.dialogueIndex < LINES.length) {
                speak(s.player, LINES[s.dialogueIndex][0], LINES[s.dialogueIndex][1]);
                s.dialogueIndex++;
                s.lineTicks = DIALOGUE_INTERVAL;
            } else {
                // Reached after all 11 lines. The 40-tick delay works like lineTicks: spawnBoss
                // runs on the 41st tick.
                s.phase = 1;
                s.ticks = SPAWN_DELAY_TICKS;
            }
            return;
        }
        if (s.phase == 1) {
            if (s.ticks-- > 0) return;
            spawnBoss(s);
            // The phase advances even if spawnBoss could not create an entity. The next tick then
            // finds s.boss null and ends the session.
            s.phase = 2;
            return;
        }
        // phase == 2: 战斗中
        LivingEntity boss = s.boss;
        if (boss == null || !boss.isAlive()) {
            // 还有存活分身时由分身换回 boss, 否则结算并结束
            if (boss != null && boss.isDeadOrDying() && reviveOnClone(s)) return;
            // A null boss means the spawn failed to produce a living entity; it, or a boss that was
            // only removed and not killed, ends the session without a reward.
            if (boss != null && boss.isDeadOrDying()) {
                grantAdvancement(s.player, "zhoumie");
            }
            cleanup(s);
            return;
        }
        // 战备状态
        if (s.equipRetries > 0) {
            s.equipRetries--;
            equipBoss(boss);
        }
        // Buffs, support effects and clones are handled before the target check, so they keep
        // running while the boss has no target.
        ensureBuffs(boss);
        ensureSupportAbilities(boss, s);
        tickClones(s);
        Mob mobBoss = boss instanceof Mob m ? m : null;
        LivingEntity target = mobBoss != null ? mobBoss.getTarget() : null;
        // While CURSED_TECHNIQUE is on the boss, no new skill starts and the skill countdown below
        // pauses. castSkill applies that effect with an Integer.MAX_VALUE duration, so casting
        // waits until the effect is gone.
        if (target == null || !target.isAlive() || (mobBoss != null && mobBoss.hasEffect(JujutsucraftModMobEffects.CURSED_TECHNIQUE.get()))) {
            return;
        }
        // 定时释放技能
        if (--s.skillTicks <= 0) {
            s.skillTicks = 160; // 8s
            faceToward(boss, target);
            // Rotation starts at 0, which falls to the default branch: the order is
            // DABURA_DARKNESS, WORLD_CUT, ITADORI_CLEAVE, BLACK_FLASH, then it repeats.
            switch (s.skillRotation++ % 4) {
                case 1 -> castSkill(boss, WORLD_CUT_SKILL);
                case 2 -> castSkill(boss, ITADORI_CLEAVE_SKILL);
                case 3 -> castSkill(boss, BLACK_FLASH_SKILL);
                default -> castSkill(boss, DABURA_DARKNESS_SKILL);
            }
        }
    }

    /** 补齐简易领域与反转术式, 没有则定时开启 */
    private static void ensureSupportAbilities(LivingEntity boss, Session s) {
        // The counter starts at 0, so the first combat tick gives -1 and the domain opens at once.
        // The counter is then set to 240, and short-circuiting stops it from counting while the
        // domain lasts.
        if (!boss.hasEffect(JujutsucraftModMobEffects.SIMPLE_DOMAIN.get()) && --s.simpleDomainCooldown <= 0) {
            s.simpleDomainCooldown = SIMPLE_DOMAIN_COOLDOWN_TICKS;
            boss.addEffect(new MobEffectInstance(JujutsucraftModMobEffects.SIMPLE_DOMAIN.get(), SIMPLE_DOMAIN_DURATION, 0, true, true), null);
        }
        // 受伤且未处于反转术式时定时开启
        if (boss.getHealth() < boss.getMaxHealth() && !boss.hasEffect(JujutsucraftModMobEffects.REVERSE_CURSED_TECHNIQUE.get()) && --s.reverseTechniqueCooldown <= 0) {
            s.reverseTechniqueCooldown = REVERSE_TECHNIQUE_COOLDOWN_TICKS;
            boss.addEffect(new MobEffectInstance(JujutsucraftModMobEffects.REVERSE_CURSED_TECHNIQUE.get(), REVERSE_TECHNIQUE_DURATION, REVERSE_TECHNIQUE_AMPLIFIER, true, true), null);
        }
    }

    /**
     * The boss appears 6 blocks toward +Z from the player with AI enabled. Its stats, buffs and
     * gear are set before addFreshEntity, and its two clones are spawned around it.
     */
    private static void spawnBoss(Session s) {
        Entity e = ModEntities.GOJO_CURSED_SPIRIT_PERFECT.get().create(s.level);
        // If creation fails, s.boss stays null and no clones are spawned.
        if (!(e instanceof LivingEntity boss)) return;
        boss.moveTo(s.player.getX(), s.player.getY(), s.player.getZ() + 6, 0, 0);
        if (boss instanceof Mob mob) mob.setNoAi(false);
        // onBossDeath only handles entities carrying this flag, which keeps ordinary spawns of the
        // same entity type out of the session.
        boss.getPersistentData().putBoolean(BOSS_KEY, true);
        boss.setCustomName(Component.translatable("entity.realistic_jujutsu_kaisen.gojo_cursed_spirit_perfect"));
        // 5000 血 / 50 护甲 / 60 追踪距离
        setAttr(boss, Attributes.MAX_HEALTH, 5000.0);
        setAttr(boss, Attributes.ARMOR, 50.0);
        boss.setHealth(5000.0F);
        boss.getPersistentData().putDouble("rjjk_spec_max_health", 5000.0);
        setAttr(boss, Attributes.FOLLOW_RANGE, 60.0);
        // A duration of -1 is infinite. Amplifiers 74 and 3 are Strength 75 and Resistance IV.
        boss.addEffect(new MobEffectInstance(MobEffects.DAMAGE_BOOST, -1, 74, false, false), null);
        boss.addEffect(new MobEffectInstance(MobEffects.DAMAGE_RESISTANCE, -1, 3, false, false), null);
        equipBoss(boss);
        // The target is set before spawnClones, which copies this target onto each clone.
        if (boss instanceof Mob mob) mob.setTarget(s.player);
        s.level.addFreshEntity(boss);
        s.boss = boss;
        s.skillTicks = 160;
        s.equipRetries = 20;
        spawnClones(s, boss);
    }

    /**
     * Overwrites all six slots with new stacks on every call. The same gear is used for the boss
     * and the clones.
     */
    private static void equipBoss(LivingEntity entity) {
        entity.setItemSlot(EquipmentSlot.HEAD, new ItemStack(JujutsucraftModItems.CLOTHES_ANGEL_HELMET.get()));
        entity.setItemSlot(EquipmentSlot.CHEST, new ItemStack(JujutsucraftsModItems.WINGKING_CHOSO_CHESTPLATE.get()));
        entity.setItemSlot(EquipmentSlot.LEGS, new ItemStack(JujutsucraftModItems.CLOTHES_ZENIN_LEGGINGS.get()));
        entity.setItemSlot(EquipmentSlot.FEET, new ItemStack(JujutsucraftModItems.CLOTHES_ZENIN_BOOTS.get()));
        entity.setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(JujutsucraftsModItems.COMPLETE_INSPOTE_SPEAR_OF_HEAVEN.get()));
        entity.setItemSlot(EquipmentSlot.OFFHAND, new ItemStack(JujutsucraftsModItems.GODS_CLOUD_SWORD.get()));
    }

    /**
     * Each tick this restores FLAWLESS if missing, DEEP_CONCENTRATION if missing, weaker or
     * finite, and BLUE_FIST unless a meltdown effect is present.
     */
    private static void ensureBuffs(LivingEntity boss) {
        if (!boss.hasEffect(ModMobEffects.FLAWLESS.get())) {
            boss.addEffect(new MobEffectInstance(ModMobEffects.FLAWLESS.get(), -1, 0, false, false, true), null);
        }
        MobEffectInstance dc = boss.getEffect(JujutsucraftModMobEffects.DEEP_CONCENTRATION.get());
        if (dc == null || dc.getAmplifier() < DEEP_CONCENTRATION_AMP || !dc.isInfiniteDuration()) {
            boss.addEffect(new MobEffectInstance(JujutsucraftModMobEffects.DEEP_CONCENTRATION.get(), -1, DEEP_CONCENTRATION_AMP, false, false, true), null);
        }
        // While UNSTABLE or CANCEL_CURSED_TECHNIQUE is active, BLUE_FIST is not reapplied. An
        // instance that is already there is not removed here.
        boolean meltdown = boss.hasEffect(JujutsucraftModMobEffects.UNSTABLE.get()) || boss.hasEffect(JujutsucraftModMobEffects.CANCEL_CURSED_TECHNIQUE.get());
        if (!meltdown && !boss.hasEffect(ModMobEffects.BLUE_FIST.get())) {
            boss.addEffect(new MobEffectInstance(ModMobEffects.BLUE_FIST.get(), -1, 0, false, false, true), null);
        }
    }

    /**
     * The skill number goes into the entity's persistent "skill" value, after which
     * CURSED_TECHNIQUE is applied; its presence is what blocks the next cast in process() and
     * driveClone.
     */
    private static void castSkill(LivingEntity boss, double skill) {
        ResetCounterProcedure.execute(boss);
        boss.getPersistentData().putDouble("skill", skill);
        boss.addEffect(new MobEffectInstance(JujutsucraftModMobEffects.CURSED_TECHNIQUE.get(), Integer.MAX_VALUE, 0, false, false), null);
    }

    /** 在 boss 周围生成两个会战斗的五条悟分身 */
    private static void spawnClones(Session s, LivingEntity boss) {
        for (int i = 0; i < 2; i++) {
            Entity e = ModEntities.GOJO_CURSED_SPIRIT_PERFECT.get().create(s.level);
            if (!(e instanceof LivingEntity clone)) continue;
            // Clones sit 3 blocks from the boss at 120° and 240°. For a boss at x=0, z=0 they land
            // near (-1.5, 2.6) and (-1.5, -2.6).
            double angle = Math.toRadians(120 + i * 120);
            double dx = boss.getX() + Math.cos(angle) * 3.0, dz = boss.getZ() + Math.sin(angle) * 3.0;
            clone.moveTo(dx, boss.getY(), dz, boss.getYRot(), 0);
            if (clone instanceof Mob mob) {
                mob.setNoAi(false);
                // 跟随 boss 当前目标, boss 不是 Mob 时锁定玩家
                mob.setTarget(boss instanceof Mob bm ? bm.getTarget() : s.player);
            }
            var data = clone.getPersistentData();
            data.putBoolean(CLONE_KEY, true);
            // The owner UUID lets findLiveClones find this boss's clones after the tracked list
            // has emptied. The boss keeps its UUID across revivals, so every generation shares the
            // same owner.
            data.putString(CLONE_OWNER_KEY, boss.getStringUUID());
            clone.setCustomName(Component.translatable("entity.realistic_jujutsu_kaisen.gojo_cursed_spirit_perfect"));
            applyCloneStats(clone);
            equipBoss(clone);
            s.level.addFreshEntity(clone);
            s.clones.add(clone);
        }
    }

    /**
     * Clones get 3500 health, 35 armor, Strength 52 and Resistance 3. Attributes are set before
     * setHealth for the same clamping reason as the boss.
     */
    private static void applyCloneStats(LivingEntity clone) {
        setAttr(clone, Attributes.MAX_HEALTH, CLONE_HEALTH);
        setAttr(clone, Attributes.ARMOR, CLONE_ARMOR);
        setAttr(clone, Attributes.FOLLOW_RANGE, 60.0);
        clone.setHealth((float) CLONE_HEALTH);
        clone.getPersistentData().putDouble("rjjk_spec_max_health", CLONE_HEALTH);
        clone.addEffect(new MobEffectInstance(MobEffects.DAMAGE_BOOST, -1, CLONE_STRENGTH_AMP, false, false), null);
        clone.addEffect(new MobEffectInstance(MobEffects.DAMAGE_RESISTANCE, -1, CLONE_RESISTANCE_AMP, false, false), null);
    }

    /** 驱动分身: 维持增益、领域/反转并定时释放技能 */
    private static void tickClones(Session s) {
        // Dead or removed clones are dropped first, so the list only ever drives, and revives
        // from, live entities.
        s.clones.removeIf(c -> c == null || !c.isAlive());
        for (LivingEntity clone : s.clones) {
            ensureBuffs(clone);
            driveClone(s, clone);
        }
    }

    /**
     * Clone cooldowns live in each clone's persistent data rather than in Session. A missing key
     * reads as 0, so 0 - 1 = -1 fires the effect on the first check.
     */
    private static void driveClone(Session s, LivingEntity clone) {
        var data = clone.getPersistentData();
        // 简易领域
        if (!clone.hasEffect(JujutsucraftModMobEffects.SIMPLE_DOMAIN.get())) {
            int cd = data.getInt("rjjk_clone_sd_cd") - 1;
            if (cd <= 0) {
                cd = SIMPLE_DOMAIN_COOLDOWN_TICKS;
                clone.addEffect(new MobEffectInstance(JujutsucraftModMobEffects.SIMPLE_DOMAIN.get(), SIMPLE_DOMAIN_DURATION, 0, true, true), null);
            }
            // The counter is saved on every counted tick, including right after it is reset to the
            // full cooldown.
            data.putInt("rjjk_clone_sd_cd", cd);
        }
        // 反转术式
        if (clone.getHealth() < clone.getMaxHealth() && !clone.hasEffect(JujutsucraftModMobEffects.REVERSE_CURSED_TECHNIQUE.get())) {
            int cd = data.getInt("rjjk_clone_rev_cd") - 1;
            if (cd <= 0) {
                cd = REVERSE_TECHNIQUE_COOLDOWN_TICKS;
                clone.addEffect(new MobEffectInstance(JujutsucraftModMobEffects.REVERSE_CURSED_TECHNIQUE.get(), REVERSE_TECHNIQUE_DURATION, REVERSE_TECHNIQUE_AMPLIFIER, true, true), null);
            }
            data.putInt("rjjk_clone_rev_cd", cd);
        }
        // 对当前目标定时释放技能
        if (!(clone instanceof Mob mob)) return;
        LivingEntity target = mob.getTarget();
        if (target == null || !target.isAlive() || mob.hasEffect(JujutsucraftModMobEffects.CURSED_TECHNIQUE.get())) return;
        // Unlike the boss's initial 160-tick wait, a new clone reads 0 - 1 = -1 and casts on its
        // first tick with a live target, then every 160 ticks after that.
        int time = data.getInt("rjjk_clone_skill_ticks") - 1;
        if (time <= 0) {
            time = CLONE_SKILL_INTERVAL_TICKS;
            faceToward(clone, target);
            // The rotation index is saved before casting and follows the same four-skill order as
            // the boss.
            int rot = data.getInt("rjjk_clone_skill_rot");
            data.putInt("rjjk_clone_skill_rot", rot + 1);
            switch (rot % 4) {
                case 1 -> castSkill(clone, WORLD_CUT_SKILL);
                case 2 -> castSkill(clone, ITADORI_CLEAVE_SKILL);
                case 3 -> castSkill(clone, BLACK_FLASH_SKILL);
                default -> castSkill(clone, DABURA_DARKNESS_SKILL);
            }
        }
        data.putInt("rjjk_clone_skill_ticks", time);
    }

    // boss 死亡时若仍有存活分身, 取消死亡并由分身换回 boss
    @SubscribeEvent
    public static void onBossDeath(LivingDeathEvent event) {
        // Clones share the boss's entity type, so CLONE_KEY is checked first to let clone deaths
        // pass through normally.
        if (!(event.getEntity() instanceof GojoCursedSpiritPerfectEntity boss) || boss.level().isClientSide) return;
        var data = boss.getPersistentData();
        if (data.getBoolean(CLONE_KEY)) return;
        if (!data.getBoolean(BOSS_KEY) || !(boss.level() instanceof ServerLevel serverLevel)) return;
        // Sessions are matched by level and boss object identity; a boss belonging to no session
        // dies normally.
        Session s = findSession(serverLevel, boss);
        if (s == null) return;
        if (reviveOnClone(s)) {
            // Canceling the death, together with reviveOnClone healing the boss to full, keeps the
            // same boss entity alive.
            event.setCanceled(true);
        }
    }

    /** 移除一个存活分身, boss 满血移到其位置并补充分身 */
    private static boolean reviveOnClone(Session s) {
        // Returns true only after a clone has been consumed and the boss restored; otherwise
        // nothing changes and the death goes ahead.
        if (s.boss == null || s.level == null) return false;
        ServerLevel level = s.level;
        // 优先使用已跟踪的分身, 为空时扫描世界中属于该 boss 的分身
        s.clones.removeIf(c -> c == null || !c.isAlive());
        if (s.clones.isEmpty()) {
            s.clones.addAll(findLiveClones(level, s.boss.getStringUUID()));
        }
        if (s.clones.isEmpty()) return false;
        // The oldest tracked clone is used. discard() removes it without a death event, so it does
        // not re-enter the death handler.
        LivingEntity next = s.clones.remove(0);
        double x = next.getX(), y = next.getY(), z = next.getZ();
        next.discard();
        s.boss.setHealth(s.boss.getMaxHealth());
        s.boss.moveTo(x, y, z, s.boss.getYRot(), s.boss.getXRot());
        // Worked count: 2 tracked, 1 consumed, 2 added gives 3; the next revival gives 4, then 5,
        // which the loop below trims back to 4 by discarding the oldest.
        spawnClones(s, s.boss);
        // 分身数量最多保留 4 个
        while (s.clones.size() > 4) {
            LivingEntity extra = s.clones.remove(0);
            if (extra != null) extra.discard();
        }
        return true;
    }

    private static List<LivingEntity> findLiveClones(ServerLevel level, String ownerUuid) {
        // The box spans ±30,000,000 on x and z and the level's full build height, so the search
        // covers the whole level.
        return level.getEntitiesOfClass(LivingEntity.class, new AABB(-30000000, level.getMinBuildHeight(), -30000000, 30000000, level.getMaxBuildHeight(), 30000000),
                e -> e.getPersistentData().getBoolean(CLONE_KEY) && ownerUuid.equals(e.getPersistentData().getString(CLONE_OWNER_KEY)) && e.isAlive());
    }

    private static Session findSession(ServerLevel level, LivingEntity boss) {
        for (Session s : SESSIONS.values()) {
            // Returns the first session whose level and boss are the same objects, or null.
            if (s.level == level && s.boss == boss) return s;
        }
        return null;
    }

    /**
     * Does nothing when the entity has no instance of the attribute.
     */
    private static void setAttr(LivingEntity entity, Attribute attr, double value) {
        AttributeInstance inst = entity.getAttribute(attr);
        if (inst != null) inst.setBaseValue(value);
    }

    /**
     * Yaw follows the game's convention, where 0 faces +Z: a target straight toward +Z gives
     * atan2(5, 0) = 90°, minus 90 = 0. A target above gives negative pitch. When the horizontal
     * distance is under 1e-4, pitch is set to 0.
     */
    private static void faceToward(LivingEntity entity, LivingEntity target) {
        double dx = target.getX() - entity.getX(), dy = target.getEyeY() - entity.getEyeY(), dz = target.getZ() - entity.getZ();
        double horiz = Math.sqrt(dx * dx + dz * dz);
        float yaw = (float) (Math.toDegrees(Math.atan2(dz, dx)) - 90.0);
        float pitch = horiz > 1.0E-4 ? (float) -Math.toDegrees(Math.atan2(dy, horiz)) : 0.0F;
        entity.setYRot(yaw);
        entity.setXRot(pitch);
        entity.setYHeadRot(yaw);
    }

    /**
     * "P" is light purple and "W" is red; every other key, including "N", is gold.
     */
    private static void speak(ServerPlayer player, String colorKey, String text) {
        ChatFormatting color = switch (colorKey) {
            case "P" -> ChatFormatting.LIGHT_PURPLE;
            case "W" -> ChatFormatting.RED;
            default -> ChatFormatting.GOLD;
        };
        player.sendSystemMessage(Component.literal(text).withStyle(color));
    }

    /**
     * Looks up realistic_jujutsu_kaisen:<id> and awards its "reward" criterion. If there is no
     * server or no such advancement, nothing happens.
     */
    private static void grantAdvancement(ServerPlayer player, String id) {
        MinecraftServer server = player.getServer();
        if (server == null) return;
        Advancement adv = server.getAdvancements().getAdvancement(new ResourceLocation("realistic_jujutsu_kaisen", id));
        if (adv != null) {
            player.getAdvancements().award(adv, "reward");
        }
    }

    @SubscribeEvent
    public static void onPlayerDeath(LivingDeathEvent event) {
        // Removing the entry first and passing the result lets cleanup receive null for players
        // without a session, which it ignores.
        if (event.getEntity() instanceof ServerPlayer player) {
            cleanup(SESSIONS.remove(player.getUUID()));
        }
    }

    @SubscribeEvent
    public static void onPlayerLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            cleanup(SESSIONS.remove(player.getUUID()));
        }
    }

    /**
     * The removal here also covers callers that pass a session still in the map. discard() removes
     * the boss and clones without death events, so no revival is triggered while the session is
     * being torn down.
     */
    private static void cleanup(Session s) {
        if (s == null) return;
        SESSIONS.remove(s.player.getUUID());
        if (s.boss != null && s.boss.isAlive()) {
            s.boss.discard();
        }
        // 分身与主体一起清除
        for (LivingEntity clone : s.clones) {
            if (clone != null && clone.isAlive()) {
                clone.discard();
            }
        }
        s.clones.clear();
    }

    /**
     * Mutable per-challenge state. phase 0 uses dialogueIndex and lineTicks, phase 1 uses ticks,
     * and phase 2 uses the boss, clones, skill and cooldown counters.
     */
    private static final class Session {
        final ServerPlayer player;
        final ServerLevel level;
        int phase = 0;
        int ticks = 0;
        int dialogueIndex = 0;
        int lineTicks = 0;
        int skillTicks = 160;
        int equipRetries = 0;
        int skillRotation = 0;
        int simpleDomainCooldown = 0;
        int reverseTechniqueCooldown = 0;
        LivingEntity boss;
        final List<LivingEntity> clones = new ArrayList<>();

        Session(ServerPlayer p, ServerLevel l) {
            player = p;
            level = l;
        }
    }
}
