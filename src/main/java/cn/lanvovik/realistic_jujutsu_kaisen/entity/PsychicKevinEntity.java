/*
 * Wraps JujutsuSorcererEntity as its own type with a custom texture and name. It extends m_8107_
 * so that PsychicKevinHandler.onKevinAfterAiTick runs for this entity on every call of that
 * method.
 */
package cn.lanvovik.realistic_jujutsu_kaisen.entity;

import cn.lanvovik.realistic_jujutsu_kaisen.event.PsychicKevinHandler;

import net.mcreator.jujutsucraft.entity.JujutsuSorcererEntity;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraftforge.network.PlayMessages;

public class PsychicKevinEntity extends JujutsuSorcererEntity {

    public PsychicKevinEntity(PlayMessages.SpawnEntity spawnEntity, Level level) {
        this(ModEntities.PSYCHIC_KEVIN.get(), level);
    }

    public PsychicKevinEntity(EntityType<PsychicKevinEntity> type, Level level) {
        super(type, level);
        setTexture("psychic_kevin");
        this.m_6593_(Component.m_237115_("entity.realistic_jujutsu_kaisen.psychic_kevin"));
    }

    @Override
    public void m_8107_() {
        // super runs first, so the handler sees the state the inherited logic has just produced,
        // and the parent cannot overwrite the handler's changes within the same call.
        super.m_8107_();
        PsychicKevinHandler.onKevinAfterAiTick(this);
    }
}
