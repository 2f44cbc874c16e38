/*
 * JogoEntity variant whose typed constructor sets its own texture and empties the chest slot, both
 * after the parent has finished constructing. Nothing in this class applies either step again
 * later, for example at spawn.
 */
package cn.lanvovik.realistic_jujutsu_kaisen_1785762679.entity;

import net.mcreator.jujutsucraft.entity.JogoEntity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraftforge.network.PlayMessages;

/**
 * 使用自定义暗纹理的 JogoEntity 变体。
 */
public class DarkJogoEntity extends JogoEntity {

    public DarkJogoEntity(PlayMessages.SpawnEntity spawnEntity, Level level) {
        this(ModEntities.DARK_JOGO.get(), level);
    }

    public DarkJogoEntity(EntityType<DarkJogoEntity> type, Level level) {
        super(type, level);
        // 使用自定义暗纹理
        setTexture("dark_jogo");
        // 清空胸甲槽
        this.m_8061_(EquipmentSlot.CHEST, ItemStack.f_41583_);
    }
}
