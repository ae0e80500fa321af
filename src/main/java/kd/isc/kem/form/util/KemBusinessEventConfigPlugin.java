/*
 * Lets a user pick fields of a business entity in a tree and writes them as parameter rows into
 * the parent view's data_entry. At creation the tree is built from the entitynumber entity, merged
 * with a referenced basedata entity's tree when the context parameter names one, and cached as
 * JSON in the page cache; check handling, search and confirmation each deserialize their own copy.
 * Checks, unchecks and the remove button keep ftargetprops and the tree's checks in step. On OK a
 * property catalogue is built, each selected field is walked up to the root adding rows linked by
 * pid and paralevel, and the form closes.
 */
package kd.isc.kem.form.util;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeCacheHAPolicy;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.designer.dao.FormTemplateFactory;
import kd.bos.designer.dao.IFormTemplate;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.cache.CacheKeyUtil;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.property.AmountProp;
import kd.bos.entity.property.AttachmentProp;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BigIntProp;
import kd.bos.entity.property.BillStatusProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.CreateDateProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.IFieldHandle;
import kd.bos.entity.property.IntegerProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.MasterBasedataProp;
import kd.bos.entity.property.MaterielProp;
import kd.bos.entity.property.ModifyDateProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.MulComboProp;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.entity.property.PKFieldProp;
import kd.bos.entity.property.PictureProp;
import kd.bos.entity.property.TextProp;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TreeNodeCheckEvent;
import kd.bos.form.control.events.TreeNodeCheckListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.id.IDService;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.dao.MetadataReader;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.businessfield.BasedataPropField;
import kd.bos.metadata.entity.businessfield.IBasedataField;
import kd.bos.metadata.entity.businessfield.MulBasedataField;
import kd.bos.metadata.entity.businessfield.ParentBasedataField;
import kd.bos.metadata.filter.CustomBaseDataFilterColumnAp;
import kd.bos.metadata.treebuilder.EntityFieldTreeBuildOption;
import kd.bos.metadata.treebuilder.FormTreeBuilder;

/**
 * Serves as its own listener for button clicks, node checks on fieldtree and the enter key in
 * searchap. Handlers share state only through the page cache and the form model, not through
 * instance fields.
 */
