/*
 * Runs a per-player scripted boss encounter on the server: start registers a Session and sends a
 * story title, and each END player tick advances that session through dialogue, a spawn countdown
 * and a fight loop. During the fight the boss's buffs, gear and support effects are kept up, mask
 * casts and a four-skill rotation are driven from session counters, and the session ends when the
 * boss is gone. All state lives in the static SESSIONS map, and cleanup is the single exit path,
 * reached from the fight end, from errors and from player death or logout.
 */
package cn.lanvovik.realistic_jujutsu_kaisen_1785762679.event;

import cn.lanvovik.realistic_jujutsu_kaisen_1785762679.RealisticJujutsuKaisen;
import cn.lanvovik.realistic_jujutsu_kaisen_1785762679.entity.ModEntities;
import cn.lanvovik.realistic_jujutsu_kaisen_1785762679.init.ModMobEffects;
import cn.lanvovik.realistic_jujutsu_kaisen_1785762679.network.NetworkHandler;
import cn.lanvovik.realistic_jujutsu_kaisen_1785762679.network.StoryTitlePacket;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.mcreator.jujutsucraft.init.JujutsucraftModItems;
import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.mcreator.jujutsucraft.procedures.ResetCounterProcedure;
import net.mcreator.jujutsucrafts.init.JujutsucraftsModItems;
import net.mcreator.jujutsucrafts.procedures.SkillMaskProcedure;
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
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.network.PacketDistributor;

@Mod.EventBusSubscriber(modid = "realistic_jujutsu_kaisen_1785762679")
public final class BrokenWorldHandler {

    /**
     * One Session per player UUID; start refuses a second one, and only cleanup and the
     * death/logout handlers remove entries.
     */
    private static final Map<UUID, Session> SESSIONS = new ConcurrentHashMap<>();

    /**
     * Set in the spawned boss's persistent data; public so code outside this class can test for
     * it.
     */
    public static final String BOSS_KEY = "rjjk_broken_world_boss";

    private static final String TITLE = "崩坏的世界-咒灵历10年";
    /**
     * Used both as the title packet's display time and as the delay before the first line. At 20
     * ticks per second that is about 3 seconds.
     */
    private static final int TITLE_TICKS = 60;
    private static final int DIALOGUE_INTERVAL = 30;
    private static final int SPAWN_DELAY_TICKS = 40;


    /**
     * ensureBuffs reapplies deep concentration whenever the boss's amplifier falls below this
     * value or its duration is finite.
     */
    private static final int DEEP_CONCENTRATION_AMP = 254;

    /**
     * These values are only written to the boss's "skill" persistent key by castSkill; this class
     * never interprets them.
     */
    private static final double WORLD_CUT_SKILL = 105.0D;
    private static final double ITADORI_CLEAVE_SKILL = 2116.0D;
    private static final double BLACK_FLASH_SKILL = 2107.0D;
    private static final double DABURA_DARKNESS_SKILL = 7115.0D;

    /**
     * Each cooldown is counted down only on ticks when its effect is absent, so the gap between
     * applications is the cooldown after the effect ends, not after it starts.
     */
    private static final int SIMPLE_DOMAIN_DURATION = 200;
    private static final int SIMPLE_DOMAIN_COOLDOWN_TICKS = 240;
    private static final int REVERSE_TECHNIQUE_DURATION = 120;
    private static final int REVERSE_TECHNIQUE_COOLDOWN_TICKS = 200;
    private static final int REVERSE_TECHNIQUE_AMPLIFIER = -1;


    /**
     * The two opening mask casts are spaced by MASK_CAST_INTERVAL_TICKS, and later casts recur
     * every MASK_PERIODIC_TICKS of target-present fighting.
     */
    private static final int MASK_CAST_INTERVAL_TICKS = 20;
    private static final int MASK_PERIODIC_TICKS = 1200;

    private BrokenWorldHandler() {
    }

    /**
     * Each row is {color key, text}. speak maps "W" to red, "P" to light purple and anything else
     * to gold, and process plays the rows in array order.
     */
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

