// Stand-in for Minecraft 1.20.1's net.minecraft.world.entity.TamableAnimal: only the members this mod calls.
package net.minecraft.world.entity;

import java.util.UUID;
import javax.annotation.Nullable;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

public class TamableAnimal extends Animal implements OwnableEntity {
    @Nullable private UUID owner;
    private boolean tame, orderedToSit;

    protected TamableAnimal(EntityType<? extends TamableAnimal> type, Level level) { super(type, level); }
    @Nullable @Override public UUID m_21805_() { return owner; }
    public void m_21816_(@Nullable UUID owner) { this.owner = owner; }
    @Nullable @Override public LivingEntity m_269323_() { return OwnableEntity.super.m_269323_(); }
    @Override public void m_7380_(CompoundTag tag) { super.m_7380_(tag); if (owner != null) tag.m_128362_("Owner", owner); tag.m_128379_("Sitting", orderedToSit); }
    /**
     * This skips the game's conversion of an old owner-name string and never sets the sitting pose
     * from Sitting.
     */
    @Override public void m_7378_(CompoundTag tag) { super.m_7378_(tag); if (tag.m_128403_("Owner")) { owner = tag.m_128342_("Owner"); tame = true; } orderedToSit = tag.m_128471_("Sitting"); }
}
