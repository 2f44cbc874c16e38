/*
 * Covers body enhancement, given each tick when the CURSED_ENERGY_BODY_ENHANCE game rule is on and
 * the grade in persistent data is 2, and the five binding vows sent as BindingPacket. The vows are
 * read back through the strength amplifier, max health and action-bar message keys; for the
 * abandon vow, through the damage dealt and the player's death after a fixed time.
 */
package cn.lanvovik.realistic_jujutsu_kaisen.event;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import cn.lanvovik.realistic_jujutsu_kaisen.network.BindingPacket;
import cn.lanvovik.realistic_jujutsu_kaisen.network.NetworkHandler;
import cn.lanvovik.realistic_jujutsu_kaisen.util.JJKRGameRules;
import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.minecraft.network.chat.Component;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.decoration.ArmorStand;
import org.junit.jupiter.api.Test;

/** Cursed-energy body enhancement and the five binding vows. */
class BodyHandlersTest extends NewWorldTestBase {

    @Test
    void bodyEnhancementNeedsTheRuleAndGradeTwo() {
        // Grade 2 with the rule off gives nothing, and so does grade 1 with the rule on; only the
        // rule with grade 2 gives DOUBLE_JUMP_EFFECT at amplifier 4 with duration -1 and f_19603_
        // at amplifier 3.
        player.getPersistentData().m_128405_(RewardManager.GRADE_KEY, 2);
        tick(1);
        assertNull(effect(player, JujutsucraftModMobEffects.DOUBLE_JUMP_EFFECT.get()));

        level.m_46469_().m_46170_(JJKRGameRules.CURSED_ENERGY_BODY_ENHANCE).m_46246_(true, game.server());
        player.getPersistentData().m_128405_(RewardManager.GRADE_KEY, 1);
        tick(1);
        assertNull(effect(player, JujutsucraftModMobEffects.DOUBLE_JUMP_EFFECT.get()));

        player.getPersistentData().m_128405_(RewardManager.GRADE_KEY, 2);
        tick(1);
        MobEffectInstance jump = effect(player, JujutsucraftModMobEffects.DOUBLE_JUMP_EFFECT.get());
        assertEquals(4, jump.m_19564_());
        assertEquals(-1, jump.m_19557_());
        assertEquals(3, effect(player, MobEffects.f_19603_).m_19564_());

        // Losing the grade takes back only what the rule gave.
        player.getPersistentData().m_128405_(RewardManager.GRADE_KEY, 0);
        tick(1);
        assertNull(effect(player, JujutsucraftModMobEffects.DOUBLE_JUMP_EFFECT.get()));
        assertNull(effect(player, MobEffects.f_19603_));
        // An f_19603_ effect added from outside (200 ticks, amplifier 1) survives the next tick,
        // so the handler removes only the effects it gave.
        player.m_7292_(new MobEffectInstance(MobEffects.f_19603_, 200, 1));
        tick(1);
        assertNotNull(effect(player, MobEffects.f_19603_));
    }

    private void vow(int binding) {
        NetworkHandler.CHANNEL.sendToServer(new BindingPacket(binding));
    }

    private int strength() {
        MobEffectInstance s = effect(player, MobEffects.f_19600_);
        // Returns -1 when there is no strength effect, so "no strength" differs from amplifier 0.
        return s == null ? -1 : s.m_19564_();
    }

    private String lastActionBar() {
        // Vows report a refusal only through the newest action-bar line, which the tests match by
        // message-key substring.
        List<Component> m = player.getActionBarMessages();
        return m.get(m.size() - 1).getString();
    }

    @Test
    void publicStrengthAndLifeVowsTradeStrengthAndHealth() {
        // The public vow gives strength 0 and f_19619_; a second public vow in the same cycle is
        // refused and leaves strength at 0.
        vow(BindingHandler.BINDING_PUBLIC);
        assertEquals(0, strength());
        assertNotNull(effect(player, MobEffects.f_19619_));
        vow(BindingHandler.BINDING_PUBLIC);
        assertEquals(0, strength());
        assertTrue(lastActionBar().contains("binding_used_cycle"), lastActionBar());

        // The strength vow needs 40 health.
        vow(BindingHandler.BINDING_STRENGTH);
        assertTrue(lastActionBar().contains("binding_need_health"), lastActionBar());
        // Max and current health of 100 meet the 40-health need, and the strength vow raises
        // strength to 1 while dropping max health to 60, 40 less.
        player.m_21051_(Attributes.f_22276_).m_22100_(100);
        player.m_21153_(100);
        vow(BindingHandler.BINDING_STRENGTH);
        assertEquals(1, strength());
        assertEquals(60, player.m_21233_(), 1e-6);

        // Two life vows each add 40 max health (60 → 100 → 140) and take one strength level (1 → 0
        // → none), so a third is refused for want of strength.
        vow(BindingHandler.BINDING_LIFE);
        vow(BindingHandler.BINDING_LIFE);
        assertEquals(-1, strength());
        assertEquals(140, player.m_21233_(), 1e-6);
        vow(BindingHandler.BINDING_LIFE);
        assertTrue(lastActionBar().contains("binding_need_strength"), lastActionBar());
    }

    @Test
    void abandonVowBoostsDamageThenKills() {
        ArmorStand stand = spawn(EntityType.f_20529_, 2, 64, 0);
        vow(BindingHandler.BINDING_ABANDON);
        float before = stand.m_21223_();
        // A 2-point hit takes 3 health from the stand, one and a half times the damage.
        stand.m_6469_(player.m_269291_().m_269075_(player), 2);
        assertEquals(3, before - stand.m_21223_(), 1e-4);
        // The player is still alive after 2398 ticks and dead 2 ticks later.
        tick(2398);
        assertTrue(player.m_6084_());
        tick(2);
        assertTrue(player.m_21224_());
    }

    @Test
    void workVowFollowsDayAndNight() {
        // Against a standing strength of 4, the work vow gives 3 at time 1000 and 4 at time 13000;
        // a second work vow in the same cycle is refused.
        player.m_7292_(new MobEffectInstance(MobEffects.f_19600_, -1, 4));
        vow(BindingHandler.BINDING_WORK);
        level.m_8615_(1000);
        tick(1);
        assertEquals(3, strength());
        level.m_8615_(13000);
        tick(1);
        assertEquals(4, strength());
        vow(BindingHandler.BINDING_WORK);
        assertTrue(lastActionBar().contains("binding_used_cycle"), lastActionBar());
    }
}
