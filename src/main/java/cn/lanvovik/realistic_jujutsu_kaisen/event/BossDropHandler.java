package cn.lanvovik.realistic_jujutsu_kaisen.event;

import cn.lanvovik.realistic_jujutsu_kaisen.entity.CarbonHanamiEntity;
import cn.lanvovik.realistic_jujutsu_kaisen.entity.ChicxulubDagonEntity;
import cn.lanvovik.realistic_jujutsu_kaisen.entity.CursedSpeechInumakiEntity;
import cn.lanvovik.realistic_jujutsu_kaisen.entity.DarkJogoEntity;
import cn.lanvovik.realistic_jujutsu_kaisen.entity.FuyuUraumeEntity;
import cn.lanvovik.realistic_jujutsu_kaisen.entity.HeavenlyTsukumoEntity;
import cn.lanvovik.realistic_jujutsu_kaisen.entity.ImmortalThunderKashimoEntity;
import cn.lanvovik.realistic_jujutsu_kaisen.entity.PlagueGodEntity;
import cn.lanvovik.realistic_jujutsu_kaisen.entity.StrongestOutputRyuEntity;
import cn.lanvovik.realistic_jujutsu_kaisen.entity.SukunaGojoEntity;
import cn.lanvovik.realistic_jujutsu_kaisen.entity.SukunaYutaUnstableEntity;
import cn.lanvovik.realistic_jujutsu_kaisen.entity.TenShadowsTojiEntity;
import cn.lanvovik.realistic_jujutsu_kaisen.entity.UroTakakoKingEntity;
import cn.lanvovik.realistic_jujutsu_kaisen.entity.WindWitchNishimiyaEntity;
import cn.lanvovik.realistic_jujutsu_kaisen.entity.YujiDaburaEntity;
import cn.lanvovik.realistic_jujutsu_kaisen.init.ModBlocks;
import cn.lanvovik.realistic_jujutsu_kaisen.item.ModItems;

import net.mcreator.jujutsucraft.entity.GojoSatoruEntity;
import net.mcreator.jujutsucraft.entity.KenjakuEntity;
import net.mcreator.jujutsucraft.entity.SukunaEntity;
import net.mcreator.jujutsucraft.entity.SukunaFushiguroEntity;
import net.mcreator.jujutsucraft.entity.SukunaPerfectEntity;
import net.mcreator.jujutsucrafts.entity.DaburaKarabaChieftainEntity;
import net.mcreator.jujutsucrafts.entity.DaburaKarabaEntity;
import net.mcreator.jujutsucrafts.entity.ItadoriYujiModuloEntity;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.event.entity.living.LivingDropsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Boss / summon boss drops:
 * - Sukuna Perfect -> Sukuna finger + Sukuna's skill book
 * - Sukuna / Sukuna Fushiguro -> Sukuna's skill book
 * - Gojo -> Blue Eye
 * - Sukuna/Gojo fusion -> Bipolar Sukuna Stone
 * - Sukuna/Yuta unstable -> Okkotsu Bipolar Stone
 * - dark jogo -> Fire Lava Stone + Blazing Rock block
 * - carbon hanami -> Tree Spirit Stone + Eternal Seed block
 * - chicxulub dagon -> Water Abyss Stone + Abyssal Pearl block
 * - plague god -> Voodoo Stone
 * - wind witch nishimiya -> Wind Ride Stone
 * - ten shadows toji -> Shadow Stone
 * - uro takako king -> Uro Kong Stone
 * - dabura karaba / chieftain -> Third Eye
 * - yuji dabura -> Bipolar Yuji Dabura Stone
 * - fuyu uraume -> Cold Stone
 * - cursed speech inumaki -> Delusion Stone
 * - immortal thunder kashimo -> Thunder Storm Stone
 * - strongest output ryu -> Cursed Cannon Stone
 * - heavenly tsukumo -> Star Wrath Stone
 * - itadori yuji modulo -> Yuji Finger
 * - kenjaku -> Seed of Life + Cursed Energy Crystal
 */
@Mod.EventBusSubscriber(modid = "realistic_jujutsu_kaisen")
public class BossDropHandler {

