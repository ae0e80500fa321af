/*
 * Renders a document browser for events: a tree of enabled kem_event records hung under their
 * group nodes, and, for the selected event, Markdown sections for its basic fields, header
 * parameters, event parameters and a JSON example. On the first bind, buildTree attaches
 * "evt_"-prefixed event nodes to the groups, prunes groups left without events, then strips the
 * prefix and clicks the first event once. Clicking a node loads that event, and buildMdText fills
 * the four Markdown controls. The page cache keys "new" and "focusId" limit tree building and the
 * default click to one run per page. getResultData and its helpers turn parent-linked parameter
 * rows into nested maps and lists.
 */
package kd.isc.kem.form.plugin.event.doc;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.AnchorItems;
import kd.bos.entity.tree.TreeNode;
import kd.bos.ext.form.control.AnchorControl;
import kd.bos.ext.form.control.Markdown;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.BeforeBuildTreeNodeEvent;
import kd.bos.list.plugin.AbstractTreeListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.isc.kem.common.constants.ParamType;
import kd.isc.kem.form.util.ParamDataPreviewUtil;

/**
 * kem事件文档
 */
public class KemEventDocPlugin extends AbstractTreeListPlugin implements TreeNodeClickListener {

    /**
     * Resource project name passed with every localized string this plugin loads.
     */
    private static final String ISC_KEM_FORMPLUGIN = "isc-kem-formplugin";

    /**
     * Entity number used to query the event list, check that a clicked id exists and load the
     * selected event.
     */
    private static final String FORM_KEM_EVENT = "kem_event";


    /**
     * Key of the tree view control, refreshed after the tree is rebuilt and used to focus the
     * default node.
     */
    private static final String KEY_APP_TREE = "treeview";




