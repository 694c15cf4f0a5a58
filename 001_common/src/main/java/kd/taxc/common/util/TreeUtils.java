/*
 * Builds TreeNode hierarchies from flat node lists, shows, expands and selects them in a TreeView,
 * and loads organization rows from the base-data database as DynamicObjects. build runs findRoot
 * to mark roots with level 1, then findChildren to attach children with levels and dotted long
 * numbers, adds the roots to the view and caches one root as JSON under the view's key. expand,
 * checkFirstNode, checkNode and getTreeNode read that cached root back, so build must first have
 * run with a non-null page cache. The organization queries start from a base SQL string for a
 * fixed view, append IN filters, and convert each row into an org object, with a placeholder
 * object when no row comes back.
 */
package kd.taxc.common.util;

import java.lang.reflect.AccessibleObject;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DBRoute;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.IPageCache;
import kd.bos.form.control.TreeView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;

import org.apache.commons.lang3.StringUtils;

/**
 * 树结构工具类
 *
 */
public class TreeUtils {
    /**
     * Joins the values inside the SQL IN lists built by extractQueryCondition.
     */
    private static final String SEPARATOR = ",";
    private static Log logger= LogFactory.getLog(TreeUtils.class);
	/**
	 * Id of the synthetic root that build caches when there are several roots; expand,
	 * checkFirstNode and getNodeIdList treat it as a wrapper rather than a real node.
	 */
	public static final String DEFAULT_ROOT_ID = "-1";

	/**
	 * 等级
	 */
	private static final String LEVEL = "level";

	/**
	 * 展开所选根节点
	 *
	 * @param rootNode
	 */
	public static void expandAll(TreeView treeView, TreeNode rootNode) {
		// Opens descendants down to level 10 through expandChild, then swaps the node in the view
		// (delete, then add) so the view holds the modified subtree; the node is re-added even
		// when it has no children.
		if (rootNode != null) {
			if (rootNode.getChildren() != null) {
				rootNode.setIsOpened(true);
				expandChild(treeView, rootNode, 10);
			}
			treeView.deleteNode(rootNode.getId());
			treeView.addNode(rootNode);
		}
	}

	/**
	 * 展开指定层级的节点
	 * 只展开根节点，展开expendNum层级的子节点数据
	 * @param treeView
	 * @param pageCache
	 * @param expendNum 需要展开的层级
	 */
	public static void expand(TreeView treeView, IPageCache pageCache, int expendNum) {
		// Returns null when build never cached a root under this view's key, in which case nothing
		// is expanded.
		TreeNode rootNode = getCache(pageCache, treeView.getKey(), TreeNode.class);
		if (rootNode != null && rootNode.getChildren() != null) {
			// The synthetic root is never added to the view, so each real root under it is opened
			// and swapped on its own.
			if (DEFAULT_ROOT_ID.equals(rootNode.getId())) {
				for (TreeNode treeNode : rootNode.getChildren()) {
					if (treeNode.getChildren() != null) {
						treeNode.setIsOpened(true);
						expandChild(treeView, treeNode, expendNum);
					}
					treeView.deleteNode(treeNode.getId());
					treeView.addNode(treeNode);
				}
			} else {
				if (rootNode.getChildren() != null) {
					rootNode.setIsOpened(true);
					expandChild(treeView, rootNode, expendNum);
				}
				treeView.deleteNode(rootNode.getId());
				treeView.addNode(rootNode);
			}
		}
	}

	/**
	 * 递归展开节点
	 *
	 * @param treeNode
	 */
	public static void expandChild(TreeView treeView, TreeNode treeNode, int expendLevel) {
		// Callers must pass a node whose children list is non-null, since the forEach below does
		// not check it; every call site here checks first.
		if (treeNode != null) {
			int currentLevel = 0;
			// The level comes from the "level" entry that findRoot and findChildren write; no data
			// or no entry counts as 0, and a non-numeric value makes parseInt throw.
			Map<String, String> treeNodeData = (Map<String, String>) treeNode.getData();
			if (treeNodeData != null) {
				currentLevel = Integer.parseInt(((Map<String, String>) treeNode.getData())
						.getOrDefault(LEVEL, "0"));
			}
			// The test is on the parent's level: with expendLevel 2, a level-1 node opens its
			// level-2 children, and those stop, so their own children stay closed. Nodes with no
			// level parse as 0 and never stop the descent.
			if (currentLevel < expendLevel) {
				treeNode.getChildren().forEach(new Consumer<TreeNode>() {

					@Override
					public void accept(TreeNode t) {
						if (t.getChildren() != null) {
							t.setIsOpened(true);
							expandChild(treeView, t, expendLevel);
						}
					}

				});
			}
		}
	}