public class KemBusinessEventConfigPlugin extends AbstractFormPlugin
        implements RowClickEventListener, TreeNodeCheckListener, SearchEnterListener {

    /**
     * Keys of the per-property records that getEntityPorperty, buildEntrymByField and
     * buildBasedataPropertyList put into the property catalogue; the propertynumber value is also
     * the record's catalogue key and follows the same dotted form as the tree node ids.
     */
    public static final String PROPERTYNAME = "propertyname";
    public static final String PROPERTYNUMBER = "propertynumber";
    public static final String PROPERTYTYPE = "propertytype";

    public static final String PROPERTYDESCRIPTION = "description";

    /**
     * paraname to paranumber name columns of the parent view's data_entry rows. trueNumber and
     * trueName instead key a record's short field number and short display name, which a new row
     * receives as paraname and paranumber.
     */
    private static final String KEY_PARANAME = "paraname";
    private static final String KEY_PARADESC = "paradesc";
    private static final String KEY_PARATYPE = "paratype";
    private static final String KEY_PARALEVEL = "paralevel";
    private static final String KEY_ISREQUIRED = "isrequired";
    private static final String KEY_ISMULTIVALUE = "ismultivalue";
    private static final String KEY_PARANUMBER = "paranumber";
    private static final String KEY_TRUENUMBER = "trueNumber";
    private static final String KEY_TRUENAME = "trueName";

    /**
     * ISMULTI, TYPE and ENTITYID are keys of a record's propertytype object, VALUE and CAPTION
     * keys of each item in its attribute array, and ENTITYNUMBER the custom parameter holding the
     * entity number.
     */
    public static final String ISMULTI = "ismulti";
    public static final String VALUE = "value";
    public static final String CAPTION = "caption";
    public static final String TYPE = "type";
    public static final String DYNAMICOBJECT = "DynamicObject";
    public static final String ATTRIBUTE = "attribute";
    public static final String ENTRYENTITY = "entryentity";
    public static final String ENTITYNUMBER = "entitynumber";
    public static final String ENTITYID = "entityid";

    /**
     * Control keys on this form: the two buttons, the selected-fields entry with its name and id
     * columns, and the page cache key of the cached tree.
     */
    private static final String BTNOK = "btnok";
    private static final String BTNREMOVE = "btnremove";
    private static final String FTARGETPROPS = "ftargetprops";
    private static final String FTNAME = "ftname";
    private static final String TREEROOTNODE = "treerootnode";
    private static final String STRING = "String";

    private static final String FIELDTREE = "fieldtree";
    private static final String FTID = "ftid";
    private static final String CONFIGNUMBER = "confignumber";

    /**
     * F_TARGET_PROPS has the same value as FTARGETPROPS and names the same entry; FIELD_TREE and
     * CHECK_NODES match page cache keys that rebuildRoot writes as literals, and FIELD_TREE
     * differs in case from the fieldtree control key.
     */
    private static final String F_TARGET_PROPS = "ftargetprops";
    private static final String FIELD_TREE = "FieldTree";
    private static final String CHECK_NODES = "checkNodes";
    private static final String SEARCH_AP = "searchap";

    // 参照属性数量校验开关
    private static final String VERIFY_REF_QUANTITY = "verifyRefQuantity";
    // 参照属性最大数量
    private static final String REF_MAX_QUANTITY = "refMaxQuantity";
    public static final String BASEREFSET = "baserefset";

    /**
     * Listeners are registered here, before any data is created, so that clicks, node checks and
     * search entries all reach the handlers below.
     */
    @Override
    public void initialize() {
        this.addClickListeners(BTNOK, BTNREMOVE);
        EntryGrid grid = this.getControl(FTARGETPROPS);
        grid.addRowClickListener(this);
        TreeView fieldtree = this.getView().getControl(FIELDTREE);
        fieldtree.addTreeNodeCheckListener(this);
        Search searchEdit = this.getControl(SEARCH_AP);
        searchEdit.addEnterListener(this);
    }

    /**
     * Order matters. setTreeNode fills the entity tree, and rebuildRoot merges in any referenced
     * basedata tree and caches FieldTree. Only then is the merged tree cached as the root used by
     * check handling, search and confirmation.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        // rootId is the entity's metadata id, which also becomes the root node's id;
        // addRowByTreeNode ends its upward walk when it reaches a node with this id.
        String number = (String) this.getView().getFormShowParameter().getCustomParam(ENTITYNUMBER);
        MetadataReader reader = new MetadataReader();
        String fid = reader.loadIdByNumber(number, MetaCategory.Entity);
        this.getPageCache().put("rootId", fid);
        EntityMetadata entityMetadata = (EntityMetadata) MetadataDao.readRuntimeMeta(fid, MetaCategory.Entity);
        TreeView tree = this.getView().getControl(FIELDTREE);

        // Nodes that setTreeNode adds directly under the root take this id as their parent id.
        TreeNode root = new TreeNode();
        root.setId(entityMetadata.getId());
        root.setLongNumber(entityMetadata.getKey());
        root.setText(entityMetadata.getName().toString());
        root.setIsOpened(true);

        setTreeNode(number, root);
        rebuildRoot(root);
        tree.addNode(root);

        this.getPageCache().put(TREEROOTNODE, SerializationUtils.toJsonString(root));

        // configfields carries earlier choices as maps with confignumber and configname; when it
        // is absent or blank, no node is checked and ftargetprops keeps whatever rebuildRoot put
        // there.
        Object configFields = this.getView().getFormShowParameter().getCustomParams().get("configfields");
        if (configFields == null || StringUtils.isBlank(configFields)) {
            return;
        }

        List fields = (List) configFields;
        List<TreeNode> checkNodes = new ArrayList<TreeNode>(fields.size());
        // Clearing first means the configfields list replaces any rows rebuildRoot created from
        // the value parameter instead of adding to them.
        this.getModel().deleteEntryData(FTARGETPROPS);
        Iterator fieldIter = fields.iterator();

        while (fieldIter.hasNext()) {
            Map field = (Map) fieldIter.next();
            String fieldId = (String) field.get(CONFIGNUMBER);
            // Saved ids that no longer exist in the tree are skipped, so neither a row nor a check
            // is made for them.
            TreeNode node = root.getTreeNode(fieldId, 16);
            if (node != null) {
                checkNodes.add(node);
                int rowindex = this.getModel().createNewEntryRow(FTARGETPROPS);
                this.getModel().setValue(FTNAME, field.get("configname"), rowindex);
                this.getModel().setValue(FTID, fieldId, rowindex);
            }
        }

        // All found nodes are checked in a single call once every row has been written.
        tree.checkNodes(checkNodes);
    }

    @Override
    public void click(EventObject evt) {
        // Only the two registered buttons are acted on; any other key does nothing.
        String key = ((Control) evt.getSource()).getKey();
        if (BTNREMOVE.equals(key)) {
            this.delete();
        } else if (BTNOK.equals(key)) {
            // buildTreeData reads this view's model and page cache and writes into the parent
            // view, so it runs before affirm closes the view.
            this.buildTreeData();
            this.affirm();
        }
    }

    @Override
    public void search(SearchEnterEvent evt) {
        Search source = (Search) evt.getSource();
        // Enter events from any search control other than searchap are ignored.
        if (StringUtils.equals(SEARCH_AP, source.getKey())) {
            String searchText = evt.getText();
            this.doSearch(searchText);
        }

    }

    /**
     * A blank search restores the full cached tree. Otherwise only matching nodes and their
     * ancestors are kept, and the fields listed in ftargetprops are checked again.
     */
    private void doSearch(String searchText) {
        // Each search starts again from the cached full tree, so narrowing does not accumulate
        // across searches; the filtering mutates only this deserialized copy.
        String cachedTree = this.getPageCache().get(TREEROOTNODE);
        TreeNode root = SerializationUtils.fromJsonString(cachedTree, TreeNode.class);
        TreeView treeView = this.getView().getControl(FIELDTREE);
        if (StringUtils.isNotBlank(searchText)) {
            List<TreeNode> childrenNode = this.getChildrenNode(searchText, root);
            root.setChildren(childrenNode);
        }

        // Check state is rebuilt from the ftargetprops rows, not from the tree control; an id
        // whose node was filtered out is skipped, so its row stays in the grid while no node shows
        // it checked.
        List<TreeNode> checkNodes = new ArrayList<TreeNode>();
        List<String> checkNodesId = this.getModel().getEntryEntity(FTARGETPROPS).stream()
                .map(row -> row.getString(FTID)).collect(Collectors.toList());
        Iterator idIter = checkNodesId.iterator();

        while (idIter.hasNext()) {
            String checkNodeId = (String) idIter.next();
            TreeNode checkNode = root.getTreeNode(checkNodeId, 16);
            if (checkNode != null) {
                checkNodes.add(checkNode);
            }
        }

        treeView.updateNode(root);
        treeView.checkNodes(checkNodes);
    }

    /**
     * A node is kept if any descendant matches, with its children narrowed to the matches and the
     * node expanded, or if its own text contains the search text; a field without a display name
     * has no text and never matches. The comparison is case-sensitive. A matching node with no
     * matching descendants keeps all of its children.
     */
    private List<TreeNode> getChildrenNode(String searchText, TreeNode parentNode) {
        List<TreeNode> childrenNodes = new ArrayList<TreeNode>();
        if (parentNode != null && parentNode.getChildren() != null) {
            Iterator childIter = parentNode.getChildren().iterator();

            while (childIter.hasNext()) {
                TreeNode childrenNode = (TreeNode) childIter.next();
                // Recursing first lets a node survive because of a deep match even when its own
                // text does not match: an entry with children Amount and Qty, searched for Amt, is
                // kept with only Amount and shown opened.
                List<TreeNode> subChildrenNodes = this.getChildrenNode(searchText, childrenNode);
                if (!subChildrenNodes.isEmpty()) {
                    childrenNode.setChildren(subChildrenNodes);
                    childrenNode.setIsOpened(true);
                    childrenNodes.add(childrenNode);
                } else if (childrenNode.getText() != null && childrenNode.getText().contains(searchText)) {
                    childrenNodes.add(childrenNode);
                }
            }
        }

        return childrenNodes;
    }

    private void affirm() {
        JSONArray emptyResult = new JSONArray();
        // The parent receives the empty JSON array string []; the chosen fields reach it through
        // the rows buildTreeData has already written into its data_entry.
        this.getView().returnDataToParent(emptyResult.toJSONString());
        this.getView().close();
    }

    private void delete() {
        AbstractGrid grid = this.getView().getControl(FTARGETPROPS);
        // Only rows selected in the grid are removed; with none selected a tip is shown and
        // nothing changes.
        int[] rows = grid.getEntryState().getSelectedRows();
        if (rows != null && rows.length != 0) {
            List<String> nodeIds = new ArrayList<String>();
            int rowCount = rows.length;

            int row;
            for (int i = 0; i < rowCount; ++i) {
                row = rows[i];
                // The ftid values are read before deleteEntryRows runs, since deleting shifts
                // later rows away from the selected indexes; negative indexes are skipped.
                if (row >= 0) {
                    nodeIds.add((String) this.getModel().getValue(FTID, row));
                }
            }

            this.getModel().deleteEntryRows(FTARGETPROPS, rows);
            TreeView treeView = this.getView().getControl(FIELDTREE);
            // Removed fields are unchecked in the tree by the same ids, keeping grid and tree in
            // step.
            treeView.uncheckNodes(nodeIds);
        } else {
            this.getView().showTipNotification(
                    ResManager.loadKDString("请选择移除的行", "BusinessEventConfigPlugin_0", "bos-bec-formplugin", new Object[0]));
        }

    }

    /**
     * Builds up to three levels under root from the entity's fields: header fields directly under
     * root with their bare name as id, entry fields under an entry node with id entry.field, and
     * subentry fields under entry and subentry nodes with id entry.subentry.field. Entry nodes are
     * made once per name, tracked in entrySet and fetched again from nodeMap. Entries with an
     * empty display name are left out together with their fields. For example billno gives billno
     * and qty in entryentity gives entryentity.qty.
     */
    private void setTreeNode(String entityNumber, TreeNode root) {
        Set<String> entrySet = new HashSet();
        Map<String, TreeNode> nodeMap = new HashMap();
        MainEntityType mainType = EntityMetadataCache.getDataEntityType(entityNumber);
        Iterator iter = mainType.getAllFields().values().iterator();

        while (iter.hasNext()) {
            IDataEntityProperty fieldProp = (IDataEntityProperty) iter.next();
            TreeNode node;
            EntityType entryType;
            EntityType parentEntryType;
            TreeNode parentNode;
            TreeNode entryNode;
            // A field counts as a header field when its parent has no name or is the entity
            // itself; everything else belongs to an entry.
            if (!StringUtils.isEmpty(fieldProp.getParent().getName())
                    && !entityNumber.equals(fieldProp.getParent().getName())) {
                // True when the parent sits directly under the top entity, i.e. a first-level
                // entry; a subentry's parent chain is one step longer and goes to the else branch.
                if (fieldProp.getParent().getParent() == null || fieldProp.getParent().getParent().getParent() == null) {
                    if (fieldProp.getParent() instanceof EntryType) {
                        entryType = (EntityType) fieldProp.getParent();
                        if (!StringUtils.isEmpty(entryType.getDisplayName().toString())) {
                            // entrySet.add returns false for a name seen before, so the entry node
                            // is taken from nodeMap instead of being added to root a second time.
                            if (entrySet.add(entryType.getName())) {
                                entryNode = new TreeNode();
                                entryNode.setParentid(root.getId());
                                entryNode.setId(entryType.getName());
                                entryNode.setText(entryType.getDisplayName().getLocaleValue());
                                root.addChild(entryNode);
                                nodeMap.put(entryType.getName(), entryNode);
                            } else {
                                entryNode = nodeMap.get(entryType.getName());
                            }

                            // The node built here is the field's leaf with id entry.field; its
                            // text stays unset when the field has no display name, which also
                            // means a search can never match it.
                            parentNode = new TreeNode();
                            parentNode.setParentid(entryNode.getId());
                            parentNode.setId(fieldProp.getParent().getName() + "." + fieldProp.getName());
                            if (((IFieldHandle) fieldProp).getDisplayName() != null) {
                                parentNode.setText(((IFieldHandle) fieldProp).getDisplayName().getLocaleValue());
                            }
                            entryNode.addChild(parentNode);
                        }
                    }
                } else if (fieldProp.getParent() instanceof EntryType
                        && fieldProp.getParent().getParent() instanceof EntryType) {
                    entryType = (EntityType) fieldProp.getParent();
                    parentEntryType = (EntityType) fieldProp.getParent().getParent();
                    // Both the subentry and its outer entry need a non-empty display name; the
                    // entry node goes under root and the subentry node under it, each created
                    // once.
                    if (!StringUtils.isEmpty(entryType.getDisplayName().toString())
                            && !StringUtils.isEmpty(parentEntryType.getDisplayName().toString())) {
                        if (entrySet.add(parentEntryType.getName())) {
                            parentNode = new TreeNode();
                            parentNode.setParentid(root.getId());
                            parentNode.setId(parentEntryType.getName());
                            parentNode.setText(parentEntryType.getDisplayName().getLocaleValue());
                            root.addChild(parentNode);
                            nodeMap.put(parentEntryType.getName(), parentNode);
                        } else {
                            parentNode = nodeMap.get(parentEntryType.getName());
                        }

                        if (entrySet.add(entryType.getName())) {
                            entryNode = new TreeNode();
                            entryNode.setParentid(parentNode.getId());
                            entryNode.setId(entryType.getName());
                            entryNode.setText(entryType.getDisplayName().getLocaleValue());
                            parentNode.addChild(entryNode);
                            nodeMap.put(entryType.getName(), entryNode);
                        } else {
                            entryNode = nodeMap.get(entryType.getName());
                        }

                        // The leaf id joins entry, subentry and field names, for example
                        // entryentity.subentryentity.price.
                        node = new TreeNode();
                        node.setParentid(entryNode.getId());
                        node.setId(fieldProp.getParent().getParent().getName() + "." + fieldProp.getParent().getName()
                                + "." + fieldProp.getName());
                        if (((IFieldHandle) fieldProp).getDisplayName() != null) {
                            node.setText(((IFieldHandle) fieldProp).getDisplayName().getLocaleValue());
                        }
                        entryNode.addChild(node);
                    }
                }
            } else {
                // Header fields hang directly under root with the field name as id.
                node = new TreeNode();
                node.setParentid(root.getId());
                node.setId(fieldProp.getName());
                if (fieldProp.getDisplayName() != null) {
                    node.setText(fieldProp.getDisplayName().getLocaleValue());
                }
                root.addChild(node);
            }
        }

    }

    /**
     * Keeps ftargetprops in step with the tree's checks, one row per leaf field. Checking a leaf
     * adds its row; checking a node with children first deletes the rows of all its leaf
     * descendants and then adds one row per leaf, so rows already there are not doubled: with
     * leaves a and b and a row for a present, the result is one row each for a and b. Unchecking
     * deletes the node's row, or the rows of all its leaf descendants. A node whose children list
     * is empty rather than null yields no leaves and changes no rows.
     */
    @Override
    public void treeNodeCheck(TreeNodeCheckEvent evt) {
        String fieldId = evt.getNodeId().toString();
        int i;
        int rowIndex;
        Iterator childIter;
        if (evt.getChecked()) {
            // The tree comes from the page cache, not the control, so lookups run against the
            // merged tree cached at creation.
            TreeNode root = SerializationUtils
                    .fromJsonString(this.getPageCache().get(TREEROOTNODE), TreeNode.class);
            TreeNode node = root.getTreeNode(fieldId, 16);
            if (node.getChildren() == null) {
                rowIndex = this.getModel().createNewEntryRow(FTARGETPROPS);
                this.getModel().setValue(FTID, node.getId(), rowIndex);
                this.getModel().setValue(FTNAME, node.getText(), rowIndex);
            } else {
                List childIds = new ArrayList();
                List<TreeNode> childNodes = new ArrayList<TreeNode>();
                this.getChildrenNodeIds(childIds, childNodes, node);
                List<Integer> rowIndexes = new ArrayList<Integer>();
                DynamicObjectCollection entries = this.getModel().getEntryEntity(FTARGETPROPS);

                int entryIndex;
                DynamicObject row;
                // All matching indexes are gathered first and passed to one deleteEntryRows call,
                // rather than deleting inside the loop where each removal would shift the indexes
                // still to be read.
                for (entryIndex = 0; entryIndex < entries.size(); ++entryIndex) {
                    row = entries.get(entryIndex);
                    if (row != null && childIds.contains(row.get(FTID))) {
                        rowIndexes.add(entryIndex);
                    }
                }

                int[] deleteRows = new int[rowIndexes.size()];

                for (i = 0; i < rowIndexes.size(); ++i) {
                    deleteRows[i] = rowIndexes.get(i);
                }

                this.getModel().deleteEntryRows(FTARGETPROPS, deleteRows);
                childIter = childNodes.iterator();

                while (childIter.hasNext()) {
                    TreeNode childNode = (TreeNode) childIter.next();
                    int index = this.getModel().createNewEntryRow(FTARGETPROPS);
                    this.getModel().setValue(FTID, childNode.getId(), index);
                    this.getModel().setValue(FTNAME, childNode.getText(), index);
                }
            }
        } else {
            TreeNode root = SerializationUtils
                    .fromJsonString(this.getPageCache().get(TREEROOTNODE), TreeNode.class);
            TreeNode node = root.getTreeNode(fieldId, 16);
            // On uncheck a leaf contributes only its own id; a node with children contributes the
            // ids of all its leaves, whose rows are then deleted together.
            List childIds = new ArrayList();
            if (node.getChildren() == null) {
                childIds.add(fieldId);
            } else {
                List childNodes = new ArrayList();
                this.getChildrenNodeIds(childIds, childNodes, node);
            }

            List matchedRows = new ArrayList();
            DynamicObjectCollection entries = this.getModel().getEntryEntity(FTARGETPROPS);

            int entryIndex;
            DynamicObject row;
            for (entryIndex = 0; entryIndex < entries.size(); ++entryIndex) {
                row = entries.get(entryIndex);
                if (row != null && childIds.contains(row.get(FTID))) {
                    matchedRows.add(entryIndex);
                }
            }

            int[] deleteRows = new int[matchedRows.size()];

            for (i = 0; i < matchedRows.size(); ++i) {
                deleteRows[i] = (Integer) matchedRows.get(i);
            }

            this.getModel().deleteEntryRows(FTARGETPROPS, deleteRows);
        }

    }

    /**
     * Collects the leaves under node depth first and in tree order into both lists; a child is a
     * leaf when its children list is null or empty, and intermediate nodes are never added. The
     * outer while(true) runs its inner loop once and returns.
     */
    private void getChildrenNodeIds(List<String> childrenNodeIds, List<TreeNode> nodes, TreeNode node) {
        List<TreeNode> childrenNodes = node.getChildren();
        if (childrenNodes != null && !childrenNodes.isEmpty()) {
            Iterator iter = childrenNodes.iterator();

            while (true) {
                while (iter.hasNext()) {
                    TreeNode childNode = (TreeNode) iter.next();
                    if (childNode.getChildren() != null && !childNode.getChildren().isEmpty()) {
                        this.getChildrenNodeIds(childrenNodeIds, nodes, childNode);
                    } else {
                        childrenNodeIds.add(childNode.getId());
                        nodes.add(childNode);
                    }
                }

                return;
            }
        }
    }

    /**
     * Fills propertyList, keyed by property number, with one record per field that is not an
     * attachment, is an IFieldHandle and has a display name. Numbers follow the tree ids (billno,
     * entryentity.qty, entryentity.sub.price), so a tree node id finds its record directly. Each
     * entry field also adds a STRUCT record for its entry, and basedata fields then add records
     * for the referenced entity's properties with their own number as prefix. A later record with
     * the same number replaces the earlier one.
     */
    private void getEntityPorperty(String entityNumber, Map<String, Map<String, Object>> propertyList) {
        MainEntityType mainType = EntityMetadataCache.getDataEntityType(entityNumber);
        Iterator iter = mainType.getAllFields().values().iterator();

        while (iter.hasNext()) {
            JSONObject propertyTypeObj = new JSONObject();
            Map<String, Object> propertyInfo = new HashMap();
            IDataEntityProperty fieldProp = (IDataEntityProperty) iter.next();
            if (!(fieldProp instanceof AttachmentProp) && fieldProp instanceof IFieldHandle
                    && ((IFieldHandle) fieldProp).getDisplayName() != null) {
                if (!StringUtils.isEmpty(fieldProp.getParent().getName())
                        && !entityNumber.equals(fieldProp.getParent().getName())) {
                    if (fieldProp.getParent().getParent() == null
                            || fieldProp.getParent().getParent().getParent() == null) {
                        if (fieldProp.getParent() instanceof EntryType) {
                            EntityType parentEntryType = (EntityType) fieldProp.getParent();
                            if (!StringUtils.isEmpty(parentEntryType.getDisplayName().toString())) {
                                // propertyname is set only when the parent is an entry with a
                                // display name; the propertynumber below is set in every case.
                                propertyInfo.put("propertyname", parentEntryType.getDisplayName().getLocaleValue() + "."
                                        + ((IFieldHandle) fieldProp).getDisplayName().getLocaleValue());
                                propertyInfo.put(KEY_TRUENAME,
                                        ((IFieldHandle) fieldProp).getDisplayName().getLocaleValue());
                            }
                        }

                        this.buildEntrymByField(fieldProp, propertyList, propertyInfo);
                        propertyInfo.put("propertynumber", fieldProp.getParent().getName() + "." + fieldProp.getName());
                        propertyInfo.put(KEY_TRUENUMBER, fieldProp.getName());
                        // The property type put under type here is always replaced further down,
                        // because every branch there puts TYPE, which is the same key.
                        propertyTypeObj.put("type", fieldProp.getPropertyType());
                    } else {
                        if (fieldProp.getParent() instanceof EntryType
                                && fieldProp.getParent().getParent() instanceof EntryType) {
                            EntityType entryType = (EntityType) fieldProp.getParent();
                            EntityType parentEntryType = (EntityType) fieldProp.getParent().getParent();
                            if (!StringUtils.isEmpty(entryType.getDisplayName().toString())
                                    && !StringUtils
                                    .isEmpty(parentEntryType.getDisplayName().toString())) {
                                // For subentry fields the display name joins entry, subentry and
                                // field names, matching the three-part number below.
                                propertyInfo.put("propertyname",
                                        parentEntryType.getDisplayName().getLocaleValue() + "."
                                                + entryType.getDisplayName().getLocaleValue() + "."
                                                + ((IFieldHandle) fieldProp).getDisplayName().getLocaleValue());
                                propertyInfo.put(KEY_TRUENAME,
                                        ((IFieldHandle) fieldProp).getDisplayName().getLocaleValue());
                            }
                        }

                        this.buildEntrymByField(fieldProp, propertyList,
                                propertyInfo);
                        propertyInfo.put("propertynumber",
                                fieldProp.getParent().getParent().getName() + "." + fieldProp.getParent().getName() + "."
                                        + fieldProp.getName());
                        propertyInfo.put(KEY_TRUENUMBER, fieldProp.getName());
                        propertyTypeObj.put("type", fieldProp.getPropertyType());
                    }
                } else {
                    propertyInfo.put("propertyname", fieldProp.getDisplayName().getLocaleValue());
                    propertyInfo.put(KEY_TRUENAME, fieldProp.getDisplayName().getLocaleValue());
                    propertyInfo.put("propertynumber", fieldProp.getName());
                    propertyInfo.put(KEY_TRUENUMBER, fieldProp.getName());

                }
                // Every description starts with the localized result-type prefix; the branches
                // below append a type label to it.
                StringBuilder descBuilder = new StringBuilder(ResManager.loadKDString(
                        "返回结果类型为:", "BusinessEventConfigPlugin_1", "bos-bec-formplugin", new Object[0]));
                // Single basedata is described as a DynamicObject of the referenced entity with
                // ismulti false; multi basedata, next, is the same with ismulti true.
                if (fieldProp instanceof BasedataProp) {
                    propertyTypeObj.put(TYPE, "DynamicObject");
                    propertyTypeObj.put(KemBusinessEventConfigPlugin.ENTITYID,
                            ((BasedataProp) fieldProp).getBaseEntityId());
                    propertyTypeObj.put(ISMULTI, Boolean.valueOf(false));
                    descBuilder.append(ResManager.loadKDString("实体",
                            "BusinessEventConfigPlugin_2", "bos-bec-formplugin", new Object[0]));
                    propertyTypeObj.put("description", descBuilder.toString());

                } else if (fieldProp instanceof MulBasedataProp) {
                    propertyTypeObj.put(TYPE, "DynamicObject");
                    propertyTypeObj.put(KemBusinessEventConfigPlugin.ENTITYID,
                            ((MulBasedataProp) fieldProp).getBaseEntityId());
                    propertyTypeObj.put(ISMULTI, Boolean.valueOf(true));
                    descBuilder.append(ResManager.loadKDString("实体",
                            "BusinessEventConfigPlugin_2", "bos-bec-formplugin", new Object[0]));
                    propertyTypeObj.put("description", descBuilder.toString());

                } else {
                    String returnType = getReturnType(fieldProp, descBuilder);

                    propertyTypeObj.put(TYPE, returnType);
                    propertyTypeObj.put(ISMULTI, Boolean.valueOf(false));
                    // Combo fields list every item's value and caption in attribute; boolean
                    // fields get two fixed items, 1 and 0, with localized captions; other kinds
                    // carry no attribute, which buildEnumData later treats as having no items.
                    if (!(fieldProp instanceof ComboProp)) {
                        if (fieldProp instanceof BooleanProp) {
                            JSONArray attrs = new JSONArray();
                            JSONObject trueItem = new JSONObject();
                            trueItem.put("value", "1");
                            trueItem.put("caption",
                                    new LocaleString(ResManager.loadKDString("是",
                                            "BusinessEventConfigPlugin_3", "bos-bec-formplugin", new Object[0])));
                            attrs.add(trueItem);
                            JSONObject falseItem = new JSONObject();
                            falseItem.put("value", "0");
                            falseItem.put("caption",
                                    new LocaleString(ResManager.loadKDString("否",
                                            "BusinessEventConfigPlugin_4", "bos-bec-formplugin", new Object[0])));
                            attrs.add(falseItem);
                            propertyTypeObj.put("attribute", attrs.toJSONString());
                        }
                    } else {
                        JSONArray attrs = new JSONArray();
                        ComboProp comboProp = (ComboProp) fieldProp;
                        List<ValueMapItem> comboItems = comboProp.getComboItems();
                        Iterator<ValueMapItem> itemIter = comboItems.iterator();
                        while (itemIter.hasNext()) {
                            ValueMapItem valueItem = itemIter.next();
                            JSONObject itemJson = new JSONObject();
                            itemJson.put("value", valueItem.getValue());
                            itemJson.put("caption", valueItem.getName());
                            attrs.add(itemJson);
                        }
                        propertyTypeObj.put("attribute", attrs.toJSONString());
                    }
                }

                // description is written again for every kind; for basedata it equals the value
                // already put above.
                propertyTypeObj.put("description", descBuilder.toString());
                propertyInfo.put(PROPERTYTYPE, propertyTypeObj);
                propertyInfo.put(PROPERTYDESCRIPTION, descBuilder.toString());

                propertyList.put(String.valueOf(propertyInfo.get(PROPERTYNUMBER)), propertyInfo);
                // Basedata expansion receives this record as pm and prefixes the referenced
                // properties with its propertynumber, for example entryentity.material.number.
                if (fieldProp instanceof BasedataProp) {
                    this.buildmByField(fieldProp, propertyList, propertyInfo);
                } else if (fieldProp instanceof MulBasedataProp) {
                    this.buildmByField(fieldProp, propertyList, propertyInfo);
                }
            }
        }

    }

    /**
     * Adds a STRUCT record with ismulti true for the entry that directly holds fieldProp, once per
     * entry name. It is keyed by the entry's bare name, the id setTreeNode gives entry nodes, so
     * addRowByTreeNode finds it when walking up from a field. For a subentry field only the
     * subentry gets a record here; the outer entry gets one only through its own fields.
     */
    private void buildEntrymByField(IDataEntityProperty fieldProp, Map<String, Map<String, Object>> propertyList,
            Map<String, Object> pm) {
        if (fieldProp.getParent() instanceof EntryType) {
            EntryType entryType = (EntryType) fieldProp.getParent();
            if (!propertyList.containsKey(entryType.getName())) {
                JSONObject propertyTypeObj = new JSONObject();
                Map<String, Object> info = new HashMap<>();
                info.put(PROPERTYNAME, entryType.getDisplayName().getLocaleValue());
                info.put(PROPERTYNUMBER, entryType.getName());
                info.put(KEY_TRUENAME, entryType.getDisplayName().getLocaleValue());
                info.put(KEY_TRUENUMBER, entryType.getName());
                propertyTypeObj.put("type", "STRUCT");
                propertyTypeObj.put("description", "");
                propertyTypeObj.put(ISMULTI, Boolean.valueOf(true));
                info.put(PROPERTYTYPE, propertyTypeObj);
                info.put(PROPERTYDESCRIPTION, entryType.getDisplayName().getLocaleValue());
                propertyList.put(String.valueOf(info.get(KemBusinessEventConfigPlugin.PROPERTYNUMBER)), info);
            }
        }
    }

    /**
     * Expands a basedata field into records for the referenced entity's properties, using pm's
     * propertynumber as prefix. Material fields expand their own type and, when their masterid
     * property is master basedata, the master type as well under the same prefix, so a master
     * property with the same name replaces the earlier record. Multi basedata reaches the
     * referenced type through the fbasedataid property of its collection item type. Any other
     * property kind adds nothing, which is where the mutual recursion with
     * buildBasedataPropertyList stops.
     */
    private void buildmByField(IDataEntityProperty fieldProp, Map<String, Map<String, Object>> propertyList,
            Map<String, Object> pm) {
        DynamicObjectType type = null;
        if (fieldProp instanceof BasedataProp) {
            if (fieldProp instanceof MaterielProp) {
                MaterielProp prop = (MaterielProp) fieldProp;
                type = prop.getDynamicComplexPropertyType();
                this.buildBasedataPropertyList(type, pm, propertyList);
                if (prop.getDynamicComplexPropertyType().getProperty("masterid") instanceof MasterBasedataProp) {
                    MasterBasedataProp masterProp = (MasterBasedataProp) prop.getDynamicComplexPropertyType()
                            .getProperty("masterid");
                    type = masterProp.getDynamicComplexPropertyType();
                    this.buildBasedataPropertyList(type, pm, propertyList);
                }
            } else {
                BasedataProp prop = (BasedataProp) fieldProp;
                type = prop.getDynamicComplexPropertyType();
                this.buildBasedataPropertyList(type, pm, propertyList);
            }
        } else if (fieldProp instanceof MulBasedataProp) {
            MulBasedataProp prop = (MulBasedataProp) fieldProp;
            type = prop.getDynamicCollectionItemPropertyType();
            BasedataProp itemProp = (BasedataProp) type.getProperty("fbasedataid");
            type = itemProp.getDynamicComplexPropertyType();
            this.buildBasedataPropertyList(type, pm, propertyList);
        }

    }

    /**
     * Adds one record per property of type, numbered prefix.name: entryentity.material with
     * property number gives entryentity.material.number. The name falls back to the bare property
     * name when there is no display name or reading it as IFieldHandle throws. ismulti is always
     * false and no attribute is set, so combo items of referenced properties are not listed. Each
     * property then goes to buildmByField, so nested basedata expands with a longer prefix.
     */
    private void buildBasedataPropertyList(DynamicObjectType type, Map<String, Object> pm,
            Map<String, Map<String, Object>> propertyList) {
        boolean ismulti = false;
        Iterator propIter = type.getProperties().iterator();

        while (propIter.hasNext()) {
            IDataEntityProperty prop = (IDataEntityProperty) propIter.next();
            JSONObject propertyTypeObj = new JSONObject();
            StringBuilder descBuilder = new StringBuilder(ResManager.loadKDString(
                    "返回结果类型为:", "BusinessEventConfigPlugin_1", "bos-bec-formplugin", new Object[0]));
            Map<String, Object> info = new HashMap<>();
            info.put(PROPERTYNUMBER, pm.get(PROPERTYNUMBER) + "." + prop.getName());
            info.put(KEY_TRUENUMBER, prop.getName());
            String name = prop.getName();

            try {
                name = prop.getDisplayName() == null ? prop.getName()
                        : ((IFieldHandle) prop).getDisplayName().getLocaleValue();
            } catch (Exception e) {
                name = prop.getName();
            }

            info.put(PROPERTYNAME, name);
            info.put(KEY_TRUENAME, name);
            String returnType = getReturnType(prop, descBuilder);

            propertyTypeObj.put(TYPE, returnType);
            propertyTypeObj.put(ISMULTI, ismulti);
            propertyTypeObj.put("description", descBuilder.toString());
            info.put(PROPERTYTYPE, propertyTypeObj);
            info.put(PROPERTYDESCRIPTION, descBuilder.toString());
            propertyList.put(String.valueOf(info.get(PROPERTYNUMBER)), info);
            this.buildmByField(prop, propertyList, info);
        }

    }

    /**
     * Maps a property kind to a type name and appends its localized label to description; the
     * first matching test wins, so BooleanProp, LongProp and BigIntProp are settled before the
     * number group. BigIntProp appends no label and gives STRUCT only for a property named
     * masterid. IntegerProp, AmountProp and DecimalProp give number; text and picture give String,
     * multilingual text gives mulilang; combo, bill status and multi combo give String with the
     * enum label; the four date kinds give date; anything else gives String.
     */
    private static String getReturnType(IDataEntityProperty fieldProp, StringBuilder description) {
        if (fieldProp instanceof BooleanProp) {
            description.append(ResManager.loadKDString("布尔",
                    "BusinessEventConfigPlugin_5", "bos-bec-formplugin", new Object[0]));
            return "boolean";
        } else if (fieldProp instanceof LongProp) {
            description.append(ResManager.loadKDString("长整数",
                    "KemBusinessEventConfigPlugin_0", "isc-kem-formplugin", new Object[0]));
            return "Long";
        } else if (fieldProp instanceof BigIntProp) {
            if (fieldProp.getName().equals("masterid")) {
                return "STRUCT";
            } else {
                return "Long";
            }
        } else if (!(fieldProp instanceof IntegerProp) && !(fieldProp instanceof BigIntProp)
                && !(fieldProp instanceof AmountProp) && !(fieldProp instanceof DecimalProp)) {
            if (!(fieldProp instanceof TextProp) && !(fieldProp instanceof MuliLangTextProp)
                    && !(fieldProp instanceof PictureProp)) {
                if (!(fieldProp instanceof ComboProp) && !(fieldProp instanceof BillStatusProp)
                        && !(fieldProp instanceof MulComboProp)) {
                    if (!(fieldProp instanceof CreateDateProp) && !(fieldProp instanceof ModifyDateProp)
                            && !(fieldProp instanceof DateProp) && !(fieldProp instanceof DateTimeProp)) {
                        description.append(ResManager.loadKDString("字符串",
                                "BusinessEventConfigPlugin_7", "bos-bec-formplugin", new Object[0]));
                        return "String";
                    } else {
                        description.append(ResManager.loadKDString("日期",
                                "BusinessEventConfigPlugin_9", "bos-bec-formplugin", new Object[0]));
                        return "date";
                    }
                } else {
                    description.append(ResManager.loadKDString("枚举",
                            "BusinessEventConfigPlugin_8", "bos-bec-formplugin", new Object[0]));
                    return "String";
                }
            } else {
                if (fieldProp instanceof MuliLangTextProp) {
                    description.append(ResManager.loadKDString("字符串",
                            "BusinessEventConfigPlugin_7", "bos-bec-formplugin", new Object[0]));
                    return "mulilang";
                } else {
                    description.append(ResManager.loadKDString("字符串",
                            "BusinessEventConfigPlugin_7", "bos-bec-formplugin", new Object[0]));
                    return "String";
                }
            }
        } else {
            description.append(ResManager.loadKDString("数字",
                    "BusinessEventConfigPlugin_6", "bos-bec-formplugin", new Object[0]));
            return "number";
        }
    }

    /**
     * 读取表单自定义参数中的模型类型，未传时缺省为 DynamicFormModel
     */
    private String getModelType() {
        String modelType = (String) this.getView().getFormShowParameter().getCustomParams().get("modelType");
        if (StringUtils.isBlank(modelType)) {
            modelType = "DynamicFormModel";
        }
        return modelType;
    }

    /**
     * The page cache is read first, where rebuildRoot stores the value it settled on; only when
     * that is blank is the account-scoped entry in the distributed cache read, keyed by the
     * account id plus .refMaxQuantity. With neither set the limit is 50, and a non-numeric value
     * makes Integer.parseInt throw NumberFormatException.
     */
    private int getRefMaxQuantity() {
        String refMaxQuantity = this.getPageCache().get(REF_MAX_QUANTITY);

        if (StringUtils.isBlank(refMaxQuantity)) {
            DistributeSessionlessCache cache = CacheFactory.getCommonCacheFactory()
                    .getDistributeSessionlessCache("BASEDATA_REFERENCING_PROPERTY ",
                            new DistributeCacheHAPolicy(true, true));
            refMaxQuantity = (String) cache.get(CacheKeyUtil.getAcctId() + '.' + REF_MAX_QUANTITY);
        }

        if (StringUtils.isNotBlank(refMaxQuantity)) {
            return Integer.parseInt(refMaxQuantity);
        } else {
            return 50;
        }
    }

    /**
     * When the context parameter describes a basedata control, builds that basedata entity's
     * reference tree, fills ftargetprops from the value parameter's Name entries, records the
     * reference limit and merges the reference tree into rootNode. Without a context, or when no
     * entity id can be found, it returns at once and rootNode stays as setTreeNode built it.
     */
    private void rebuildRoot(TreeNode rootNode) {
        List<Map<String, Object>> ctxParams = (List) this.getView().getFormShowParameter()
                .getCustomParam("context");
        if (ctxParams == null || ctxParams.isEmpty()) {
            return;
        }

        // 上下文里传过来的控件类型可能是多种的，需要按类型获取基础资料对应的实体id
        Object first = ctxParams.get(0);
        List<Map<String, Object>> fieldList;
        // The context is either a list whose first element is itself the field list, or the field
        // list itself; in both cases only the first field map is deserialized into a control.
        if (first instanceof List) {
            fieldList = (List) ctxParams.get(0);
        } else {
            fieldList = ctxParams;
        }
        String modelType = getModelType();
        IFormTemplate template = FormTemplateFactory.createTemplate(modelType);
        Object ctrl = template.deserializeFromMap(fieldList.get(0), null);
        String entityId = "";

        // 如果字段类型是基础过滤，直接获取字段中的baseentityId
        if (ctrl instanceof CustomBaseDataFilterColumnAp) {
            entityId = ((CustomBaseDataFilterColumnAp) ctrl).getBaseEntityId();
        } else if (ctrl instanceof MulBasedataField) {
            entityId = ((MulBasedataField) ctrl).getBaseEntityId();
        } else if (ctrl instanceof ParentBasedataField) {
            // 父级基础字段：从上下文中第二个对象里取类型为 BaseEntity 的 Id
            List<Map<String, Object>> custData = (List) ctxParams.get(1);
            // Here ctxParams must hold a second element that is a list of maps; the first map
            // typed BaseEntity supplies the id and any later ones are ignored.
            for (Map<String, Object> custMap : custData) {
                String custType = (String) custMap.get("_Type_");
                if ("BaseEntity".equals(custType)) {
                    entityId = (String) custMap.get("Id");
                    break;
                }
            }
        } else if (ctrl instanceof IBasedataField) {
            // Reached only by controls none of the earlier, more specific tests took; the first
            // matching test decides the entity id.
            entityId = ((IBasedataField) ctrl).getBaseEntityId();
        }

        // 获取不到值不处理
        if (StringUtils.isBlank(entityId)) {
            return;
        }
        EntityMetadata entityMetadata = (EntityMetadata) MetadataDao.readRuntimeMeta(entityId, MetaCategory.Entity);
        // fullTree is built before the three options set below, so it is shaped only by including
        // all master properties and excluding BasedataPropField; it serves as a fallback lookup
        // for value names.
        EntityFieldTreeBuildOption option = new EntityFieldTreeBuildOption();
        option.setIncludeAllMasterProps(true);
        option.addInvalidClassTypes(BasedataPropField.class);
        TreeNode fullTree = FormTreeBuilder.buildEntityFieldsTree(entityMetadata, option);

        option.setIncludeBDPropPK(true);
        option.setSpecialTreatmentMulBDProp(true);
        option.setTestIncludeFiledNumber(true);

        // The reference tree is built from the number of the entity's master id, and that number
        // is kept in the page cache as entitynumber.
        String masterId = MetadataDao.getMasterId(entityId);
        String number = MetadataDao.getNumberById(masterId);
        this.getPageCache().put("entitynumber", number);
        TreeNode root = FormTreeBuilder.buildRefEntityTree(number, option);
        List<TreeNode> childNodes = new ArrayList<TreeNode>(root.getChildren().size());
        Iterator nodeIter = root.getChildren().iterator();

        while (nodeIter.hasNext()) {
            TreeNode node = (TreeNode) nodeIter.next();
            childNodes.add(node);
        }
        nodeIter = childNodes.iterator();

        // Every top-level child of the reference tree gets the reference root's id as its parent
        // id.
        while (nodeIter.hasNext()) {
            TreeNode node = (TreeNode) nodeIter.next();
            node.setParentid(root.getId());
        }

        // This writes the reference tree under the same key as TREEROOTNODE; afterCreateNewData
        // replaces it with the merged tree after this method returns.
        this.getPageCache().put("treerootnode", SerializationUtils.toJsonString(root));
        // custom 参数
        Object value = this.getView().getFormShowParameter().getCustomParams().get("value");
        // value carries earlier reference properties as maps with a Name entry; absent or blank,
        // it is treated as an empty list.
        if (value == null || StringUtils.isBlank(value)) {
            value = new ArrayList<>();
        }
        List<Map<String, Object>> refProps = (List<Map<String, Object>>) value;
        List<String> checkNodeIds = new ArrayList<String>();

        // An empty list is cached; doSearch takes the ids to check again from the ftargetprops
        // rows, which this form keeps in step with the checks.
        this.getPageCache().put("checkNodes", SerializationUtils.toJsonString(checkNodeIds));
        IDataModel model = this.getModel();
        model.deleteEntryData(F_TARGET_PROPS);
        for (Map<String, Object> refProp : refProps) {
            String name = (String) refProp.get("Name");
            // Each Name is looked up in the reference tree first and then in fullTree; a name
            // found in neither adds no row.
            TreeNode node = root.getTreeNode(name, 16);

            if (node == null) {
                node = fullTree.getTreeNode(name, 16);
            }
            if (node != null) {
                int rowindex = model.createNewEntryRow(F_TARGET_PROPS);
                model.setValue(FTID, node.getId(), rowindex);
                model.setValue("ftdisplayname", node.getText(), rowindex);
            }
        }
        // The count compares all value entries, found or not, with the limit: 60 entries against a
        // limit of 50 stores verifyRefQuantity as false; at or under the limit nothing is written,
        // so any earlier value stays.
        int refMaxQuantity = this.getRefMaxQuantity();
        if (refProps.size() > refMaxQuantity) {
            this.getPageCache().put("verifyRefQuantity", "false");
        }

        // The limit is cached so a later getRefMaxQuantity returns it without reading the
        // distributed cache.
        this.getPageCache().put("refMaxQuantity", String.valueOf(refMaxQuantity));
        rebuildTreeRoot(rootNode, root);
        // FieldTree is the merged tree, the same one afterCreateNewData caches as TREEROOTNODE,
        // which is what doSearch filters, with or without a context.
        this.getPageCache().put("FieldTree", SerializationUtils.toJsonString(rootNode));
    }

    /**
     * After merging, grafts the reference tree's billhead children onto rootNode: each billhead
     * child that has children gets them added under the top-level node of rootNode with the same
     * id, which is then made checkable. If billhead holds a creator node with subnodes and
     * rootNode has a creator header field, those subnodes are added under the field. With several
     * billhead nodes the last one found is used.
     */
    private void rebuildTreeRoot(TreeNode rootNode, TreeNode cachedRoot) {
        mergeTreeNodes(cachedRoot, rootNode);
        List<TreeNode> billheads = null;

        for (TreeNode childNode : cachedRoot.getChildren()) {
            if (childNode.getId().equals("billhead")) {
                billheads = childNode.getChildren();
            }
        }
        if (null != billheads && billheads.size() > 0) {
            for (TreeNode billHead : billheads) {
                for (TreeNode rootChild : rootNode.getChildren()) {
                    if (rootChild.getId().equals(billHead.getId()) && null != billHead.getChildren()
                            && billHead.getChildren().size() > 0) {
                        rootChild.addChildren(billHead.getChildren());
                        rootChild.setCheckable(true);
                    }
                }
            }

        }
    }

    /**
     * Pairs the non-billhead top-level nodes of the tree in cachedRoot with nodes of rootNode by
     * id and copies matching descendants into rootNode through mergeChildren. A node is first
     * matched against rootNode's top-level children; only when none matches is it tried against
     * every second-level node of rootNode that has a children list, and there it may merge into
     * several. billhead is left for rebuildTreeRoot.
     */
    public void mergeTreeNodes(TreeNode cachedRoot, TreeNode rootNode) {
        List<TreeNode> entryNodes = this.collectEntryNodes(rootNode);
        List<TreeNode> subs = cachedRoot.getChildren().stream().filter(node -> !"billhead".equals(node.getId()))
                .collect(Collectors.toList());

        for (TreeNode childNode : cachedRoot.getChildren()) {
            if (!"billhead".equals(childNode.getId())) {
                rootNode.getChildren().stream().filter(rootChild -> Objects.equals(rootChild.getId(), childNode.getId()))
                        .findFirst().ifPresent(rootChild -> {
                            this.mergeChildren(childNode, rootChild);
                            subs.remove(childNode);
                        });
            }
        }

        subs.forEach(sub -> entryNodes.stream().filter(entry -> Objects.equals(entry.getId(), sub.getId()))
                .forEach(entry -> this.mergeChildren(sub, entry)));
    }

    /**
     * Returns the grandchildren of rootNode whose children list is not null, empty lists included;
     * it is computed before any merging changes the tree.
     */
    private List<TreeNode> collectEntryNodes(TreeNode rootNode) {
        return rootNode.getChildren().stream().filter(n -> n.getChildren() != null)
                .flatMap(n -> n.getChildren().stream()).filter(m -> m.getChildren() != null)
                .collect(Collectors.toList());
    }

    /**
     * Copies children from the reference-side parent into the matching nodes under match, one
     * level at a time. For each child of match and each child of parent that isMatchingNode pairs,
     * the reference child's children are renamed under the match child's id and appended to it,
     * then the pair is merged one level deeper. With parent entryentity, a reference child
     * material holding material.name, and a match child entryentity.material, the grandchild
     * becomes entryentity.material.name. Nothing happens unless both sides have children.
     */
    private void mergeChildren(TreeNode parent, TreeNode match) {
        if (this.hasChildren(parent) && this.hasChildren(match)) {
            match.getChildren().forEach(sourceChild -> {
                parent.getChildren().forEach(targetChild -> {
                    if (this.isMatchingNode(parent, sourceChild, targetChild)) {
                        if (targetChild.getChildren() != null) {
                            targetChild.getChildren().forEach(child -> {
                                // Only the id is rewritten; parentid keeps the reference parent's
                                // id, which addRowByTreeNode's fallback lookup uses to rebuild the
                                // new parent id.
                                child.setId(sourceChild.getId() + "." + child.getId().replace(child.getParentid() + ".", ""));
                            });
                            // rebuildChildId then rewrites deeper descendants under their new
                            // parents before the children are appended.
                            sourceChild.addChildren(rebuildChildId(sourceChild, targetChild.getChildren()));
                        }

                        this.mergeChildren(targetChild, sourceChild);
                    }
                });
            });
        }
    }

    /**
     * Rewrites in place and recursively each child id that does not already contain the parent id
     * followed by a dot, replacing it with the parent id plus the child's last dotted segment:
     * under a.b, x.y.c becomes a.b.c while a.b.c stays. The same list is returned for appending.
     */
    private List<TreeNode> rebuildChildId(TreeNode pNode, List<TreeNode> children) {
        for (TreeNode child : children) {
            if (!child.getId().contains(pNode.getId() + ".")) {
                String[] strs = child.getId().split("\\.");
                child.setId(pNode.getId() + "." + strs[strs.length - 1]);
            }
            if (child.getChildren() != null) {
                rebuildChildId(child, child.getChildren());
            }
        }
        return children;
    }

    private boolean hasChildren(TreeNode node) {
        return node.getChildren() != null && !node.getChildren().isEmpty();
    }

    /**
     * Matches either when node id equals parent.child, or when parent.child appears as a whole
     * dotted segment run inside node id. The dots on both sides stop a partial match: e.f matches
     * x.e.f.g but not e.fg or xe.f.
     */
    private boolean isMatchingNode(TreeNode parent, TreeNode node, TreeNode child) {
        String childIdWithParent = parent.getId() + "." + child.getId();
        return node.getId().equals(childIdWithParent)
                || ("." + node.getId() + ".").contains("." + childIdWithParent + ".");
    }

    /**
     * Writes the selected fields into the parent view's data_entry as linked parameter rows. The
     * primary key row is ensured first, the property catalogue is rebuilt from entity metadata on
     * every call, and each ftargetprops row is walked from its tree node up to the root, starting
     * at level 1. Existing rows are found by confignumber, so pressing OK again reuses rows
     * instead of doubling them.
     */
    private void buildTreeData() {
        IDataModel parentModel = this.getView().getParentView().getModel();
        DynamicObjectCollection datas = parentModel.getEntryEntity("data_entry");
        // Running this before the field rows means that on an empty data_entry the key row comes
        // first.
        this.addPKRow(datas, parentModel);
        TreeNode root = SerializationUtils
                .fromJsonString(this.getPageCache().get(TREEROOTNODE), TreeNode.class);
        String number = (String) this.getView().getFormShowParameter().getCustomParam(ENTITYNUMBER);
        Map<String, Map<String, Object>> propertyList = new LinkedHashMap<>();
        this.getEntityPorperty(number, propertyList);
        DynamicObjectCollection fields = this.getModel().getEntryEntity(FTARGETPROPS);
        for (DynamicObject fieldRow : fields) {
            String fieldId = fieldRow.getString(FTID);

            this.addRowByTreeNode(root.getTreeNode(fieldId), propertyList, root, datas, null, 1);
        }

        parentModel.updateEntryCache(datas);
    }

    /**
     * Ensures a data_entry row for node and, recursively, for each ancestor up to the root,
     * linking each row to its parent through pid and paralevel. For entryentity.qty a row for qty
     * is made at level 1, the walk moves to entryentity, whose STRUCT row is made and becomes
     * qty's parent, qty's level becomes 2, and the walk ends at the node whose id is rootId. It
     * also ends early at a node with no catalogue record, leaving the rows made so far as they
     * are.
     */
    private void addRowByTreeNode(TreeNode node, Map<String, Map<String, Object>> propertyList, TreeNode root,
            DynamicObjectCollection datas,
            DynamicObject child, int level) {
        String rootId = this.getPageCache().get("rootId");
        if (!rootId.equals(node.getId())) {

            Map<String, Object> config = propertyList.get(node.getId());
            if (null == config) {
                // Ids that pass through a master node, such as entryentity.material.masterid.name,
                // fall back to the record without masterid, entryentity.material.name, because
                // buildmByField files master properties under the material's own prefix.
                config = propertyList.get(node.getId().replace("masterid.", ""));

            }
            if (null == config) {
                return;
            }

            Map<String, Object> propertyType = (Map) config.get(PROPERTYTYPE);
            DynamicObject row = this.findExistingRow(datas, config.get(PROPERTYNUMBER).toString(), level);
            Long id = 0L;
            int paraLevel = 0;
            if (row == null) {
                row = datas.addNew();
                // paraname takes the short number and paranumber the short display name; the type
                // value is converted by DataTypeUtil.
                row.set(KEY_PARANAME, config.get(KEY_TRUENUMBER));
                row.set(KEY_PARANUMBER, config.get(KEY_TRUENAME));
                id = IDService.get().genLongId();
                row.set("id", id);
                row.set("pid", 0L);
                row.set(KEY_PARATYPE, DataTypeUtil.convertType(propertyType.get("type")));
                // Every record builder stores ismulti as a Boolean, so this cast and unboxing hold
                // for any record found above.
                row.set(KEY_ISMULTIVALUE, ((Boolean) propertyType.get("ismulti")).booleanValue() ? "1" : "0");
                row.set(KEY_ISREQUIRED, "1");
                // paradesc holds the property name, plus the enum items when the record has an
                // attribute, as buildEnumData formats them.
                row.set(KEY_PARADESC,
                        buildEnumData(propertyType.get(KemBusinessEventConfigPlugin.ATTRIBUTE), config.get(PROPERTYNAME).toString()));
                row.set("confignumber", config.get(PROPERTYNUMBER));
                row.set("paralevel", level);
                paraLevel = level;
            } else {
                id = row.getLong("id");
                paraLevel = row.getInt("paralevel");
            }
            // When called for an ancestor, child is the row made one step earlier. Linking it sets
            // its pid to this row's id and its level to one more than this row's level; that level
            // is set again below, once the walk up has fixed this row's own level.
            if (child != null) {
                child.set("pid", id);
                // This compares the row's id with the value just read from or written to it, so it
                // holds in both branches and every row that gains a child is typed STRUCT.
                if (row.getLong("id") == id) {
                    row.set(KEY_PARATYPE, "STRUCT");
                }
                child.set("paralevel", paraLevel + 1);
            }
            // Nodes renamed by mergeChildren keep their old parent id, so when it is not found the
            // id's prefix up to that parent id is put back in front: entryentity.material.name
            // with parent id material gives entryentity.material.
            TreeNode pNode = root.getTreeNode(node.getParentid());
            if (null == pNode) {
                pNode = root.getTreeNode(
                        StringUtils.substringBefore(node.getId(), node.getParentid()) + node.getParentid());
            }
            // level is passed on unchanged; each child's depth is one more than this row's level
            // once the walk up returns, which may have moved this row under a new parent.
            this.addRowByTreeNode(pNode, propertyList, root, datas, row, level);
            if (child != null) {
                child.set("paralevel", row.getInt("paralevel") + 1);
            }
        }
    }

    /**
     * Returns the first row whose confignumber equals paranumber, at any level; every row, the
     * primary key row included, needs a confignumber for the comparison.
     */
    private DynamicObject findExistingRow(DynamicObjectCollection datas, String paranumber, int level) {
        for (DynamicObject row : datas) {
            if (row.getString(CONFIGNUMBER).equals(paranumber)) {
                return row;
            }
        }

        return null;
    }

    /**
     * Adds one top-level primary key row with confignumber PrimaryKey unless one already exists.
     * The entity comes from the number of the parent's bizobjectid basedata, which must be set;
     * paratype takes the name of the key property's type, and paralevel is stored as the string 1.
     */
    private void addPKRow(DynamicObjectCollection datas, IDataModel parentModel) {
        long pkRowCount = datas.stream().filter(item -> item.getString(CONFIGNUMBER).equals("PrimaryKey")).count();
        if (pkRowCount > 0) {
            return;
        }
        DynamicObject bizObj = (DynamicObject) parentModel.getValue("bizobjectid");
        MainEntityType mainType = EntityMetadataCache.getDataEntityType(bizObj.getString("number"));
        DynamicObject pk = datas.addNew();
        PKFieldProp prop = (PKFieldProp) mainType.getPrimaryKey();
        pk.set(KEY_PARANAME, prop.getName());
        pk.set(KEY_PARANUMBER, prop.getName());
        pk.set("id", IDService.get().genLongId());
        pk.set("pid", 0L);
        pk.set(KEY_PARATYPE, prop.getPropertyType().getName());
        pk.set(KEY_ISMULTIVALUE, "0");
        pk.set(KEY_ISREQUIRED, "1");
        pk.set(KEY_PARADESC, "pk");
        pk.set(KEY_PARALEVEL, "1");
        pk.set("confignumber", "PrimaryKey");
    }

    /**
     * Returns the property name, followed by a colon and a JSON array of value:caption strings
     * when attribute parses to a non-empty array; each caption is read for the current request
     * language, and a missing translation appends null. Items 1 and 0 captioned Yes and No give
     * Name:["1:Yes","0:No"]. Any exception is swallowed: a null attribute yields just the name,
     * and a failure after the colon leaves the name with a bare colon.
     */
    private String buildEnumData(Object attribute, String propertyname) {
        StringBuilder data = new StringBuilder();
        data.append(propertyname);

        try {
            JSONArray attrArray = JSONArray.parseArray(attribute.toString());
            if (attrArray.size() > 0) {
                data.append(':');
                JSONArray valueArray = new JSONArray();

                for (Object element : attrArray) {
                    JSONObject jsonObj = (JSONObject) element;
                    StringBuilder kv = new StringBuilder();
                    kv.append(jsonObj.getString(KemBusinessEventConfigPlugin.VALUE));
                    kv.append(':');
                    kv.append(jsonObj.getJSONObject(KemBusinessEventConfigPlugin.CAPTION)
                            .get(RequestContext.get().getLang().name()));
                    valueArray.add(kv.toString());
                }

                data.append(valueArray.toJSONString());
            }
        } catch (Exception e) {
        }

        return data.toString();
    }
}
