// Stand-in for Minecraft 1.20.1's net.minecraft.network.syncher.SynchedEntityData: an entity's defined data slots and their values.
package net.minecraft.network.syncher;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.world.entity.Entity;

public class SynchedEntityData {
    private static final Map<Class<?>, Integer> ENTITY_ID_POOL = new HashMap<>();

    private final Entity entity;
    private final Map<Integer, Object> items = new HashMap<>();
    private boolean isDirty;

    public SynchedEntityData(Entity entity) { this.entity = entity; }

    /** defineId: the next free slot id of the class (after its superclasses' slots). */
    public static synchronized <T> EntityDataAccessor<T> m_135353_(Class<? extends Entity> clazz, EntityDataSerializer<T> serializer) {
        int id;
        if (ENTITY_ID_POOL.containsKey(clazz)) id = ENTITY_ID_POOL.get(clazz) + 1;
        else {
            int parent = 0;
            Class<?> c = clazz;
            while (c != Entity.class && c != null) {
                c = c.getSuperclass();
                if (ENTITY_ID_POOL.containsKey(c)) { parent = ENTITY_ID_POOL.get(c) + 1; break; }
            }
            id = parent;
        }
        if (id > 254) throw new IllegalArgumentException("Data value id is too big with " + id + "! (Max is 254)");
        ENTITY_ID_POOL.put(clazz, id);
        return serializer.m_135021_(id);
    }

    /** define */
    public <T> void m_135372_(EntityDataAccessor<T> key, T value) {
        int id = key.m_135015_();
        if (items.containsKey(id)) throw new IllegalArgumentException("Duplicate id value for " + id + "!");
        items.put(id, value);
    }


    /** get */
    @SuppressWarnings("unchecked")
    public <T> T m_135370_(EntityDataAccessor<T> key) {
        if (!items.containsKey(key.m_135015_())) throw new IllegalArgumentException("Could not find data value for id " + key.m_135015_());
        return (T) items.get(key.m_135015_());
    }

    public <T> T get(EntityDataAccessor<T> key) { return m_135370_(key); }

    /** set */
    public <T> void m_135381_(EntityDataAccessor<T> key, T value) {
        // A changed value only marks the data dirty; the game's set also calls the entity's
        // onSyncedDataUpdated, which this stub never does.
        Object old = m_135370_(key);
        if (!java.util.Objects.equals(old, value)) {
            items.put(key.m_135015_(), value);
            isDirty = true;
        }
    }

    public <T> void set(EntityDataAccessor<T> key, T value) { m_135381_(key, value); }

}
