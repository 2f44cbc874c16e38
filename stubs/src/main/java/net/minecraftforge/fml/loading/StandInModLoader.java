// Stand-in for Forge 1.20.1's mod loading (FML's ModLoader, FMLModContainer and AutomaticEventSubscriber) and the singleplayer start: the host's part only.
package net.minecraftforge.fml.loading;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.JarURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import net.mcreator.jujutsucraft.JujutsucraftMod;
import net.mcreator.jujutsucrafts.JujutsucraftsMod;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.Bootstrap;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.client.event.RegisterColorHandlersEvent;
import net.minecraftforge.client.event.RegisterKeyMappingsEvent;
import net.minecraftforge.client.event.RegisterParticleProvidersEvent;
import net.minecraftforge.common.util.MutableHashedLinkedMap;
import net.minecraftforge.event.BuildCreativeModeTabContentsEvent;
import net.minecraftforge.event.entity.EntityAttributeCreationEvent;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.network.simple.SimpleChannel;
import net.minecraftforge.registries.GameData;

/**
 * Loads the one mod on the classpath as Forge does, once per JVM: reads its id from {@code META-INF/mods.toml},
 * constructs the base mods it depends on and then its {@code @Mod} class, registers its
 * {@code @Mod.EventBusSubscriber} classes (found by reading the annotations of the classes beside mods.toml),
 * fires the registry events and the setup and registration events. {@link #startSingleplayer} then makes what
 * singleplayer makes: an integrated server with its overworld, a player in it, and the client's player and level.
 */
public final class StandInModLoader {
    private static final String MOD_DESC = "Lnet/minecraftforge/fml/common/Mod;";
    private static final String SUBSCRIBER_DESC = "Lnet/minecraftforge/fml/common/Mod$EventBusSubscriber;";
    private static StandInModLoader loaded;

    public final String modId;
    public final Object mod;
    public final IEventBus modBus = FMLJavaModLoadingContext.get().getModEventBus();
    /** The subscriber classes registered, per bus. */
    public final Map<Mod.EventBusSubscriber.Bus, List<Class<?>>> subscribers = new LinkedHashMap<>();
    /** The key mappings given by RegisterKeyMappingsEvent (the game adds them to its options). */
    public final List<KeyMapping> keyMappings = new ArrayList<>();
    /** Each creative tab's entries after BuildCreativeModeTabContentsEvent, by tab id. */
    public final Map<ResourceLocation, List<ItemStack>> tabContents = new LinkedHashMap<>();

    /** The loaded mod; loads it on the first call. */
    public static synchronized StandInModLoader load() {
        if (loaded == null) loaded = new StandInModLoader();
        return loaded;
    }

    private StandInModLoader() {
        ClassLoader cl = StandInModLoader.class.getClassLoader();
        URL toml = cl.getResource("META-INF/mods.toml");
        // Only the first mods.toml the class loader finds is read; Forge loads every mod file
        // present.
        if (toml == null) throw new IllegalStateException("No META-INF/mods.toml on the classpath");
        modId = readModId(toml);
        List<String> classNames = annotatedClasses(toml);
        boolean client = FMLEnvironment.dist == Dist.CLIENT;
        Bootstrap.m_135870_();
        // Construction: the dependencies (ordering AFTER) first, then the mod, then its automatic subscribers.
        new JujutsucraftMod(modBus);
        new JujutsucraftsMod(modBus);
        Object instance = null;
        for (String name : classNames) {
            Class<?> c = classFor(name, false);
            Mod m = c.getAnnotation(Mod.class);
            if (m != null && m.value().equals(modId)) {
                try {
                    instance = classFor(name, true).getDeclaredConstructor().newInstance();
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException("Failed to create mod instance " + name, e);
                }
            }
        }
        if (instance == null) throw new IllegalStateException("No @Mod(\"" + modId + "\") class found");
        mod = instance;
        for (String name : classNames) {
            Class<?> c = classFor(name, false);
            Mod.EventBusSubscriber s = c.getAnnotation(Mod.EventBusSubscriber.class);
            String owner = s == null || s.modid().isEmpty() ? modId : s.modid();
            if (s == null || !owner.equals(modId) || !Arrays.asList(s.value()).contains(FMLEnvironment.dist)) continue;
            s.bus().bus().get().register(c);
            subscribers.computeIfAbsent(s.bus(), b -> new ArrayList<>()).add(c);
        }
        // Registration, then the events of common and client loading.
        GameData.postRegisterEvents(modBus);
        modBus.post(new EntityAttributeCreationEvent());
        if (client) {
            RegisterKeyMappingsEvent keys = new RegisterKeyMappingsEvent();
            modBus.post(keys);
            keyMappings.addAll(keys.getMappings());
            modBus.post(new RegisterParticleProvidersEvent(Minecraft.m_91087_().f_91061_));
            modBus.post(new EntityRenderersEvent.RegisterRenderers());
            modBus.post(new RegisterColorHandlersEvent.Block());
        }
        modBus.post(new FMLCommonSetupEvent());
        if (client) modBus.post(new FMLClientSetupEvent());
        for (ResourceLocation id : BuiltInRegistries.CREATIVE_MODE_TAB.keySet()) {
            CreativeModeTab tab = BuiltInRegistries.CREATIVE_MODE_TAB.get(id);
            tab.m_269062_(new CreativeModeTab.ItemDisplayParameters(true));
            MutableHashedLinkedMap<ItemStack, CreativeModeTab.TabVisibility> entries = BuildCreativeModeTabContentsEvent.newEntries();
            for (ItemStack stack : tab.m_261235_()) entries.put(stack, CreativeModeTab.TabVisibility.PARENT_AND_SEARCH_TABS);
            modBus.post(new BuildCreativeModeTabContentsEvent(tab, ResourceKey.m_135785_(Registries.f_279569_, id), entries));
            List<ItemStack> stacks = new ArrayList<>();
            entries.forEach(e -> stacks.add(e.getKey()));
            tabContents.put(id, Collections.unmodifiableList(stacks));
        }
    }

