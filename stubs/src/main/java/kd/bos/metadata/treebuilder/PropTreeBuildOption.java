// Stand-in for the Kingdee Cosmic platform class kd.bos.metadata.treebuilder.PropTreeBuildOption (written from this project's calls).
package kd.bos.metadata.treebuilder;

/** What a property tree includes. */
public class PropTreeBuildOption {
    private boolean includePKField = true;
    private boolean includeBDRefProp = true;
    private boolean includeChildEntity = true;
    private String currentEntity;

    public boolean isIncludePKField() {
        return includePKField;
    }

    public void setIncludePKField(boolean includePKField) {
        this.includePKField = includePKField;
    }

    public boolean isIncludeBDRefProp() {
        return includeBDRefProp;
    }

    public void setIncludeBDRefProp(boolean includeBDRefProp) {
        this.includeBDRefProp = includeBDRefProp;
    }

    public boolean isIncludeChildEntity() {
        return includeChildEntity;
    }

    public void setIncludeChildEntity(boolean includeChildEntity) {
        this.includeChildEntity = includeChildEntity;
    }

    public String getCurrentEntity() {
        return currentEntity;
    }

    public void setCurrentEntity(String currentEntity) {
        this.currentEntity = currentEntity;
    }
}
