package cn.lanvovik.realistic_jujutsu_kaisen.event;
import cn.lanvovik.realistic_jujutsu_kaisen.entity.ModEntities;

import net.mcreator.jujutsucraft.entity.Rika2Entity;
import net.mcreator.jujutsucraft.entity.RikaEntity;
import net.mcreator.jujutsucraft.init.JujutsucraftModEntities;
import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.mcreator.jujutsucraft.procedures.ResetCounterProcedure;
import net.mcreator.jujutsucrafts.init.JujutsucraftsModEntities;
import net.mcreator.jujutsucrafts.init.JujutsucraftsModItems;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "realistic_jujutsu_kaisen")
public class StoryModeHandler {

    // {max health, strength level}
    private static final double[] C9S_KUSAKABE_HP_STR = {500, 20};
    private static final double[] C9S_CHOSO_HP_STR = {500, 20};
    private static final double[] C9S_INO_HP_STR = {300, 17};
    private static final double[] C9S_OKKOTSU_HP_STR = {800, 33};
    private static final double[] C9S_MAKI_HP_STR = {400, 30};
    private static final double[] C9S_TODO_HP_STR = {400, 21};

    private static class ScheduledLine {
        final Component comp;
        final long due;
        ScheduledLine(Component comp, long due) { this.comp = comp; this.due = due; }
    }

    private static void spawnSagaTrio(StorySession s, ServerLevel level) {
        // The flag is set before spawning, so a failed spawn is not retried.
        s.c9sTrioSpawned = true;
        s.c9sKusakabe = spawnC9SHostile(s, level, JujutsucraftModEntities.KUSAKABE_ATSUYA.get(), 2, 4, "日下部笃也（人外魔镜新宿决战）");
        if (s.c9sKusakabe != null) {
            applySagaEnemyStats(s.c9sKusakabe, C9S_KUSAKABE_HP_STR[0], 25, (int) C9S_KUSAKABE_HP_STR[1]);
            // Kusakabe and Choso are health-locked at 0.1, unlike Ino.
            LockHealthHandler.setLockHealth(s.c9sKusakabe, true, 0.1f);
        }
        s.c9sChoso = spawnC9SHostile(s, level, ModEntities.CHOSO_SHINJUKU.get(), -2, 4, "胀相（人外魔镜新宿决战）");
        if (s.c9sChoso != null) {
            applySagaEnemyStats(s.c9sChoso, C9S_CHOSO_HP_STR[0], 25, (int) C9S_CHOSO_HP_STR[1]);
            LockHealthHandler.setLockHealth(s.c9sChoso, true, 0.1f);
        }
        s.c9sIno = spawnC9SHostile(s, level, JujutsucraftsModEntities.INO_TAKUMA_SHINJUKU.get(), 0, 5, "猪野琢真（人外魔境新宿决战）");
        if (s.c9sIno != null) {
            applySagaEnemyStats(s.c9sIno, C9S_INO_HP_STR[0], 20, (int) C9S_INO_HP_STR[1]);
        }
    }

    private static void spawnOkkotsu(StorySession s, ServerLevel level) {
        s.c9sOkkotsu = spawnC9SHostile(s, level, JujutsucraftModEntities.OKKOTSU_YUTA_CULLING_GAME.get(), 0, 4, "乙骨忧太（人外魔境新宿决战）");
        if (s.c9sOkkotsu != null) {
            applySagaEnemyStats(s.c9sOkkotsu, C9S_OKKOTSU_HP_STR[0], 30, (int) C9S_OKKOTSU_HP_STR[1]);
            castSagaSkill(s.c9sOkkotsu, 520);
            s.c9sOkkotsuSpawned = true;
        }
        // The timing is reset first so Okkotsu's two lines arrive 40 and 80 ticks after he spawns.
        resetLineTiming(s); enqueue(s, colored("乙骨忧太", "对不起，我来迟了。", 0xFF69B4));
        enqueue(s, colored("乙骨忧太", "我要在这领域里，给一切画上句号。", 0xFF69B4));
    }

