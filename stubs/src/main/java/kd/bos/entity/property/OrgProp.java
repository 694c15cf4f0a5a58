// Stand-in for the Kingdee Cosmic platform class kd.bos.entity.property.OrgProp (written from this project's calls).
package kd.bos.entity.property;

/** A reference to an organisation (bos_org). */
public class OrgProp extends BasedataProp {
    public OrgProp() {
        setBaseEntityId("bos_org");
    }
}
