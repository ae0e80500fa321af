/*
 * Builds the script-template tree shown next to a script editor and inserts the chosen node's id
 * into that editor. buildScriptTree puts two groups under one root: event parameters read from a
 * kem_event record's data_entry rows, and built-in variables picked by script type. Each leaf's
 * node id is the script expression itself, such as "$data.order" or "$event.name". nodeForCodeEdit
 * appends the clicked node's id as a new line. It ignores the root and group ids that
 * buildScriptTree creates.
 */
package kd.isc.kem.form.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.CodeEdit;
import kd.bos.form.control.TreeView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.CollectionUtils;

public class KemScriptTreeUtil {

    /**
     * Passed as the project argument to every loadKDString call in this class, alongside each
     * label's resource key.
     */
    private static final String ISC_KEM_FORMPLUGIN = "isc-kem-formplugin";

    /**
     * 组装树节点
     *
     * @param treeView 树
     * @param type     类型
     * @param id       key
     */
    public static void buildScriptTree(TreeView treeView, int type, Long id) {
        // Holds the two group nodes, event parameters first and built-in variables second, which
        // become the root's children in that order.
        List<TreeNode> nodes = new ArrayList<>();
        TreeNode eventNode =
            new TreeNode("0", "0-1", ResManager.loadKDString("事件参数", "KemScriptTreeUtil_0", ISC_KEM_FORMPLUGIN));
        // id is a Long unboxed for this comparison, so a null id throws; an id of 0 leaves the
        // event-parameter group with no children.
        if (id != 0) {
            getEventNodeMap(id, eventNode);
        }
        TreeNode variableNode =
            new TreeNode("0", "0-2", ResManager.loadKDString("内置变量", "KemScriptTreeUtil_1", ISC_KEM_FORMPLUGIN));
        for (Map.Entry<String, Object> entry : getNodeMap(type).entrySet()) {
            // The map key is both the node id and the last constructor argument, and the map value
            // is the label; the id is the text nodeForCodeEdit later inserts.
            variableNode.addChild(new TreeNode("0-2", entry.getKey(), String.valueOf(entry.getValue()), entry.getKey()));
        }
        nodes.add(eventNode);
        nodes.add(variableNode);
        variableNode.setIsOpened(true);
        TreeNode root =
            new TreeNode("", "node1", ResManager.loadKDString("脚本模板", "KemScriptTreeUtil_2", ISC_KEM_FORMPLUGIN));
        root.setChildren(nodes);
        root.setIsOpened(true);
        treeView.addNode(root);
        treeView.updateNode(root);
    }

    /**
     * 添加节点到代码框
     *
     * @param codeEdit  代码框
     * @param nodeId    节点ID
     * @param type      类型
     * @param cacheData 备份数据
     */
    public static void nodeForCodeEdit(CodeEdit codeEdit, Object nodeId, int type, String cacheData) {
        // These are the root and group node ids built in buildScriptTree; clicking them inserts
        // nothing.
        String[] vals = {"0-1", "0-2", "node1"};
        if (Arrays.asList(vals).contains(nodeId)) {
            return;
        }
        String code = codeEdit.getText();
        StringBuilder text = new StringBuilder();
        // The editor's current text takes precedence, and cacheData is used only when getText
        // returns null; a newline is added only after non-empty text, so "a" plus node "$body"
        // gives "a\n$body", while empty text gives just "$body".
        if (code != null) {
            text.append(code);
            if (!code.equals("")) {
                text.append('\n');
            }
        } else if (cacheData != null) {
            text.append(cacheData);
            if (!cacheData.equals("")) {
                text.append('\n');
            }
        }
        text.append(nodeId);
        codeEdit.setText(text.toString());
    }

    private static void getEventNodeMap(Long id, TreeNode eventNode) {
        // Each data_entry row supplies an id, a parent id (pid) and a parameter name, which are
        // flattened into models before the hierarchy is built.
        DynamicObject event = BusinessDataServiceHelper.loadSingleFromCache(id, "kem_event");
        DynamicObjectCollection datas = event.getDynamicObjectCollection("data_entry");
        if (!CollectionUtils.isEmpty(datas)) {
            List<KemEventParmDataModel> flatData = new ArrayList<>(); // 平铺的参数数据
            for (DynamicObject data : datas) {
                flatData.add(new KemEventParmDataModel(data.getLong("id"), data.getLong("pid"), data.getString("paraname")));
            }
            // 构建层级关系，获取根节点列表
            List<KemEventParmDataModel> hierarchy = buildHierarchy(flatData, eventNode);
            // 打印构建后的层级关系
            for (KemEventParmDataModel rootNode : hierarchy) {
                System.out.println(rootNode);
            }
        }
    }

