// Stand-in for Minecraft 1.20.1's net.minecraft.world.entity.ai.attributes.DefaultAttributes: only the members this mod calls.
package net.minecraft.world.entity.ai.attributes;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;

/** The attribute suppliers by entity type (vanilla's and those added by Forge's EntityAttributeCreationEvent). */
public class DefaultAttributes {
    private static final Map<EntityType<?>, AttributeSupplier> SUPPLIERS = new HashMap<>();

    public static AttributeSupplier m_22297_(EntityType<? extends LivingEntity> type) {
        vanilla();
        AttributeSupplier s = SUPPLIERS.get(type);
        if (s == null) throw new IllegalStateException("No attribute supplier for " + type);
        return s;
    }
    public static boolean m_22301_(EntityType<?> type) { vanilla(); return SUPPLIERS.containsKey(type); }
    /** Host method: what Forge's EntityAttributeCreationEvent.put / EntityAttributeModificationEvent do. */
    public static synchronized void put(EntityType<? extends LivingEntity> type, AttributeSupplier supplier) { SUPPLIERS.put(type, supplier); }

    private static boolean vanillaDone;
    private static synchronized void vanilla() {
        if (vanillaDone) return;
        vanillaDone = true;
        SUPPLIERS.putIfAbsent(EntityType.f_20532_, net.minecraft.world.entity.player.Player.m_36340_().m_22265_());
        SUPPLIERS.putIfAbsent(EntityType.f_20529_, LivingEntity.m_21183_().m_22265_());
    }
}
