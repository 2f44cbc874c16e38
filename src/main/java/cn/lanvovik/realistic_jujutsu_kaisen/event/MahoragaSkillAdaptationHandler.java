/*
 * Records a hit on a Mahoraga helmet wearer when the attack comes from one of this mod's own
 * techniques. On a server-side hurt event, the damage source's direct entity is traced through its
 * projectile owner and OWNER_UUID links to a final living owner. If that owner is not the victim,
 * has 128, 129 or 130 as its active technique, and has a persisted "skill" value that rounds into
 * 12800 to 13099, that skill number goes to MahoragaAdaptationHandler.recordCustomSkill.
 */
package cn.lanvovik.realistic_jujutsu_kaisen.event;

import cn.lanvovik.realistic_jujutsu_kaisen.util.MahoragaAdaptationHandler;

import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.mcreator.jujutsucraft.procedures.GetEntityFromUUIDProcedure;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * 穿 Mahoraga 头盔者受到 Mod 自身技术 (编号 128 / 129 / 130) 的技能攻击时,
 * 调用 {@link MahoragaAdaptationHandler#recordCustomSkill} 记录该技能。
 */
@Mod.EventBusSubscriber(modid = "realistic_jujutsu_kaisen")
public final class MahoragaSkillAdaptationHandler {

    private static final double WUSHEN = 128.0;
    private static final double LINGWAN = 129.0;
    private static final double FLASH = 130.0;

    private MahoragaSkillAdaptationHandler() {}

    @SubscribeEvent
    public static void onLivingHurt(LivingHurtEvent event) {
        if (event.getEntity().m_9236_().f_46443_) return;
        LivingEntity victim = event.getEntity();
        if (!MahoragaAdaptationHandler.wearsMahoragaHelmet(victim)) return;
        Entity attacker = ultimateOwner(event.getSource().m_7640_());
        // A null or non-living final owner ends the check, as does a victim that hurt itself.
        if (!(attacker instanceof LivingEntity caster) || caster == victim) return;
        if (!usesCustomTechnique(caster)) return;
        // The skill is stored as a double and rounded, so for example 12850.0 becomes 12850.
        int skill = (int) Math.round(caster.getPersistentData().m_128459_("skill"));
        if (!isCustomSkill(skill)) return;
        MahoragaAdaptationHandler.recordCustomSkill(victim, skill);
    }

    /**
     * 判断攻击者当前生效的技术是否为 Mod 自身技术。
     * <p>
     * {@code SecondTechnique} 为真时取副技术 {@code PlayerCurseTechnique2}, 否则取主技术 {@code PlayerCurseTechnique}。
     */
    private static boolean usesCustomTechnique(LivingEntity caster) {
        // A one-element array lets the lambda write the result. It stays 0 when the capability is
        // absent, and 0 matches none of the three ids.
        final double[] active = {0D};
        caster.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(v -> {
            active[0] = v.SecondTechnique ? v.PlayerCurseTechnique2 : v.PlayerCurseTechnique;
        });
        return active[0] == WUSHEN || active[0] == LINGWAN || active[0] == FLASH;
    }

    private static boolean isCustomSkill(int skill) {
        // The lower bound is inclusive and the upper one exclusive, so 12800 and 13099 pass while
        // 13100 fails.
        return skill >= 12800 && skill < 13100;
    }

    /** 沿投射物所有者与 OWNER_UUID 链 (最多 4 层) 追溯真正的攻击者。 */
    private static Entity ultimateOwner(Entity direct) {
        if (direct == null) return null;
        Entity current = direct;
        // A projectile is replaced by its owner only when that owner is living.
        if (current instanceof Projectile proj && proj.m_19749_() instanceof LivingEntity) {
            current = proj.m_19749_();
        }
        // At most four OWNER_UUID hops are followed. The walk stops when the key yields no text,
        // when the lookup gives no living entity, or when an entity names itself, and it returns
        // the last entity reached.
        for (int i = 0; i < 4; i++) {
            CompoundTag pd = current.getPersistentData();
            String ownerUuid = pd.m_128461_("OWNER_UUID");
            if (ownerUuid.isEmpty()) break;
            Entity owner = GetEntityFromUUIDProcedure.execute(current.m_9236_(), ownerUuid);
            if (!(owner instanceof LivingEntity) || owner == current) break;
            current = owner;
        }
        return current;
    }
}
