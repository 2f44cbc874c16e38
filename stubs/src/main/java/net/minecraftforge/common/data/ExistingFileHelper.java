// Stand-in for Forge 1.20.1's net.minecraftforge.common.data.ExistingFileHelper: only the members this mod calls.
package net.minecraftforge.common.data;

/** Data-generation helper that checks referenced resources exist; nothing here calls it. */
public class ExistingFileHelper {
}