    /**
     * Only defers to the parent; the node click listener for this plugin is attached in
     * defaultClickFirstNode instead.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);

    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // The anchor items are added once, when the form is created, and point at the Markdown
        // sections that buildMdText fills on each click.
        buildAnchorCtl();
        // Hides the new, edit and delete buttons and the "flexpanelap1" panel, so this list only
        // browses events.
        getView().setVisible(Boolean.FALSE, "flexpanelap1", "btnnew", "btnedit", "btndel");
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);

        // The "new" page-cache flag makes buildTree run only on the first bind of this page; later
        // binds leave the tree as it is.
        if (null == this.getPageCache().get("new")) {
            this.getPageCache().put("new", "0");
            buildTree();
        }
    }


    @Override
    public void initialize() {
        super.initialize();

    }

    @Override
    public void beforeBuildTreeNode(BeforeBuildTreeNodeEvent e) {
        super.beforeBuildTreeNode(e);
    }

    @Override
    public void treeNodeClick(TreeNodeEvent e) {
        // Event nodes may carry an "evt_" prefix, and stripping it yields the event id. A root or
        // group id that is not numeric makes Long.valueOf throw, and only that is reported as the
        // tip below; any other failure is shown as it is.
        String nodeId = e.getNodeId().toString().replace("evt_", "");

        try {
            // A numeric id that is not an event's, such as a group node whose id is its group id,
            // fails this check and leaves the document unchanged.
            if (QueryServiceHelper.exists(FORM_KEM_EVENT, Long.valueOf(nodeId))) {
                DynamicObject event = BusinessDataServiceHelper.loadSingle(Long.valueOf(nodeId), FORM_KEM_EVENT);
                buildMdText(event);
            }

        } catch (NumberFormatException ex) {
            getView().showTipNotification(ResManager.loadKDString("请勿选择根节点。", "KemEventDocPlugin_20",
                    ISC_KEM_FORMPLUGIN));
        } catch (Exception ex) {
            // A document that fails to render shows its failure.
            getView().showErrorNotification(ex.getMessage());
        }

    }

    /**
     * 构造事件文档markdown内容
     *
     * @param data
     */
    private void buildMdText(DynamicObject data) {
        // Each call overwrites all four Markdown controls, so the page always shows the last
        // clicked event only.
        Markdown mk = this.getView().getControl("markdownap");
        StringBuilder sb = new StringBuilder();
        // Two trailing spaces before each newline are a Markdown hard line break, which keeps
        // every field on its own line.
        sb.append("# ").append(data.get("name")).append("  \n");
        sb.append(ResManager.loadKDString("## 基本信息", "KemEventDocPlugin_4",
                ISC_KEM_FORMPLUGIN)).append('\n');
        sb.append(String.format(ResManager.loadKDString("事件编码：%s", "KemEventDocPlugin_5",
                ISC_KEM_FORMPLUGIN), data.get("number"))).append("  \n");
        sb.append(String.format(ResManager.loadKDString("事件类型：%s", "KemEventDocPlugin_6",
                ISC_KEM_FORMPLUGIN), getEventtypeName(data.getInt("eventtype")))).append("  \n");
        sb.append(String.format(ResManager.loadKDString("事件说明：%s", "KemEventDocPlugin_7",
                ISC_KEM_FORMPLUGIN), data.get("describe"))).append("  \n");
        // modifytime is printed in 24-hour form, for example 2:05 pm becomes "14:05:00" after the
        // date.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date date = data.getDate("modifytime");
        sb.append(String.format(ResManager.loadKDString("修改时间：%s", "KemEventDocPlugin_8",
                ISC_KEM_FORMPLUGIN), dateFormat.format(date))).append("  \n");

        mk.setText(sb.toString());
        sb.append("  \n");
        Markdown headerMd = this.getView().getControl("markdown_header");
        StringBuilder mkheader = new StringBuilder();

        mkheader.append(ResManager.loadKDString("## Headers参数说明", "KemEventDocPlugin_9",
                ISC_KEM_FORMPLUGIN)).append('\n');
        mkheader.append(ResManager.loadKDString("| 参数名称 | 字段类型  | 必填 | 示例值  | 说明  | ",
                "KemEventDocPlugin_10", ISC_KEM_FORMPLUGIN)).append("  \n");
        // This alignment row turns the preceding line into the table header; it has five columns
        // to match the five header cells, and each row below must also have five.
        mkheader.append("| :----  |  :----  |  :----  |  :----  |  :----  |").append("  \n");

        // One table row per context_entry row, in collection order; with no rows only the header
        // and alignment lines appear.
        DynamicObjectCollection contextEntry = data.getDynamicObjectCollection("context_entry");

        for (DynamicObject row : contextEntry) {
            mkheader.append("| ").append(row.get("hd_paraname")).append(" | ");
            // The stored type code is turned into its display name through ParamType before it is
            // written into the cell.
            mkheader.append(ParamType.getParamType(row.getString("hd_paratype")).getTypeName()).append(" | ");
            mkheader.append(row.get("hd_isrequired")).append(" | ");
            mkheader.append(row.get("hd_example")).append(" | ");
            mkheader.append(row.get("hd_paradesc")).append(" |").append("  \n");
        }
        headerMd.setText(mkheader.toString());

        Markdown dataMd = this.getView().getControl("markdown_data");
        StringBuilder mkbody = new StringBuilder();

        mkbody.append(ResManager.loadKDString("## 事件参数说明", "KemEventDocPlugin_11",
                ISC_KEM_FORMPLUGIN)).append('\n');
        mkbody.append(ResManager.loadKDString("| 参数名称    | 参数类型    | 多值  | 说明  | 层级  | 示例  | ",
                "KemEventDocPlugin_12", ISC_KEM_FORMPLUGIN)).append("  \n");
        mkbody.append("| :----  |  :----  |  :----  |  :----  |  :----  |  :----  |").append("  \n");
        DynamicObjectCollection dataEntry = data.getDynamicObjectCollection("data_entry");
        // The JSON example is built from this clone rather than from data_entry, because
        // getResultData below removes every row whose pid is 0 from the collection it is given.
        DynamicObjectCollection dataEntryCopy = (DynamicObjectCollection) dataEntry.clone();
        // Rows are listed in collection order, and paramterListBuilder indents each name by its
        // level, so a child row reads as nested under the row above it.
        for (DynamicObject row : dataEntry) {
            mkbody = paramterListBuilder(mkbody, row);
        }
        dataMd.setText(mkbody.toString());

        Markdown jsonMd = this.getView().getControl("markdown_json");
        StringBuilder jsonSection = new StringBuilder(
                ResManager.loadKDString("## 参数示例", "KemEventDocPlugin_13", ISC_KEM_FORMPLUGIN)).append('\n');
        StringBuilder jsonbody = new StringBuilder();
        jsonbody.append("```json").append(" \n");
    Map<String, Object> param = getResultData(data.getDynamicObjectCollection("data_entry")
                , "paratype"
                , "paraname"
                , "data_example");
        // The example object comes from ParamDataPreviewUtil, fed with the full set of rows kept
        // in the clone.
        Object object = ParamDataPreviewUtil.getCustomParams("data_entry", dataEntryCopy);
        // JSONObject.toJSON turns the object into fastjson's own structure, which is then
        // pretty-printed with null values kept and wrapped in a json code fence so Markdown shows
        // it as a code block.
        String bodyExample = JSON.toJSONString(JSONObject.toJSON(object), SerializerFeature.PrettyFormat
                , SerializerFeature.WriteMapNullValue
                , SerializerFeature.WriteDateUseDateFormat);
        jsonbody.append(bodyExample).append(" \n");
        jsonbody.append("```");
        jsonSection.append(jsonbody);
        jsonMd.setText(jsonSection.toString());
    }