	public static void putCache(IPageCache pageCache, String key, Object value) {
		// A null value is skipped, so any earlier entry under the key stays in the cache.
		if (value != null) {
			pageCache.put(key, SerializationUtils.toJsonString(value));
		}
	}

	public static <T> T getCache(IPageCache pageCache, String key, Class<T> clazz) {
		String value = pageCache.get(key);
		// A missing or empty entry gives null; otherwise new objects are deserialized, so edits to
		// the result don't reach nodes held elsewhere.
		if (StringUtils.isNotEmpty(value)) {
			T result = SerializationUtils.fromJsonString(value, clazz);
			return result;
		} else {
			return null;
		}
	}

	public static void build(final TreeView treeView, List<TreeNode> treeNodes, IPageCache pageCache,
			boolean expand) {
		// findRoot must run first: it writes level 1 and blanks root parent ids, which
		// findChildren and getLevel depend on.
		List<TreeNode> roots = findRoot(treeNodes);
		for (TreeNode root : roots) {
			// A root's long number is its own id; findChildren extends it per level, e.g. "1" then
			// "1.5" then "1.5.9".
			root.setLongNumber(root.getId());
			// getSonItems removes attached children from treeNodes, so the caller's list shrinks
			// as the tree is built.
			findChildren(root, treeNodes, getSonItems(root, treeNodes));
			treeView.addNode(root);
			if (expand) {
				expandAll(treeView, root);
			}
		}

		// Several roots are wrapped in a synthetic root with id "-1" so readers always get one
		// TreeNode; that wrapper is cached only, never added to the view.
		if (pageCache != null && !roots.isEmpty()) {
			if (roots.size() > 1) {
				TreeNode root = new TreeNode();
				root.setId(DEFAULT_ROOT_ID);
				root.setText("");
				root.setChildren(roots);
				TreeUtils.putCache(pageCache, treeView.getKey(), root);
			} else {
				TreeUtils.putCache(pageCache, treeView.getKey(), roots.get(0));
			}
		}
	}

	/**
	 * 把树节构全数返回,主动加载
	 * 
	 * @param nodeList
	 * @return
	 */
	public static List<TreeNode> buildWithChildren(List<TreeNode> nodeList) {
		// Unlike build, sets no long numbers or levels below the roots and does not consume the
		// input list; each buildChildren call scans the whole list.
		List<TreeNode> trees = findRoot(nodeList);
		for (TreeNode root : trees) {
			buildChildren(nodeList, root);
		}
		return trees;
	}

	/**
	 * Each matching child's subtree is built before it is attached; the children list is created
	 * only when a child is found, so leaves keep null children.
	 */
	public static TreeNode buildChildren(List<TreeNode> nodeList, TreeNode root) {
		for (TreeNode it : nodeList) {
			if (root.getId().equals(it.getParentid())) {
				if (root.getChildren() == null) {// 进行子集设置
					root.setChildren(new ArrayList<TreeNode>());
				}
				TreeNode node = TreeUtils.buildChildren(nodeList, it);
				node.setParentid(root.getId());
				root.getChildren().add(node);
			}
		}
		return root;
	}

	/**
	 * 选中默认节点
	 * 如果是虚拟根节点，自动选中第一个子节点，否则选中根节点
	 */
	public static void checkFirstNode(IPageCache pageCache, TreeView treeView) {
		// The synthetic root is not in the view, so its first real root is focused instead;
		// treeNodeClick takes the parent id first, which findRoot left as "" for roots.
		TreeNode rootNode = TreeUtils.getCache(pageCache, treeView.getKey(), TreeNode.class);
		if (rootNode == null) {
			return;
		}
		// 获取根节点子节点
		if (DEFAULT_ROOT_ID.equals(rootNode.getId())) {
			List<TreeNode> childrenNodes = rootNode.getChildren();
			if (childrenNodes != null && !childrenNodes.isEmpty()) {
				treeView.focusNode(childrenNodes.get(0));
				treeView.treeNodeClick(childrenNodes.get(0).getParentid(), childrenNodes.get(0).getId());
			}
		} else {
			treeView.focusNode(rootNode);
			treeView.treeNodeClick(rootNode.getParentid(), rootNode.getId());
		}
	}
	
