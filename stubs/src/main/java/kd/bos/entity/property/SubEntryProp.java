// Stand-in for the Kingdee Cosmic platform class kd.bos.entity.property.SubEntryProp (written from this project's calls).
package kd.bos.entity.property;

/** An entry nested in an entry row. */
public class SubEntryProp extends EntryProp {
}
