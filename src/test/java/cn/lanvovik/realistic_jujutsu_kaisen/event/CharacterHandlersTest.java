/*
 * Checks per-tick character handlers and damage hooks in a shared world. Itadori's anger toggles
 * with health, flagged cursed spirits get endless regeneration from their strength, and Gojo
 * entities get their domain level raised. Damage rules are read through hurtAmount, which posts a
 * hurt event and returns what the handlers leave. Full power halving, the fifth-hit dodge and
 * blood armor therefore show up as changed amounts or cancelled events.
 */
package cn.lanvovik.realistic_jujutsu_kaisen.event;

import static org.junit.jupiter.api.Assertions.*;

import cn.lanvovik.realistic_jujutsu_kaisen.entity.ModEntities;
import cn.lanvovik.realistic_jujutsu_kaisen.init.ModMobEffects;
import net.mcreator.jujutsucraft.init.JujutsucraftModEntities;
import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.common.MinecraftForge;




import org.junit.jupiter.api.Test;

/** Character modifiers (anger, full power, blood armor, regeneration, the Gojos' domains). */
class CharacterHandlersTest extends SharedWorldTestBase {
    @Test
    void itadoriAngersBelowFortyPercentAndCalmsWhenHealed() {
        LivingEntity yuji = add(JujutsucraftModEntities.ITADORI_YUJI.get().m_20615_(sp.level()), 0);
        // 45% of max health is above the anger line, while 30% crosses it, giving the effect and
        // the rjjk_anger_active flag.
        yuji.m_21153_(yuji.m_21233_() * 0.45F);
        tick(yuji);
        assertFalse(yuji.m_21023_(ModMobEffects.ITADORI_ANGER.get()));
        yuji.m_21153_(yuji.m_21233_() * 0.3F);
        tick(yuji);
        assertTrue(yuji.m_21023_(ModMobEffects.ITADORI_ANGER.get()));
        assertTrue(yuji.getPersistentData().m_128471_("rjjk_anger_active"));
        // A full heal removes the effect on the next tick.
        yuji.m_21153_(yuji.m_21233_());
        tick(yuji);
        assertFalse(yuji.m_21023_(ModMobEffects.ITADORI_ANGER.get()));
    }

    @Test
    void cursedSpiritsRegenerateByStrengthAndTheGojoSpiritHoldsItsDomainLevel() {
        LivingEntity spirit = add(JujutsucraftModEntities.MIWA_KASUMI.get().m_20615_(sp.level()), 20);
        // Without the CursedSpirit flag, no regeneration is given.
        tick(spirit);
        assertNull(spirit.m_21124_(MobEffects.f_19605_));
        spirit.getPersistentData().m_128379_("CursedSpirit", true);
        // Once flagged and given strength amplifier 9, the spirit gets regeneration at amplifier 1
        // with endless duration (-1).
        spirit.m_7292_(new MobEffectInstance(MobEffects.f_19600_, -1, 9));
        tick(spirit);
        MobEffectInstance regen = spirit.m_21124_(MobEffects.f_19605_);
        assertEquals(1, regen.m_19564_());
        assertEquals(-1, regen.m_19557_());

        LivingEntity gojo = add(ModEntities.GOJO_CURSED_SPIRIT_PERFECT.get().m_20615_(sp.level()), 40);
        gojo.getPersistentData().m_128379_("JujutsuSorcerer", true);
        // The domain effect is added at amplifier 0. One tick lifts it to 1 and swaps the sorcerer
        // flag for CursedSpirit.
        gojo.m_147215_(new MobEffectInstance(JujutsucraftModMobEffects.DOMAIN_EXPANSION.get(), 300, 0), null);
        tick(gojo);
        assertEquals(1, gojo.m_21124_(JujutsucraftModMobEffects.DOMAIN_EXPANSION.get()).m_19564_());
        assertTrue(gojo.getPersistentData().m_128471_("CursedSpirit"));
        assertFalse(gojo.getPersistentData().m_128471_("JujutsuSorcerer"));
    }

    /**
     * Posts a hurt event of 10 with a damage source tied to the attacker, and returns the amount
     * after all handlers ran.
     */
    static float hurtAmount(LivingEntity victim, LivingEntity attacker) {
        net.minecraftforge.event.entity.living.LivingHurtEvent e = new net.minecraftforge.event.entity.living.LivingHurtEvent(victim, sp.level().m_269111_().m_269333_(attacker), 10F);
        MinecraftForge.EVENT_BUS.post(e);
        return e.getAmount();
    }

    @Test
    void fullPowerHalvesOutsideHitsAndDodgesEveryFifthWhileChosoBloodArmorCutsAThird() {
        LivingEntity sukuna = add(JujutsucraftModEntities.SUKUNA.get().m_20615_(sp.level()), 100);
        LivingEntity stand = add(net.minecraft.world.entity.EntityType.f_20529_.m_20615_(sp.level()), 103);
        LivingEntity modMob = add(JujutsucraftModEntities.MIWA_KASUMI.get().m_20615_(sp.level()), 104);
        // Measured before the first tick, when full power is not yet applied, to serve as the
        // base.
        float before = hurtAmount(sukuna, stand);
        tick(sukuna);
        // The tick gives an endless full power effect, which halves hits from the armor stand.
        assertEquals(-1, sukuna.m_21124_(ModMobEffects.FULL_POWER_CURSED_ENERGY.get()).m_19557_());
        assertEquals(before * 0.5F, hurtAmount(sukuna, stand), 1e-4);
        assertEquals(before, hurtAmount(sukuna, modMob), 1e-4); // the jujutsu mods' own fighters are not weakened
        stand.m_7292_(new MobEffectInstance(MobEffects.f_19600_, -1, 9)); // Strength 10: not a weak attacker to the boss rules
        // With the counter at 4, the next attack is the fifth. The attack event is cancelled and
        // the counter goes back to 0.
        sukuna.getPersistentData().m_128405_("rjjk_full_power_dodge_counter", 4);
        assertTrue(MinecraftForge.EVENT_BUS.post(new net.minecraftforge.event.entity.living.LivingAttackEvent(sukuna, sp.level().m_269111_().m_269333_(stand), 1F)));
        assertEquals(0, sukuna.getPersistentData().m_128451_("rjjk_full_power_dodge_counter"));

        LivingEntity choso = add(ModEntities.CHOSO_SHINJUKU.get().m_20615_(sp.level()), 200);
        // Blood armor scales the hit to 0.7 of the unarmored amount.
        float plain = hurtAmount(choso, stand);
        choso.m_7292_(new MobEffectInstance(ModMobEffects.BLOOD_ARMOR.get(), 100, 0));
        assertEquals(plain * 0.7F, hurtAmount(choso, stand), 1e-4);
    }

    @Test
    void gojoRaisesHisThirdDomain() {
        LivingEntity gojo = add(JujutsucraftModEntities.GOJO_SATORU.get().m_20615_(sp.level()), 300);
        // Each round applies a domain, checks it, then removes it and ticks again so that domain
        // ends before the next. Only the third comes out at amplifier 1.
        for (int i = 1; i <= 3; i++) {
            gojo.m_147215_(new MobEffectInstance(JujutsucraftModMobEffects.DOMAIN_EXPANSION.get(), 300, 0), null);
            tick(gojo);
            assertEquals(i == 3 ? 1 : 0, gojo.m_21124_(JujutsucraftModMobEffects.DOMAIN_EXPANSION.get()).m_19564_());
            gojo.m_21195_(JujutsucraftModMobEffects.DOMAIN_EXPANSION.get());
            tick(gojo);
        }
    }
}