    private static void spawnMaki(StorySession s, ServerLevel level) {
        s.c9sMaki = spawnC9SHostile(s, level, JujutsucraftModEntities.ZENIN_MAKI_CULLING_GAME.get(), -2, 3, "禅院真希（人外魔境新宿决战）");
        if (s.c9sMaki != null) {
            // Armor -1 keeps Maki's own armor value.
            applySagaEnemyStats(s.c9sMaki, C9S_MAKI_HP_STR[0], -1, (int) C9S_MAKI_HP_STR[1]);
            s.c9sMakiSpawned = true;
        }
    }

    private static void spawnLarueAndMiguel(StorySession s, ServerLevel level) {
        s.c9sLarue = spawnC9SHostile(s, level, JujutsucraftModEntities.LARUE.get(), 2, 3, "larue");
        s.c9sMiguel = spawnC9SHostile(s, level, JujutsucraftModEntities.MIGUEL_DANCER.get(), -2, 3, "miguel_dancer");
        // The flag is set even if either spawn fails, so this pair is never spawned twice.
        s.c9sLarueSpawned = true;
    }

    private static void processSagaTail(StorySession s, ServerLevel level) {
        // Nothing advances while dialogue is still queued, so each stage waits until its lines
        // have been shown.
        if (!s.lines.isEmpty()) return;
        if (!s.c9sTodoSpawned && s.c9sItadori != null && s.c9sItadori.m_6084_()) {
            s.c9sTodo = spawnC9SHostile(s, level, JujutsucraftModEntities.TODO_AOI.get(), s.c9sItadori.m_20185_() - s.player.m_20185_() + 3, s.c9sItadori.m_20189_() - s.player.m_20189_(), "东堂葵（人外魔境新宿决战）");
            if (s.c9sTodo != null) {
                applySagaEnemyStats(s.c9sTodo, C9S_TODO_HP_STR[0], 20, (int) C9S_TODO_HP_STR[1]);
                s.c9sTodo.m_8061_(EquipmentSlot.OFFHAND, new ItemStack(JujutsucraftsModItems.VIBRA_SLAP.get()));
                s.c9sTodoSpawned = true;
            }
        }
        if (!s.c9sOkkotsuGojoSpawned && s.c9sPlayerDomainUsed) {
            s.c9sOkkotsuGojo = spawnC9SHostile(s, level, JujutsucraftsModEntities.OKKOTSU_GOJO.get(), 0, 4, "特级咒术师 乙骨忧太 五条悟的肉体");
            if (s.c9sOkkotsuGojo != null) {
                applySagaEnemyStats(s.c9sOkkotsuGojo, -1, -1, 31);
                s.c9sOkkotsuGojoSpawned = true;
            }
        }
        // Kurusu follows only after the Okkotsu-Gojo spawn has died; the reference is cleared so
        // it is not checked again.
        if (s.c9sOkkotsuGojoSpawned && !s.c9sKurusuSpawned && isDead(s.c9sOkkotsuGojo)) {
            s.c9sOkkotsuGojo = null;
            s.c9sKurusu = spawnC9SHostile(s, level, JujutsucraftModEntities.KURUSU_HANA.get(), 0, 4, "kurusu_hana");
            if (s.c9sKurusu != null) {
                applySagaEnemyStats(s.c9sKurusu, -1, -1, 18);
                s.c9sKurusuSpawned = true;
            }
        }
        // A null Kurusu, meaning the spawn failed, counts as defeated so the saga cannot stall
        // here.
        if (s.c9sKurusuSpawned && !s.c9sYujiDomainUsed && (s.c9sKurusu == null || !s.c9sKurusu.m_6084_())) {
            s.c9sYujiDomainUsed = true;
            if (s.c9sItadori != null && s.c9sItadori.m_6084_()) {
                LockHealthHandler.setLockHealth(s.c9sItadori, false);
                s.c9sYujiLockRemoved = true;
                castSagaSkill(s.c9sItadori, 2120);
            }
        }
        // Phase 905 is reached only after Itadori's lock was removed here and he then died.
        if (s.c9sYujiLockRemoved && isDead(s.c9sItadori)) {
            s.c9sItadori = null;
            s.phase = 905;
        }
    }

