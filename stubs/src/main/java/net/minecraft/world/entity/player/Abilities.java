// Stand-in for Minecraft 1.20.1's net.minecraft.world.entity.player.Abilities: only the members this mod calls.
package net.minecraft.world.entity.player;

import net.minecraft.nbt.CompoundTag;

/**
 * The game's ability flags. The mod reads and writes both the SRG fields and, in one file, the Mojang
 * fields {@code mayfly}/{@code flying}; Player.getAbilities() and onUpdateAbilities() keep the two in step.
 */
public class Abilities {
    public boolean f_35934_;
    public boolean f_35935_;
    public boolean f_35936_;
    public boolean f_35937_;
    public boolean f_146793_ = true;
    public boolean mayfly, flying;
    private float flyingSpeed = 0.05F, walkingSpeed = 0.1F;

    /** Host method: Mojang-named fields take the SRG fields' values. */
    public void syncToMojangFields() { mayfly = f_35936_; flying = f_35935_; }
    /** Host method: SRG fields take the Mojang-named fields' values. */
    public void syncFromMojangFields() { f_35936_ = mayfly; f_35935_ = flying; }
    public void m_35945_(CompoundTag tag) {
        CompoundTag a = new CompoundTag();
        a.m_128379_("invulnerable", f_35934_); a.m_128379_("flying", f_35935_); a.m_128379_("mayfly", f_35936_);
        a.m_128379_("instabuild", f_35937_); a.m_128379_("mayBuild", f_146793_);
        a.m_128350_("flySpeed", flyingSpeed); a.m_128350_("walkSpeed", walkingSpeed);
        tag.m_128365_("abilities", a);
    }
    public void m_35950_(CompoundTag tag) {
        if (!tag.m_128425_("abilities", 10)) return;
        CompoundTag a = tag.m_128469_("abilities");
        f_35934_ = a.m_128471_("invulnerable"); f_35935_ = a.m_128471_("flying"); f_35936_ = a.m_128471_("mayfly");
        f_35937_ = a.m_128471_("instabuild"); f_146793_ = !a.m_128441_("mayBuild") || a.m_128471_("mayBuild");
        if (a.m_128441_("flySpeed")) flyingSpeed = a.m_128457_("flySpeed");
        if (a.m_128441_("walkSpeed")) walkingSpeed = a.m_128457_("walkSpeed");
        syncToMojangFields();
    }
}