    @SubscribeEvent
    public static void onLivingDrops(LivingDropsEvent event) {
        LivingEntity entity = event.getEntity();
        // Drops are only added on the server, where the drop list is actually used.
        if (entity.m_9236_().f_46443_) return;

        // Sukuna Perfect drops Sukuna finger + Sukuna's book
        if (entity.getClass() == SukunaPerfectEntity.class) {
            spawnDrop(event, new ItemStack(ModItems.SUKUNA_FINGER_DROP.get()));
            spawnDrop(event, new ItemStack(ModItems.SUKUNA_SKILL_BOOK.get()));
            // Early returns keep each boss from matching more than one branch and getting a second
            // set of drops.
            return;
        }

        // Sukuna / Sukuna Fushiguro drop Sukuna's book
        if (entity.getClass() == SukunaEntity.class
                || entity.getClass() == SukunaFushiguroEntity.class) {
            spawnDrop(event, new ItemStack(ModItems.SUKUNA_SKILL_BOOK.get()));
            return;
        }

        // Branches that give a single item set this field and share the spawn call at the end;
        // branches with two items or a block spawn directly and return.
        ItemStack drop = null;

        // Gojo drops Blue Eye
        if (entity.getClass() == GojoSatoruEntity.class) {
            drop = new ItemStack(ModItems.BLUE_EYE.get());
        }
        // Sukuna/Gojo drops Bipolar Stone
        else if (entity instanceof SukunaGojoEntity) {
            drop = new ItemStack(ModItems.BIPOLAR_SUKUNA_STONE.get());
        }
        // Unstable Sukuna/Yuta drops Okkotsu bipolar stone
        else if (entity instanceof SukunaYutaUnstableEntity) {
            drop = new ItemStack(ModItems.OKKOTSU_BIPOLAR_STONE.get());
        }
        // Dark Jogo drops Fire Lava Stone + revival block near death location
        else if (entity instanceof DarkJogoEntity) {
            spawnDrop(event, new ItemStack(ModItems.FIRE_LAVA_STONE.get()));
            placeRevivalBlock(event, ModBlocks.BLAZING_ROCK.get());
            return;
        }
        // Carbon Hanami drops Tree Spirit Stone + revival block
        else if (entity instanceof CarbonHanamiEntity) {
            spawnDrop(event, new ItemStack(ModItems.TREE_SPIRIT_STONE.get()));
            placeRevivalBlock(event, ModBlocks.ETERNAL_SEED.get());
            return;
        }
        // Chicxulub Dagon drops Water Abyss Stone + revival block
        else if (entity instanceof ChicxulubDagonEntity) {
            spawnDrop(event, new ItemStack(ModItems.WATER_ABYSS_STONE.get()));
            placeRevivalBlock(event, ModBlocks.ABYSSAL_PEARL.get());
            return;
        }
        // Plague God drops Voodoo Stone
        else if (entity instanceof PlagueGodEntity) {
            drop = new ItemStack(ModItems.VOODOO_STONE.get());
        }
        else if (entity instanceof WindWitchNishimiyaEntity) {
            drop = new ItemStack(ModItems.WIND_RIDE_STONE.get());
        }
        // Ten Shadows Toji drops Shadow Stone
        else if (entity instanceof TenShadowsTojiEntity) {
            drop = new ItemStack(ModItems.SHADOW_STONE.get());
        }
        // Uro Takako King drops Uro Kong Stone
        else if (entity instanceof UroTakakoKingEntity) {
            drop = new ItemStack(ModItems.URO_KONG_STONE.get());
            // The skill unlock goes only to a server player who is the causing entity of the
            // killing blow; kills with no player source still drop the stone.
            if (event.getSource().m_7639_() instanceof net.minecraft.server.level.ServerPlayer killer) {
                SkillUnlockHandler.grantAll(killer, SkillUnlockHandler.NEVER_BOUND);
            }
        }
        // Dabura Karaba / Chieftain drop Third Eye
        else if (entity instanceof DaburaKarabaEntity || entity instanceof DaburaKarabaChieftainEntity) {
            drop = new ItemStack(ModItems.THIRD_EYE.get());
        }
        // Yuji Dabura drops Bipolar Yuji Dabura Stone
        else if (entity instanceof YujiDaburaEntity) {
            drop = new ItemStack(ModItems.BIPOLAR_YUJI_DABURA_STONE.get());
        }
        // Fuyu Uraume drops Cold Stone
        else if (entity instanceof FuyuUraumeEntity) {
            drop = new ItemStack(ModItems.COLD_STONE.get());
            if (event.getSource().m_7639_() instanceof net.minecraft.server.level.ServerPlayer killer) {
                SkillUnlockHandler.grantAll(killer, SkillUnlockHandler.EVERYONE_GOT_COLD);
            }
        }
        // Cursed Speech Inumaki drops Delusion Stone
        else if (entity instanceof CursedSpeechInumakiEntity) {
            drop = new ItemStack(ModItems.DELUSION_STONE.get());
            if (event.getSource().m_7639_() instanceof net.minecraft.server.level.ServerPlayer killer) {
                SkillUnlockHandler.grantAll(killer, SkillUnlockHandler.WORD_OF_POWER);
            }
        }
        // Immortal Thunder Kashimo drops Thunder Storm Stone
        else if (entity instanceof ImmortalThunderKashimoEntity) {
            drop = new ItemStack(ModItems.THUNDER_STORM_STONE.get());
            if (event.getSource().m_7639_() instanceof net.minecraft.server.level.ServerPlayer killer) {
                SkillUnlockHandler.grantAll(killer, SkillUnlockHandler.LONE_STRONG);
            }
        }
        // Strongest Output Ryu drops Cursed Cannon Stone
        else if (entity instanceof StrongestOutputRyuEntity) {
            drop = new ItemStack(ModItems.CURSED_CANNON_STONE.get());
        }
        // Heavenly Tsukumo drops Star Wrath Stone
        else if (entity instanceof HeavenlyTsukumoEntity) {
            drop = new ItemStack(ModItems.STAR_WRATH_STONE.get());
            if (event.getSource().m_7639_() instanceof net.minecraft.server.level.ServerPlayer killer) {
                SkillUnlockHandler.grantAll(killer, SkillUnlockHandler.ASSUMED_BLACK_HOLE);
            }
        }
        // Itadori Yuji Modulo drops Yuji Finger
        else if (entity instanceof ItadoriYujiModuloEntity) {
            drop = new ItemStack(ModItems.YUJI_FINGER.get());
        }
        // Kenjaku drops Seed of Life + Cursed Energy Crystal
        else if (entity instanceof KenjakuEntity) {
            spawnDrop(event, new ItemStack(ModItems.SEED_OF_LIFE.get()));
            spawnDrop(event, new ItemStack(ModItems.CURSED_ENERGY_CRYSTAL.get()));
            return;
        } else {
            return;
        }

        if (drop == null) return;
        spawnDrop(event, drop);
    }

