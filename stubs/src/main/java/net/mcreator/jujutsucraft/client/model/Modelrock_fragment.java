// Stand-in for the base mod's net.mcreator.jujutsucraft.client.model.Modelrock_fragment: only the members this mod calls.
package net.mcreator.jujutsucraft.client.model;

import net.minecraft.client.model.EntityModel;
import net.minecraft.world.entity.Entity;

/** The base mod's rock-fragment model (drawing does nothing here). */
public class Modelrock_fragment<T extends Entity> extends EntityModel<T> {
    public Modelrock_fragment() {
    }
}
