package cn.lanvovik.realistic_jujutsu_kaisen.entity;

import net.mcreator.jujutsucraft.entity.TodoAoiEntity;
import net.mcreator.jujutsucrafts.init.JujutsucraftsModItems;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraftforge.network.PlayMessages;

public class TodoAoiShinjukuEntity extends TodoAoiEntity {
    public TodoAoiShinjukuEntity(PlayMessages.SpawnEntity packet, Level level) {
        this(ModEntities.TODO_AOI_SHINJUKU.get(), level);
    }

    public TodoAoiShinjukuEntity(EntityType<TodoAoiShinjukuEntity> type, Level level) {
        super(type, level);
        this.m_6593_(Component.m_237115_("entity.realistic_jujutsu_kaisen.todo_aoi_shinjuku"));
        // Only the off-hand is set here, so the other slots keep whatever the parent constructor
        // assigned.
        this.m_8061_(EquipmentSlot.OFFHAND,new ItemStack(JujutsucraftsModItems.VIBRA_SLAP.get()));
    }
}
