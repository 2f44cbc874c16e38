/*
 * Registers default attributes and natural-spawn placement rules for this mod's custom entity
 * types, reusing entity classes and spawn procedures from the jujutsucraft dependency. Forge calls
 * registerAttributes while collecting attribute suppliers; it pairs each ModEntities type with the
 * attribute set of an existing entity class, and several types share one source class. commonSetup
 * later installs ground spawn rules for a subset of those types, each gated by one of two
 * spawn-level procedures that receive only the world. Both handlers call get() on ModEntities
 * registry objects, which works because Forge fires both events after entity registration.
 */
package cn.lanvovik.realistic_jujutsu_kaisen.event;

import cn.lanvovik.realistic_jujutsu_kaisen.entity.BaishaCirnoEntity;
import cn.lanvovik.realistic_jujutsu_kaisen.entity.BakaCirnoEntity;
import cn.lanvovik.realistic_jujutsu_kaisen.entity.ModEntities;

import net.mcreator.jujutsucraft.entity.ChosoEntity;
import net.mcreator.jujutsucraft.entity.CursedSpiritGrade012Entity;
import net.mcreator.jujutsucraft.entity.DagonEntity;
import net.mcreator.jujutsucraft.entity.GojoSatoruEntity;
import net.mcreator.jujutsucraft.entity.HanamiEntity;
import net.mcreator.jujutsucraft.entity.InumakiTogeEntity;
import net.mcreator.jujutsucraft.entity.IshigoriRyuEntity;
import net.mcreator.jujutsucraft.entity.ItadoriYujiShinjukuEntity;
import net.mcreator.jujutsucraft.entity.JogoEntity;
import net.mcreator.jujutsucraft.entity.JujutsuSorcererEntity;
import net.mcreator.jujutsucraft.entity.KashimoHajimeEntity;
import net.mcreator.jujutsucraft.entity.NanamiKentoEntity;
import net.mcreator.jujutsucraft.entity.NishimiyaMomoEntity;
import net.mcreator.jujutsucraft.entity.OkkotsuYutaCullingGameEntity;
import net.mcreator.jujutsucraft.entity.SukunaEntity;
import net.mcreator.jujutsucraft.entity.SukunaFushiguroEntity;
import net.mcreator.jujutsucraft.entity.SukunaPerfectEntity;
import net.mcreator.jujutsucraft.entity.TodoAoiEntity;
import net.mcreator.jujutsucraft.entity.TsukumoYukiEntity;
import net.mcreator.jujutsucraft.entity.UraumeEntity;
import net.mcreator.jujutsucraft.entity.UroTakakoEntity;
import net.mcreator.jujutsucraft.entity.ZeninMakiCullingGameEntity;
import net.mcreator.jujutsucraft.procedures.SpawnLevel4Procedure;
import net.mcreator.jujutsucraft.procedures.SpawnLevel5Procedure;
import net.mcreator.jujutsucrafts.entity.ItadoriYujiModuloEntity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.SpawnPlacements;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraftforge.event.entity.EntityAttributeCreationEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;

/**
 * Listens on the mod event bus because EntityAttributeCreationEvent and FMLCommonSetupEvent are
 * both fired there; on the Forge main bus these static handlers would never be called. The modid
 * must match the mod's declared id for the subscriber to be picked up.
 */
@Mod.EventBusSubscriber(modid = "realistic_jujutsu_kaisen", bus = Mod.EventBusSubscriber.Bus.MOD)
public class ModEntityEvents {