    private static String readModId(URL toml) {
        try (InputStream in = toml.openStream()) {
            String text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            // Takes the first quoted modId after the first [[mods]] header only; Forge parses the
            // whole TOML, every [[mods]] entry included.
            Matcher m = Pattern.compile("(?s)\\[\\[mods]].*?modId\\s*=\\s*\"([^\"]+)\"").matcher(text);
            if (!m.find()) throw new IllegalStateException("mods.toml names no modId");
            return m.group(1);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Names of the classes beside mods.toml (directory or jar) that carry @Mod or @Mod.EventBusSubscriber, sorted. */
    private static List<String> annotatedClasses(URL toml) {
        List<String> out = new ArrayList<>();
        try {
            if (toml.getProtocol().equals("jar")) {
                JarURLConnection conn = (JarURLConnection) toml.openConnection();
                conn.setUseCaches(false);
                try (JarFile jar = conn.getJarFile()) {
                    for (JarEntry e : Collections.list(jar.entries())) {
                        if (!e.getName().endsWith(".class")) continue;
                        try (InputStream in = jar.getInputStream(e)) {
                            if (annotated(in.readAllBytes())) out.add(className(e.getName()));
                        }
                    }
                }
            } else {
                Path root = Path.of(toml.toURI()).getParent().getParent();
                try (Stream<Path> files = Files.walk(root)) {
                    for (Path p : (Iterable<Path>) files.filter(f -> f.toString().endsWith(".class"))::iterator) {
                        if (annotated(Files.readAllBytes(p))) out.add(className(root.relativize(p).toString()));
                    }
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (URISyntaxException e) {
            throw new IllegalStateException(e);
        }
        Collections.sort(out);
        return out;
    }

    private static boolean annotated(byte[] classFile) {
        // Latin-1 maps each byte to one char, so this is a raw byte search: the descriptor
        // anywhere in the file counts, a string constant included. Forge reads the annotations
        // with ASM.
        String s = new String(classFile, StandardCharsets.ISO_8859_1);
        return s.contains(MOD_DESC) || s.contains(SUBSCRIBER_DESC);
    }

    private static String className(String path) {
        return path.substring(0, path.length() - ".class".length()).replace('\\', '/').replace('/', '.');
    }

    private static Class<?> classFor(String name, boolean init) {
        try {
            return Class.forName(name, init, StandInModLoader.class.getClassLoader());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** One singleplayer world: the integrated server, its overworld, the server player and the client. */
    public record Singleplayer(MinecraftServer server, ServerLevel level, ServerPlayer player, Minecraft client) {
        /** One game tick: the server's (levels and entities included), then the client's and its level's. */
        public void tick() {
            server.tickServer();
            client.m_91398_();
            client.f_91073_.tick();
        }

        /** Stops the server (a later start makes a new one). */
        public void stop() {
            server.m_6846_().m_11286_(player);
            server.halt();
        }
    }

    /**
     * Loads the mod (once) and starts a new singleplayer world as the game does: the integrated server starts
     * (RegisterCommandsEvent), the player joins its overworld, and the client gets its level and local player.
     */
    public static Singleplayer startSingleplayer(String playerName) {
        load();
        MinecraftServer server = new MinecraftServer();
        ServerLevel level = server.m_129783_();
        UUID id = UUID.nameUUIDFromBytes(("OfflinePlayer:" + playerName).getBytes(StandardCharsets.UTF_8));
        ServerPlayer player = new ServerPlayer(server, level, playerName, id);
        SimpleChannel.setLocalPlayer(() -> server.m_6846_().m_11259_(id));
        server.m_6846_().placeNewPlayer(player);
        Minecraft client = Minecraft.m_91087_();
        client.m_91152_(null);
        client.f_91073_ = new ClientLevel();
        client.f_91074_ = new LocalPlayer(client.f_91073_, playerName, id);
        client.f_91073_.m_7967_(client.f_91074_);
        return new Singleplayer(server, level, player, client);
    }
}
