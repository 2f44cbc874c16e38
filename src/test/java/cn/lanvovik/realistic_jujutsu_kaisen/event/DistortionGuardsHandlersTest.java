/*
 * Tests the protections of a player's dimensional distortion effect on an aged world. One tick
 * after the player holds the required advancement and the persistent "infinity" flag, the effect
 * is present. A blocked hit is then turned back on its attacker. Mixin handlers are called through
 * Woven with hand-made callbacks, and their cancellation and return value show whether a health
 * change or an effect removal was refused.
 */
package cn.lanvovik.realistic_jujutsu_kaisen.event;

import static org.junit.jupiter.api.Assertions.*;

import cn.lanvovik.realistic_jujutsu_kaisen.init.ModMobEffects;
import cn.lanvovik.realistic_jujutsu_kaisen.mixin.MixinLivingEntityChaosLaw;
import cn.lanvovik.realistic_jujutsu_kaisen.mixin.MixinLivingEntityDomainProtection;
import cn.lanvovik.realistic_jujutsu_kaisen.mixin.Woven;
import net.mcreator.jujutsucraft.init.JujutsucraftModEntities;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import org.junit.jupiter.api.Test;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** A player's dimensional distortion hits back, and refuses health loss and removal from outside. */
class DistortionGuardsHandlersTest extends AgedWorldTestBase {

    /**
     * Calls the named removal handler of the domain-protection mixin with a cancellable,
     * returnable callback and hands the callback back, so a test can read both whether it was
     * cancelled and what it returned.
     */
    CallbackInfoReturnable<Object> remove(String handler, Object... args) {
        return Woven.call(new CallbackInfoReturnable<>("removeEffect", true), player, MixinLivingEntityDomainProtection.class, handler, args);
    }

    @Test
    void distortionReflectsABlockedHitAndRefusesHealthLossAndItsRemoval() {
        award(player, "realistic_jujutsu_kaisen", "infinite_possibility");
        player.getPersistentData().m_128379_("infinity", true);
        tick(1);
        assertTrue(player.m_21023_(ModMobEffects.DIMENSIONAL_DISTORTION.get()));

        LivingEntity miwa = spawn(JujutsucraftModEntities.MIWA_KASUMI.get(), 2, 64, 0);
        float full = miwa.m_21223_();
        // hurt reports false, the player keeps full health and the attacker loses exactly the 4
        // points it dealt.
        assertFalse(player.m_6469_(by(miwa), 4F));
        assertEquals(player.m_21233_(), player.m_21223_());
        assertEquals(full - 4F, miwa.m_21223_());

        String setHealth = "rjjk$chaosLawBlocksHeal";
        // Lowering the protected player's health to 5 is cancelled; setting it to 20 goes through.
        assertTrue(Woven.call(new CallbackInfo("setHealth", true), player, MixinLivingEntityChaosLaw.class, setHealth, 5F).isCancelled());
        assertFalse(Woven.call(new CallbackInfo("setHealth", true), player, MixinLivingEntityChaosLaw.class, setHealth, 20F).isCancelled());

        CallbackInfoReturnable<Object> r = remove("rjjk$protectSukunaPerfectDomain", ModMobEffects.DIMENSIONAL_DISTORTION.get());
        assertTrue(r.isCancelled());
        // A refused removal reports false, meaning nothing was removed.
        assertEquals(false, r.getReturnValue());
        // The no-update removal and the remove-all path are refused in the same way.
        assertTrue(remove("rjjk$protectSukunaPerfectDomainNoUpdate", ModMobEffects.DIMENSIONAL_DISTORTION.get()).isCancelled());
        assertTrue(remove("rjjk$protectSukunaPerfectDomainAll").isCancelled());
        assertFalse(remove("rjjk$protectSukunaPerfectDomain", MobEffects.f_19600_).isCancelled()); // other effects go as usual
    }
}
