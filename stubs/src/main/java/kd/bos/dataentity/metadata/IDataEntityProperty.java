// Stand-in for the Kingdee Cosmic platform interface kd.bos.dataentity.metadata.IDataEntityProperty (written from this project's calls).
package kd.bos.dataentity.metadata;

import kd.bos.dataentity.entity.LocaleString;

public interface IDataEntityProperty {
    String getName();

    LocaleString getDisplayName();

    Class<?> getPropertyType();

    IDataEntityType getParent();

    String getAlias();

    Object getValue(Object dataEntity);

    void setValue(Object dataEntity, Object value);
}