    /**
     * Ignored for null or client-side players. A duplicate start only shows an action-bar notice
     * and keeps the existing session untouched.
     */
    public static void start(ServerPlayer player) {
        if (player == null || player.level().isClientSide) {
            return;
        }
        if (SESSIONS.containsKey(player.getUUID())) {
            player.displayClientMessage(Component.literal("崩坏的世界挑战已在进行中。"), true);
            return;
        }
        Session session = new Session(player, player.serverLevel());
        SESSIONS.put(player.getUUID(), session);
        NetworkHandler.CHANNEL.send(
                PacketDistributor.PLAYER.with(() -> player),
                new StoryTitlePacket(TITLE, TITLE_TICKS));
        session.lineTicks = TITLE_TICKS;
    }

    /**
     * Handles only the END phase so the session advances once per player tick. Any exception is
     * logged and the session is cleaned up, so a failing session cannot rethrow on every later
     * tick.
     */
    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        if (!(event.player instanceof ServerPlayer player) || player.level().isClientSide) {
            return;
        }
        Session session = SESSIONS.get(player.getUUID());
        if (session == null) {
            return;
        }

        try {
            process(session);
        } catch (Exception ex) {
            RealisticJujutsuKaisen.LOGGER.error("崩坏的世界推进出错, 清理会话", ex);
            cleanup(session);
        }
    }

    private static void process(Session s) {
        if (s.phase == 0) {
            // Post-decrement: with lineTicks = 60 the method returns on 60 ticks and speaks on the
            // 61st; later lines come every 31 ticks.
            if (s.lineTicks-- > 0) return;
            if (s.dialogueIndex < LINES.length) {
                speak(s.player, LINES[s.dialogueIndex][0], LINES[s.dialogueIndex][1]);
                s.dialogueIndex++;
                s.lineTicks = DIALOGUE_INTERVAL;
            } else {
                // After the eleventh line, the next expiry of lineTicks switches to the spawn
                // countdown instead of speaking.
                s.phase = 1;
                s.ticks = SPAWN_DELAY_TICKS;
            }
            return;
        }
        if (s.phase == 1) {
            // With ticks = 40 this waits 40 ticks and spawns on the 41st. phase becomes 2 even if
            // spawnBoss bailed out, which the null check below then handles.
            if (s.ticks-- > 0) return;
            spawnBoss(s);
            s.phase = 2;
            return;
        }

        LivingEntity boss = s.boss;
        // A boss that was created and later died earns the advancement; one that was only removed,
        // or a null boss (spawnBoss bailed out), ends the session with no reward.
        if (boss == null || !boss.isAlive()) {
            if (boss != null && boss.isDeadOrDying()) {
                grantAdvancement(s.player, "zhoumie");
            }
            cleanup(s);
            return;
        }

        // Counts down the 60 ticks set by castMask and releases the boss's shift state exactly
        // when the count reaches zero.
        if (s.maskShiftReset > 0 && --s.maskShiftReset == 0) {
            boss.setShiftKeyDown(false);
        }

        // spawnBoss sets 20 retries, so the same gear is re-applied on each of the first 20 fight
        // ticks.
        if (s.equipRetries > 0) {
            s.equipRetries--;
            equipBoss(boss);
        }

        // Runs every tick before any target check, so buffs and support effects stay up even while
        // the boss has no target.
        ensureBuffs(boss);
        ensureSupportAbilities(boss, s);

        // A boss that is not a Mob has no target, so for it only the upkeep above runs.
        Mob mobBoss = boss instanceof Mob mob ? mob : null;
        LivingEntity target = mobBoss != null ? mobBoss.getTarget() : null;


        if (target != null && target.isAlive()) {

            // First engagement: queue two mask casts, then fall back to a periodic cast.
            if (!boss.getPersistentData().getBoolean("rjjk_broken_mask_used")) {
                boss.getPersistentData().putBoolean("rjjk_broken_mask_used", true);
                s.maskCastsRemaining = 2;
                s.maskCastDelay = 0;
                s.maskPeriodicTicks = MASK_PERIODIC_TICKS;
            }

            // A cast returns early, skipping the skill rotation for that tick. On ticks between
            // the queued casts control falls through to the periodic decrement, so the periodic
            // count starts during the opening casts.
            if (s.maskCastsRemaining > 0 && --s.maskCastDelay <= 0) {
                castMask(s, boss, target);
                s.maskCastsRemaining--;
                s.maskCastDelay = MASK_CAST_INTERVAL_TICKS;
                return;
            }
            if (--s.maskPeriodicTicks <= 0) {
                s.maskPeriodicTicks = MASK_PERIODIC_TICKS;
                castMask(s, boss, target);
                return;
            }
        }


        // castSkill applies CURSED_TECHNIQUE with Integer.MAX_VALUE duration, so no new skill is
        // chosen until that effect is removed elsewhere. skillTicks only counts down while a live
        // target exists and the effect is absent.
        if (target == null || !target.isAlive()
                || (mobBoss != null && mobBoss.hasEffect(JujutsucraftModMobEffects.CURSED_TECHNIQUE.get()))) {
            return;
        }

        s.skillTicks--;
        if (s.skillTicks <= 0) {
            s.skillTicks = 160;
            faceToward(boss, target);
            // Post-increment starting at 0 gives the order DABURA_DARKNESS, WORLD_CUT,
            // ITADORI_CLEAVE, BLACK_FLASH, then repeats.
            switch (s.skillRotation++ % 4) {
                case 1 -> castSkill(boss, WORLD_CUT_SKILL);
                case 2 -> castSkill(boss, ITADORI_CLEAVE_SKILL);
                case 3 -> castSkill(boss, BLACK_FLASH_SKILL);
                default -> castSkill(boss, DABURA_DARKNESS_SKILL);
            }
        }
    }

    /**
     * With both cooldowns starting at 0, the first eligible tick decrements to -1 and applies the
     * effect immediately. Reverse technique is considered only while the boss is below max health.
     */
    private static void ensureSupportAbilities(LivingEntity boss, Session s) {
        if (!boss.hasEffect(JujutsucraftModMobEffects.SIMPLE_DOMAIN.get()) && --s.simpleDomainCooldown <= 0) {
            s.simpleDomainCooldown = SIMPLE_DOMAIN_COOLDOWN_TICKS;
            boss.addEffect(new MobEffectInstance(JujutsucraftModMobEffects.SIMPLE_DOMAIN.get(),
                    SIMPLE_DOMAIN_DURATION, 0, true, true));
        }
        if (boss.getHealth() < boss.getMaxHealth()
                && !boss.hasEffect(JujutsucraftModMobEffects.REVERSE_CURSED_TECHNIQUE.get())
                && --s.reverseTechniqueCooldown <= 0) {
            s.reverseTechniqueCooldown = REVERSE_TECHNIQUE_COOLDOWN_TICKS;
            boss.addEffect(new MobEffectInstance(JujutsucraftModMobEffects.REVERSE_CURSED_TECHNIQUE.get(),
                    REVERSE_TECHNIQUE_DURATION, REVERSE_TECHNIQUE_AMPLIFIER, true, true));
        }
    }

    /**
     * If the entity type cannot create a LivingEntity, the method returns without setting s.boss.
     * The boss is placed 6 blocks toward +Z from the player.
     */
    private static void spawnBoss(Session s) {
        Entity spawned = ModEntities.GOJO_CURSED_SPIRIT_PERFECT.get().create(s.level);
        if (!(spawned instanceof LivingEntity boss)) return;
        boss.moveTo(s.player.getX(), s.player.getY(), s.player.getZ() + 6.0D, 0f, 0f);
        if (boss instanceof Mob spawnedMob) {
            spawnedMob.setNoAi(false);
        }
        boss.getPersistentData().putBoolean(BOSS_KEY, true);
        boss.setCustomName(Component.translatable(
                "entity.realistic_jujutsu_kaisen_1785762679.gojo_cursed_spirit_perfect"));

        // Max health is raised before setHealth because setHealth clamps to the current max; the
        // other order would leave the boss at its default maximum.
        setAttr(boss, Attributes.MAX_HEALTH, 5000.0D);
        setAttr(boss, Attributes.ARMOR, 50.0D);
        boss.setHealth(5000.0F);

        boss.getPersistentData().putDouble("rjjk_spec_max_health", 5000.0D);
        setAttr(boss, Attributes.FOLLOW_RANGE, 60.0D);

        // A duration of -1 makes these effects infinite; the amplifiers are passed as given.
        boss.addEffect(new MobEffectInstance(MobEffects.DAMAGE_BOOST, -1, 74, false, false));
        boss.addEffect(new MobEffectInstance(MobEffects.DAMAGE_RESISTANCE, -1, 3, false, false));
        equipBoss(boss);

        // The target is set before addFreshEntity so the boss starts the fight aimed at the
        // challenger.
        if (boss instanceof Mob mob) {
            mob.setTarget(s.player);
        }
        s.level.addFreshEntity(boss);
        s.boss = boss;
        s.skillTicks = 160;
        s.equipRetries = 20;
    }

    /**
     * Each call builds fresh stacks and overwrites all six slots, replacing whatever the boss
     * held.
     */
    private static void equipBoss(LivingEntity boss) {
        boss.setItemSlot(EquipmentSlot.HEAD,
                new ItemStack(JujutsucraftModItems.CLOTHES_ANGEL_HELMET.get()));
        boss.setItemSlot(EquipmentSlot.CHEST,
                new ItemStack(JujutsucraftsModItems.WINGKING_CHOSO_CHESTPLATE.get()));
        boss.setItemSlot(EquipmentSlot.LEGS,
                new ItemStack(JujutsucraftModItems.CLOTHES_ZENIN_LEGGINGS.get()));
        boss.setItemSlot(EquipmentSlot.FEET,
                new ItemStack(JujutsucraftModItems.CLOTHES_ZENIN_BOOTS.get()));
        boss.setItemSlot(EquipmentSlot.MAINHAND,
                new ItemStack(JujutsucraftsModItems.COMPLETE_INSPOTE_SPEAR_OF_HEAVEN.get()));
        boss.setItemSlot(EquipmentSlot.OFFHAND,
                new ItemStack(JujutsucraftsModItems.GODS_CLOUD_SWORD.get()));
    }

    /**
     * Called every fight tick. Deep concentration is replaced even at the right amplifier if its
     * duration is finite. Blue fist is only added while neither unstable nor
     * cancel-cursed-technique is present, but it is not removed when they appear.
     */
    private static void ensureBuffs(LivingEntity boss) {
        if (!boss.hasEffect(ModMobEffects.FLAWLESS.get())) {
            boss.addEffect(new MobEffectInstance(ModMobEffects.FLAWLESS.get(),
                    -1, 0, false, false, true));
        }
        MobEffectInstance dc = boss.getEffect(JujutsucraftModMobEffects.DEEP_CONCENTRATION.get());
        if (dc == null || dc.getAmplifier() < DEEP_CONCENTRATION_AMP || !dc.isInfiniteDuration()) {
            boss.addEffect(new MobEffectInstance(JujutsucraftModMobEffects.DEEP_CONCENTRATION.get(),
                    -1, DEEP_CONCENTRATION_AMP, false, false, true));
        }
        boolean unstable = boss.hasEffect(JujutsucraftModMobEffects.UNSTABLE.get())
                || boss.hasEffect(JujutsucraftModMobEffects.CANCEL_CURSED_TECHNIQUE.get());
        if (!unstable && !boss.hasEffect(ModMobEffects.BLUE_FIST.get())) {
            boss.addEffect(new MobEffectInstance(ModMobEffects.BLUE_FIST.get(),
                    -1, 0, false, false, true));
        }
    }

    /**
     * Resets the boss's counters through the shared procedure, then stores the skill value and
     * starts the technique effect that process waits on.
     */
    private static void castSkill(LivingEntity boss, double skill) {
        ResetCounterProcedure.execute(boss);
        boss.getPersistentData().putDouble("skill", skill);
        boss.addEffect(new MobEffectInstance(JujutsucraftModMobEffects.CURSED_TECHNIQUE.get(),
                Integer.MAX_VALUE, 0, false, false));
    }

    /**
     * Holds shift for 60 ticks, released by the maskShiftReset countdown in process. The boss
     * turns to the target before the mask procedure runs at its position.
     */
    private static void castMask(Session s, LivingEntity boss, LivingEntity target) {
        boss.setShiftKeyDown(true);
        s.maskShiftReset = 60;
        faceToward(boss, target);
        SkillMaskProcedure.execute(s.level, boss.getX(), boss.getY(), boss.getZ(), boss);
    }

    /**
     * Entities without the attribute are silently left unchanged.
     */
    private static void setAttr(LivingEntity entity, Attribute attribute, double value) {
        AttributeInstance inst = entity.getAttribute(attribute);
        if (inst != null) {
            inst.setBaseValue(value);
        }
    }

    /**
     * Yaw is atan2(dz, dx) minus 90 degrees, so a target straight toward +Z (dx=0, dz=1) gives yaw
     * 0. A target 1 block up and 1 block away gives pitch -45, meaning the entity looks up. A
     * target almost straight above or below gets level pitch.
     */
    private static void faceToward(LivingEntity entity, LivingEntity target) {
        double dx = target.getX() - entity.getX();
        double dy = target.getEyeY() - entity.getEyeY();
        double dz = target.getZ() - entity.getZ();
        double horiz = Math.sqrt(dx * dx + dz * dz);
        float yaw = (float) (Math.toDegrees(Math.atan2(dz, dx)) - 90.0D);
        float pitch = horiz > 1.0E-4 ? (float) -Math.toDegrees(Math.atan2(dy, horiz)) : 0f;
        entity.setYRot(yaw);
        entity.setXRot(pitch);
        entity.setYHeadRot(yaw);
    }

    /**
     * Sends the text to the player's chat as a system message rather than to the action bar.
     */
    private static void speak(ServerPlayer player, String colorKey, String text) {
        ChatFormatting color = switch (colorKey) {
            case "W" -> ChatFormatting.RED;
            case "P" -> ChatFormatting.LIGHT_PURPLE;
            default -> ChatFormatting.GOLD;
        };
        player.sendSystemMessage(Component.literal(text).withStyle(color));
    }

    /**
     * Looks the id up in this mod's namespace. A missing server or advancement grants nothing, and
     * the criterion awarded is "reward".
     */
    private static void grantAdvancement(ServerPlayer player, String id) {
        MinecraftServer server = player.getServer();
        if (server == null) return;
        Advancement adv = server.getAdvancements().getAdvancement(
                new ResourceLocation("realistic_jujutsu_kaisen_1785762679", id));
        if (adv != null) {
            player.getAdvancements().award(adv, "reward");
        }
    }

    /**
     * LivingDeathEvent fires for every living entity, so only players are handled. remove returns
     * null when there is no session, which cleanup accepts.
     */
    @SubscribeEvent
    public static void onPlayerDeath(LivingDeathEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            cleanup(SESSIONS.remove(player.getUUID()));
        }
    }

    /**
     * Logging out ends the challenge the same way as dying, discarding a still-living boss.
     */
    @SubscribeEvent
    public static void onPlayerLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            cleanup(SESSIONS.remove(player.getUUID()));
        }
    }

    /**
     * Removing again is harmless when a caller already removed the entry. Only a living boss is
     * discarded, so a dead one is left to the normal death handling.
     */
    private static void cleanup(Session s) {
        if (s == null) return;
        SESSIONS.remove(s.player.getUUID());
        if (s.boss != null && s.boss.isAlive()) {
            s.boss.discard();
        }
    }

    /**
     * Mutable per-player encounter state. phase 0 plays dialogue using lineTicks, phase 1 counts
     * ticks down to the spawn, and any higher phase runs the fight loop.
     */
    private static final class Session {
        final ServerPlayer player;
        final ServerLevel level;
        int phase = 0;
        int ticks = 0;
        int dialogueIndex = 0;
        int lineTicks = 0;
        /**
         * spawnBoss resets this to 160 anyway, so the first skill comes 160 target-eligible ticks
         * after the spawn.
         */
        int skillTicks = 160;
        int maskShiftReset = 0;

        int maskCastsRemaining = 0;
        int maskCastDelay = 0;
        int maskPeriodicTicks = MASK_PERIODIC_TICKS;

        int equipRetries = 0;
        int skillRotation = 0;


        int simpleDomainCooldown = 0;
        int reverseTechniqueCooldown = 0;
        LivingEntity boss;

        Session(ServerPlayer player, ServerLevel level) {
            this.player = player;
            this.level = level;
        }
    }
}
