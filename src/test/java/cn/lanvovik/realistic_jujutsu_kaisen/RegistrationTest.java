/*
 * Checks what loading the mod puts into the game: each deferred entry is present, and each
 * registry holds an exact count of keys matching ID. A second test gathers the GameRules.Key
 * fields of four rule classes and checks that the game knows each one, then checks the channel's
 * message list by size and position. The last test resolves ids and builds an entity in a
 * singleplayer level.
 */
package cn.lanvovik.realistic_jujutsu_kaisen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import cn.lanvovik.realistic_jujutsu_kaisen.entity.ModEntities;
import cn.lanvovik.realistic_jujutsu_kaisen.entity.SukunaGojoEntity;
import cn.lanvovik.realistic_jujutsu_kaisen.init.ModBlocks;
import cn.lanvovik.realistic_jujutsu_kaisen.init.ModMenus;
import cn.lanvovik.realistic_jujutsu_kaisen.init.ModMobEffects;
import cn.lanvovik.realistic_jujutsu_kaisen.item.MemoryCrystalItem;
import cn.lanvovik.realistic_jujutsu_kaisen.item.ModCreativeModTabs;
import cn.lanvovik.realistic_jujutsu_kaisen.item.ModItems;
import cn.lanvovik.realistic_jujutsu_kaisen.network.ChaosHarmonyPacket;
import cn.lanvovik.realistic_jujutsu_kaisen.network.DialoguePacket;
import cn.lanvovik.realistic_jujutsu_kaisen.network.NetworkHandler;
import cn.lanvovik.realistic_jujutsu_kaisen.network.VillainStartPacket;
import cn.lanvovik.realistic_jujutsu_kaisen.util.JJKRGameRules;
import cn.lanvovik.realistic_jujutsu_kaisen.util.MahoragaRule;
import cn.lanvovik.realistic_jujutsu_kaisen.util.SukunaGojoRule;
import cn.lanvovik.realistic_jujutsu_kaisen.util.SukunaYutaRule;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.ai.attributes.DefaultAttributes;
import net.minecraft.world.level.GameRules;
import net.minecraftforge.fml.loading.StandInModLoader;
import net.minecraftforge.registries.DeferredRegister;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Loading the mod fills the game's registries with what the mod's registration classes declare. */
class RegistrationTest {
    private static final String ID = RealisticJujutsuKaisen.MOD_ID;

    @BeforeAll
    static void load() {
        // Runs once for the class, so all three tests share the one loaded state.
        StandInModLoader.load();
    }

    /**
     * Counts the registry keys whose m_135827_ equals ID; keys that do not match are left out, so
     * the totals below count only this mod's entries.
     */
    private static long ours(Registry<?> registry) {
        return registry.keySet().stream().filter(id -> id.m_135827_().equals(ID)).count();
    }

    private static void allPresent(DeferredRegister<?> register) {
        // Every entry of the register must report isPresent; the failure message names the missing
        // id.
        register.getEntries().forEach(e -> assertTrue(e.isPresent(), e.getId() + " missing"));
    }

    @Test
    void registriesHoldTheDeclaredEntries() {
        Stream.of(ModItems.ITEMS, ModBlocks.BLOCKS, ModBlocks.BLOCK_ENTITIES, ModMobEffects.MOB_EFFECTS,
                ModEntities.ENTITY_TYPES, ModMenus.MENUS, ModCreativeModTabs.CREATIVE_MODE_TABS)
                .forEach(RegistrationTest::allPresent);
        // These are exact counts: adding or removing a registration in any of these registries
        // means updating the number here.
        assertEquals(77, ours(BuiltInRegistries.ITEM));
        assertEquals(7, ours(BuiltInRegistries.BLOCK));
        assertEquals(2, ours(BuiltInRegistries.BLOCK_ENTITY_TYPE));
        assertEquals(71, ours(BuiltInRegistries.MOB_EFFECT));
        assertEquals(42, ours(BuiltInRegistries.ENTITY_TYPE));
        assertEquals(1, ours(BuiltInRegistries.MENU));
        assertEquals(9, ours(BuiltInRegistries.PARTICLE_TYPE));
        assertEquals(2, ours(BuiltInRegistries.CREATIVE_MODE_TAB));
        // 41 of the entity register's entries must pass DefaultAttributes.m_22301_, one fewer than
        // the 42 entity types counted above.
        assertEquals(41, ModEntities.ENTITY_TYPES.getEntries().stream()
                .filter(e -> DefaultAttributes.m_22301_(e.get())).count());
    }

    @Test
    void gameRulesAndPacketsAreRegistered() throws IllegalAccessException {
        List<Object> declared = new ArrayList<>();
        for (Class<?> c : List.of(JJKRGameRules.class, MahoragaRule.class, SukunaGojoRule.class, SukunaYutaRule.class)) {
            // f.get(null) reads a static field; only fields declared exactly as GameRules.Key are
            // collected, and fields of other types are skipped.
            for (Field f : c.getDeclaredFields()) if (f.getType() == GameRules.Key.class) declared.add(f.get(null));
        }
        List<Object> known = new ArrayList<>();
        GameRules.m_46164_(new GameRules.GameRuleTypeVisitor() {
            @Override
            public <T extends GameRules.Value<T>> void m_6889_(GameRules.Key<T> key, GameRules.Type<T> type) {
                known.add(key);
            }
        });
        assertEquals(11, declared.size());
        // containsAll ignores order and extra keys, so the check only asks that each of the 11
        // declared keys is among the known ones.
        assertTrue(known.containsAll(declared));

        List<Class<?>> packets = NetworkHandler.CHANNEL.getMessageTypes();
        // The checks are by position: 50 message types, the first two in this order, and
        // VillainStartPacket at index 49, the last one.
        assertEquals(50, packets.size());
        assertEquals(List.of(DialoguePacket.class, ChaosHarmonyPacket.class), packets.subList(0, 2));
        assertEquals(VillainStartPacket.class, packets.get(49));
    }

    @Test
    void idsResolveToTheirClasses() {
        assertInstanceOf(MemoryCrystalItem.class, BuiltInRegistries.ITEM.get(new ResourceLocation(ID, "memory_crystal")));
        // assertSame checks identity, so the registry must hand back the very object held by
        // ModItems.MEMORY_CRYSTAL.
        assertSame(ModItems.MEMORY_CRYSTAL.get(), BuiltInRegistries.ITEM.get(new ResourceLocation(ID, "memory_crystal")));
        assertSame(ModEntities.SUKUNA_GOJO.get(), BuiltInRegistries.ENTITY_TYPE.get(new ResourceLocation(ID, "sukuna_gojo")));
        // A running singleplayer game supplies the level that the entity type needs to build an
        // instance; it is stopped after the check.
        StandInModLoader.Singleplayer game = StandInModLoader.startSingleplayer("Test");
        assertInstanceOf(SukunaGojoEntity.class, ModEntities.SUKUNA_GOJO.get().m_20615_(game.level()));
        game.stop();
    }
}