    /**
     * 构建锚点控件
     */
    private void buildAnchorCtl() {
        // Each anchor key is the key of a Markdown control filled by buildMdText; the headers
        // section "markdown_header" has no anchor.
        AnchorControl anchorCtl = this.getView().getControl("anchorcontrolap");
        ArrayList<AnchorItems> items = new ArrayList<>();
        items.add(new AnchorItems("markdownap", ResManager.loadKDString("基本信息",
                "KemEventDocPlugin_0", ISC_KEM_FORMPLUGIN), null));
        items.add(new AnchorItems("markdown_data", ResManager.loadKDString("事件参数说明",
                "KemEventDocPlugin_2", ISC_KEM_FORMPLUGIN), null));
        items.add(new AnchorItems("markdown_json", ResManager.loadKDString("参数示例",
                "KemEventDocPlugin_3", ISC_KEM_FORMPLUGIN), null));
        anchorCtl.addItems(items);

    }

    /**
     * 构建树
     */
    private void buildTree() {
        // The root's children are the group nodes already present in the tree list; events are
        // attached to them in place, and the same root is set back below.
        TreeNode root = getTreeListView().getTreeModel().getRoot();
        List<TreeNode> nodes = root.getChildren();
        // A root with no children has no groups to hang events on, so the tree is left untouched.
        if (nodes == null) {
            return;
        }
        // Only enabled events are listed, and each is later attached under the node whose id
        // equals its group.id; an event without a group has no node and is left out.
        DynamicObjectCollection events = QueryServiceHelper.query(FORM_KEM_EVENT,
                "Id,name,number,group.id",new QFilter("enable", "=", "1").toArray());
        // With no enabled events, the no-data panel replaces the document panel; otherwise the
        // reverse.
        if (events.size() <= 0) {
            this.getView().setVisible(Boolean.TRUE, "no_data_flex");
            this.getView().setVisible(Boolean.FALSE, "flexpanelap2");
        } else {
            this.getView().setVisible(Boolean.FALSE, "no_data_flex");
            this.getView().setVisible(Boolean.TRUE, "flexpanelap2");
        }

        // 按照集合里面的group.id进行分组
        Map<String, List<DynamicObject>> groupMap = events.stream()
                .filter(it -> null != it.getString("group.id"))
                .collect(Collectors.groupingBy(it -> it.getString("group.id")));
        // 遍历分组结果
        for (Map.Entry<String, List<DynamicObject>> entry : groupMap.entrySet()) {
            // 获取分组的key
            String groupId = entry.getKey();
            // 获取分组中的元素列表
            List<DynamicObject> groupList = entry.getValue();
            // Every top-level node with children is searched first; a top-level node whose own id
            // matches gets the events and ends the search for this group. For example, group "100"
            // nested under top node "1" is found through addChildNode on node "1".
            for (TreeNode node : nodes) {
                if (null != node.getChildren()) {
                    addChildNode(node, groupId, groupList);
                }
                if (node.getId().equals(groupId)) {
                    node.addChildren(buildNodeByGroup(groupId, groupList));
                    break;
                }
            }
        }

        // 去掉没有事件的分组节点
        List<TreeNode> nodesR = new ArrayList<>();
        // Top-level nodes without children are empty groups and are dropped. Nodes that have
        // children are pruned recursively, and dropped too when that leaves them none.
        for (TreeNode node : nodes) {
            // Pruning must run before the prefix is stripped below, since removeNodeByList tells
            // event leaves from empty groups only by the "evt_" prefix.
            if (null != node.getChildren()) {
                removeNodeByList(node);
                if (node.getChildren().isEmpty()) {
                    nodesR.add(node);
                }
            } else {
                nodesR.add(node);
            }
        }
        // Removal is deferred to a second loop because removing from nodes while iterating it
        // would throw ConcurrentModificationException.
        for (TreeNode treeNode : nodesR) {
            nodes.remove(treeNode);
        }
        // Stripping the prefix makes each event node's id equal the event id, for example "evt_42"
        // becomes "42", which treeNodeClick then checks and loads directly.
        for (TreeNode trNode : nodes) {
            if (null != trNode.getChildren()) {
                rebuildEvtNode(trNode);
            } else {
                if (trNode.getId().contains("evt_")) {
                    trNode.setId(trNode.getId().replace("evt_", ""));
                }
            }
        }

        // The root is set back on the model and the tree control refreshed so the attached events
        // and pruned groups appear, before the first event is clicked.
        this.getTreeModel().setCurrentNodeId(root.getId());
        this.getTreeModel().setRoot(root);
        this.getView().updateView(KEY_APP_TREE);
        defaultClickFirstNode(root.getChildren());
    }

