// Stand-in for the Kingdee Cosmic platform interface kd.bos.dataentity.metadata.IDataEntityType (written from this project's calls).
package kd.bos.dataentity.metadata;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;

public interface IDataEntityType {
    String getName();

    LocaleString getDisplayName();

    DataEntityPropertyCollection getProperties();

    IDataEntityType getParent();

    Object createInstance();
}
