// Stand-in for Forge 1.20.1's net.minecraftforge.client.model.generators.ItemModelProvider: only the members this mod calls.
package net.minecraftforge.client.model.generators;

import net.minecraft.data.PackOutput;
import net.minecraftforge.common.data.ExistingFileHelper;

/** Data-generation base for item models: subclasses add models in {@link #registerModels()}. */
public class ItemModelProvider {

    /**
     * Empty, unlike Forge's, which writes the item models.
     */
    public ItemModelProvider(PackOutput output, String modid, ExistingFileHelper existingFileHelper) {
    }

    protected void registerModels() {
    }
}
