// Stand-in for Minecraft 1.20.1's net.minecraft.world.effect.MobEffectInstance: only the members this mod calls.
package net.minecraft.world.effect;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;

public class MobEffectInstance implements Comparable<MobEffectInstance> {
    public static final int INFINITE_DURATION = -1;

    private final MobEffect effect;
    private int duration;
    private int amplifier;
    private boolean ambient;
    private boolean visible;
    private boolean showIcon;

    public MobEffectInstance(MobEffect effect, int duration, int amplifier) { this(effect, duration, amplifier, false, true); }

    public MobEffectInstance(MobEffect effect, int duration, int amplifier, boolean ambient, boolean visible) {
        this(effect, duration, amplifier, ambient, visible, visible);
    }

    public MobEffectInstance(MobEffect effect, int duration, int amplifier, boolean ambient, boolean visible, boolean showIcon) {
        this.effect = effect;
        this.duration = duration;
        this.amplifier = amplifier;
        this.ambient = ambient;
        this.visible = visible;
        this.showIcon = showIcon;
    }

    public MobEffect m_19544_() { return effect; }
    public MobEffect getEffect() { return m_19544_(); }
    public int m_19557_() { return duration; }
    public int getDuration() { return m_19557_(); }
    public int m_19564_() { return amplifier; }
    public int getAmplifier() { return m_19564_(); }
    public boolean m_19571_() { return ambient; }
    public boolean m_19572_() { return visible; }
    public boolean m_19575_() { return showIcon; }
    public boolean m_267577_() { return duration == INFINITE_DURATION; }
    public boolean isInfiniteDuration() { return m_267577_(); }

    /** update: merge a newly applied instance of the same effect, as the game does (higher amplifier or longer duration wins). */
    public boolean m_19558_(MobEffectInstance other) {
        if (effect != other.effect) return false;
        boolean changed = false;
        if (other.amplifier > amplifier) {
            amplifier = other.amplifier;
            duration = other.duration;
            changed = true;
        } else if (longer(other)) {
            duration = other.duration;
            changed = true;
        }
        if (!other.ambient && ambient || changed) { ambient = other.ambient; changed = true; }
        if (other.visible != visible) { visible = other.visible; changed = true; }
        if (other.showIcon != showIcon) { showIcon = other.showIcon; changed = true; }
        return changed;
    }

    private boolean longer(MobEffectInstance other) {
        if (m_267577_()) return false;
        return other.m_267577_() || other.duration > duration;
    }

    private boolean hasRemainingDuration() { return m_267577_() || duration > 0; }

    /** tick: applies the effect's tick when it asks for one, counts the duration down; true while time remains. */
    public boolean m_19552_(LivingEntity entity, Runnable onExpire) {
        // onExpire is never run here; the game calls it when a hidden effect takes over.
        if (hasRemainingDuration()) {
            int t = m_267577_() ? entity.f_19797_ : duration;
            if (effect.m_6584_(t, amplifier)) effect.m_6742_(entity, amplifier);
            if (!m_267577_()) duration--;
        }
        return hasRemainingDuration();
    }

    public boolean tick(LivingEntity entity, Runnable onExpire) { return m_19552_(entity, onExpire); }

    /** getDescriptionId */
    public String m_19576_() { return effect.m_19481_(); }

    /** save */
    public CompoundTag m_19555_(CompoundTag tag) {
        ResourceLocation id = BuiltInRegistries.MOB_EFFECT.m_7981_(effect);
        tag.m_128359_("forge:id", id == null ? "" : id.toString());
        tag.m_128344_("Amplifier", (byte) amplifier);
        tag.m_128405_("Duration", duration);
        tag.m_128379_("Ambient", ambient);
        tag.m_128379_("ShowParticles", visible);
        tag.m_128379_("ShowIcon", showIcon);
        return tag;
    }

    /** load */
    public static MobEffectInstance m_19560_(CompoundTag tag) {
        MobEffect e = BuiltInRegistries.MOB_EFFECT.m_7745_(new ResourceLocation(tag.m_128461_("forge:id")));
        if (e == null) return null;
        boolean visible = !tag.m_128425_("ShowParticles", 1) || tag.m_128471_("ShowParticles");
        return new MobEffectInstance(e, tag.m_128451_("Duration"), tag.m_128445_("Amplifier"), tag.m_128471_("Ambient"), visible,
                tag.m_128425_("ShowIcon", 1) ? tag.m_128471_("ShowIcon") : visible);
    }

    @Override
    public int compareTo(MobEffectInstance o) {
        if ((duration > 32147 || o.duration > 32147) && ambient == o.ambient) return 0;
        return ambient != o.ambient ? (ambient ? 1 : -1) : Integer.compare(duration, o.duration);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof MobEffectInstance m && m.effect == effect && m.duration == duration && m.amplifier == amplifier
                && m.ambient == ambient && m.visible == visible && m.showIcon == showIcon;
    }

    @Override
    public int hashCode() { return (effect.hashCode() * 31 + duration) * 31 + amplifier; }

    @Override
    public String toString() { return m_19576_() + " x " + (amplifier + 1) + ", Duration: " + (m_267577_() ? "infinite" : duration); }
}