    /**
     * Each put pairs one entity type with a finished attribute set: createAttributes returns a
     * builder, and the trailing call builds it. The entity type decides which mob gets the
     * attributes, and the class only supplies the stats, so the attribute source need not be the
     * class the type instantiates.
     */
    @SubscribeEvent
    public static void registerAttributes(EntityAttributeCreationEvent event) {
        event.put(ModEntities.CHOSO_SHINJUKU.get(), ChosoEntity.createAttributes().m_22265_());
        // SUKUNA_YUTA_UNSTABLE is the first of six types built from SukunaPerfectEntity's
        // attributes, so they all start from the same base stats.
        event.put(ModEntities.SUKUNA_YUTA_UNSTABLE.get(), SukunaPerfectEntity.createAttributes().m_22265_());
        event.put(ModEntities.DARK_JOGO.get(), JogoEntity.createAttributes().m_22265_());
        event.put(ModEntities.CARBON_HANAMI.get(), HanamiEntity.createAttributes().m_22265_());
        event.put(ModEntities.CHICXULUB_DAGON.get(), DagonEntity.createAttributes().m_22265_());
        event.put(ModEntities.PLAGUE_GOD.get(), CursedSpiritGrade012Entity.createAttributes().m_22265_());
        event.put(ModEntities.WIND_WITCH_NISHIMIYA.get(), NishimiyaMomoEntity.createAttributes().m_22265_());
        // SukunaFushiguroEntity's attribute set backs both TEN_SHADOWS_TOJI and
        // SUKUNA_FUSHIGURO_CULLING_GAME.
        event.put(ModEntities.TEN_SHADOWS_TOJI.get(), SukunaFushiguroEntity.createAttributes().m_22265_());
        event.put(ModEntities.SUKUNA_GOJO.get(), SukunaPerfectEntity.createAttributes().m_22265_());
        // ItadoriYujiModuloEntity comes from the net.mcreator.jujutsucrafts package rather than
        // jujutsucraft like the other imported classes, so this entry and the next depend on that
        // package's classes being loadable at runtime.
        event.put(ModEntities.YUJI_DABURA.get(), ItadoriYujiModuloEntity.createAttributes().m_22265_());
        event.put(ModEntities.YUJI_GOJO_WILL.get(), ItadoriYujiModuloEntity.createAttributes().m_22265_());
        event.put(ModEntities.STRONGEST_OUTPUT_RYU.get(), IshigoriRyuEntity.createAttributes().m_22265_());
        event.put(ModEntities.NANAMI_FAREWELL.get(), NanamiKentoEntity.createAttributes().m_22265_());
        // GOJO_CURSED_SPIRIT is the first of five types that share GojoSatoruEntity's attributes.
        event.put(ModEntities.GOJO_CURSED_SPIRIT.get(), GojoSatoruEntity.createAttributes().m_22265_());
        event.put(ModEntities.SUKUNA_PERFECT_THIRD_NERF.get(), SukunaPerfectEntity.createAttributes().m_22265_());
        event.put(ModEntities.GOJO_SATORU_MOVIE_ZERO.get(), GojoSatoruEntity.createAttributes().m_22265_());
        event.put(ModEntities.GOJO_CURSED_SPIRIT_PERFECT.get(), GojoSatoruEntity.createAttributes().m_22265_());
        // JujutsuSorcererEntity supplies the attributes for five types here (PSYCHIC_KEVIN, HAIFU,
        // YUSUKE, BAISHA_TANG, BARRY_ALLEN), so changing that class's createAttributes changes all
        // five at once.
        event.put(ModEntities.PSYCHIC_KEVIN.get(), JujutsuSorcererEntity.createAttributes().m_22265_());
        event.put(ModEntities.ITADORI_YUJI_ENDING.get(), ItadoriYujiShinjukuEntity.createAttributes().m_22265_());
        event.put(ModEntities.OKKOTSU_YUTA_SHINJUKU.get(), OkkotsuYutaCullingGameEntity.createAttributes().m_22265_());
        event.put(ModEntities.GOJO_SATORU_UNSEALED.get(), GojoSatoruEntity.createAttributes().m_22265_());
        event.put(ModEntities.SUKUNA_FUSHIGURO_CULLING_GAME.get(), SukunaFushiguroEntity.createAttributes().m_22265_());
        event.put(ModEntities.SUKUNA_JUVENILE.get(), SukunaEntity.createAttributes().m_22265_());
        event.put(ModEntities.ZENIN_MAKI_DAIGAN.get(), ZeninMakiCullingGameEntity.createAttributes().m_22265_());
        event.put(ModEntities.SUKUNA_PERFECT_FIFTH_NERF.get(), SukunaPerfectEntity.createAttributes().m_22265_());
        event.put(ModEntities.KASHIMO_SHOJO.get(), KashimoHajimeEntity.createAttributes().m_22265_());
        event.put(ModEntities.TODO_AOI_SHINJUKU.get(), TodoAoiEntity.createAttributes().m_22265_());
        event.put(ModEntities.HAIFU.get(), JujutsuSorcererEntity.createAttributes().m_22265_());
        event.put(ModEntities.YUSUKE.get(), JujutsuSorcererEntity.createAttributes().m_22265_());
        event.put(ModEntities.SUKUNA_PERFECT_HEIAN.get(), SukunaPerfectEntity.createAttributes().m_22265_());
        event.put(ModEntities.GOJO_SATORU_DOKUSON.get(), GojoSatoruEntity.createAttributes().m_22265_());
        event.put(ModEntities.SUKUNA_DOKUSON.get(), SukunaPerfectEntity.createAttributes().m_22265_());
        event.put(ModEntities.URO_TAKAKO_KING.get(), UroTakakoEntity.createAttributes().m_22265_());
        // KashimoHajimeEntity also supplies the attributes for KASHIMO_SHOJO above.
        event.put(ModEntities.IMMORTAL_THUNDER_KASHIMO.get(), KashimoHajimeEntity.createAttributes().m_22265_());
        // BakaCirnoEntity and BaishaCirnoEntity are this mod's own entity classes, and these two
        // are the only entries whose attribute builder does not come from a dependency.
        event.put(ModEntities.BAKA_CIRNO.get(), BakaCirnoEntity.createAttributes().m_22265_());
        event.put(ModEntities.BAISHA_CIRNO.get(), BaishaCirnoEntity.createAttributes().m_22265_());
        event.put(ModEntities.FUYU_URAUME.get(), UraumeEntity.createAttributes().m_22265_());
        event.put(ModEntities.CURSED_SPEECH_INUMAKI.get(), InumakiTogeEntity.createAttributes().m_22265_());
        event.put(ModEntities.BAISHA_TANG.get(), JujutsuSorcererEntity.createAttributes().m_22265_());
        event.put(ModEntities.HEAVENLY_TSUKUMO.get(), TsukumoYukiEntity.createAttributes().m_22265_());
        event.put(ModEntities.BARRY_ALLEN.get(), JujutsuSorcererEntity.createAttributes().m_22265_());
    }

