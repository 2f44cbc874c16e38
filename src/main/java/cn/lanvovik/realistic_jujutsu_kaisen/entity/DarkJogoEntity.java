/*
 * Jogo variant that selects the dark_jogo texture and empties the chest slot at construction; the
 * network spawn constructor delegates to the main one using the registered DARK_JOGO type.
 */
package cn.lanvovik.realistic_jujutsu_kaisen.entity;

import net.mcreator.jujutsucraft.entity.JogoEntity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraftforge.network.PlayMessages;

public class DarkJogoEntity extends JogoEntity {

    public DarkJogoEntity(PlayMessages.SpawnEntity packet, Level world) {
        this(ModEntities.DARK_JOGO.get(), world);
    }

    public DarkJogoEntity(EntityType<DarkJogoEntity> type, Level world) {
        super(type, world);
        this.setTexture("dark_jogo");
        this.m_8061_(EquipmentSlot.CHEST, ItemStack.f_41583_);
    }
}