    private static void spawnDrop(LivingDropsEvent event, ItemStack stack) {
        LivingEntity entity = event.getEntity();
        ItemEntity item = new ItemEntity(entity.m_9236_(),
                entity.m_20185_(), entity.m_20186_(), entity.m_20189_(), stack);
        // A 10 tick pickup delay keeps the item from being collected on the very tick it appears.
        item.m_32010_(10);
        // Items are added to the event's drop list instead of being spawned directly, so they
        // follow the normal drop handling for this event.
        event.getDrops().add(item);
    }

    /**
     * 在击败位置附近放置复活方块。
     * 优先级：脚下向下3格内可替换且下方非空气的位置 → 向上3格内第一个可替换位置 → 原地覆盖（fallback）
     */
    private static void placeRevivalBlock(LivingDropsEvent event, net.minecraft.world.level.block.Block block) {
        LivingEntity entity = event.getEntity();
        // A revival block is only placed in a server level; otherwise nothing is placed.
        if (!(entity.m_9236_() instanceof ServerLevel level)) return;

        BlockPos feetPos = entity.m_20183_();
        BlockPos target = null;
        // 先向下找第一个：当前可替换，且下一格不是空气（有地面可站立）
        for (int y = 0; y >= -3; y--) {
            BlockPos check = feetPos.m_7918_(0, y, 0);
            if (level.m_8055_(check).m_247087_()) {
                BlockPos below = check.m_7495_();
                if (!level.m_8055_(below).m_60795_()) {
                    target = check;
                    break;
                }
            }
        }
        // 备用：向上找可替换位置
        if (target == null) {
            // If no grounded spot exists below, the first replaceable spot from the feet up to
            // three blocks above is used, even without support beneath it.
            for (int y = 0; y <= 3; y++) {
                BlockPos check = feetPos.m_7918_(0, y, 0);
                if (level.m_8055_(check).m_247087_()) {
                    target = check;
                    break;
                }
            }
        }
        // As a last resort the block overwrites whatever is at the feet position, so a block is
        // always placed.
        if (target == null) target = feetPos; // 最后手段

        // Flag 3 triggers block updates and sends the change to clients.
        level.m_7731_(target, block.m_49966_(), 3);
    }
}
