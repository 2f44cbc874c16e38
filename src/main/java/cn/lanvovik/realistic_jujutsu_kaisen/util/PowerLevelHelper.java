/*
 * Gives an entity a numeric power level. For players it is PlayerCursePower from the jujutsucraft
 * player variables capability; for other entities it comes from a fixed table of characters or
 * from half of m_21233_.
 */
package cn.lanvovik.realistic_jujutsu_kaisen.util;

import net.mcreator.jujutsucraft.entity.GojoSatoruEntity;
import net.mcreator.jujutsucraft.entity.ItadoriYujiEntity;
import net.mcreator.jujutsucraft.entity.ItadoriYujiShibuyaEntity;
import net.mcreator.jujutsucraft.entity.SukunaEntity;
import net.mcreator.jujutsucraft.entity.SukunaFushiguroEntity;
import net.mcreator.jujutsucraft.entity.SukunaPerfectEntity;
import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

public class PowerLevelHelper {

    public static double getPowerLevel(LivingEntity entity) {
        if (entity instanceof Player player) {
            return getPlayerPowerLevel(player);
        }
        return getEntityPowerLevel(entity);
    }

    private static double getPlayerPowerLevel(Player player) {
        JujutsucraftModVariables.PlayerVariables vars =
                player.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).orElse(null);
        if (vars != null) {
            return vars.PlayerCursePower;
        }
        return 0;
    }

    /**
     * Checks run in order and the first match wins. Example: an entity outside the table with
     * m_21233_ of 300 gets 150.0.
     */
    private static double getEntityPowerLevel(LivingEntity entity) {
        if (entity instanceof SukunaEntity) return 39.0;
        if (entity instanceof SukunaFushiguroEntity) return 45.0;
        if (entity instanceof SukunaPerfectEntity) return 49.0;
        if (entity instanceof GojoSatoruEntity) return 44.0;
        if (entity instanceof ItadoriYujiEntity) return 3.0;
        if (entity instanceof ItadoriYujiShibuyaEntity) return 16.0;
        return entity.m_21233_() * 0.5;
    }
}
