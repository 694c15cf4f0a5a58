// Stand-in for the Kingdee Cosmic platform class kd.bos.metadata.domainmodel.DomainModelBinder (written from this project's calls).
package kd.bos.metadata.domainmodel;

/** Binds serialized metadata to a domain model type. */
public class DomainModelBinder {
    private final DomainModelType domainModelType;
    private boolean writeInheritFlag;

    public DomainModelBinder(DomainModelType domainModelType) {
        this.domainModelType = domainModelType;
    }

    public DomainModelType getDomainModelType() {
        return domainModelType;
    }

    public boolean isWriteInheritFlag() {
        return writeInheritFlag;
    }

    public void setWriteInheritFlag(boolean writeInheritFlag) {
        this.writeInheritFlag = writeInheritFlag;
    }
}
