// Stand-in for the base mod's net.mcreator.jujutsucraft.client.renderer.TodoAoiRenderer: only the members this mod calls.
package net.mcreator.jujutsucraft.client.renderer;

import net.mcreator.jujutsucraft.entity.TodoAoiEntity;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import software.bernie.geckolib.model.GeoModel;
import software.bernie.geckolib.renderer.GeoEntityRenderer;

public class TodoAoiRenderer extends GeoEntityRenderer<TodoAoiEntity> {
    public TodoAoiRenderer(EntityRendererProvider.Context context) {
        super(context, new GeoModel<>());
    }
}
