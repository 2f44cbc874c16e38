// Stand-in for Minecraft 1.20.1's net.minecraft.client.renderer.entity.EntityRenderDispatcher: only the members this mod calls.
package net.minecraft.client.renderer.entity;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.client.gui.Font;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import org.joml.Quaternionf;

/** Finds an entity's renderer: the player renderer for client players, else one built from the registered provider. */
public class EntityRenderDispatcher {
    private final Font font;
    private final Map<EntityType<?>, EntityRenderer<?>> renderers = new HashMap<>();
    private PlayerRenderer playerRenderer;
    private final Quaternionf cameraOrientation = new Quaternionf();

    public EntityRenderDispatcher(Font font) {
        this.font = font;
    }

    /** cameraOrientation */
    public Quaternionf m_253208_() {
        return cameraOrientation;
    }

    /** getRenderer(entity) */
    @SuppressWarnings("unchecked")
    public <T extends Entity> EntityRenderer<? super T> m_114382_(T entity) {
        EntityRendererProvider.Context context = new EntityRendererProvider.Context(this, font);
        if (entity instanceof AbstractClientPlayer) {
            // Always the wide-arm model, whereas the game picks the slim or default renderer by
            // the player's skin.
            if (playerRenderer == null) playerRenderer = new PlayerRenderer(context, false);
            return (EntityRenderer<? super T>) (EntityRenderer<?>) playerRenderer;
        }
        EntityType<?> type = entity.m_6095_();
        EntityRenderer<?> renderer = renderers.get(type);
        // Built on first request and cached by type; the game builds all renderers when resources
        // reload.
        if (renderer == null) {
            EntityRendererProvider<?> provider = EntityRenderers.providers().get(type);
            if (provider == null) return null;
            renderer = provider.m_174009_(context);
            renderers.put(type, renderer);
        }
        return (EntityRenderer<? super T>) renderer;
    }
}
