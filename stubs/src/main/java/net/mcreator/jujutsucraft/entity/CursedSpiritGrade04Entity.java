// Stand-in for the base mod's net.mcreator.jujutsucraft.entity.CursedSpiritGrade04Entity: only the members this mod calls.
package net.mcreator.jujutsucraft.entity;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.level.Level;

public class CursedSpiritGrade04Entity extends Monster {
    public CursedSpiritGrade04Entity(EntityType<? extends CursedSpiritGrade04Entity> type, Level world) {
        super(type, world);
    }

    @Override
    protected void m_8097_() {
        super.m_8097_();
    }

    @Override
    protected void m_6153_() {
        super.m_6153_();
    }

    @Override
    public void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
    }
}
