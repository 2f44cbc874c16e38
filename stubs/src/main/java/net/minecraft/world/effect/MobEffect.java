// Stand-in for Minecraft 1.20.1's net.minecraft.world.effect.MobEffect: only the members this mod calls.
package net.minecraft.world.effect;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeMap;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/**
 * Vanilla effects get no per-tick action from this stub, since applyEffectTick does nothing and
 * isDurationEffectTick returns false, whereas the game's MobEffect heals for regeneration and
 * damages for poison and wither.
 */
public class MobEffect {
    private final MobEffectCategory category;
    private final int color;
    private String descriptionId;
    private final Map<Attribute, AttributeModifier> attributeModifiers = new LinkedHashMap<>();

    public MobEffect(MobEffectCategory category, int color) {
        this.category = category;
        this.color = color;
    }

    /** applyEffectTick: called by MobEffectInstance.tick when isDurationEffectTick says so. */
    public void m_6742_(LivingEntity entity, int amplifier) {}

    /** isDurationEffectTick */
    public boolean m_6584_(int duration, int amplifier) { return false; }


    /** getDescriptionId: effect.<namespace>.<path> of its registry id. */
    public String m_19481_() {
        if (descriptionId == null) {
            ResourceLocation id = BuiltInRegistries.MOB_EFFECT.m_7981_(this);
            if (id == null) return "effect.unregistered_sadface";
            descriptionId = "effect." + id.m_135827_() + "." + id.m_135815_().replace('/', '.');
        }
        return descriptionId;
    }

    /** getDisplayName */
    public Component m_19482_() { return Component.m_237115_(m_19481_()); }

    /** getCategory */
    public MobEffectCategory m_19483_() { return category; }
    public MobEffectCategory getCategory() { return m_19483_(); }

    /** addAttributeModifier: the modifier this effect puts on an attribute while active (amount x (amplifier + 1)). */
    public MobEffect m_19472_(Attribute attribute, String uuid, double amount, AttributeModifier.Operation op) {
        attributeModifiers.put(attribute, new AttributeModifier(UUID.fromString(uuid), "effect modifier", amount, op));
        return this;
    }


    /** getAttributeModifierValue */
    public double m_7048_(int amplifier, AttributeModifier modifier) { return modifier.m_22218_() * (amplifier + 1); }

    /** addAttributeModifiers: called when the effect starts on an entity. */
    public void m_6385_(LivingEntity entity, AttributeMap map, int amplifier) {
        for (Map.Entry<Attribute, AttributeModifier> e : attributeModifiers.entrySet()) {
            AttributeInstance inst = map.m_22146_(e.getKey());
            if (inst != null) {
                AttributeModifier m = e.getValue();
                inst.m_22130_(m);
                inst.m_22125_(new AttributeModifier(m.m_22209_(), m_19481_() + " " + amplifier, m_7048_(amplifier, m), m.m_22217_()));
            }
        }
    }

    /** removeAttributeModifiers: called when the effect ends. */
    public void m_6386_(LivingEntity entity, AttributeMap map, int amplifier) {
        for (Map.Entry<Attribute, AttributeModifier> e : attributeModifiers.entrySet()) {
            AttributeInstance inst = map.m_22146_(e.getKey());
            if (inst != null) inst.m_22130_(e.getValue());
        }
    }

    /** isBeneficial */
    public boolean m_19486_() { return category == MobEffectCategory.BENEFICIAL; }

    /** Forge: the items that cure this effect (milk by default). */
    public List<ItemStack> getCurativeItems() {
        List<ItemStack> list = new ArrayList<>();
        list.add(new ItemStack(Items.f_42455_));
        return list;
    }
}
