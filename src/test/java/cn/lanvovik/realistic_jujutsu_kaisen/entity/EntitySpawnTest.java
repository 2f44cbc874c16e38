/*
 * Spawns every registered entity type of the mod in a fresh singleplayer level and checks the
 * result against expected counts, health and names. The first test walks the registry entries once
 * and collects each entity, plus the health it had at spawn, for the checks after the loop. The
 * second test spawns several boss variants and reads their equipment slots, then calls m_6518_
 * directly on pre-equipped mobs to see which slots it clears, replaces or keeps.
 */
package cn.lanvovik.realistic_jujutsu_kaisen.entity;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.mcreator.jujutsucraft.entity.DagonEntity;
import net.mcreator.jujutsucraft.init.JujutsucraftModItems;
import net.mcreator.jujutsucrafts.init.JujutsucraftsModItems;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.attributes.DefaultAttributes;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraftforge.fml.loading.StandInModLoader;
import net.minecraftforge.registries.RegistryObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Every entity type spawns from its type with its attributes; the variant bosses wear and are named as built. */
class EntitySpawnTest {
    private StandInModLoader.Singleplayer game;
    private ServerLevel level;

    @BeforeEach
    void start() {
        game = StandInModLoader.startSingleplayer("Spawner");
        level = game.level();
    }

    @AfterEach
    void stop() {
        game.stop();
    }

    @Test
    void everyTypeSpawnsWithItsAttributesAndName() {
        List<Entity> spawned = new ArrayList<>();
        // Filled from inside the spawn callback, keyed by type, so it holds each living entity's
        // health before the spawn call returned.
        Map<EntityType<?>, Float> healthAtSpawn = new HashMap<>();
        // Bumped before each use, so spawns land at x 40, 80, 120 and so on.
        int x = 0;
        for (RegistryObject<EntityType<?>> entry : ModEntities.ENTITY_TYPES.getEntries()) {
            EntityType<?> type = entry.get();
            // For every living entity the callback requires current health to equal maximum
            // health; the curtain veil is the one type that skips it.
            Entity e = type.m_262451_(level, null, made -> {
                if (made instanceof LivingEntity living) {
                    assertEquals(living.m_21233_(), living.m_21223_(), type.m_20675_() + " full health");
                    healthAtSpawn.put(type, living.m_21233_());
                }
            }, new BlockPos(x += 40, 64, 0), MobSpawnType.SPAWN_EGG, false, false);
            assertNotNull(e, entry.getId().toString());
            assertSame(type, e.m_6095_());
            spawned.add(e);
        }
        // All 42 registered types spawned, and 41 of them recorded a health value.
        assertEquals(42, spawned.size());
        assertEquals(41, healthAtSpawn.size(), "all but the curtain veil are living");
        // the two types whose attributes come from the mod's own createAttributes
        assertEquals(20, healthAtSpawn.get(ModEntities.BAKA_CIRNO.get()));
        LivingEntity baisha = (LivingEntity) spawned.stream().filter(e -> e.m_6095_() == ModEntities.BAISHA_CIRNO.get()).findFirst().orElseThrow();
        // Baisha Cirno's base max-health value is read from the spawned entity itself and must be
        // 2000.
        assertEquals(2000, baisha.m_21051_(Attributes.f_22276_).m_22115_());
        // The juvenile's spawn health must match the max-health default registered for its type,
        // within 1e-6.
        assertEquals(DefaultAttributes.m_22297_(ModEntities.SUKUNA_JUVENILE.get()).m_22245_(Attributes.f_22276_),
                healthAtSpawn.get(ModEntities.SUKUNA_JUVENILE.get()), 1e-6, "SukunaEntity's set");
        // Only Baisha Cirno is already removed right after spawning; every other type must still
        // be present.
        List<String> removedOnJoin = spawned.stream().filter(Entity::m_213877_).map(e -> e.m_6095_().m_20675_()).toList();
        assertEquals(List.of("entity.realistic_jujutsu_kaisen.baisha_cirno"), removedOnJoin, "unsummoned Baisha Cirno only");

        // peek checks each named entity while count tallies them: every custom name must equal the
        // type's description id, except on HeavenlyTsukumoEntity, and 22 entities must carry one.
        long named = spawned.stream().filter(e -> e.m_7770_() != null).peek(e -> {
            String name = e.m_7770_().getString();
            assertTrue(name.equals(e.m_6095_().m_20675_()) || e instanceof HeavenlyTsukumoEntity, name);
        }).count();
        assertEquals(22, named);
        // One server tick with all 42 entities in the level, so an exception in any of their first
        // ticks fails the test.
        game.server().tickServer();
    }

