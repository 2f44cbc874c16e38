/*
 * Covers micro slash and dimensional distortion; the world and the add and tick helpers come from
 * SharedWorldTestBase, and each test places its entities at its own x. A holder of the Sukuna
 * effect keeps MICRO_SLASH, whose level rises to the holder's f_19600_ amplifier; Sukuna never
 * gets it. The slash cancels hits marked physical in the current game tick, and yields to strong
 * enough domain amplification. Distortion blocks damage and death until a player hits with the
 * inverted spear. It is stripped from holders not allowed it and comes from Infinity once
 * infinite_possibility is unlocked.
 */
package cn.lanvovik.realistic_jujutsu_kaisen.event;

import static org.junit.jupiter.api.Assertions.*;

import cn.lanvovik.realistic_jujutsu_kaisen.entity.ModEntities;
import cn.lanvovik.realistic_jujutsu_kaisen.init.ModMobEffects;
import net.mcreator.jujutsucraft.init.JujutsucraftModEntities;
import net.mcreator.jujutsucraft.init.JujutsucraftModItems;
import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.item.ItemStack;





import org.junit.jupiter.api.Test;

/** Micro slash (always on for Sukuna creatures, cancels hits) and dimensional distortion (who may hold it, what it blocks). */
class MicroSlashDistortionHandlersTest extends SharedWorldTestBase {
    /**
     * Spawns a Miwa Kasumi entity at the given x through the base class's add.
     */
    static LivingEntity miwa(double x) { return add(JujutsucraftModEntities.MIWA_KASUMI.get().m_20615_(sp.level()), x); }

    @Test
    void sukunaCreaturesKeepMicroSlashRisingToTheirStrengthButSukunaNever() {
        LivingEntity vessel = miwa(0);
        // Strength amplifier 1 sets the cap. The slash starts at 0, and each round below reapplies
        // it at its current amplifier and ticks. Three rounds end at 2.
        vessel.m_7292_(new MobEffectInstance(JujutsucraftModMobEffects.SUKUNA_EFFECT.get(), -1, 0));
        vessel.m_7292_(new MobEffectInstance(MobEffects.f_19600_, -1, 1));
        tick(vessel);
        assertTrue(MicroSlashHandler.isActive(vessel));
        assertEquals(0, vessel.m_21124_(ModMobEffects.MICRO_SLASH.get()).m_19564_());
        for (int i = 0; i < 3; i++) {
            // Reapplied for 5 ticks at the current amplifier, after which one tick raises it by
            // one until the cap.
            vessel.m_147215_(new MobEffectInstance(ModMobEffects.MICRO_SLASH.get(), 5, vessel.m_21124_(ModMobEffects.MICRO_SLASH.get()).m_19564_()), null);
            tick(vessel);
        }
        assertEquals(2, vessel.m_21124_(ModMobEffects.MICRO_SLASH.get()).m_19564_()); // strength level 2 at most

        // The Sukuna entity at x 20 gets no slash even with the effect.
        LivingEntity sukuna = add(JujutsucraftModEntities.SUKUNA.get().m_20615_(sp.level()), 20);
        sukuna.m_7292_(new MobEffectInstance(JujutsucraftModMobEffects.SUKUNA_EFFECT.get(), -1, 0));
        tick(sukuna);
        assertFalse(MicroSlashHandler.isActive(sukuna));
        assertFalse(sukuna.m_21023_(ModMobEffects.MICRO_SLASH.get()));
    }

