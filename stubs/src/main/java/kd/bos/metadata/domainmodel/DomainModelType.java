// Stand-in for the Kingdee Cosmic platform class kd.bos.metadata.domainmodel.DomainModelType (written from this project's calls).
package kd.bos.metadata.domainmodel;

/** A kind of metadata model (by name), used to serialize filter conditions. */
public class DomainModelType {
    private final String name;

    private DomainModelType(String name) {
        this.name = name;
    }

    public static DomainModelType getDomainModelType(String name, boolean reload) {
        return new DomainModelType(name);
    }

    public String getName() {
        return name;
    }
}
