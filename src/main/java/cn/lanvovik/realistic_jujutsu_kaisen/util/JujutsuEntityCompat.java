/*
 * Classifies living entities from the jujutsucraft and jujutsucrafts packs and from this mod by
 * instanceof checks, grouping each character's variants into one family test. Some family tests
 * exclude this mod's variant types, and those variants are matched instead by isHypotheticalSeries
 * or isExtendedAggroBoss. Three methods compare two entities: one checks a shared entity type tag,
 * one checks mutual targeting or last attacker, and one checks a common owner stored in persistent
 * data.
 */
package cn.lanvovik.realistic_jujutsu_kaisen.util;

import cn.lanvovik.realistic_jujutsu_kaisen.entity.CarbonHanamiEntity;
import cn.lanvovik.realistic_jujutsu_kaisen.entity.ChicxulubDagonEntity;
import cn.lanvovik.realistic_jujutsu_kaisen.entity.ChosoShinjukuEntity;
import cn.lanvovik.realistic_jujutsu_kaisen.entity.DarkJogoEntity;
import cn.lanvovik.realistic_jujutsu_kaisen.entity.HaifuEntity;
import cn.lanvovik.realistic_jujutsu_kaisen.entity.PlagueGodEntity;
import cn.lanvovik.realistic_jujutsu_kaisen.entity.StrongestOutputRyuEntity;
import cn.lanvovik.realistic_jujutsu_kaisen.entity.SukunaGojoEntity;
import cn.lanvovik.realistic_jujutsu_kaisen.entity.SukunaYutaUnstableEntity;
import cn.lanvovik.realistic_jujutsu_kaisen.entity.TenShadowsTojiEntity;
import cn.lanvovik.realistic_jujutsu_kaisen.entity.WindWitchNishimiyaEntity;
import cn.lanvovik.realistic_jujutsu_kaisen.entity.YujiDaburaEntity;

import net.mcreator.jujutsucraft.entity.DagonEntity;
import net.mcreator.jujutsucraft.entity.EightHandledSwordDivergentSilaDivineGeneralMahoragaEntity;
import net.mcreator.jujutsucraft.entity.FushiguroMegumiEntity;
import net.mcreator.jujutsucraft.entity.FushiguroMegumiShibuyaEntity;
import net.mcreator.jujutsucraft.entity.FushiguroTojiBugEntity;
import net.mcreator.jujutsucraft.entity.FushiguroTojiEntity;
import net.mcreator.jujutsucraft.entity.GetoSuguruEntity;
import net.mcreator.jujutsucraft.entity.GojoSatoruEntity;
import net.mcreator.jujutsucraft.entity.GojoSatoruSchoolDaysEntity;
import net.mcreator.jujutsucraft.entity.HanamiEntity;
import net.mcreator.jujutsucraft.entity.ItadoriYujiEntity;
import net.mcreator.jujutsucraft.entity.ItadoriYujiShibuyaEntity;
import net.mcreator.jujutsucraft.entity.ItadoriYujiShinjukuEntity;
import net.mcreator.jujutsucraft.entity.JogoEntity;
import net.mcreator.jujutsucraft.entity.MahitoEntity;
import net.mcreator.jujutsucraft.entity.NobaraKugisakiEntity;
import net.mcreator.jujutsucraft.entity.SukunaEntity;
import net.mcreator.jujutsucraft.entity.SukunaFushiguroEntity;
import net.mcreator.jujutsucraft.entity.SukunaPerfectEntity;
import net.mcreator.jujutsucraft.entity.TakabaFumihikoEntity;
import net.mcreator.jujutsucraft.entity.TodoAoiEntity;
import net.mcreator.jujutsucraft.entity.UraumeEntity;
import net.mcreator.jujutsucraft.entity.YorozuEntity;
import net.mcreator.jujutsucraft.entity.ZeninMakiCullingGameEntity;
import net.mcreator.jujutsucraft.entity.ZeninNaoyaCursedSpiritEntity;
import net.mcreator.jujutsucrafts.entity.DaburaKarabaChieftainEntity;
import net.mcreator.jujutsucrafts.entity.DaburaKarabaEntity;
import net.mcreator.jujutsucrafts.entity.DeadSukunaEntity;
import net.mcreator.jujutsucrafts.entity.ItadoriYujiModuloEntity;
import net.mcreator.jujutsucrafts.entity.KimonoSukunaEntity;
import net.mcreator.jujutsucrafts.entity.MahitoModuloEntity;
import net.mcreator.jujutsucrafts.entity.NobaraKugisakiShinjukuEntity;
import net.mcreator.jujutsucrafts.entity.UraumeHeianEntity;
import net.mcreator.jujutsucrafts.entity.YorozuTsumakiEntity;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;