	public static void checkNode(IPageCache pageCache, TreeView treeView, final String nodeId) {
		// A null id, a missing cache or an id not found in the cached tree all leave the view
		// untouched.
		if (nodeId != null) {
			TreeNode rootNode = TreeUtils.getCache(pageCache, treeView.getKey(), TreeNode.class);
			if (rootNode != null) {
				TreeNode treeNode = rootNode.getTreeNode(nodeId, 20);
				if (treeNode != null) {
					treeView.focusNode(treeNode);
					treeView.treeNodeClick(treeNode.getParentid(), treeNode.getId());
				}
			}
		 }
    }

    public static TreeNode getTreeNode(IPageCache pageCache, TreeView treeView, final String nodeId) {
        // Same cached lookup as checkNode but without focusing or clicking; null when nothing is
        // cached or the id is not found.
        TreeNode rootNode = TreeUtils.getCache(pageCache, treeView.getKey(), TreeNode.class);
        if (rootNode != null) {
            TreeNode treeNode = rootNode.getTreeNode(nodeId, 20);
            return treeNode;
        }
        return null;
    }

	/**
	 * 查找根节点
	 *
	 * @param treeNodes
	 * @return
	 */
	public static List<TreeNode> findRoot(List<TreeNode> treeNodes) {
		// A node is a root when its parent id is empty or names no node in the list; e.g. A(parent
		// ""), B(parent A), C(parent X absent) gives roots A and C, with C's parent id blanked.
		List<String> rootIds = new ArrayList<String>(treeNodes.size());
		for (TreeNode node : treeNodes) {
			rootIds.add(node.getId());
		}
		List<TreeNode> trees = new ArrayList<TreeNode>();
		for (TreeNode node : treeNodes) {
			Map<String, String> treeNodeData = (Map<String, String>) node.getData();
			if (treeNodeData == null) {
				treeNodeData = new HashMap<>();
			}
			// Every node with an existing data map gets level "1" written into it, not just roots;
			// findChildren later overwrites it for non-roots. Only roots get a newly created map
			// attached.
			treeNodeData.put(LEVEL, "1");
			if (StringUtils.isEmpty(node.getParentid())) {
				node.setParentid("");
				node.setData(treeNodeData);
				trees.add(node);
				continue;
			}
			if (!rootIds.contains(node.getParentid())) {
				node.setParentid("");
				node.setData(treeNodeData);
				trees.add(node);
			}
		}
		return trees;
	}

	/**
	 * 查找节点的子节点
	 *
	 * @param root
	 * @param nodelist
	 * @param sonlist
	 * @return
	 */
	public static TreeNode findChildren(TreeNode root, List<TreeNode> nodelist, List<TreeNode> sonlist) {
		TreeNode treeNode = root;
		// getLevel needs non-null data here; findRoot sets it on roots and the loop below sets it
		// on each child before recursing.
		int parLevel = TreeUtils.getLevel(root);
		for (TreeNode it : sonlist) {
			if (root.getChildren() == null) {
				root.setChildren(new ArrayList<TreeNode>());
			}
			// Each child gets its parent's level plus one and long number; e.g. under root "1"
			// (level 1), child "5" gets "1.5" and level 2, grandchild "9" gets "1.5.9" and level
			// 3.
			it.setLongNumber(root.getLongNumber() + '.' + it.getId());

			Map<String, String> treeNodeData = (Map<String, String>) it.getData();
			if (treeNodeData == null) {
				treeNodeData = new HashMap<>();
			}
			treeNodeData.put(LEVEL, String.valueOf(parLevel + 1));
			it.setData(treeNodeData);

			// 进行子集加载
			TreeNode node = TreeUtils.findChildren(it, nodelist, getSonItems(it, nodelist));
			// 重新设置父级ID
			node.setParentid(root.getId());
			// Children are appended in the order they appear in the input list.
			root.getChildren().add(node);
		}
		return treeNode;
	}

