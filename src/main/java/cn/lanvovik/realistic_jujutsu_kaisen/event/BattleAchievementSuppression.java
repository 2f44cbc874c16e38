/*
 * Tests whether an entity is an instance of one of eight specific boss entity classes, so callers
 * can check membership with a single static call.
 */
package cn.lanvovik.realistic_jujutsu_kaisen.event;

import cn.lanvovik.realistic_jujutsu_kaisen.entity.GojoSatoruMovieZeroEntity;
import cn.lanvovik.realistic_jujutsu_kaisen.entity.GojoSatoruUnsealedEntity;
import cn.lanvovik.realistic_jujutsu_kaisen.entity.ItadoriYujiEndingEntity;
import cn.lanvovik.realistic_jujutsu_kaisen.entity.OkkotsuYutaShinjukuEntity;
import cn.lanvovik.realistic_jujutsu_kaisen.entity.SukunaFushiguroCullingGameEntity;
import cn.lanvovik.realistic_jujutsu_kaisen.entity.SukunaJuvenileEntity;
import cn.lanvovik.realistic_jujutsu_kaisen.entity.SukunaPerfectFifthNerfEntity;
import cn.lanvovik.realistic_jujutsu_kaisen.entity.ZeninMakiDaiganEntity;

import net.minecraft.world.entity.Entity;

/**
 * 判定实体是否属于本模组的差异化新 Boss 实体类。
 */
public final class BattleAchievementSuppression {

    private BattleAchievementSuppression() {
    }

    /** 是否为差异化新 Boss。 */
    public static boolean isDifferentiatedNewBoss(Entity entity) {
        // True for instances of the listed classes or their subclasses. A null argument yields
        // false, since instanceof on null is false.
        return entity instanceof SukunaJuvenileEntity
            || entity instanceof SukunaFushiguroCullingGameEntity
            || entity instanceof ItadoriYujiEndingEntity
            || entity instanceof GojoSatoruMovieZeroEntity
            || entity instanceof GojoSatoruUnsealedEntity
            || entity instanceof OkkotsuYutaShinjukuEntity
            || entity instanceof ZeninMakiDaiganEntity
            || entity instanceof SukunaPerfectFifthNerfEntity;
    }
}