public final class JujutsuEntityCompat {

    private JujutsuEntityCompat() {
    }

    /**
     * Tag key on the entity type registry with the id forge:group_1.
     */
    private static final TagKey<EntityType<?>> CURSE_FACTION_TAG = TagKey.m_203882_(
            Registries.f_256939_, new ResourceLocation("forge:group_1"));

    /**
     * Both entity types must carry the tag; if either lacks it the result is false.
     */
    public static boolean isSameCurseFaction(LivingEntity a, LivingEntity b) {
        return a.m_6095_().m_204039_(CURSE_FACTION_TAG) && b.m_6095_().m_204039_(CURSE_FACTION_TAG);
    }

    /**
     * Symmetric in a and b, and compared by reference. The result is true when either is a Mob
     * whose m_5448_ is the other, or when either one's m_21188_ is the other.
     */
    public static boolean isHostile(LivingEntity a, LivingEntity b) {
        if (a instanceof Mob m && m.m_5448_() == b) return true;
        if (b instanceof Mob m && m.m_5448_() == a) return true;
        return a.m_21188_() == b || b.m_21188_() == a;
    }

    /**
     * Accepts both the jujutsucraft type and the jujutsucrafts variant.
     */
    public static boolean isYorozu(LivingEntity entity) {
        return entity instanceof YorozuEntity || entity instanceof YorozuTsumakiEntity;
    }

    public static boolean isItadori(LivingEntity entity) {
        return entity instanceof ItadoriYujiEntity
                || entity instanceof ItadoriYujiShibuyaEntity
                || entity instanceof ItadoriYujiShinjukuEntity
                || entity instanceof ItadoriYujiModuloEntity;
    }

    /**
     * Only the Modulo variant counts here, though isItadori also accepts it.
     */
    public static boolean isSpecialGradeItadori(LivingEntity entity) {
        return entity instanceof ItadoriYujiModuloEntity;
    }

    /**
     * Matches only the imported jujutsucrafts DaburaKarabaEntity; TakabaFumihikoEntity is handled
     * by isBaseTakaba.
     */
    public static boolean isTakaba(LivingEntity entity) {
        return entity instanceof DaburaKarabaEntity;
    }

    public static boolean isBaseTakaba(LivingEntity entity) {
        return entity instanceof TakabaFumihikoEntity;
    }

    public static boolean isTakabaLeader(LivingEntity entity) {
        return entity instanceof DaburaKarabaChieftainEntity;
    }

    public static boolean isDabura(LivingEntity entity) {
        // Two classes share the name DaburaKarabaEntity, so the jujutsucraft one is written fully
        // qualified next to the imported jujutsucrafts one.
        return entity instanceof DaburaKarabaEntity
                || entity instanceof DaburaKarabaChieftainEntity
                || entity instanceof net.mcreator.jujutsucraft.entity.DaburaKarabaEntity;
    }

    public static boolean isMahoraga(LivingEntity entity) {
        return entity instanceof EightHandledSwordDivergentSilaDivineGeneralMahoragaEntity;
    }

    public static boolean isSukunaFushiguro(LivingEntity entity) {
        // TenShadowsTojiEntity is excluded so that variant does not count as this character.
        return entity instanceof SukunaFushiguroEntity
                && !(entity instanceof TenShadowsTojiEntity);
    }

    public static boolean isMahitoJJSK(LivingEntity entity) {
        // Matches MahitoModuloEntity, which isMahito also accepts.
        return entity instanceof MahitoModuloEntity;
    }

    public static boolean isItadoriShinjuku(LivingEntity entity) {
        return entity instanceof ItadoriYujiShinjukuEntity;
    }

    public static boolean isChosoShinjuku(LivingEntity entity) {
        return entity instanceof ChosoShinjukuEntity;
    }

    public static boolean isFushiguro(LivingEntity entity) {
        return entity instanceof FushiguroMegumiEntity
                || entity instanceof FushiguroMegumiShibuyaEntity;
    }

    public static boolean isKugisaki(LivingEntity entity) {
        return entity instanceof NobaraKugisakiEntity
                || entity instanceof NobaraKugisakiShinjukuEntity;
    }

    public static boolean isMahito(LivingEntity entity) {
        return entity instanceof MahitoEntity
                || entity instanceof MahitoModuloEntity;
    }