	/**
	 * 获取树节点的子集
	 */
	public static List<TreeNode> getSonItems(TreeNode root, List<TreeNode> list) {
		// Returns the direct children in list order and removes them from the given list, so each
		// node is attached at most once across the whole build.
		List<TreeNode> sonlist = new ArrayList<TreeNode>();
		for (TreeNode treeNode : list) {
			if (root.getId().equals(treeNode.getParentid())) {
				sonlist.add(treeNode);
			}
		}
		list.removeAll(sonlist);
		return sonlist;
	}

	/**
	 * 获取所有子集(包括子集的孩子)
	 */
	public static List<TreeNode> getSonChildrens(TreeNode root, List<TreeNode> list) {
		// Collects entries of list whose parent id is root's id, and, for each entry with
		// children, the matching descendants found inside its own children list. removeAll then
		// takes them out of list, so nested children lists are mutated too.
		List<TreeNode> sonlist = new ArrayList<TreeNode>();
		for (TreeNode treeNode : list) {
			if (root.getId().equals(treeNode.getParentid())) {
				sonlist.add(treeNode);
			}

			if (EmptyCheckUtils.isNotEmpty(treeNode.getChildren())) {
				sonlist.addAll(TreeUtils.getSonChildrens(treeNode, treeNode.getChildren()));

			}
		}
		list.removeAll(sonlist);
		return sonlist;
	}

	/**
	 * 获取等级
	 *
	 * @param treeNode
	 * @return
	 */
	private static int getLevel(TreeNode treeNode) {
		Map<String, String> treeNodeData = (Map<String, String>) treeNode.getData();
		// Throws NullPointerException on a node without data; a map without a level entry counts
		// as level 1.
		int currentLevel = Integer.parseInt(treeNodeData.getOrDefault(LEVEL, "1"));
		return currentLevel;
	}

	public static void checkChilds(TreeView treeView, TreeNode treeNode) {
		// Checks all descendants, not the node itself, in depth-first preorder, using childless
		// copies from getChildNodes.
		List<TreeNode> nodeList = new ArrayList<TreeNode>();
		getChildNodes(nodeList, treeNode);
		treeView.checkNodes(nodeList);
	}

	public static void unCheckChilds(TreeView treeView, TreeNode treeNode) {
		// Unchecks by id; getChildIds adds each id once.
		List<String> nodeList = new ArrayList<>();
		getChildIds(nodeList, treeNode);
		treeView.uncheckNodes(nodeList);
	}

	private static void getChildNodes(List<TreeNode> nodeList, TreeNode treeNode) {
		List<TreeNode> list = (List<TreeNode>) treeNode.getChildren();
		if (list != null && !list.isEmpty()) {
			for (TreeNode node : list) {
				TreeNode tempNode;
				try {
					// convert copies field references, so the copy shares the source's children
					// list; setting children to null on the copy leaves the source intact.
					tempNode = TreeUtils.convert(TreeNode.class, node);
					tempNode.setChildren(null);
					nodeList.add(tempNode);
				} catch (Exception e) {
					// A failed copy is logged and skipped, but the recursion below still visits
					// that node's descendants.
					logger.error(e.getMessage());
				}
				getChildNodes(nodeList, node);
			}
		}
	}
	
	private static void getChildIds(List<String> nodeIds, TreeNode treeNode) {
		List<TreeNode> list = (List<TreeNode>)treeNode.getChildren();
		if (list != null && !list.isEmpty()) {
			for (TreeNode node : list) {
				// Keeps duplicate ids out, at a linear search per add.
				if (!nodeIds.contains(node.getId())) {
					nodeIds.add(node.getId());
				}
				getChildIds(nodeIds, node);
			}
		}
	}

	public static List<String> getNodeIdList(TreeNode treeNode) {
		List<String> nodeIds = new ArrayList<>();
		if (treeNode != null) {
			// The synthetic root is left out; e.g. a "-1" root over A(child B) and C gives [A, B,
			// C].
			if (!treeNode.getId().equals(DEFAULT_ROOT_ID)) {
				nodeIds.add(treeNode.getId());
			}
			getChildIds(nodeIds, treeNode);
		}
		return nodeIds;
	}

