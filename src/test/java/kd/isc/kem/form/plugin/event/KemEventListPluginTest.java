/*
 * Drives the event tree list through a simulated session and checks the messages, rows and forms
 * that each click produces. data() resets the database before each test and seeds two data
 * sources, three categories and four events through save, category and event. The doc page test
 * reuses data() and category as its fixture. Category ids come from id(longNumber), so a test can
 * click a tree node using the same long number it saved. Each list is opened through list(), which
 * first checks and closes the licence-request form that the list puts on top.
 */
package kd.isc.kem.form.plugin.event;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.form.control.EntryGrid;
import kd.bos.mvc.Session;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.isc.iscb.util.misc.Hash;
import kd.isc.kem.common.exception.KemException;
import kd.isc.kem.core.event.KemEventFactory;

/** The event tree list: categories, their buttons, the new-event guide, opening, moving, disabling and deleting events. */
public class KemEventListPluginTest {
	/**
	 * ERP, ORDERS and CRM are the tree node ids of the seeded categories, computed by id from
	 * their long numbers. OPEN is a fixed group id that the open event is filed under, and
	 * clicking it as a tree node exercises the open-event branch.
	 */
	static final long ERP = id("erp"), ORDERS = id("erp.order_events"), CRM = id("crm"), OPEN = 9L;
	private final Session session = new Session();

	/** Data sources erp and crm, categories erp > order_events and crm, events of each and one open event. */
	@BeforeEach
	public void data() {
		// Clears every stored row, so each test sees exactly the rows saved below and nothing left
		// over from an earlier test.
		DB.reset();
		save("isc_data_source", Map.of("number", "erp", "name", "ERP系统"));
		save("isc_data_source", Map.of("number", "crm", "name", "CRM系统"));
		category("erp", "erp");
		category("erp.order_events", "erp");
		category("crm", "crm");
		event("order_created", "erp", ORDERS);
		event("order_paid", "erp", ORDERS);
		event("crm_customer", "crm", CRM);
		// Source "KemOpenEvt" with group OPEN makes this the only open event. Later steps rely on
		// it to refuse category edits and to open kem_event_open.
		event("open_evt", "KemOpenEvt", OPEN);
	}

	/**
	 * The same long number always hashes to the same id, so parent links and tree-node clicks can
	 * be computed instead of looked up.
	 */
	static long id(String longNumber) {
		return Math.abs(Hash.mur64(longNumber.getBytes()));
	}

	/**
	 * Copies each map entry onto a new object of the entity and saves it. Map.of rejects null
	 * values, which is why category stores a missing parent as 0L.
	 */
	static DynamicObject save(String entity, Map<String, Object> values) {
		DynamicObject obj = BusinessDataServiceHelper.newDynamicObject(entity);
		values.forEach(obj::set);
		SaveServiceHelper.save(new DynamicObject[] { obj });
		return obj;
	}

	public static void category(String longNumber, String source) {
		// The parent is everything before the last dot, the number is the last segment and the
		// level is the segment count. For example, "erp.order_events.paid" gives parent
		// "erp.order_events", number "paid" and level 3. A name without a dot, such as "erp", gets
		// parent null, stored as 0L.
		String parent = longNumber.contains(".") ? longNumber.substring(0, longNumber.lastIndexOf('.')) : null;
		save("kem_eventgroup", Map.of("id", id(longNumber), "number", longNumber.substring(longNumber.lastIndexOf('.') + 1),
				"name", longNumber, "longnumber", longNumber, "level", longNumber.split("\\.").length, "datasourceid", source,
				"parent", parent == null ? 0L : id(parent)));
	}

	static DynamicObject event(String number, String source, long group) {
		DynamicObject e = save("kem_event", Map.of("number", number, "name", number, "datasourceid", source, "group", group,
				"eventtype", "1", "isvid", "kem"));
		// Each event gets one data_entry row, orderNo of type string. It is saved a second time so
		// the row is stored; the doc test expects this row in its data table.
		e.getDynamicObjectCollection("data_entry").addNew().set("paraname", "orderNo");
		e.getDynamicObjectCollection("data_entry").get(0).set("paratype", "string");
		SaveServiceHelper.save(new DynamicObject[] { e });
		return e;
	}

	/**
	 * Asserts that the first message is the KEM gray-feature licence tip and that the apply form
	 * is on top. It then closes that form so session.current() no longer points at it.
	 */
	private ListView list(Map<String, Object> params) {
		ListView list = (ListView) session.open("kem_event", true, null, params);
		assertEquals("tip: 灰度特性（KEM）未获得许可，请先申请。", list.getMessages().get(0));
		assertEquals("isc_gray_feature_apply", session.current().getEntityId());
		session.current().close();
		return list;
	}

