// Stand-in for net.minecraft.network.syncher.SynchedEntityData (Minecraft 1.21.1): an entity's
// synced values. The client sees the same entity objects here, so the values are simply kept and
// a change tells the owner (onSyncedDataUpdated), as the client would hear it; a client copy of an
// entity takes the server entity's values with assignValues.
package net.minecraft.network.syncher;

import java.util.HashMap;
import java.util.Map;

public class SynchedEntityData {
    private static final Map<Class<?>, Integer> NEXT_ID = new HashMap<>();

    private final SyncedDataHolder owner;
    private final Map<Integer, Object> values;
    private final Map<Integer, EntityDataAccessor<?>> keys;

    private SynchedEntityData(SyncedDataHolder owner, Map<Integer, Object> values, Map<Integer, EntityDataAccessor<?>> keys) {
        this.owner = owner;
        this.values = values;
        this.keys = keys;
    }

    /** Ids continue the ones of the superclasses, so keys never clash within an entity. */
    public static synchronized <T> EntityDataAccessor<T> defineId(Class<? extends SyncedDataHolder> type,
            EntityDataSerializer<T> serializer) {
        // No id cap here; Minecraft throws once an id passes 254.
        int id = 0;
        for (Class<?> c = type; c != null; c = c.getSuperclass()) {
            Integer used = NEXT_ID.get(c);
            if (used != null) {
                id = used;
                break;
            }
        }
        NEXT_ID.put(type, id + 1);
        return new EntityDataAccessor<>(id, serializer);
    }

    @SuppressWarnings("unchecked")
    public <T> T get(EntityDataAccessor<T> key) {
        if (!values.containsKey(key.id())) {
            throw new IllegalArgumentException("Unknown synched data key " + key.id() + " for " + owner);
        }
        return (T) values.get(key.id());
    }

    public <T> void set(EntityDataAccessor<T> key, T value) {
        Object old = get(key);
        if (!java.util.Objects.equals(old, value)) {
            values.put(key.id(), key.serializer().copy(value));
            owner.onSyncedDataUpdated(key);
        }
    }

    /** Takes every value of another entity's data that differs from ours, telling our owner of each. */
    public void assignValues(SynchedEntityData from) {
        from.values.forEach((id, value) -> {
            if (values.containsKey(id) && !java.util.Objects.equals(values.get(id), value)) {
                values.put(id, value);
                owner.onSyncedDataUpdated(keys.get(id));
            }
        });
    }

    public static class Builder {
        private final SyncedDataHolder owner;
        private final Map<Integer, Object> values = new HashMap<>();
        private final Map<Integer, EntityDataAccessor<?>> keys = new HashMap<>();

        public Builder(SyncedDataHolder owner) {
            this.owner = owner;
        }

        public <T> Builder define(EntityDataAccessor<T> key, T value) {
            if (values.containsKey(key.id())) {
                throw new IllegalArgumentException("Duplicate synched data id " + key.id());
            }
            values.put(key.id(), value);
            keys.put(key.id(), key);
            return this;
        }

        public SynchedEntityData build() {
            // An undefined key fails only on get here; Minecraft's build throws for any id left
            // undefined.
            return new SynchedEntityData(owner, values, keys);
        }
    }
}
