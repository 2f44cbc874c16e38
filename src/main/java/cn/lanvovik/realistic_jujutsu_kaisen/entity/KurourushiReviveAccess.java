/*
 * Exposes the synced boolean data key that marks an entity as reviving.
 */
package cn.lanvovik.realistic_jujutsu_kaisen.entity;

import net.minecraft.network.syncher.EntityDataAccessor;

public interface KurourushiReviveAccess {

    EntityDataAccessor<Boolean> rjjk$reviving();
}