	private static List<String> numbers(ListView list) {
		return list.getRows().stream().map(r -> r.getString("number")).collect(Collectors.toList());
	}

	private String lastMessage(FormView v) {
		return v.getMessages().get(v.getMessages().size() - 1);
	}

	@Test
	void browsesCategoriesAndGuardsTheirButtons() {
		// Opening with number "erp" selects the ERP node, and the rows are the two events filed
		// under its child ORDERS. The tree shows neither the CRM branch nor a root node.
		ListView erp = list(Map.of("number", "erp"));
		assertEquals(String.valueOf(ERP), erp.getTreeModel().getCurrentNodeId());
		assertEquals(List.of("order_created", "order_paid"), numbers(erp));
		assertFalse(erp.getTreeView().describe().contains("CRM") || erp.getTreeView().describe().contains("root"));

		// With no parameters the list starts at the root. Edit on the root and delete on the
		// top-level ERP category both give the root-directory refusal.
		ListView list = list(Map.of());
		list.click("btnedit");
		assertEquals("tip: 根目录不允许删除和修改。", lastMessage(list));
		list.getTreeView().click(String.valueOf(ERP));
		list.click("btndel");
		assertEquals("tip: 根目录不允许删除和修改。", lastMessage(list));
		// On the open-event node, adding a category is refused with a message about categories
		// under that node.
		list.getTreeView().click(String.valueOf(OPEN));
		list.click("btnnew");
		assertTrue(lastMessage(list).endsWith("分类下不允许新增和修改分类。"));
		// A level-3 category is added; adding a child below it is refused with the four-level
		// depth message.
		category("erp.order_events.paid", "erp");
		list.refresh();
		list.getTreeView().click(String.valueOf(id("erp.order_events.paid")));
		list.click("btnnew");
		assertEquals("tip: 事件分类树形结构最多不能超过4层", lastMessage(list));
		// Adding under ORDERS opens a category form with its parent preset to ORDERS. That form is
		// closed so the list is current again.
		list.getTreeView().click(String.valueOf(ORDERS));
		list.click("btnnew");
		assertEquals(String.valueOf(ORDERS), session.current().getModel().getDataEntity().getString("parent.id"));
		session.current().close();

		// The oa category has its own source and no events or children, and btndel removes it from
		// storage.
		save("isc_data_source", Map.of("number", "oa", "name", "OA"));
		category("oa", "oa");
		list.refresh();
		list.getTreeView().click(String.valueOf(id("oa")));
		list.click("btndel");
		assertFalse(QueryServiceHelper.exists("kem_eventgroup", id("oa")));
		// A category saved without datasourceid still accepts children, with the parent preset.
		// Edit on its child "plain.sub" opens the form on that child.
		save("kem_eventgroup", Map.of("id", id("plain"), "number", "plain", "name", "plain", "longnumber", "plain", "level", 1, "parent", 0L));
		list.refresh();
		list.getTreeView().click(String.valueOf(id("plain")));
		list.click("btnnew");
		assertEquals(String.valueOf(id("plain")), session.current().getModel().getDataEntity().getString("parent.id"));
		session.current().close();
		save("kem_eventgroup", Map.of("id", id("plain.sub"), "number", "sub", "name", "sub", "longnumber", "plain.sub", "level", 2, "parent", id("plain")));
		list.refresh();
		list.getTreeView().click(String.valueOf(id("plain.sub")));
		list.click("btnedit");
		assertEquals("sub", session.current().getModel().getValue("number"));
	}

