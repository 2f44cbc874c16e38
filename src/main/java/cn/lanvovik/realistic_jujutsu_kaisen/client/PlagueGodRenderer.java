package cn.lanvovik.realistic_jujutsu_kaisen.client;

import net.mcreator.jujutsucraft.client.renderer.CursedSpiritGrade012Renderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;

/**
 * PlagueGodEntity adds nothing to CursedSpiritGrade012Entity, so it is drawn by jujutsucraft's
 * renderer for that spirit, like the other bosses that reuse their base entity's renderer.
 */
public class PlagueGodRenderer extends CursedSpiritGrade012Renderer {
    /**
     * Only passes the context on, so the model, texture and animation all come from the parent
     * renderer.
     */
    public PlagueGodRenderer(EntityRendererProvider.Context context) {
        super(context);
    }
}