	public static List<TreeNode> getNodeList(TreeNode dataTreeNode) {
		List<TreeNode> list = new ArrayList<>();
		if (dataTreeNode != null) {
			TreeNode tempNode;
			try {
				// The node itself comes first as a childless copy, then its descendants in
				// preorder.
				tempNode = TreeUtils.convert(TreeNode.class, dataTreeNode);
				tempNode.setChildren(null);
				list.add(tempNode);
			} catch (Exception e) {
				logger.error(e.getMessage());
			}
			getChildNodes(list, dataTreeNode);
		}
		return list;
	}

    public static TreeNode copyNode(TreeNode srcNode) {

        if (srcNode == null) {
            return null;
        }

        // The copy gets no children, so it is always a leaf.
        TreeNode tarNode = new TreeNode();

        tarNode.setId(srcNode.getId());
        tarNode.setParentid(srcNode.getParentid());
        tarNode.setText(srcNode.getText());
        tarNode.setIsOpened(srcNode.getIsOpened());
        tarNode.setColor(srcNode.getColor());
        tarNode.setLongNumber(srcNode.getLongNumber());

        Object srcDataObj = srcNode.getData();
        // Data is copied into a new map only when it is a HashMap; any other data type leaves the
        // copy's data unset.
        if (srcDataObj instanceof HashMap) {
            HashMap<String, String> srcMap = (HashMap<String, String>) srcDataObj;
            HashMap<String, String> tarMap = new HashMap<>(srcMap);
            tarNode.setData(tarMap);
        }

        return tarNode;
    }

    public static List<String> getChildIdList(TreeNode existNode) {
        List<String> idlist = new ArrayList<>();
        // Descendant ids in preorder, without the node itself and without the deduplication
        // getChildIds does.
        if (existNode != null && !CollectionUtils.isEmpty(existNode.getChildren())) {
            for (TreeNode node : existNode.getChildren()) {
                idlist.addAll(childList(node));
            }
        }
        return idlist;
    }

    private static List<String> childList(TreeNode existNode) {
        List<String> idlist = new ArrayList<>();
        if (existNode != null) {
            // Unlike getChildIdList, the node's own id comes first.
            idlist.add(existNode.getId());
            if (!CollectionUtils.isEmpty(existNode.getChildren())) {
                for (TreeNode node : existNode.getChildren()) {
                    idlist.addAll(childList(node));
                }
            }
        }
        return idlist;
    }

    public static <T> T convert(Class<T> dstClazz, Object srcObj) throws InstantiationException, IllegalAccessException {
        T dstObject = null;
        Class<?> srcClazz = srcObj.getClass();
        // Needs a no-argument constructor on dstClazz.
        dstObject = dstClazz.newInstance();
        Field[] dstFields = dstClazz.getDeclaredFields();
        Field[] srcFields = srcClazz.getDeclaredFields();
        // Only the source class and its direct superclass are read; fields of further ancestors
        // are not copied.
        Field[] srcParFields = srcClazz.getSuperclass().getDeclaredFields();
        Map<String, Object> srcFieldsMap = new HashMap<>(srcFields.length + srcParFields.length);
        AccessibleObject.setAccessible(srcParFields, true);
        for (Field f : srcParFields) {
            Object value = f.get(srcObj);
            srcFieldsMap.put(f.getName(), value);
        }
        AccessibleObject.setAccessible(srcFields, true);
        for (Field f : srcFields) {
            Object value = f.get(srcObj);
            // Fields are matched by name only; values are references, not deep copies.
            String name = f.getName();// 本地属性会覆盖父属性,最终保留的是本地属性
            srcFieldsMap.put(name, value);
        }
        Class<?> parentClass = dstClazz.getSuperclass();
        Field[] fields = parentClass.getDeclaredFields();
        AccessibleObject.setAccessible(fields, true);
        for (Field f : fields) {
            String name = f.getName();
            Object value = srcFieldsMap.get(name);
            // Null source values are skipped, so the destination keeps its constructor defaults.
            if (value != null) {
                f.set(dstObject, value);
            }

        }
        AccessibleObject.setAccessible(dstFields, true);
        for (Field f : dstFields) {
            String name = f.getName();
            Object value = srcFieldsMap.get(name);
            if (value != null && !Modifier.isFinal(f.getModifiers())) {
                f.set(dstObject, value);
            }
        }
        return dstObject;
    }