    @SubscribeEvent
    public static void commonSetup(FMLCommonSetupEvent event) {
        // enqueueWork defers the body to the main thread after the parallel setup phase; the
        // SpawnPlacements registry is not thread-safe, so registering from the parallel worker
        // could race with other mods doing the same.
        event.enqueueWork(() -> {
            // Each registration fixes three things for one type: ON_GROUND requires a suitable
            // ground block under the spawn position, MOTION_BLOCKING_NO_LEAVES takes spawn height
            // from the highest motion-blocking block while ignoring leaves, so mobs are not placed
            // on tree canopies, and the predicate decides whether the spawn goes ahead. The lambda
            // ignores entityType, reason, pos and random and returns only what
            // SpawnLevel5Procedure reports for the world.
            SpawnPlacements.m_21754_(ModEntities.WIND_WITCH_NISHIMIYA.get(), SpawnPlacements.Type.ON_GROUND, Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, (entityType, world, reason, pos, random) -> {
                return SpawnLevel5Procedure.execute(world);
            });
            SpawnPlacements.m_21754_(ModEntities.DARK_JOGO.get(), SpawnPlacements.Type.ON_GROUND, Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, (entityType, world, reason, pos, random) -> {
                return SpawnLevel5Procedure.execute(world);
            });
            SpawnPlacements.m_21754_(ModEntities.CARBON_HANAMI.get(), SpawnPlacements.Type.ON_GROUND, Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, (entityType, world, reason, pos, random) -> {
                return SpawnLevel5Procedure.execute(world);
            });
            SpawnPlacements.m_21754_(ModEntities.CHICXULUB_DAGON.get(), SpawnPlacements.Type.ON_GROUND, Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, (entityType, world, reason, pos, random) -> {
                return SpawnLevel5Procedure.execute(world);
            });
            SpawnPlacements.m_21754_(ModEntities.PLAGUE_GOD.get(), SpawnPlacements.Type.ON_GROUND, Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, (entityType, world, reason, pos, random) -> {
                return SpawnLevel5Procedure.execute(world);
            });
            SpawnPlacements.m_21754_(ModEntities.TEN_SHADOWS_TOJI.get(), SpawnPlacements.Type.ON_GROUND, Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, (entityType, world, reason, pos, random) -> {
                return SpawnLevel5Procedure.execute(world);
            });
            SpawnPlacements.m_21754_(ModEntities.STRONGEST_OUTPUT_RYU.get(), SpawnPlacements.Type.ON_GROUND, Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, (entityType, world, reason, pos, random) -> {
                return SpawnLevel5Procedure.execute(world);
            });
            SpawnPlacements.m_21754_(ModEntities.SUKUNA_JUVENILE.get(), SpawnPlacements.Type.ON_GROUND, Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, (entityType, world, reason, pos, random) -> {
                return SpawnLevel5Procedure.execute(world);
            });
            SpawnPlacements.m_21754_(ModEntities.SUKUNA_FUSHIGURO_CULLING_GAME.get(), SpawnPlacements.Type.ON_GROUND, Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, (entityType, world, reason, pos, random) -> {
                return SpawnLevel5Procedure.execute(world);
            });
            SpawnPlacements.m_21754_(ModEntities.SUKUNA_PERFECT_THIRD_NERF.get(), SpawnPlacements.Type.ON_GROUND, Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, (entityType, world, reason, pos, random) -> {
                return SpawnLevel5Procedure.execute(world);
            });
            SpawnPlacements.m_21754_(ModEntities.GOJO_SATORU_MOVIE_ZERO.get(), SpawnPlacements.Type.ON_GROUND, Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, (entityType, world, reason, pos, random) -> {
                return SpawnLevel5Procedure.execute(world);
            });
            // ITADORI_YUJI_ENDING, OKKOTSU_YUTA_SHINJUKU and ZENIN_MAKI_DAIGAN are the only three
            // rules gated by SpawnLevel4Procedure; the other 19 use SpawnLevel5Procedure.
            SpawnPlacements.m_21754_(ModEntities.ITADORI_YUJI_ENDING.get(), SpawnPlacements.Type.ON_GROUND, Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, (entityType, world, reason, pos, random) -> {
                return SpawnLevel4Procedure.execute(world);
            });
            SpawnPlacements.m_21754_(ModEntities.OKKOTSU_YUTA_SHINJUKU.get(), SpawnPlacements.Type.ON_GROUND, Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, (entityType, world, reason, pos, random) -> {
                return SpawnLevel4Procedure.execute(world);
            });
            SpawnPlacements.m_21754_(ModEntities.ZENIN_MAKI_DAIGAN.get(), SpawnPlacements.Type.ON_GROUND, Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, (entityType, world, reason, pos, random) -> {
                return SpawnLevel4Procedure.execute(world);
            });
            // SUKUNA_PERFECT_FIFTH_NERF returns to the level-5 gate after the three level-4
            // entries; the order of this list has no effect, since each rule is keyed by its own
            // entity type.
            SpawnPlacements.m_21754_(ModEntities.SUKUNA_PERFECT_FIFTH_NERF.get(), SpawnPlacements.Type.ON_GROUND, Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, (entityType, world, reason, pos, random) -> {
                return SpawnLevel5Procedure.execute(world);
            });
            SpawnPlacements.m_21754_(ModEntities.SUKUNA_PERFECT_HEIAN.get(), SpawnPlacements.Type.ON_GROUND, Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, (entityType, world, reason, pos, random) -> {
                return SpawnLevel5Procedure.execute(world);
            });
            SpawnPlacements.m_21754_(ModEntities.GOJO_SATORU_DOKUSON.get(), SpawnPlacements.Type.ON_GROUND, Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, (entityType, world, reason, pos, random) -> {
                return SpawnLevel5Procedure.execute(world);
            });
            SpawnPlacements.m_21754_(ModEntities.URO_TAKAKO_KING.get(), SpawnPlacements.Type.ON_GROUND, Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, (entityType, world, reason, pos, random) -> {
                return SpawnLevel5Procedure.execute(world);
            });
            SpawnPlacements.m_21754_(ModEntities.IMMORTAL_THUNDER_KASHIMO.get(), SpawnPlacements.Type.ON_GROUND, Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, (entityType, world, reason, pos, random) -> {
                return SpawnLevel5Procedure.execute(world);
            });
            SpawnPlacements.m_21754_(ModEntities.FUYU_URAUME.get(), SpawnPlacements.Type.ON_GROUND, Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, (entityType, world, reason, pos, random) -> {
                return SpawnLevel5Procedure.execute(world);
            });
            SpawnPlacements.m_21754_(ModEntities.CURSED_SPEECH_INUMAKI.get(), SpawnPlacements.Type.ON_GROUND, Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, (entityType, world, reason, pos, random) -> {
                return SpawnLevel5Procedure.execute(world);
            });
            // HEAVENLY_TSUKUMO is the last rule. Types that get attributes above but have no entry
            // in this block, such as CHOSO_SHINJUKU, SUKUNA_GOJO or BARRY_ALLEN, receive no
            // placement rule from this method.
            SpawnPlacements.m_21754_(ModEntities.HEAVENLY_TSUKUMO.get(), SpawnPlacements.Type.ON_GROUND, Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, (entityType, world, reason, pos, random) -> {
                return SpawnLevel5Procedure.execute(world);
            });
        });
    }
}
