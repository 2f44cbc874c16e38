/*
 * Data-generation provider for item models in this mod's namespace; registerModels adds nothing,
 * so it defines no item models.
 */
package cn.lanvovik.realistic_jujutsu_kaisen_1785762679.datagen;

import net.minecraft.data.PackOutput;
import net.minecraftforge.client.model.generators.ItemModelProvider;
import net.minecraftforge.common.data.ExistingFileHelper;

public class ModItemModelProvider extends ItemModelProvider {
    public ModItemModelProvider(PackOutput output, ExistingFileHelper helper) {
        super(output, "realistic_jujutsu_kaisen_1785762679", helper);
    }

    @Override
    protected void registerModels() {
    }
}