    public static String getParentIdByLongNumber(String currLongNumber) {
        // Returns the segment before the last dot: "1.5.9" gives "5", and "1.5" gives "1". Null,
        // empty, no dot or a leading dot give "-1".
        if (StringUtils.isEmpty(currLongNumber)) {
            return "-1";
        }
        // 无父节点,返回-1
        int index = currLongNumber.lastIndexOf('.');
        if (index < 1) {
            return "-1";
        }
        String substring = currLongNumber.substring(0, index);
        // 查找倒数第二个点,
        int in = substring.lastIndexOf('.');
        return currLongNumber.substring(in + 1, index);
    }

    public static DynamicObjectCollection getOrgLists() {
        // Enabled organizations only, since the base SQL filters on fenable = '1'.
        StringBuilder sqlBuilderString = getBaseStringBuilderByViewId(getDefaultViewId());
        return getOrgCollection(sqlBuilderString.toString());
    }

    public static DynamicObjectCollection getOrgListsIncludeDisabled() {
        StringBuilder sqlBuilderString = getBaseStringBuilderByViewIdIncludeDisabled(getDefaultViewId());
        return getOrgCollection(sqlBuilderString.toString());
    }

    public static DynamicObjectCollection queryOrgListByCondition(Map<String, List<Object>> condition){

        Long defaultViewId = getDefaultViewId();
        StringBuilder where = getBaseStringBuilderByViewId(defaultViewId);
        // An empty condition is filled, in the caller's map, with every org id of the default
        // view; the map must therefore be mutable.
        if (condition.isEmpty()) {
            List<Long> orgIds = OrgUnitServiceHelper.getAllOrgByViewId(defaultViewId,false);
            condition.put("id", orgIds.stream().map(v->(Object)v).collect(Collectors.toList()));
        }
        // Only the "id", "number", "name" and "status" keys are read; other keys are ignored.
        extractQueryCondition(condition, where);
        return getOrgCollection(where.toString());
    }

    public static DynamicObjectCollection queryOrgListHasPermission(HasPermOrgResult hasPermOrgResult, boolean isQueryEnabled) {
        DynamicObjectCollection col;
        // 判断是否拥有所有组织的权限
        if (!hasPermOrgResult.hasAllOrgPerm()) {
            Map<String, List<Object>> map = new HashMap<>(16);
            convertParam("id", hasPermOrgResult.getHasPermOrgs(), map);
            if (CollectionUtils.isEmpty(hasPermOrgResult.getHasPermOrgs())) {
                col = new DynamicObjectCollection();
                col.add(initOrgObject());
            } else if(isQueryEnabled){
                // With isQueryEnabled the status filter is added and the enabled-only base SQL is
                // used; otherwise the base SQL includes disabled rows.
                convertParam("status", "1", map);
                col = queryOrgListByCondition(map);
            } else {
                StringBuilder where = getBaseStringBuilderByViewIdIncludeDisabled(getDefaultViewId());
                extractQueryCondition(map, where);
                col = getOrgCollection(where.toString());
            }
        } else {
            col = isQueryEnabled ? getOrgLists() : getOrgListsIncludeDisabled();
        }
        return col;
    }

    private static Long getDefaultViewId() {
        // Every organization query in this class uses this one view id.
        return Long.parseLong("40");
    }

    /**
     * 封装成组织对象
     * @param map
     * @return
     */
    private static DynamicObject getOrgDynamicObject(Map<String, Object> map) {
        DynamicObject obj = BusinessDataServiceHelper.newDynamicObject("tctb_org_entity");
        // Row values are read under upper-case column names; a missing id becomes "0" and other
        // missing values become "".
        obj.set("id", map.getOrDefault("FID", 0).toString());
        obj.set("number", map.getOrDefault("FNUMBER", "").toString());
        obj.set("name", map.getOrDefault("FNAME", "").toString());
        obj.set("parentid", map.getOrDefault("FPARENTID", "").toString());
        // FENABLE "1" (any case) maps to status "2", any other value to "3".
        obj.set("status", "1".equalsIgnoreCase(map.getOrDefault("FENABLE", "").toString()) ? "2" : "3");
        obj.set("longnumber", map.getOrDefault("FLONGNUMBER", "").toString());
        return obj;
    }

    private static DynamicObject initOrgObject() {
        // Placeholder returned when nothing matches, so callers get a single row instead of an
        // empty collection.
        DynamicObject obj = BusinessDataServiceHelper.newDynamicObject("tctb_org_entity");
        obj.set("id", 0);
        obj.set("number", "");
        obj.set("name", "");
        obj.set("parentid", -1);
        obj.set("status", 2);
        obj.set("longnumber", "");
        return obj;
    }

