/*
 * Defines a variant of SukunaFushiguroEntity with its own texture and a fixed outfit and weapon,
 * all set in the typed constructor. The spawn-packet constructor ignores its packet and forwards
 * to the typed constructor with the registered TEN_SHADOWS_TOJI type, so both ways of creating the
 * entity end in the same setup.
 */
package cn.lanvovik.realistic_jujutsu_kaisen.entity;

import net.mcreator.jujutsucraft.entity.SukunaFushiguroEntity;
import net.mcreator.jujutsucraft.init.JujutsucraftModItems;
import net.mcreator.jujutsucrafts.init.JujutsucraftsModItems;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraftforge.network.PlayMessages;

public class TenShadowsTojiEntity extends SukunaFushiguroEntity {
    public TenShadowsTojiEntity(PlayMessages.SpawnEntity spawnEntity, Level level) {
        this(ModEntities.TEN_SHADOWS_TOJI.get(), level);
    }

    public TenShadowsTojiEntity(EntityType<TenShadowsTojiEntity> type, Level level) {
        super(type, level);
        // setTexture runs after super, so any texture chosen by the parent constructor is
        // replaced.
        setTexture("ten_shadows_toji");
        this.m_8061_(EquipmentSlot.HEAD,new ItemStack(JujutsucraftModItems.MAHORAGA_WHEEL_HELMET.get()));
        this.m_8061_(EquipmentSlot.CHEST,new ItemStack(JujutsucraftModItems.CLOTHES_ZENIN_NAOBITO_CHESTPLATE.get()));
        this.m_8061_(EquipmentSlot.LEGS,new ItemStack(JujutsucraftModItems.CLOTHES_ZENIN_LEGGINGS.get()));
        this.m_8061_(EquipmentSlot.FEET,new ItemStack(JujutsucraftModItems.CLOTHES_ZENIN_BOOTS.get()));
        this.m_8061_(EquipmentSlot.MAINHAND,new ItemStack(JujutsucraftsModItems.COMPLETE_INSPOTE_SPEAR_OF_HEAVEN.get()));
        // The off-hand gets ItemStack.f_41583_ rather than an item, replacing whatever the parent
        // constructor may have put there.
        this.m_8061_(EquipmentSlot.OFFHAND,ItemStack.f_41583_);
    }
}
