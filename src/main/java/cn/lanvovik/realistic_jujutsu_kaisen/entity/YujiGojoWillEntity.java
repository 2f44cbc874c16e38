/*
 * Builds an ItadoriYujiModuloEntity variant with a display name, a fixed outfit, an arm item in
 * each hand and a boolean marker in its persistent data, all set in the typed constructor. The
 * packet constructor forwards there with the registered YUJI_GOJO_WILL type.
 */
package cn.lanvovik.realistic_jujutsu_kaisen.entity;

import net.mcreator.jujutsucraft.init.JujutsucraftModItems;
import net.mcreator.jujutsucrafts.entity.ItadoriYujiModuloEntity;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraftforge.network.PlayMessages;

public class YujiGojoWillEntity extends ItadoriYujiModuloEntity {
    public YujiGojoWillEntity(PlayMessages.SpawnEntity packet, Level world) {
        this(ModEntities.YUJI_GOJO_WILL.get(),world);
    }

    public YujiGojoWillEntity(EntityType<YujiGojoWillEntity> type, Level world) {
        super(type, world);
        this.m_6593_(Component.m_237115_("entity.realistic_jujutsu_kaisen.yuji_gojo_will"));
        // Feet are left unset, so that slot keeps the parent's choice.
        this.m_8061_(EquipmentSlot.HEAD,new ItemStack(JujutsucraftModItems.CLOTHES_DECISIVE_BATTLE_HELMET.get()));
        this.m_8061_(EquipmentSlot.CHEST,new ItemStack(JujutsucraftModItems.CLOTHES_DECISIVE_BATTLE_CHESTPLATE.get()));
        this.m_8061_(EquipmentSlot.LEGS,new ItemStack(JujutsucraftModItems.CLOTHES_DECISIVE_BATTLE_LEGGINGS.get()));
        this.m_8061_(EquipmentSlot.MAINHAND,new ItemStack(JujutsucraftModItems.ITADORI_ARM.get()));
        this.m_8061_(EquipmentSlot.OFFHAND,new ItemStack(JujutsucraftModItems.ITADORI_ARM.get()));
        // Stores true under the exact key rjjk_war_yuji_will, so any code that looks for this
        // variant by key must use the same string.
        this.getPersistentData().m_128379_("rjjk_war_yuji_will", true);
    }
}