    @Test
    void microSlashCancelsWeakerPhysicalHitsAndYieldsToDomainAmplification() {
        LivingEntity vessel = miwa(40);
        vessel.m_7292_(new MobEffectInstance(JujutsucraftModMobEffects.SUKUNA_EFFECT.get(), -1, 0));
        // Strength 19 leaves room above the amplifier-5 slash forced on the next lines.
        vessel.m_7292_(new MobEffectInstance(MobEffects.f_19600_, -1, 19));
        tick(vessel);
        vessel.m_147215_(new MobEffectInstance(ModMobEffects.MICRO_SLASH.get(), 18, 5), null);
        LivingEntity attacker = miwa(42);
        float full = vessel.m_21223_();
        // Not a physical attack (the attacker's last physical swing was earlier): it lands.
        attacker.getPersistentData().m_128356_(MicroSlashHandler.PHYS_TICK_KEY, sp.level().m_46467_() - 1);
        vessel.m_6469_(sp.level().m_269111_().m_269333_(attacker), 2F);
        assertTrue(vessel.m_21223_() < full);
        vessel.m_21153_(full);
        vessel.f_19802_ = 0;
        // PHYS_TICK_KEY equal to the current game time marks the hit as physical. m_6469_ then
        // returns false and health stays full.
        attacker.getPersistentData().m_128356_(MicroSlashHandler.PHYS_TICK_KEY, sp.level().m_46467_()); // as the ranged-attack mixin marks it
        assertFalse(vessel.m_6469_(sp.level().m_269111_().m_269333_(attacker), 2F));
        assertEquals(full, vessel.m_21223_());

        // No tick runs, so the physical mark still matches the game time. With domain
        // amplification at amplifier 2 the hit is still cancelled, and the slash drops from 5 to
        // 3. At amplifier 3 the hit lands and MICRO_SLASH is removed.
        attacker.m_7292_(new MobEffectInstance(JujutsucraftModMobEffects.DOMAIN_AMPLIFICATION.get(), 100, 2));
        assertFalse(vessel.m_6469_(sp.level().m_269111_().m_269333_(attacker), 2F));
        assertEquals(3, vessel.m_21124_(ModMobEffects.MICRO_SLASH.get()).m_19564_());
        attacker.m_7292_(new MobEffectInstance(JujutsucraftModMobEffects.DOMAIN_AMPLIFICATION.get(), 100, 3));
        assertTrue(vessel.m_6469_(sp.level().m_269111_().m_269333_(attacker), 2F));
        assertFalse(vessel.m_21023_(ModMobEffects.MICRO_SLASH.get()));
    }

    @Test
    void distortionBlocksHitsAndDeathUntilTheHeavenlySpearAndOnlyAllowedHoldersKeepIt() {
        // While distortion holds, 50 damage leaves health unchanged and m_6667_ leaves the holder
        // alive.
        LivingEntity holder = add(ModEntities.SUKUNA_GOJO.get().m_20615_(sp.level()), 100);
        holder.m_147215_(new MobEffectInstance(ModMobEffects.DIMENSIONAL_DISTORTION.get(), -1, 0), null);
        float full = holder.m_21223_();
        holder.m_6469_(sp.level().m_269111_().m_269264_(), 50F);
        assertEquals(full, holder.m_21223_());
        holder.m_6667_(sp.level().m_269111_().m_269264_());
        assertTrue(holder.m_6084_());

        ServerPlayer p = sp.player();
        // A 5-point hit from a player holding the inverted spear removes the distortion. The hand
        // is then emptied.
        p.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(JujutsucraftModItems.INVERTED_SPEAR_OF_HEAVEN.get()));
        holder.m_6469_(sp.level().m_269111_().m_269075_(p), 5F);
        assertFalse(holder.m_21023_(ModMobEffects.DIMENSIONAL_DISTORTION.get()));
        p.m_21008_(InteractionHand.MAIN_HAND, ItemStack.f_41583_);

