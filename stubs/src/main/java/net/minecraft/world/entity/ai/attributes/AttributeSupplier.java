// Stand-in for Minecraft 1.20.1's net.minecraft.world.entity.ai.attributes.AttributeSupplier: only the members this mod calls.
package net.minecraft.world.entity.ai.attributes;

import java.util.*;
import java.util.function.Consumer;
import javax.annotation.Nullable;

public class AttributeSupplier {
    private final Map<Attribute, AttributeInstance> instances;

    public AttributeSupplier(Map<Attribute, AttributeInstance> instances) { this.instances = Collections.unmodifiableMap(new LinkedHashMap<>(instances)); }
    private AttributeInstance getAttributeInstance(Attribute a) {
        AttributeInstance i = instances.get(a);
        if (i == null) throw new IllegalArgumentException("Can't find attribute " + a);
        return i;
    }
    public double m_22245_(Attribute a) { return getAttributeInstance(a).m_22135_(); }
    @Nullable public AttributeInstance m_22250_(Consumer<AttributeInstance> onDirty, Attribute a) {
        AttributeInstance i = instances.get(a);
        if (i == null) return null;
        AttributeInstance copy = new AttributeInstance(a, onDirty);
        copy.m_22102_(i);
        return copy;
    }
    /** Host method: the attributes this supplier holds. */
    public Set<Attribute> attributes() { return instances.keySet(); }
    public static Builder m_22244_() { return new Builder(); }
    public static Builder builder() { return m_22244_(); }

    public static class Builder {
        private final Map<Attribute, AttributeInstance> builder = new LinkedHashMap<>();
        public Builder() { }
        /**
         * The dirty callback does nothing here, whereas the game's throws once build has run, so
         * later value changes to these shared instances pass silently in this stub.
         */
        private AttributeInstance create(Attribute a) { AttributeInstance i = new AttributeInstance(a, x -> { }); builder.put(a, i); return i; }
        public Builder m_22266_(Attribute a) { create(a); return this; }
        public Builder add(Attribute a) { return m_22266_(a); }
        public Builder m_22268_(Attribute a, double value) { create(a).m_22100_(value); return this; }
        public Builder add(Attribute a, double value) { return m_22268_(a, value); }
        public AttributeSupplier m_22265_() { return new AttributeSupplier(builder); }
    }
}