	@Test
	void newEventsGoThroughTheGuideAndOpenEventsOpenInTheirForm() {
		// From the root, new event is refused with a message asking for a subdirectory.
		ListView list = list(Map.of());
		list.invokeOperation("new");
		assertEquals("tip: 根目录下不支持新增事件，请选择子目录再操作。", lastMessage(list));
		list.getTreeView().click(String.valueOf(ORDERS));
		list.invokeOperation("new");
		FormView guide = session.current();
		// Under ORDERS the guide offers three rows. Choosing row 2 and OK opens a kem_event bill
		// with eventtype "1" and group order_events.
		assertEquals(3, guide.getModel().getEntryRowCount("entryentity"));
		guide.<EntryGrid>getControl("entryentity").entryRowClick(2);
		guide.click("btnok");
		FormView bill = session.current();
		assertEquals("kem_event", bill.getEntityId());
		assertEquals("1", bill.getModel().getValue("eventtype"));
		assertEquals("order_events", bill.getModel().getDataEntity().getString("group.number"));
		bill.close();

		// Under OPEN the guide offers two rows. OK opens kem_event_open with eventtype "5", and
		// linking row 0's number also opens that form.
		list.getTreeView().click(String.valueOf(OPEN));
		list.invokeOperation("new");
		assertEquals(2, session.current().getModel().getEntryRowCount("entryentity"));
		session.current().click("btnok");
		assertEquals("kem_event_open", session.current().getEntityId());
		assertEquals("5", session.current().getModel().getValue("eventtype"));
		session.current().close();
		list.link("number", 0);
		assertEquals("kem_event_open", session.current().getEntityId());
		session.current().close();

		list.getTreeView().click(String.valueOf(ORDERS));
		list.link("number", 1);
		assertEquals("order_paid", session.current().getModel().getValue("number"));
		assertEquals("kem_event", session.current().getEntityId());
		session.current().close();
		// An event without datasourceid still opens through its number link, shown here on row 2
		// after the refresh.
		save("kem_event", Map.of("number", "no_source", "name", "no_source", "group", ORDERS, "eventtype", "1", "isvid", "kem"));
		list.refresh();
		list.link("number", 2);
		assertEquals("no_source", session.current().getModel().getValue("number"));
	}

	@Test
	void movesDisablesAndDeletesSelectedEvents() {
		ListView list = list(Map.of());
		// Rows 0 and 2 are order_created (source erp) and crm_customer (source crm). Changing the
		// group of events from different sources is refused.
		list.select(0, 2);
		list.itemClick("changegroup");
		assertEquals("tip: 请选择相同事件源的事件修改分类。", lastMessage(list));
		category("erp.refunds", "erp");
		list.select(0, 1);
		list.itemClick("changegroup");
		ListView lookup = (ListView) session.current();
		// With erp.refunds added, the group lookup for the two erp events lists three rows.
		// Returning "refunds" moves both events, and the crm and open events keep CRM and OPEN.
		assertEquals(3, lookup.getRows().size());
		lookup.select(numbers(lookup).indexOf("refunds"));
		lookup.returnSelected();
		assertEquals(List.of(id("erp.refunds"), id("erp.refunds"), CRM, OPEN),
				list.getRows().stream().map(r -> r.getLong("group")).collect(Collectors.toList()));

		// A status-B subscription on row 0's event blocks disabling it. Disabled alone, the list
		// shows a tip; disabled together with row 1, the message names only order_created.
		long sub = (Long) save("kem_subscribe", Map.of("number", "s1", "eventid", list.getRows().get(0).getPkValue(), "status", "B")).getPkValue();
		list.select(0, 1, 2);
		list.itemClick("tblenable");
		list.select(0);
		list.itemClick("tbldisable");
		assertEquals("tip: 当前事件已被订阅不可禁用，请先撤销对应订阅数据。", lastMessage(list));
		list.select(0, 1);
		list.itemClick("tbldisable");
		assertEquals("message: 禁用失败，编码:order_created、的事件已经在订阅中，请先撤销订阅数据修改事件信息。", lastMessage(list));
		list.select(1);
		list.itemClick("tbldisable");
		// The enable column ends as 1,0,1,0: the subscribed event stays enabled, order_paid is
		// disabled, crm_customer stays enabled and open_evt was never in the enable selection.
		assertEquals(List.of("1", "0", "1", "0"), list.getRows().stream().map(r -> r.getString("enable")).collect(Collectors.toList()));
		// getSubscription succeeds here. After all subscriptions are deleted and an event is
		// deleted through the list, the same call throws KemException.
		KemEventFactory.getEventService().getSubscription(sub);
		DeleteServiceHelper.delete("kem_subscribe", new QFilter[0]);
		list.select(2);
		list.itemClick("tbldel");
		assertEquals(List.of("order_created", "order_paid", "open_evt"), numbers(list));
		assertThrows(KemException.class, () -> KemEventFactory.getEventService().getSubscription(sub));
	}

	@Test
	void eventSourceFormsOpenAsPlainBaseData() {
		// Each event source form saves with only a number, and the kem_eventsource list then shows
		// two rows. The template form opens under its own entity id.
		for (String form : List.of("kem_eventsource", "kem_eventsource_app")) {
			FormView v = session.open(form, false, null, Map.of());
			v.userSet("number", form, 0);
			assertTrue(v.invokeOperation("save").isSuccess());
		}
		assertEquals(2, ((ListView) session.open("kem_eventsource", true, null, Map.of())).getRows().size());
		assertEquals("kem_eventsource_tpl", session.open("kem_eventsource_tpl", false, null, Map.of()).getEntityId());
	}
}