    private static void tickSagaConstraints(StorySession s) {
        ServerPlayer p = s.player;
        // This runs every tick and undoes any outside change to the capped Strength, including a
        // higher or lower amplifier.
        if (s.c9sStrengthCapped && (!p.m_21023_(MobEffects.f_19600_)
                || p.m_21124_(MobEffects.f_19600_).m_19564_() != 29)) {
            p.m_21195_(MobEffects.f_19600_);
            p.m_147215_(new MobEffectInstance(MobEffects.f_19600_, -1, 29, false, false, true), null);
        }
        // While the ban holds, the domain effect is stripped in the same tick, so the check below
        // never records it.
        if (s.c9sDomainBanned && p.m_21023_(JujutsucraftModMobEffects.DOMAIN_EXPANSION.get())) {
            p.m_21195_(JujutsucraftModMobEffects.DOMAIN_EXPANSION.get());
        }
        // A domain only counts as the player's own use while the ban is lifted; this flag later
        // triggers the Okkotsu-Gojo spawn in processSagaTail.
        if (!s.c9sPlayerDomainUsed && !s.c9sDomainBanned && p.m_21023_(JujutsucraftModMobEffects.DOMAIN_EXPANSION.get())) {
            s.c9sPlayerDomainUsed = true;
        }
        // Choso's health lock is dropped once, the first tick the player has a domain active while
        // Choso is alive and still locked.
        if (!s.c9sChosoLockRemoved && s.c9sChoso != null && s.c9sChoso.m_6084_() && LockHealthHandler.hasLockHealth(s.c9sChoso) && p.m_21023_(JujutsucraftModMobEffects.DOMAIN_EXPANSION.get())) {
            LockHealthHandler.setLockHealth(s.c9sChoso, false);
            s.c9sChosoLockRemoved = true;
        }
    }

    private static void sagaRetargetPlayer(StorySession s) {
        if (s.player == null || s.player.m_9236_().f_46443_) return;
        LivingEntity [] enemies = {s.c9sGojo, s.c9sKashimo, s.c9sHiguruma, s.c9sItadori, s.c9sKusakabe, s.c9sChoso, s.c9sIno, s.c9sOkkotsu, s.c9sMaki, s.c9sLarue, s.c9sMiguel, s.c9sTodo, s.c9sOkkotsuGojo, s.c9sKurusu};
        for (LivingEntity enemy : enemies) {
            // friend_num 1e9 marks the saga's hostile side
            if (enemy != null && enemy.m_6084_() && enemy instanceof Mob mob && enemy.getPersistentData().m_128459_("friend_num") == 1_000_000_000.0D) {
                if (mob.m_5448_() != s.player) mob.m_6710_(s.player);
            }
        }
    }

    private static void sagaAlignSummonedRika(StorySession s, ServerLevel level) {
        if (s.c9sOkkotsu == null || !s.c9sOkkotsu.m_6084_()) return;
        String ownerUuid = s.c9sOkkotsu.m_20149_();
        if (ownerUuid.isEmpty()) return;
        AABB area = s.c9sOkkotsu.m_20191_().m_82400_(24.0D);
        for (Entity mobEntity : level.m_45976_(Entity.class, area)) {
            boolean rikaEntity = mobEntity instanceof RikaEntity || mobEntity instanceof Rika2Entity;
            // Rikas already tagged are skipped, so each summon is turned hostile and has its
            // target cleared just once.
            if (!rikaEntity || !mobEntity.m_6084_() || mobEntity.getPersistentData().m_128471_("rjjk_c9s_saga_mob")) continue;
            // Only Rikas whose OWNER_UUID matches this Okkotsu are taken over; the player's own
            // summons are left alone.
            if (!ownerUuid.equals(mobEntity.getPersistentData().m_128461_("OWNER_UUID"))) continue;
            if (mobEntity instanceof Mob summon) {
                setFriendNum(summon, 1_000_000_000.0D);
                summon.getPersistentData().m_128379_("rjjk_c9s_saga_mob", true);
                summon.m_6710_(null);
            }
        }
    }