    /**
     * 添加子节点
     *
     * @param node
     * @param groupId
     * @param groupList
     */
    private void addChildNode(TreeNode node, String groupId, List<DynamicObject> groupList) {
        // Searches depth-first, recursing into a child before testing the child's own id; once a
        // child at this level matches, its siblings are not examined.
        for (TreeNode child : node.getChildren()) {
            if (null != child.getChildren()) {
                addChildNode(child, groupId, groupList);
            }
            if (child.getId().equals(groupId)) {
                child.addChildren(buildNodeByGroup(groupId, groupList));
                break;
            }
        }
    }

    /**
     * 删除没有事件的分组节点
     *
     * @param node
     */
    private void removeNodeByList(TreeNode node) {
        // An event leaf has null children and returns here, which is what lets the loop below
        // recurse into any node without first checking for a null child list.
        if (null == node.getChildren() && node.getId().contains("evt_")) {
            return;
        }
        List<TreeNode> nodes = node.getChildren();
        List<TreeNode> nodesR = new ArrayList<>();
        for (TreeNode node1 : nodes) {
            // A childless node without the "evt_" prefix is an empty group and is removed. Every
            // other child is pruned recursively, and removed too when that leaves it no children.
            if (null == node1.getChildren() && !node1.getId().contains("evt_")) {
                nodesR.add(node1);
            } else {
                removeNodeByList(node1);
                // An event leaf keeps null children after the recursion, so only a group emptied
                // by pruning fails this test and is removed.
                if (null != node1.getChildren() && node1.getChildren().isEmpty()) {
                    nodesR.add(node1);
                }
            }
        }
        // As in buildTree, removal waits until the loop ends so the list is not changed while
        // being iterated.
        for (TreeNode treeNode : nodesR) {
            nodes.remove(treeNode);
        }
    }