    public static Map<String, List<Object>> convertParam(String key, Object value, Map<String, List<Object>> map) {
        // Value must be non-null, since getClass is called on it. A List is stored as the same
        // list object; anything else is wrapped in a one-element list, and an existing entry for
        // the key is replaced.
        if (List.class.isAssignableFrom(value.getClass())) {
            map.put(key, (List) value);
        } else {
            List<Object> list = new ArrayList<>();
            list.add(value);
            map.put(key, list);
        }
        return map;
    }

    public static Map<String, List<Object>> convertParam(String key, Object value) {
        // Same rules as the overload above, but writes into a fresh map.
        Map<String, List<Object>> map = new HashMap<>(16);
        if (List.class.isAssignableFrom(value.getClass())) {
            map.put(key, (List) value);
        } else {
            List<Object> list = new ArrayList<>();
            list.add(value);
            map.put(key, list);
        }
        return map;
    }

    private static StringBuilder getBaseStringBuilderByViewId(Long defaultViewId) {
        StringBuilder where = new StringBuilder();
        // 查询指定组织视图下组织结构
        where.append("select a.flongnumber,b.fid, b.fnumber, c.fname, a.fparentid, b.fenable");
        where.append(" from t_org_structure a, t_org_org b,t_org_org_l c");
        where.append(" where a.forgid = b.fid  and b.fid = c.fid and c.Flocaleid = 'zh_CN' and b.fenable = '1' ");
        where.append(" and a.fviewid = ").append(defaultViewId);
        return where;
    }

    private static StringBuilder getBaseStringBuilderByViewIdIncludeDisabled(Long defaultViewId) {
        StringBuilder where = new StringBuilder();
        where.append("select a.flongnumber,b.fid, b.fnumber, c.fname, a.fparentid, b.fenable");
        where.append(" from t_org_structure a, t_org_org b,t_org_org_l c");
        where.append(" where a.forgid = b.fid  and b.fid = c.fid and c.Flocaleid = 'zh_CN'");
        where.append(" and a.fviewid = ").append(defaultViewId);
        return where;
    }

    private static DynamicObjectCollection getOrgCollection(String where) {
        // Runs on the base-data route; no rows adds one placeholder, so every path yields a
        // non-empty collection.
        List<Map<String,Object>> list = DBUtils.query(DBRoute.basedata.getRouteKey(),where);
        DynamicObjectCollection dynamicObjectCollection  = new DynamicObjectCollection();
        if(!CollectionUtils.isEmpty(list)){
            for (Map<String, Object> map : list) {
                DynamicObject obj = getOrgDynamicObject(map);
                dynamicObjectCollection.add(obj);
            }
        }else{
            dynamicObjectCollection.add(initOrgObject());
        }
        return dynamicObjectCollection;
    }

    private static void extractQueryCondition(Map<String, List<Object>> condition, StringBuilder where) {
        List<Object> orgIdList = condition.get("id");
        List<Object> numberList = condition.get("number");
        List<Object> nameList = condition.get("name");
        List<Object> statusList = condition.get("status");

        // 字符串值中的单引号需转义
        if (!CollectionUtils.isEmpty(orgIdList)) {
            where.append(" and b.fid in (").append(StringUtils.join(orgIdList, SEPARATOR)).append(')');
        }
        if (!CollectionUtils.isEmpty(numberList)) {
            where.append(" and b.fnumber in (").append(numberList.stream().map(s -> "'" + String.valueOf(s).replace("'", "''") + "'").collect(Collectors.joining(SEPARATOR))).append(')');
        }
        if (!CollectionUtils.isEmpty(nameList)) {
            where.append(" and c.fname in (").append(nameList.stream().map(s -> "'" + String.valueOf(s).replace("'", "''") + "'")
                    .collect(Collectors.joining(SEPARATOR))).append(')');
        }
        if (!CollectionUtils.isEmpty(statusList)) {
            where.append(" and b.fenable in (").append(statusList.stream().map(s -> "'" + String.valueOf(s).replace("'", "''") + "'")
                    .collect(Collectors.joining(SEPARATOR))).append(')');
        }
    }

}
