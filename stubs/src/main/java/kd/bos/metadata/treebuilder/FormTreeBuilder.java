// Stand-in for the Kingdee Cosmic platform class kd.bos.metadata.treebuilder.FormTreeBuilder (written from this project's calls).
package kd.bos.metadata.treebuilder;

import java.util.ArrayList;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.tree.TreeNode;

/**
 * The tree of an entity's properties: root = the entity; a "billhead" node with the header fields; one node per
 * entry (id = entry name) with its fields. Field node ids are the field names ("entry.field" is not used).
 */
public final class FormTreeBuilder {
    private FormTreeBuilder() {
    }

    public static TreeNode buildDynamicPropertyTree(MainEntityType type, PropTreeBuildOption option) {
        TreeNode root = new TreeNode("", type.getName(), caption(type.getDisplayName() == null ? null : type.getDisplayName().getLocaleValue(), type.getName()));
        root.setIsOpened(true);
        TreeNode head = new TreeNode(root.getId(), "billhead", "单据头");
        root.addChild(head);
        addFields(head, type, option);
        if (option == null || option.isIncludeChildEntity()) {
            for (IDataEntityProperty p : new ArrayList<>(type.getProperties())) {
                if (DynamicObjectType.isEntry(p)) {
                    TreeNode entry = new TreeNode(root.getId(), p.getName(), caption(p.getDisplayName() == null ? null : p.getDisplayName().getLocaleValue(), p.getName()));
                    DynamicObjectType item = ((DynamicCollectionProperty) p).getItemType();
                    if (item != null) {
                        addFields(entry, item, option);
                    }
                    root.addChild(entry);
                }
            }
        }
        return root;
    }

    private static void addFields(TreeNode parent, DynamicObjectType type, PropTreeBuildOption option) {
        for (IDataEntityProperty p : new ArrayList<>(type.getProperties())) {
            if (DynamicObjectType.isEntry(p)) {
                continue;
            }
            if ("id".equals(p.getName()) && option != null && !option.isIncludePKField()) {
                continue;
            }
            parent.addChild(new TreeNode(parent.getId(), p.getName(), caption(p.getDisplayName() == null ? null : p.getDisplayName().getLocaleValue(), p.getName())));
        }
    }

    private static String caption(String c, String name) {
        return c == null || c.isEmpty() ? name : c;
    }
}
