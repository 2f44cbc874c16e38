// Stand-in for Forge 1.20.1's net.minecraftforge.event.entity.living.PotionColorCalculationEvent: only the members this mod calls.
package net.minecraftforge.event.entity.living;

import java.util.Collection;
import java.util.Collections;

import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;

/** Posted when the game computes a living entity's effect particle colour; listeners may change it. */
public class PotionColorCalculationEvent extends LivingEvent {
    private int color;
    private boolean hideParticle;

    /**
     * Ignores effectList; Forge returns it from getEffects().
     */
    public PotionColorCalculationEvent(LivingEntity entity, int color, boolean hideParticle,
            Collection<MobEffectInstance> effectList) {
        super(entity);
        this.color = color;
        this.hideParticle = hideParticle;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public void shouldHideParticles(boolean hideParticle) {
        this.hideParticle = hideParticle;
    }

}
