// Stand-in for the Kingdee Cosmic platform class kd.bos.dataentity.metadata.clr.DataEntityType (written from this project's calls).
package kd.bos.dataentity.metadata.clr;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityType;

/** The data entity type of a plain Java class (used by the JSON serializer). */
public class DataEntityType implements IDataEntityType {
    private final Class<?> javaClass;
    private final DataEntityPropertyCollection properties = new DataEntityPropertyCollection();

    public DataEntityType(Class<?> javaClass) {
        this.javaClass = javaClass;
    }

    public Class<?> getJavaType() {
        return javaClass;
    }

    @Override
    public String getName() {
        return javaClass.getSimpleName();
    }

    @Override
    public LocaleString getDisplayName() {
        return new LocaleString(getName());
    }

    @Override
    public DataEntityPropertyCollection getProperties() {
        return properties;
    }

    @Override
    public IDataEntityType getParent() {
        return null;
    }

    @Override
    public Object createInstance() {
        try {
            return javaClass.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
