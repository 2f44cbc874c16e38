// Stand-in for Minecraft 1.20.1's net.minecraft.client.main.Main (the client's entry point): starts singleplayer with the mod loaded.
package net.minecraft.client.main;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.ai.attributes.DefaultAttributes;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameRules;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.eventbus.EventBus;
import net.minecraftforge.fml.loading.StandInModLoader;
import net.minecraftforge.network.NetworkRegistry;

/** Loads the mod as singleplayer does, prints what it registered, runs a few ticks and ends. */
public class Main {
    /**
     * Ignores args, unlike the game's main, which parses launch options and opens the client
     * window; this one loads the mod into a windowless singleplayer world, prints what the mod
     * registered, runs 20 ticks and returns.
     */
    public static void main(String[] args) {
        StandInModLoader.Singleplayer game = StandInModLoader.startSingleplayer("Dev");
        StandInModLoader mod = StandInModLoader.load();
        String ns = mod.modId;
        System.out.println("Loaded mod " + ns + " (" + mod.mod.getClass().getName() + ")");
        print("Items", ids(BuiltInRegistries.ITEM, ns, id -> ""));
        print("Blocks", ids(BuiltInRegistries.BLOCK, ns, id -> ""));
        print("Block entity types", ids(BuiltInRegistries.BLOCK_ENTITY_TYPE, ns, id -> ""));
        print("Effects", ids(BuiltInRegistries.MOB_EFFECT, ns, id -> ""));
        print("Entity types (* = has attributes)", ids(BuiltInRegistries.ENTITY_TYPE, ns,
                id -> DefaultAttributes.m_22301_(BuiltInRegistries.ENTITY_TYPE.get(id)) ? "*" : ""));
        print("Menus", ids(BuiltInRegistries.MENU, ns, id -> ""));
        print("Particle types", ids(BuiltInRegistries.PARTICLE_TYPE, ns, id -> ""));
        List<String> tabs = new ArrayList<>();
        mod.tabContents.forEach((id, items) -> tabs.add(id + " [" + items.size() + " items]"));
        print("Creative tabs", tabs);
        NetworkRegistry.getChannels().forEach((name, channel) -> print("Packets on " + name,
                channel.getMessageTypes().stream().map(Class::getSimpleName).toList()));
        List<String> rules = new ArrayList<>();
        GameRules.m_46164_(new GameRules.GameRuleTypeVisitor() {
            @Override
            public <T extends GameRules.Value<T>> void m_6889_(GameRules.Key<T> key, GameRules.Type<T> type) {
                rules.add(key + "=" + game.server().m_129900_().m_46170_(key));
            }
        });
        print("Game rules", rules);
        print("Key mappings", mod.keyMappings.stream().map(k -> k.m_90860_() + " (" + k.m_90858_() + ")").toList());
        print("Commands", game.server().m_129892_().m_82094_().getRoot().getChildren().stream().map(n -> "/" + n.getName()).toList());
        mod.subscribers.forEach((bus, classes) -> print("Subscribers on the " + bus + " bus",
                classes.stream().map(Class::getSimpleName).toList()));
        System.out.println("Listeners: forge bus " + ((EventBus) MinecraftForge.EVENT_BUS).describeListeners().size()
                + ", mod bus " + ((EventBus) mod.modBus).describeListeners().size());
        // The player right-clicks with the memory crystal (the client uses the item, then the server) and picks
        // villain mode, the second button of the screen it opens.
        Item crystal = BuiltInRegistries.ITEM.get(new ResourceLocation(ns, "memory_crystal"));
        LocalPlayer me = game.client().f_91074_;
        me.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(crystal));
        game.player().m_21008_(InteractionHand.MAIN_HAND, new ItemStack(crystal));
        crystal.m_7203_(me.m_9236_(), me, InteractionHand.MAIN_HAND);
        crystal.m_7203_(game.level(), game.player(), InteractionHand.MAIN_HAND);
        Screen screen = game.client().f_91080_;
        System.out.println("Used " + crystal + ": screen " + describe(screen));
        if (screen != null && screen.m_6702_().size() > 1 && screen.m_6702_().get(1) instanceof AbstractWidget b) {
            screen.m_6375_(b.m_252754_() + b.m_5711_() / 2.0, b.m_252907_() + b.m_93694_() / 2.0, 0);
            System.out.println("Clicked its second button: screen " + describe(game.client().f_91080_));
        }
        // The player closes the screen and walks about: every client tick reaches the key handlers.
        game.client().m_91152_(null);
        for (int i = 0; i < 20; i++) game.tick();
        System.out.println("Ran 20 ticks with screen " + describe(game.client().f_91080_) + ": server level game time "
                + game.level().m_46467_() + ", player " + game.player().m_6302_() + " tickCount " + game.player().f_19797_
                + ", client player tickCount " + game.client().f_91074_.f_19797_);
        game.stop();
        System.out.println("Stopped.");
    }

    private static String describe(Screen screen) {
        return screen == null ? "none" : screen.getClass().getSimpleName() + " with " + screen.m_6702_().size() + " widgets";
    }

    private static <T> List<String> ids(Registry<T> registry, String ns, Function<ResourceLocation, String> mark) {
        return registry.keySet().stream().filter(id -> id.m_135827_().equals(ns)).sorted()
                .map(id -> id.m_135815_() + mark.apply(id)).toList();
    }

    private static void print(String title, List<String> entries) {
        StringBuilder line = new StringBuilder(title + " (" + entries.size() + "):");
        for (String e : entries) {
            if (line.length() + e.length() > 118) {
                System.out.println(line);
                line = new StringBuilder("   ");
            }
            line.append(' ').append(e);
        }
        System.out.println(line);
    }
}