        // This entity is not allowed to hold distortion. One tick removes the effect and the
        // entity itself, and exactly one living entity appears in the End in a box spanning x 110
        // to 130 and y -210 to -190.
        LivingEntity mob = miwa(120);
        mob.m_147215_(new MobEffectInstance(ModMobEffects.DIMENSIONAL_DISTORTION.get(), -1, 0), null);
        tick(mob);
        assertFalse(mob.m_21023_(ModMobEffects.DIMENSIONAL_DISTORTION.get()));
        // Sent to the End, below its floor.
        var end = sp.server().m_129880_(net.minecraft.world.level.Level.f_46430_);
        assertTrue(mob.m_213877_());
        assertEquals(1, end.m_6443_(LivingEntity.class, new net.minecraft.world.phys.AABB(110, -210, -10, 130, -190, 10), e -> true).size());
    }

    @Test
    void aPlayerWithInfinitePossibilityTurnsInfinityIntoDistortion() {
        ServerPlayer p = sp.player();
        // The infinity flag without the unlock is not enough: one tick removes the distortion.
        p.getPersistentData().m_128379_("infinity", true);
        p.m_147215_(new MobEffectInstance(ModMobEffects.DIMENSIONAL_DISTORTION.get(), -1, 0), null);
        tick(p);
        assertFalse(p.m_21023_(ModMobEffects.DIMENSIONAL_DISTORTION.get()));
        // After the unlock and an INFINITY_EFFECT, one tick gives distortion with duration -1 and
        // removes the Infinity effect. Clearing the flag removes the distortion on the next tick.
        SkillUnlockHandler.grantAll(p, new net.minecraft.resources.ResourceLocation("realistic_jujutsu_kaisen", "infinite_possibility"));
        p.m_7292_(new MobEffectInstance(JujutsucraftModMobEffects.INFINITY_EFFECT.get(), 100, 0));
        tick(p);
        assertEquals(-1, p.m_21124_(ModMobEffects.DIMENSIONAL_DISTORTION.get()).m_19557_());
        assertFalse(p.m_21023_(JujutsucraftModMobEffects.INFINITY_EFFECT.get()));
        p.getPersistentData().m_128379_("infinity", false);
        tick(p);
        assertFalse(p.m_21023_(ModMobEffects.DIMENSIONAL_DISTORTION.get()));
    }

    /** The base mod's technique tick, with the mod's HEAD injection as Mixin weaves it (mixins are not applied here). */
    static boolean techniqueTick(net.minecraft.world.entity.Entity entity) throws Exception {
        // Same reflective call as the Lingwan test's techniqueTick, but aimed at the
        // rjjk$addedSkillsDispatch injector.
        java.lang.reflect.Method m = cn.lanvovik.realistic_jujutsu_kaisen.mixin.MixinLingwanTechniqueDispatch.class.getDeclaredMethod("rjjk$addedSkillsDispatch",
                net.minecraft.world.level.LevelAccessor.class, double.class, double.class, double.class, net.minecraft.world.entity.Entity.class,
                org.spongepowered.asm.mixin.injection.callback.CallbackInfo.class);
        m.setAccessible(true);
        org.spongepowered.asm.mixin.injection.callback.CallbackInfo ci = new org.spongepowered.asm.mixin.injection.callback.CallbackInfo("execute", true);
        m.invoke(null, entity.m_9236_(), entity.m_20185_(), entity.m_20186_(), entity.m_20189_(), entity, ci);
        return ci.isCancelled();
    }

    @Test
    void aGradedSukunaPlayerUnlocksMicroSlashAndTogglesItWithTheSkill() throws Exception {
        ServerPlayer p = sp.player();
        // Without the unlock the cast is cancelled and skill is cleared, but the slash does not
        // turn on.
        p.getPersistentData().m_128347_("skill", MicroSlashHandler.SKILL_MICRO_SLASH);
        assertTrue(techniqueTick(p));
        assertFalse(MicroSlashHandler.isActive(p)); // not yet allowed: the cast is only cleared
        assertEquals(0, p.getPersistentData().m_128459_("skill"));

        // Technique 1 with rjjk_grade_level 2 grants MICRO_SLASH_ADVANCEMENT on the next tick.
        p.getCapability(net.mcreator.jujutsucraft.network.JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).orElse(null).PlayerCurseTechnique = 1;
        p.getPersistentData().m_128405_("rjjk_grade_level", 2);
        tick(p);
        assertTrue(SkillUnlockHandler.hasAdvancement(p, MicroSlashHandler.MICRO_SLASH_ADVANCEMENT));
        // skill is written again before each cast because each cast clears it.
        p.getPersistentData().m_128347_("skill", MicroSlashHandler.SKILL_MICRO_SLASH);
        assertTrue(techniqueTick(p));
        assertTrue(MicroSlashHandler.isActive(p));
        assertTrue(p.m_21023_(ModMobEffects.MICRO_SLASH.get()));
        // A second cast turns the slash off and removes the effect. The return value is not
        // checked here.
        p.getPersistentData().m_128347_("skill", MicroSlashHandler.SKILL_MICRO_SLASH);
        techniqueTick(p);
        assertFalse(MicroSlashHandler.isActive(p));
        assertFalse(p.m_21023_(ModMobEffects.MICRO_SLASH.get()));
    }
}
