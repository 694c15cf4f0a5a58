// Stand-in support for the Kingdee Cosmic platform data layer: a reference to a base-data object kept as its entity and id.
package kd.bos.stub.data;

import java.util.Objects;

public final class Ref {
    private final String entity;
    private final Object id;

    public Ref(String entity, Object id) {
        this.entity = entity;
        this.id = id;
    }

    public String getEntity() {
        return entity;
    }

    public Object getId() {
        return id;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Ref && Objects.equals(entity, ((Ref) o).entity) && Conv.same(id, ((Ref) o).id);
    }

    @Override
    public int hashCode() {
        return Long.hashCode(Conv.toLong(id));
    }

    @Override
    public String toString() {
        return entity + "#" + id;
    }
}
