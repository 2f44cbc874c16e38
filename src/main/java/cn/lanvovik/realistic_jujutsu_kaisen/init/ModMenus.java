/*
 * Registers one menu type, whose menu the client builds from extra data the server sends when the
 * menu is opened.
 */
package cn.lanvovik.realistic_jujutsu_kaisen.init;

import cn.lanvovik.realistic_jujutsu_kaisen.menu.KashimoShojoMenu;

import net.minecraft.world.inventory.MenuType;
import net.minecraftforge.common.extensions.IForgeMenuType;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

/**
 * 模组菜单 (Menu / MenuType) 的注册。
 */
public class ModMenus {

    public static final DeferredRegister<MenuType<?>> MENUS =
            DeferredRegister.create(ForgeRegistries.MENU_TYPES, "realistic_jujutsu_kaisen");

    /**
     * IForgeMenuType.create builds the client menu from the window id, the player inventory and a
     * buffer of extra data, so KashimoShojoMenu needs a constructor taking those three.
     */
    public static final RegistryObject<MenuType<KashimoShojoMenu>> KASHIMO_SHOJO =
            MENUS.register("kashimo_shojo", () -> IForgeMenuType.create(KashimoShojoMenu::new));

    /**
     * Must be given the mod event bus.
     */
    public static void register(IEventBus modEventBus) {
        MENUS.register(modEventBus);
    }
}
