// Stand-in for the base mod's net.mcreator.jujutsucrafts.init.JujutsucraftsModEntities: only the members this mod calls.
package net.mcreator.jujutsucrafts.init;

import net.mcreator.jujutsucrafts.JujutsucraftsMod;
import net.mcreator.jujutsucrafts.entity.*;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.level.Level;
import net.minecraftforge.event.entity.EntityAttributeCreationEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

public class JujutsucraftsModEntities {
    public static final DeferredRegister<EntityType<?>> REGISTRY = DeferredRegister.create(ForgeRegistries.ENTITY_TYPES, JujutsucraftsMod.MODID);

    public static final RegistryObject<EntityType<Plain>> CURSED_SPIRIT_SUGAWARA_MICHIZANE = register("cursed_spirit_sugawara_michizane", Plain::new);
    public static final RegistryObject<EntityType<EntityDismantleEntity>> ENTITY_DISMANTLE = register("entity_dismantle", EntityDismantleEntity::new);
    public static final RegistryObject<EntityType<EntityLightBeam2Entity>> ENTITY_LIGHT_BEAM_2 = register("entity_light_beam_2", EntityLightBeam2Entity::new);
    public static final RegistryObject<EntityType<Plain>> INO_TAKUMA_SHINJUKU = register("ino_takuma_shinjuku", Plain::new);
    public static final RegistryObject<EntityType<MergerCursedSpiritEntity>> MERGER_CURSED_SPIRIT = register("merger_cursed_spirit", MergerCursedSpiritEntity::new);
    public static final RegistryObject<EntityType<Plain>> OKKOTSU_GOJO = register("okkotsu_gojo", Plain::new);
    public static final RegistryObject<EntityType<PlayerCloneEntity>> PLAYER_CLONE = register("player_clone", PlayerCloneEntity::new);
    public static final RegistryObject<EntityType<Plain>> TRANSFIGURED_HUMAN_JUNPEI = register("transfigured_human_junpei", Plain::new);
    public static final RegistryObject<EntityType<YorozuTsumakiEntity>> YOROZU_TSUMAKI = register("yorozu_tsumaki", YorozuTsumakiEntity::new);
    public static final RegistryObject<EntityType<Plain>> ZENIN_MAI = register("zenin_mai", Plain::new);

    private static <T extends net.minecraft.world.entity.Entity> RegistryObject<EntityType<T>> register(String id, EntityType.EntityFactory<T> factory) {
        return REGISTRY.register(id, () -> EntityType.Builder.<T>m_20704_(factory, MobCategory.MONSTER).m_20699_(0.6f, 1.8f).m_20712_(id));
    }

    /** The attributes of the living types (this class is registered on the mod bus by the mod class). */
    @SubscribeEvent
    public static void registerAttributes(EntityAttributeCreationEvent event) {
        event.put(CURSED_SPIRIT_SUGAWARA_MICHIZANE.get(), Monster.m_33035_().m_22265_());
        event.put(ENTITY_DISMANTLE.get(), Monster.m_33035_().m_22265_());
        event.put(ENTITY_LIGHT_BEAM_2.get(), Monster.m_33035_().m_22265_());
        event.put(INO_TAKUMA_SHINJUKU.get(), Monster.m_33035_().m_22265_());
        event.put(MERGER_CURSED_SPIRIT.get(), Monster.m_33035_().m_22265_());
        event.put(OKKOTSU_GOJO.get(), Monster.m_33035_().m_22265_());
        event.put(PLAYER_CLONE.get(), Monster.m_33035_().m_22265_());
        event.put(TRANSFIGURED_HUMAN_JUNPEI.get(), Monster.m_33035_().m_22265_());
        event.put(YOROZU_TSUMAKI.get(), Monster.m_33035_().m_22265_());
        event.put(ZENIN_MAI.get(), Monster.m_33035_().m_22265_());

    }

    /** Entity class of the base-mod types this mod only names by their registry entry: a plain monster. */
    public static class Plain extends Monster {
        public Plain(EntityType<? extends Plain> type, Level world) {
            super(type, world);
        }
    }
}
