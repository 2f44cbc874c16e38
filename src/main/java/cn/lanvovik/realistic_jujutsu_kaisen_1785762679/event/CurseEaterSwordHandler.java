/*
 * Lets a CurseEaterSwordItem stack soak up damage dealt to the entity holding it. On each hurt
 * event the handler moves as much damage as fits under MAX_STORED into the stack's stored value
 * and cuts the event damage by that amount. It calls autoRelease once the store is full.
 */
package cn.lanvovik.realistic_jujutsu_kaisen_1785762679.event;

import cn.lanvovik.realistic_jujutsu_kaisen_1785762679.item.CurseEaterSwordItem;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * 食咒之剑被动能力：当持有者受伤时，吸收伤害转化为剑内储存值（至多 2500），减免对应伤害；
 * 达到满槽后自动向目标释放全部储存值。
 */
@Mod.EventBusSubscriber(modid = "realistic_jujutsu_kaisen_1785762679")
public class CurseEaterSwordHandler {

    @SubscribeEvent
    public static void onLivingHurt(LivingHurtEvent event) {
        if (event.isCanceled()) return;

        LivingEntity holder = event.getEntity();
        if (holder == null || holder.m_9236_().f_46443_) return;

        Level level = holder.m_9236_();

        ItemStack main = holder.m_21205_();
        if (!(main.m_41720_() instanceof CurseEaterSwordItem)) return;

        // While the stack is cooling, hits pass through unreduced.
        if (CurseEaterSwordItem.isCooling(main, level)) return;

        float amount = event.getAmount();
        if (amount <= 0f) return;

        float stored = CurseEaterSwordItem.getStored(main);

        // 已满 → 自动向目标释放
        if (stored >= CurseEaterSwordItem.MAX_STORED) {
            // A hit that arrives with the store already full is not reduced at all.
            CurseEaterSwordItem.autoRelease(holder);
            return;
        }

        // If MAX_STORED minus stored is 100 and the hit is 300, absorb is 100 and the holder still
        // takes 200.
        float absorb = Math.min(amount, CurseEaterSwordItem.MAX_STORED - stored);
        if (absorb <= 0f) return;

        CurseEaterSwordItem.setStored(main, stored + absorb);
        event.setAmount(amount - absorb);

        // The value is reread after setStored, so the hit that fills the store also triggers the
        // release.
        if (CurseEaterSwordItem.getStored(main) >= CurseEaterSwordItem.MAX_STORED) {
            CurseEaterSwordItem.autoRelease(holder);
        }
    }
}
