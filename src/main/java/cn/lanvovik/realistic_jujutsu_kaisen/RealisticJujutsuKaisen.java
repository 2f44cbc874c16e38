/*
 * Forge builds this class because of the @Mod annotation. Its constructor takes the mod event bus
 * and passes it to each registry holder in turn. It then sets up networking and calls touch on the
 * four rule classes. MOD_ID and LOGGER are shared constants for the rest of the mod.
 */
package cn.lanvovik.realistic_jujutsu_kaisen;

import cn.lanvovik.realistic_jujutsu_kaisen.entity.ModEntities;
import cn.lanvovik.realistic_jujutsu_kaisen.init.ModBlocks;
import cn.lanvovik.realistic_jujutsu_kaisen.init.ModMenus;
import cn.lanvovik.realistic_jujutsu_kaisen.init.ModMobEffects;
import cn.lanvovik.realistic_jujutsu_kaisen.init.ModParticles;
import cn.lanvovik.realistic_jujutsu_kaisen.item.ModCreativeModTabs;
import cn.lanvovik.realistic_jujutsu_kaisen.item.ModItems;
import cn.lanvovik.realistic_jujutsu_kaisen.network.NetworkHandler;
import cn.lanvovik.realistic_jujutsu_kaisen.util.JJKRGameRules;
import cn.lanvovik.realistic_jujutsu_kaisen.util.MahoragaRule;
import cn.lanvovik.realistic_jujutsu_kaisen.util.SukunaGojoRule;
import cn.lanvovik.realistic_jujutsu_kaisen.util.SukunaYutaRule;

import com.mojang.logging.LogUtils;

import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;

import org.slf4j.Logger;

@Mod(RealisticJujutsuKaisen.MOD_ID)
public class RealisticJujutsuKaisen {
	public RealisticJujutsuKaisen() {
		IEventBus modEventBus = FMLJavaModLoadingContext.get().getModEventBus();

		// The same bus goes to every holder here. NetworkHandler.register is called without it.
		ModCreativeModTabs.register(modEventBus);
		ModItems.register(modEventBus);
		ModMobEffects.register(modEventBus);
		ModMenus.register(modEventBus);
		ModParticles.register(modEventBus);
		ModBlocks.register(modEventBus);
		ModEntities.register(modEventBus);
		NetworkHandler.register();

		// Each touch call is a static call, so these rule classes are loaded and initialised now,
		// during construction, rather than on their first later use.
		SukunaGojoRule.touch();
		SukunaYutaRule.touch();
		MahoragaRule.touch();
		JJKRGameRules.touch();
	}

	public static final String MOD_ID = "realistic_jujutsu_kaisen";
	public static final Logger LOGGER = LogUtils.getLogger();
}