    /**
     * 构建树形结构
     *
     * @param flatData  平铺的参数数据
     * @param eventNode 事件参数节点
     * @return 根节点列表
     */
    public static List<KemEventParmDataModel> buildHierarchy(List<KemEventParmDataModel> flatData, TreeNode eventNode) {
        Map<Long, KemEventParmDataModel> nodeMap = new HashMap<>(flatData.size());
        List<KemEventParmDataModel> rootNodes = new ArrayList<>();
        // 首先将所有节点放入 HashMap 中，方便快速查找
        for (KemEventParmDataModel node : flatData) {
            nodeMap.put(node.getId(), node);
        }
        // 遍历所有节点，构建层级关系
        for (KemEventParmDataModel node : flatData) {
            // A pid of 0 marks a top-level parameter, whose node id is "$data." plus its name, for
            // example "$data.order".
            if (node.getPid() == 0) {
                rootNodes.add(node);
                TreeNode treeNode = new TreeNode("0-1", "$data." + node.getName(), node.getName());
                node.setTreeNode(treeNode);
                eventNode.addChild(treeNode);
            } else {
                // A child is attached only when its parent row appears earlier in flatData, so the
                // parent's tree node is already set; otherwise, or when the pid matches no row,
                // the row is skipped, and so are rows beneath it.
                KemEventParmDataModel parent = nodeMap.get(node.getPid());
                if (parent != null && parent.getTreeNode() != null) {
                    // The child id extends the parent's path, e.g. parent "$data.order" and child
                    // "no" give "$data.order.no". The parent's tree node id is used as the parent key.
                    TreeNode treeNode = new TreeNode(parent.getTreeNode().getId(), parent.getTreeNode().getId() + "." + node.getName(), node.getName());
                    node.setTreeNode(treeNode);
                    parent.getTreeNode().addChild(treeNode);
                    parent.addChild(node);
                }
            }
        }

        return rootNodes;
    }


    private static Map<String, Object> getNodeMap(int type) {
        Map<String, Object> scriptMap = new LinkedHashMap<>();
        // 类型为2或3时,增加请求头、请求体、URL参数
        if (type > 1 && type < 4) {
            scriptMap.put("$header", ResManager.loadKDString("API请求头参数", "KemScriptTreeUtil_3", ISC_KEM_FORMPLUGIN));
            scriptMap.put("$body", ResManager.loadKDString("API请求体参数", "KemScriptTreeUtil_4", ISC_KEM_FORMPLUGIN));
            scriptMap.put("$queryString", ResManager.loadKDString("API请求URL参数", "KemScriptTreeUtil_5", ISC_KEM_FORMPLUGIN));
        }
        if (type == 4){
            scriptMap.put("$param", ResManager.loadKDString("服务流程参数", "KemScriptTreeUtil_17", ISC_KEM_FORMPLUGIN));
        }
        if (type == 5 || type == 3) {
            scriptMap.put("$result", ResManager.loadKDString("API响应结果", "KemScriptTreeUtil_6", ISC_KEM_FORMPLUGIN));

        }
        // These event entries are added for every type, after any type-specific ones; the
        // LinkedHashMap keeps this order for the tree's children.
        scriptMap.put("$event.number", ResManager.loadKDString("事件编码", "KemScriptTreeUtil_7", ISC_KEM_FORMPLUGIN));
        scriptMap.put("$event.name", ResManager.loadKDString("事件名称", "KemScriptTreeUtil_8", ISC_KEM_FORMPLUGIN));
        scriptMap.put("$event.dataSourceNumber", ResManager.loadKDString("来源数据源编码", "KemScriptTreeUtil_9", ISC_KEM_FORMPLUGIN));
        scriptMap.put("$event.dataSourceName", ResManager.loadKDString("来源数据源名称", "KemScriptTreeUtil_10", ISC_KEM_FORMPLUGIN));
        scriptMap.put("$event.time", ResManager.loadKDString("触发时间", "KemScriptTreeUtil_11", ISC_KEM_FORMPLUGIN));
        scriptMap.put("$event.msgId", ResManager.loadKDString("事件消息ID", "KemScriptTreeUtil_12", ISC_KEM_FORMPLUGIN));
        scriptMap.put("$event.req.userId", ResManager.loadKDString("上下文中的用户ID", "KemScriptTreeUtil_13", ISC_KEM_FORMPLUGIN));
        scriptMap.put("$event.req.accountId", ResManager.loadKDString("上下文中的账套ID", "KemScriptTreeUtil_14", ISC_KEM_FORMPLUGIN));
        scriptMap.put("$event.req.orgId", ResManager.loadKDString("上下文中的组织ID", "KemScriptTreeUtil_15", ISC_KEM_FORMPLUGIN));
        scriptMap.put("$event.req.tenantId", ResManager.loadKDString("上下文中的租户ID", "KemScriptTreeUtil_16", ISC_KEM_FORMPLUGIN));
        return scriptMap;
    }

}