    private static void weakenPlayerStrength(StorySession s) {
        ServerPlayer p = s.player;
        int prevAmp = -1;
        if (p.m_21023_(MobEffects.f_19600_)) prevAmp = p.m_21124_(MobEffects.f_19600_).m_19564_();
        // The previous amplifier is saved as -1 when the player had no Strength, so
        // restorePlayerStrength knows to leave the effect off.
        p.getPersistentData().m_128405_("rjjk_c9s_prev_damage_amp", prevAmp);
        double prevArmor = p.m_21051_(Attributes.f_22284_) != null ? p.m_21051_(Attributes.f_22284_).m_22115_() : 0d;
        p.getPersistentData().m_128347_("rjjk_c9s_prev_armor", prevArmor);
        p.getPersistentData().m_128379_("rjjk_c9s_strength_capped", true);
        p.m_21195_(MobEffects.f_19600_);
        // Amplifier 29 is Strength level 30; tickSagaConstraints reapplies exactly this amplifier
        // whenever it is missing or changed.
        p.m_147215_(new MobEffectInstance(MobEffects.f_19600_, -1, 29, false, false, true), null);
        if (p.m_21051_(Attributes.f_22284_) != null) p.m_21051_(Attributes.f_22284_).m_22100_(25.0D);
        s.c9sStrengthCapped = true;
        s.c9sDomainBanned = true;
    }

    private static void releasePlayerDomainBan(StorySession s) { s.c9sDomainBanned = false; }

    private static void restorePlayerStrength(ServerPlayer p) {
        // This only runs when weakenPlayerStrength set the flag, so a second call or a call for an
        // unweakened player changes nothing.
        if (!p.getPersistentData().m_128471_("rjjk_c9s_strength_capped")) return;
        int prevAmp = p.getPersistentData().m_128451_("rjjk_c9s_prev_damage_amp");
        p.m_21195_(MobEffects.f_19600_);
        // With a saved -1 the player ends up with no Strength effect at all, as before the cap.
        if (prevAmp >= 0) p.m_147215_(new MobEffectInstance(MobEffects.f_19600_, -1, prevAmp, false, false, true), null);
        double prevArmor = p.getPersistentData().m_128459_("rjjk_c9s_prev_armor");
        if (p.m_21051_(Attributes.f_22284_) != null) p.m_21051_(Attributes.f_22284_).m_22100_(prevArmor);
        // The saved keys are cleared so a later cap saves fresh values instead of reusing stale
        // ones.
        p.getPersistentData().m_128473_("rjjk_c9s_prev_damage_amp");
        p.getPersistentData().m_128473_("rjjk_c9s_prev_armor");
        p.getPersistentData().m_128473_("rjjk_c9s_strength_capped");
    }

    private static void forceDomainOn(LivingEntity entity, int ticks) {
        if (entity == null) return;
        entity.m_147215_(new MobEffectInstance(JujutsucraftModMobEffects.DOMAIN_EXPANSION.get(), ticks, 0, false, false, true), null);
    }

    private static void castSagaSkill(LivingEntity caster, double skillId) {
        if (caster == null || caster.m_9236_().f_46443_) return;
        LivingEntity target = caster instanceof Mob mob ? mob.m_5448_() : null;
        if (target != null && target.m_6084_()) {
            // face the target before casting
            Vec3 diff = target.m_20299_(1F).m_82546_(caster.m_20299_(1F));
            double hor = Math.sqrt(diff.f_82479_ * diff.f_82479_ + diff.f_82481_ * diff.f_82481_);
            // atan2 gives the angle from +X; subtracting 90 turns it into Minecraft yaw, where 0
            // faces +Z.
            caster.m_146922_((float) (Math.toDegrees(Math.atan2(diff.f_82481_, diff.f_82479_)) - 90f));
            // Pitch is left at 0 when the target is almost straight above or below, which avoids
            // an unstable angle.
            caster.m_146926_(hor > 1.0e-4 ? (float) -Math.toDegrees(Math.atan2(diff.f_82480_, hor)) : 0f);
            caster.m_5616_(caster.m_146908_());
        }
        // The counter is reset before the skill id is written so the cast starts fresh.
        ResetCounterProcedure.execute(caster);
        caster.getPersistentData().m_128347_("skill", skillId);
        // The effect runs with a duration of Integer.MAX_VALUE; the skill number selects what is
        // cast.
        caster.m_147215_(new MobEffectInstance(JujutsucraftModMobEffects.CURSED_TECHNIQUE.get(), Integer.MAX_VALUE, 0, false, false), null);
    }

