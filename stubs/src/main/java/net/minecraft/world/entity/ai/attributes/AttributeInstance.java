// Stand-in for Minecraft 1.20.1's net.minecraft.world.entity.ai.attributes.AttributeInstance: only the members this mod calls.
package net.minecraft.world.entity.ai.attributes;

import java.util.*;
import java.util.function.Consumer;
import javax.annotation.Nullable;

public class AttributeInstance {
    private final Attribute attribute;
    private final Map<UUID, AttributeModifier> modifiers = new LinkedHashMap<>();
    private final Set<AttributeModifier> permanent = new HashSet<>();
    private double baseValue;
    private final Consumer<AttributeInstance> onDirty;

    public AttributeInstance(Attribute attribute, Consumer<AttributeInstance> onDirty) {
        this.attribute = attribute; this.onDirty = onDirty; this.baseValue = attribute.m_22082_();
    }
    public double m_22115_() { return baseValue; }
    public double getBaseValue() { return m_22115_(); }
    public void m_22100_(double value) { if (value != baseValue) { baseValue = value; dirty(); } }
    public void setBaseValue(double value) { m_22100_(value); }
    public Set<AttributeModifier> m_22122_() { return Set.copyOf(modifiers.values()); }
    public Set<AttributeModifier> m_22116_(AttributeModifier.Operation op) {
        Set<AttributeModifier> s = new LinkedHashSet<>();
        for (AttributeModifier m : modifiers.values()) if (m.m_22217_() == op) s.add(m);
        return s;
    }
    @Nullable public AttributeModifier m_22111_(UUID id) { return modifiers.get(id); }
    public void m_22118_(AttributeModifier m) {
        if (modifiers.putIfAbsent(m.m_22209_(), m) != null) throw new IllegalArgumentException("Modifier is already applied on this attribute!");
        dirty();
    }
    public void m_22125_(AttributeModifier m) { m_22118_(m); permanent.add(m); }
    /**
     * The dirty callback fires only if the id was present, while the game's removeModifier marks
     * the instance dirty regardless.
     */
    public void m_22130_(AttributeModifier m) { if (modifiers.remove(m.m_22209_()) != null) { permanent.remove(m); dirty(); } }
    public void m_22120_(UUID id) { AttributeModifier m = modifiers.get(id); if (m != null) m_22130_(m); }
    public boolean m_22127_(UUID id) { AttributeModifier m = modifiers.get(id); if (m != null && permanent.contains(m)) { m_22130_(m); return true; } return false; }
    /**
     * This is recomputed on each call, while the game caches the value and recalculates only after
     * a change marks it dirty.
     */
    public double m_22135_() {
        double base = baseValue;
        for (AttributeModifier m : m_22116_(AttributeModifier.Operation.ADDITION)) base += m.m_22218_();
        double v = base;
        for (AttributeModifier m : m_22116_(AttributeModifier.Operation.MULTIPLY_BASE)) v += base * m.m_22218_();
        for (AttributeModifier m : m_22116_(AttributeModifier.Operation.MULTIPLY_TOTAL)) v *= 1.0D + m.m_22218_();
        return attribute.m_6740_(v);
    }
    public double getValue() { return m_22135_(); }
    public void m_22102_(AttributeInstance other) {
        baseValue = other.baseValue; modifiers.clear(); modifiers.putAll(other.modifiers); permanent.clear(); permanent.addAll(other.permanent); dirty();
    }
    private void dirty() { if (onDirty != null) onDirty.accept(this); }
}
