// Stand-in for the base mod's net.mcreator.jujutsucrafts.init.JujutsucraftsModAttributes: only the members this mod calls.
package net.mcreator.jujutsucrafts.init;

import net.mcreator.jujutsucrafts.JujutsucraftsMod;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.RangedAttribute;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

public class JujutsucraftsModAttributes {
    public static final DeferredRegister<Attribute> REGISTRY = DeferredRegister.create(ForgeRegistries.ATTRIBUTES, JujutsucraftsMod.MODID);

    public static final RegistryObject<Attribute> RENDER_HOLLOW_WICKER_BASKET = REGISTRY.register("render_hollow_wicker_basket", () -> new RangedAttribute("attribute.jujutsucrafts.render_hollow_wicker_basket", 0, -1024, 1024));
}
