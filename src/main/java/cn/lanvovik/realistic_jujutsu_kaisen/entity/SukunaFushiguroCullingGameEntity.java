/*
 * Every change is made in the constructor after super(type, world) returns. Each one overwrites
 * what the parent constructor set for that name, texture or slot.
 */
package cn.lanvovik.realistic_jujutsu_kaisen.entity;

import net.mcreator.jujutsucraft.entity.SukunaFushiguroEntity;
import net.mcreator.jujutsucraft.init.JujutsucraftModItems;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraftforge.network.PlayMessages;

/**
 * Culling-game version of Sukuna (Fushiguro).
 *
 * Differs from the parent in:
 *   1. translation key
 *   2. main texture: sukuna_fushiguro_body
 *   3. no chest armor, Zenin leggings
 */
public class SukunaFushiguroCullingGameEntity extends SukunaFushiguroEntity {

    public SukunaFushiguroCullingGameEntity(PlayMessages.SpawnEntity spawnEntity, Level world) {
        // spawnEntity is not read; the entity type is always
        // ModEntities.SUKUNA_FUSHIGURO_CULLING_GAME.
        this((EntityType) ModEntities.SUKUNA_FUSHIGURO_CULLING_GAME.get(), world);
    }

    public SukunaFushiguroCullingGameEntity(EntityType<SukunaFushiguroCullingGameEntity> type, Level world) {
        super(type, world);
        this.m_6593_(Component.m_237115_("entity.realistic_jujutsu_kaisen.sukuna_fushiguro_culling_game"));
        this.setTexture("sukuna_fushiguro_body");
        // Passing ItemStack.f_41583_ leaves CHEST without an item, while LEGS gets a new stack on
        // each construction.
        this.m_8061_(EquipmentSlot.CHEST, ItemStack.f_41583_);
        this.m_8061_(EquipmentSlot.LEGS, new ItemStack(JujutsucraftModItems.CLOTHES_ZENIN_LEGGINGS.get()));
    }
}
