/*
 * Defines a SukunaPerfectEntity variant with the "sukuna_gojo" texture. Its m_6673_ returns true
 * for every damage source when SukunaGojoRule reports the level as strengthened and the persistent
 * "rjjk_gojo_phase" value is 1 or more; otherwise the parent decides.
 */
package cn.lanvovik.realistic_jujutsu_kaisen.entity;

import cn.lanvovik.realistic_jujutsu_kaisen.util.SukunaGojoRule;

import net.mcreator.jujutsucraft.entity.SukunaPerfectEntity;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraftforge.network.PlayMessages;

public class SukunaGojoEntity extends SukunaPerfectEntity {
    public SukunaGojoEntity(PlayMessages.SpawnEntity spawnEntity, Level world) {
        this((EntityType) ModEntities.SUKUNA_GOJO.get(), world);
    }

    public SukunaGojoEntity(EntityType<SukunaGojoEntity> type, Level world) {
        super(type, world);
        this.setTexture("sukuna_gojo");
    }

    @Override
    public boolean m_6673_(DamageSource source) {
        // When m_9236_().f_46443_ is set, the rule is never consulted.
        if (this.m_9236_().f_46443_) return super.m_6673_(source);
        if (SukunaGojoRule.isStrengthened(this.m_9236_())) {
            int phase = this.getPersistentData().m_128451_("rjjk_gojo_phase");
            // For example, phase 2 returns true at once, while phase 0 falls through to the parent
            // check below.
            if (phase >= 1) return true;
        }

        return super.m_6673_(source);
    }
}