    private static LivingEntity spawnC9SHostile(StorySession s, ServerLevel level, EntityType<?> type, double dx, double dz, String name) {
        LivingEntity mob = spawnRaw(level, type, s.player.m_20185_() + dx, s.player.m_20186_(), s.player.m_20189_() + dz);
        if (mob != null) {
            // Every saga spawn gets the saga-mob tag, friend_num 1e9 and a follow range of 70, and
            // is made persistent and aimed at the player; a null spawn returns null and callers
            // skip their stat setup.
            mob.m_6593_(Component.m_237113_(name));
            mob.getPersistentData().m_128379_("rjjk_c9s_saga_mob", true);
            setFriendNum(mob, 1_000_000_000.0D);
            AttributeInstance follow = mob.m_21051_(Attributes.f_22277_);
            if (follow != null) follow.m_22100_(70D);
        }
        if (mob instanceof Mob m) { m.m_21530_(); m.m_6710_(s.player); }
        return mob;
    }

    private static void applySagaEnemyStats(LivingEntity mob, double hp, double armor, int strengthLevel) {
        if (mob == null) return;
        // A negative hp or armor means "keep the entity's own value"; strength is always applied
        // and marked fixed.
        if (hp > 0) setHealthValue(mob, hp);
        if (armor >= 0) {
            AttributeInstance armorAttr = mob.m_21051_(Attributes.f_22284_);
            if (armorAttr != null) armorAttr.m_22100_(armor);
        }
        mob.getPersistentData().m_128379_("rjjk_story_fixed_strength", true);
        // The caller passes the displayed level, so a strengthLevel of 20 becomes amplifier 19;
        // duration -1 makes the effect infinite.
        mob.m_147215_(new MobEffectInstance(MobEffects.f_19600_, -1, strengthLevel - 1, false, false, true), null);
    }

    private static void endShinjuku(StorySession s, ServerLevel level) {
        // The mob spawning rule is restored to the value saved when the session began.
        level.m_46469_().m_46170_(GameRules.f_46134_).m_46246_(s.originalMobSpawning, s.player.m_20194_());
        putPersisted(s.player, "rjjk_story_chapter9_done", true);
        sendTitle(s.player, "-新宿决战-结束", 100);
        cleanup(s.player);
    }

    private static void consumeDueLines(StorySession s, ServerLevel level) {
        long now = level.m_46467_();
        while (!s.lines.isEmpty()) {
            ScheduledLine line = s.lines.peek();
            // The queue is in due order, so the first line not yet due stops delivery for this
            // tick.
            if (line.due > now) return;
            s.player.m_5661_(s.lines.poll().comp, false);
        }
    }

    /**
     * The next enqueued line is then due 40 ticks from now, not after an older, stale schedule.
     */
    private static void resetLineTiming(StorySession s) { s.lastLineDue = s.player.m_284548_().m_46467_(); }

    // lines are spaced 40 ticks apart
    private static void enqueue(StorySession s, Component comp) {
        s.lastLineDue += 40;
        s.lines.add(new ScheduledLine(comp, s.lastLineDue));
    }

    private static void spawnSpirits(StorySession s, ServerLevel level) {
        EntityType<?>[] types = {JujutsucraftModEntities.CURSED_SPIRIT_GRADE_313.get(), JujutsucraftModEntities.CURSED_SPIRIT_GRADE_310.get(), JujutsucraftModEntities.CURSED_SPIRIT_GRADE_316.get()};
        for (int i = 0; i < types.length; i++) {
            // The three spirits are placed at x offsets of -2, 0 and +2 from Megumi.
            LivingEntity spirit = spawnRaw(level, types[i], s.megumi.m_20185_() + (i - 1) * 2.0, s.megumi.m_20186_(), s.megumi.m_20189_());
            // Spirit and Megumi are made to target each other, so they fight without the player.
            if (spirit instanceof Mob m && s.megumi != null) m.m_6710_(s.megumi);
            if (spirit instanceof Mob m && s.megumi instanceof Mob mm) mm.m_6710_(m);
            s.spirits.add(spirit);
        }
    }

}
