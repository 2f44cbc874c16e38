/*
 * Item model data provider for the realistic_jujutsu_kaisen namespace. Its registerModels override
 * adds nothing, so running it registers no item models.
 */
package cn.lanvovik.realistic_jujutsu_kaisen.datagen;

import net.minecraft.data.PackOutput;
import net.minecraftforge.client.model.generators.ItemModelProvider;
import net.minecraftforge.common.data.ExistingFileHelper;

public class ModItemModelProvider extends ItemModelProvider {
    public ModItemModelProvider(PackOutput output, ExistingFileHelper existingFileHelper) {
        super(output, "realistic_jujutsu_kaisen", existingFileHelper);
    }

    @Override
    protected void registerModels() {
    }
}