    /**
     * 修改子节点id
     *
     * @param node
     */
    private void rebuildEvtNode(TreeNode node) {
        // Same guard as in removeNodeByList: an event leaf only needs its prefix stripped and has
        // no children to walk.
        if (null == node.getChildren() && node.getId().contains("evt_")) {
            node.setId(node.getId().replace("evt_", ""));
            return;
        }
        List<TreeNode> nodes = node.getChildren();
        for (TreeNode trNode : nodes) {
            if (null != trNode.getChildren()) {
                rebuildEvtNode(trNode);
            } else {
                if (trNode.getId().contains("evt_")) {
                    trNode.setId(trNode.getId().replace("evt_", ""));
                }
            }
        }
    }

    /**
     * 默认点击树第一个节点
     *
     * @param nodes
     */
    private void defaultClickFirstNode(List<TreeNode> nodes) {
        // 只当第一次初始化时候点击节点
        if (null != this.getPageCache().get("focusId")) {
            // Once "focusId" is cached for this page, no further default click is made.
            return;
        }
        // Walks depth-first; in the first list met that holds a childless node, that list's first
        // entry is the candidate, and a candidate without parent or id, or that still has a child
        // list, is skipped.
        for (TreeNode node : nodes) {
            List<TreeNode> childNodes = node.getChildren();
            if (!CollectionUtils.isEmpty(childNodes)) {
                defaultClickFirstNode(childNodes);
            } else {
                TreeNode showApiInfoNode = nodes.get(0);
                TreeView treeView = this.getView().getControl(KEY_APP_TREE);
                // The click listener is attached here, just before the node click below is fired.
                treeView.addTreeNodeClickListener(this);
                if (null == showApiInfoNode || null == showApiInfoNode.getParentid()
                        || null == showApiInfoNode.getId()
                        || null != showApiInfoNode.getChildren()) {
                    continue;
                }
                treeView.showNode(showApiInfoNode.getParentid());
                // Caching the focused id marks the default click as done for this page.
                this.getPageCache().put("focusId", showApiInfoNode.getId());
                treeView.focusNode(showApiInfoNode);
                this.getTreeListView().getTreeView().treeNodeClick(showApiInfoNode.getParentid(),
                        showApiInfoNode.getId());
                break;
            }
        }
    }

    /**
     * 构建分组下树列表
     *
     * @param groupId
     * @param events
     * @return
     */
    private List<TreeNode> buildNodeByGroup(String groupId, List<DynamicObject> events) {
        // 为每个事件创建子节点
        List<TreeNode> events2Trees = new ArrayList<>(events.size());
        for (DynamicObject event : events) {
            // Each event node gets the group id as parent and "evt_" plus the event Id as its own
            // id, so event 42 in group 7 becomes node "evt_42" under "7"; the prefix keeps it
            // apart from group ids while pruning.
            TreeNode node = new TreeNode(groupId, "evt_" + event.getString("Id"),
                    event.getString("name"));
            // 设置节点图标
            node.setIcon("kdfont kdfont-shijianyuan");
            events2Trees.add(node);
        }
        return events2Trees;
    }