    private static Item worn(Mob mob, EquipmentSlot slot) {
        return mob.m_6844_(slot).m_41720_();
    }

    @Test
    void variantBossesWearWhatTheirConstructorsAndFinalizeSpawnGive() {
        TenShadowsTojiEntity toji = ModEntities.TEN_SHADOWS_TOJI.get().m_262496_(level, new BlockPos(0, 64, 0), MobSpawnType.SPAWN_EGG);
        assertSame(JujutsucraftModItems.MAHORAGA_WHEEL_HELMET.get(), worn(toji, EquipmentSlot.HEAD));
        assertSame(JujutsucraftsModItems.COMPLETE_INSPOTE_SPEAR_OF_HEAVEN.get(), worn(toji, EquipmentSlot.MAINHAND));
        YujiDaburaEntity yuji = ModEntities.YUJI_DABURA.get().m_262496_(level, new BlockPos(40, 64, 0), MobSpawnType.SPAWN_EGG);
        assertSame(JujutsucraftModItems.ITADORI_ARM.get(), worn(yuji, EquipmentSlot.OFFHAND));
        SukunaYutaUnstableEntity yuta = ModEntities.SUKUNA_YUTA_UNSTABLE.get().m_262496_(level, new BlockPos(80, 64, 0), MobSpawnType.SPAWN_EGG);
        assertSame(JujutsucraftModItems.INVERTED_SPEAR_OF_HEAVEN.get(), worn(yuta, EquipmentSlot.MAINHAND));
        SukunaGojoEntity gojo = ModEntities.SUKUNA_GOJO.get().m_262496_(level, new BlockPos(120, 64, 0), MobSpawnType.SPAWN_EGG);
        assertSame(JujutsucraftModItems.CLOTHES_SUKUNA_FUSHIGURO_CHESTPLATE.get(), worn(gojo, EquipmentSlot.CHEST), "given on joining");
        ChicxulubDagonEntity dagon = ModEntities.CHICXULUB_DAGON.get().m_262496_(level, new BlockPos(160, 64, 0), MobSpawnType.SPAWN_EGG);
        // Chicxulub Dagon reads its form from DagonEntity's synched DATA_form and must hold form 1
        // with its own texture name.
        assertEquals("chicxulub_dagon", dagon.getTexture());
        assertEquals(1, dagon.m_20088_().m_135370_(DagonEntity.DATA_form));

        // finalizeSpawn strips (or sets) the gear again, whatever the spawn gave them meanwhile
        for (EntityType<? extends Mob> type : List.of(ModEntities.HAIFU.get(), ModEntities.GOJO_SATORU_UNSEALED.get(),
                ModEntities.BAISHA_TANG.get(), ModEntities.ZENIN_MAKI_DAIGAN.get(), ModEntities.SUKUNA_PERFECT_HEIAN.get())) {
            // Every mob starts with the same item in offhand and chest, so the checks below show
            // what m_6518_ does to each of those slots.
            Mob mob = type.m_20615_(level);
            for (EquipmentSlot slot : new EquipmentSlot[]{EquipmentSlot.OFFHAND, EquipmentSlot.CHEST}) mob.m_8061_(slot, new ItemStack(Items.f_42455_));
            mob.m_6518_(level, level.m_6436_(BlockPos.f_121853_), MobSpawnType.SPAWN_EGG, null, null);
            // Sukuna Perfect Heian's offhand is not checked; the other four must end with it
            // empty.
            if (type != ModEntities.SUKUNA_PERFECT_HEIAN.get()) assertTrue(mob.m_6844_(EquipmentSlot.OFFHAND).m_41619_(), type.m_20675_());
            // Expected chest: the cape for Sukuna Perfect Heian, the pre-filled item still in
            // place for Zenin Maki Daigan, and Items.f_41852_ for the other three.
            Item chest = type == ModEntities.SUKUNA_PERFECT_HEIAN.get() ? JujutsucraftsModItems.CAPE_SUKUNA_CHESTPLATE.get()
                    : type == ModEntities.ZENIN_MAKI_DAIGAN.get() ? Items.f_42455_ : Items.f_41852_;
            assertSame(chest, worn(mob, EquipmentSlot.CHEST), type.m_20675_());
        }
    }
}
