// Stand-in for Forge 1.20.1's net.minecraftforge.event.entity.EntityAttributeCreationEvent: only the members this mod calls.
package net.minecraftforge.event.entity;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.DefaultAttributes;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.fml.event.IModBusEvent;

/** Mod-bus event: the mod gives the default attributes of its living entity types; they go into DefaultAttributes. */
public class EntityAttributeCreationEvent extends Event implements IModBusEvent {
    private final Map<EntityType<? extends LivingEntity>, AttributeSupplier> map = new HashMap<>();

    public void put(EntityType<? extends LivingEntity> entity, AttributeSupplier map) {
        if (this.map.containsKey(entity)) throw new IllegalStateException("Duplicate DefaultAttributes entry: " + entity);
        this.map.put(entity, map);
        // Written through at once here, where Forge applies the collected map after the event.
        DefaultAttributes.put(entity, map);
    }

    public boolean has(EntityType<? extends LivingEntity> entity) {
        return map.containsKey(entity);
    }
}