    /**
     * 获取入参示例
     *
     * @param collection
     * @param typeKey
     * @param nameKey
     * @param valueKey
     * @return
     */
    public static Map<String, Object> getResultData(DynamicObjectCollection collection,
                                                    String typeKey, String nameKey, String valueKey) {
        // Rows with pid 0 are the top-level parameters; they are moved out of the collection,
        // which changes the caller's collection, so the remaining rows are only nested ones when
        // the maps are built.
        Iterator<DynamicObject> iterator = collection.iterator();
        List<DynamicObject> tops = new ArrayList<>(10);
        while (iterator.hasNext()) {
            DynamicObject dynamicObject = iterator.next();
            if (0 == dynamicObject.getLong("pid")) {
                // An empty collection gives no tops and an empty map.
                tops.add(dynamicObject);
                iterator.remove();
            }
        }
        return packageJsonFormat(collection, tops, typeKey, nameKey,
                valueKey);
    }

    /**
     * 数据转数据格式
     *
     * @param dynamicObjects
     * @param tops
     * @param typeKey
     * @param nameKey
     * @param valueKey
     * @return
     */
    private static Map<String, Object> packageJsonFormat(DynamicObjectCollection dynamicObjects,
                                                         List<DynamicObject> tops, String typeKey, String nameKey, String valueKey) {
        // A LinkedHashMap keeps the keys in row order, so the example lists parameters in the
        // order they are stored.
        Map<String, Object> responseMap = new LinkedHashMap<>(16);
        for (DynamicObject top : tops) {
            String key = top.getString(nameKey).trim();
            String type = top.getString(typeKey).trim();
            //非结构类型
            if (!type.equals("STRUCT")) {
                responseMap.put(key, top.getString(valueKey));
            } else {
                //结构类型
                if (type.equals("STRUCT")) {
                    //如果是数组类型
                    responseMap.put(key,
                            getArrayFormatData(dynamicObjects, typeKey, nameKey, valueKey, top));
                } else {
                    //如果是树类型
                    responseMap.put(key, packageJsonFormat(dynamicObjects, top, typeKey, nameKey, valueKey));
                }
            }
        }
        return responseMap;
    }

    /**
     * 数据转数据格式
     *
     * @param dynamicObjects
     * @param object
     * @param typeKey
     * @param nameKey
     * @return
     */
    private static Map<String, Object> packageJsonFormat(DynamicObjectCollection dynamicObjects,
                                                         DynamicObject object, String typeKey, String nameKey, String valueKey) {
        // Children are found by scanning every row for a pid equal to this row's primary key, so
        // each level costs a full pass over the collection.
        Map<String, Object> result = new LinkedHashMap<>(16);
        for (DynamicObject response : dynamicObjects) {
            String type = response.getString(typeKey);
            String key = response.getString(nameKey);
            String value = response.getString(valueKey);
            //取当前节点的子节点
            if (object.getPkValue().toString().equals(response.getString("pid"))) {
                //结构类型的字段
                if (type.equals("STRUCT")) {
                    Map<String, Object> data = new LinkedHashMap<>(16);
                    data.putAll(packageJsonFormat(dynamicObjects, response, typeKey, nameKey, valueKey));
                    result.put(key, data);
                } else if (type.equals("")) {
                    //单值类型的字段
                    result.put(key, value);
                } else {
                    //多值类型的字段
                    result.put(key, getArrayFormatData(dynamicObjects, typeKey, nameKey, valueKey, response));
                }
            }
        }
        return result;
    }

