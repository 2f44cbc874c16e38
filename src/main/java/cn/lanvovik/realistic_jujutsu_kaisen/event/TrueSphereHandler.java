/*
 * Adds a flat 50 to server-side hurt events whose direct source is a TrueSphereEntity.
 */
package cn.lanvovik.realistic_jujutsu_kaisen.event;

import net.mcreator.jujutsucraft.entity.TrueSphereEntity;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "realistic_jujutsu_kaisen")
public class TrueSphereHandler {

    @SubscribeEvent
    public static void onLivingHurt(LivingHurtEvent event) {
        if (event.getEntity().m_9236_().f_46443_) return;

        // The direct entity is whatever struck, not its owner, so only hits by the sphere itself
        // get the bonus.
        Entity directEntity = event.getSource().m_7640_();

        // TrueSphereEntity 直接造成的伤害额外 +50
        if (directEntity instanceof TrueSphereEntity) {
            event.setAmount(event.getAmount() + 50.0f);
        }
    }
}
