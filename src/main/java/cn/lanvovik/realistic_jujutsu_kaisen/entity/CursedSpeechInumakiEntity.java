/*
 * Subclasses InumakiTogeEntity, putting four clothing items in its armor slots at construction and
 * giving two checks fixed answers.
 */
package cn.lanvovik.realistic_jujutsu_kaisen.entity;

import cn.lanvovik.realistic_jujutsu_kaisen.item.ModItems;

import net.mcreator.jujutsucraft.entity.InumakiTogeEntity;
import net.mcreator.jujutsucraft.init.JujutsucraftModItems;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraftforge.network.PlayMessages;

public class CursedSpeechInumakiEntity extends InumakiTogeEntity {
    public CursedSpeechInumakiEntity(PlayMessages.SpawnEntity packet, Level world) {
        this(ModEntities.CURSED_SPEECH_INUMAKI.get(), world);
    }

    public CursedSpeechInumakiEntity(EntityType<CursedSpeechInumakiEntity> type, Level world) {
        super(type, world);
        // Boots, leggings and chestplate come from JujutsucraftModItems, while the head slot uses
        // WHITE_GLASSES_MAKI_HELMET from ModItems. The hand slots are not set here.
        this.m_8061_(EquipmentSlot.FEET, new ItemStack(JujutsucraftModItems.CLOTHES_ZENIN_BOOTS.get()));
        this.m_8061_(EquipmentSlot.LEGS, new ItemStack(JujutsucraftModItems.CLOTHES_ZENIN_2_LEGGINGS.get()));
        this.m_8061_(EquipmentSlot.CHEST, new ItemStack(JujutsucraftModItems.CLOTHES_ZENIN_2_CHESTPLATE.get()));
        this.m_8061_(EquipmentSlot.HEAD, new ItemStack(ModItems.WHITE_GLASSES_MAKI_HELMET.get()));
    }

    /**
     * Fixed true, independent of any entity state.
     */
    public boolean m_8023_() {
        return true;
    }

    /**
     * Returns false whatever the distance argument, even for very large values.
     */
    public boolean m_6785_(double distanceToClosestPlayer) {
        return false;
    }
}