    public static boolean isDagon(LivingEntity entity) {
        // ChicxulubDagonEntity is excluded here and listed in isHypotheticalSeries instead;
        // isHanami and isJogo do the same with CarbonHanamiEntity and DarkJogoEntity.
        return entity instanceof DagonEntity
                && !(entity instanceof ChicxulubDagonEntity);
    }

    public static boolean isHanami(LivingEntity entity) {
        return entity instanceof HanamiEntity
                && !(entity instanceof CarbonHanamiEntity);
    }

    public static boolean isJogo(LivingEntity entity) {
        return entity instanceof JogoEntity
                && !(entity instanceof DarkJogoEntity);
    }

    public static boolean isDisasterCurse(LivingEntity entity) {
        // Example: a MahitoModuloEntity passes through isMahito, while a DarkJogoEntity fails the
        // isJogo branch.
        return isMahito(entity) || isDagon(entity) || isHanami(entity) || isJogo(entity);
    }

    public static boolean isCursedSpiritManipulationFriendly(LivingEntity boss, LivingEntity target) {
        // The boss's OWNER_UUID string decides everything; if it is empty, the boss counts as
        // friendly to no one.
        String ownerUuid = boss.getPersistentData().m_128461_("OWNER_UUID");
        if (ownerUuid.isEmpty()) return false;
        // The target is friendly if it is the owner, compared as UUID text, or if it carries the
        // same OWNER_UUID. A target without that key can't match the second test, because the boss
        // value is non-empty.
        if (target.m_20148_().toString().equals(ownerUuid)) return true;
        return ownerUuid.equals(target.getPersistentData().m_128461_("OWNER_UUID"));
    }

    public static boolean isTodoAoi(LivingEntity entity) {
        return entity instanceof TodoAoiEntity;
    }

    public static boolean isCurseNaoya(LivingEntity entity) {
        return entity instanceof ZeninNaoyaCursedSpiritEntity;
    }

    public static boolean isMakiCullingGame(LivingEntity entity) {
        return entity instanceof ZeninMakiCullingGameEntity;
    }

    public static boolean isItadoriShibuyaOrShinjuku(LivingEntity entity) {
        return entity instanceof ItadoriYujiShibuyaEntity
                || entity instanceof ItadoriYujiShinjukuEntity;
    }

    public static boolean isSpecialGradeGojo(LivingEntity entity) {
        // Matches only GojoSatoruEntity; the school-days type is checked separately by
        // isStudentGojo.
        return entity instanceof GojoSatoruEntity;
    }

    public static boolean isStudentGojo(LivingEntity entity) {
        return entity instanceof GojoSatoruSchoolDaysEntity;
    }

    public static boolean isStudentGeto(LivingEntity entity) {
        return entity instanceof GetoSuguruEntity;
    }

    public static boolean isSukuna(LivingEntity entity) {
        // Union of five Sukuna types, minus two of this mod's variants, which isHypotheticalSeries
        // covers.
        return (entity instanceof SukunaEntity
                || entity instanceof SukunaFushiguroEntity
                || entity instanceof SukunaPerfectEntity
                || entity instanceof DeadSukunaEntity
                || entity instanceof KimonoSukunaEntity)
                && !(entity instanceof TenShadowsTojiEntity)
                && !(entity instanceof SukunaGojoEntity);
    }

    public static boolean isUraume(LivingEntity entity) {
        return entity instanceof UraumeEntity
                || entity instanceof UraumeHeianEntity;
    }

    public static boolean isToji(LivingEntity entity) {
        return entity instanceof FushiguroTojiEntity
                || entity instanceof FushiguroTojiBugEntity;
    }

    public static boolean isExtendedAggroBoss(LivingEntity entity) {
        // All three types here are also listed in isHypotheticalSeries.
        return entity instanceof SukunaGojoEntity
                || entity instanceof SukunaYutaUnstableEntity
                || entity instanceof YujiDaburaEntity;
    }

    public static boolean isHypotheticalSeries(LivingEntity entity) {
        // Eleven types, all imported from this mod's own entity package.
        return entity instanceof DarkJogoEntity
                || entity instanceof CarbonHanamiEntity
                || entity instanceof ChicxulubDagonEntity
                || entity instanceof PlagueGodEntity
                || entity instanceof WindWitchNishimiyaEntity
                || entity instanceof TenShadowsTojiEntity
                || entity instanceof SukunaGojoEntity
                || entity instanceof SukunaYutaUnstableEntity
                || entity instanceof YujiDaburaEntity
                || entity instanceof StrongestOutputRyuEntity
                || entity instanceof HaifuEntity;
    }
}