    /**
     * 获取数组类型的数据
     *
     * @param dynamicObjects
     * @param typeKey
     * @param nameKey
     * @param parent
     * @return
     */
    private static List<Object> getArrayFormatData(DynamicObjectCollection dynamicObjects,
                                                   String typeKey, String nameKey, String valueKey, DynamicObject parent) {
        //默认只初始化一个长度的list
        List<Object> list = new ArrayList<>(1);
        // filedCount counts the unnamed children, which become array elements; subFiledCount
        // counts all children of parent.
        int filedCount = 0;
        //被标记为子字段的个数
        int subFiledCount = 0;
        for (DynamicObject response : dynamicObjects) {
            String type = response.getString(typeKey);
            String key = response.getString(nameKey);
            if (parent.getPkValue().toString().equals(response.getString("pid"))) {
                subFiledCount++;
                //没有代表为数组
                if (StringUtils.isBlank(key)) {
                    filedCount++;
                    //結構類型
                    if (type.equals("STRUCT")) {
                        Map<String, Object> data = new LinkedHashMap<>(16);
                        data.putAll(packageJsonFormat(dynamicObjects, response, typeKey, nameKey, valueKey));
                        list.add(data);
                    } else if (type.equals("")) {
                        //字符串或者数组中的子字段全为STRING，就直接添加一个a(无业务逻辑,只为了数量统计)
                        list.add("a");
                    } else {
                        //另一种类型
                        list.add(getArrayFormatData(dynamicObjects, typeKey, nameKey, valueKey, response));
                    }
                }

            }
        }
        //这里就统计有多少个子字段为[],如果全为[],则说明此字段 为基本数据类型的数组.
        //否则为 嵌套对象类型的数组 如：[{},{},{}]
        if (filedCount != subFiledCount) {
            list.clear();
            list.add(packageJsonFormat(dynamicObjects, parent, typeKey, nameKey, valueKey));
        }
        return list;
    }

    /**
     * Maps stored event type codes 0 to 5 to their display names; "Webhook" is not localized, and
     * any other code gives an empty string.
     */
    private String getEventtypeName(int type) {
        String eventtypeName = "";
        switch (type) {
            case 0:
                eventtypeName = ResManager.loadKDString("内部事件", "KemEventDocPlugin_14",
                        ISC_KEM_FORMPLUGIN);
                break;
            case 1:
                eventtypeName = ResManager.loadKDString("自定义事件", "KemEventDocPlugin_15",
                        ISC_KEM_FORMPLUGIN);
                break;
            case 2:
                eventtypeName = "Webhook";
                break;
            case 3:
                eventtypeName = ResManager.loadKDString("轮询事件", "KemEventDocPlugin_16",
                        ISC_KEM_FORMPLUGIN);
                break;
            case 4:
                eventtypeName = ResManager.loadKDString("MQ消息", "KemEventDocPlugin_17",
                        ISC_KEM_FORMPLUGIN);
                break;
            case 5:
                eventtypeName = ResManager.loadKDString("操作事件", "KemEventDocPlugin_21",
                        ISC_KEM_FORMPLUGIN);
                break;
            default:
                break;
        }
        return eventtypeName;
    }

    /**
     * 创建参数列表
     *
     * @param sb
     * @param data
     * @return
     */
    private StringBuilder paramterListBuilder(StringBuilder sb, DynamicObject data) {
        sb.append("| ");
        // Level 1 gets no indent, and level 3 gets two pairs of &nbsp;.
        for (int i = 1; i < data.getInt("paralevel"); i++) {
            sb.append("&nbsp;&nbsp;");
        }
        sb.append(data.get("paraname")).append(" | ");
        sb.append(ParamType.getParamType(data.getString("paratype")).getTypeName()).append(" | ");
        // Only a stored value equal to "1" shows as yes; any other value shows as no.
        sb.append(data.get("ismultivalue").equals("1") ? ResManager.loadKDString("是", "KemEventDocPlugin_18",
                ISC_KEM_FORMPLUGIN) : ResManager.loadKDString("否", "KemEventDocPlugin_19",
                ISC_KEM_FORMPLUGIN)).append(" | ");
        // A missing localized description leaves the cell empty instead of printing "null".
        sb.append(data.getLocaleString("paradesc").getLocaleValue() == null
                ? ""
                : data.getLocaleString("paradesc").getLocaleValue()).append(" | ");
        sb.append(data.get("paralevel")).append(" | ");
        // The row ends with the same two-space line break as the header rows and has six cells to
        // match the six columns.
        sb.append(data.get("data_example")).append(" |").append("  \n");
        return sb;
    }

}
