/*
 * Checks the open-event list and form. The list shows only open categories, asks for the
 * KemOpenEvent licence and blocks disabling subscribed events. The form takes its app from the
 * category or the parameters, validates type, app and operation length, and builds parameters from
 * a business object. fill, save and params are shared helpers that type the basic fields, save and
 * read the parameter entry. Each test starts from an empty database.
 */
package kd.isc.kem.form.plugin.open.event;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.TreeView;
import kd.bos.form.field.MulComboEdit;
import kd.bos.mvc.Session;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.isc.iscb.util.misc.Hash;

/** Open events: their tree list and their form, played through the host. */
class KemOpenEventPluginTest {
	/**
	 * The tree-node id of the isc app node, hashed the same way as category ids.
	 */
	private static final String ISC_APP = String.valueOf(Math.abs(Hash.mur64("KemOpenEvt.baseisc".getBytes())));
	private final Session session = new Session();

	@BeforeEach
	void reset() {
		DB.reset();
	}

	@Test
	void theListLinksItsSourceAsksForTheLicenceAndShowsOpenCategoriesOnly() {
		// A non-open category "erp" is saved so the tree can be shown to leave it out.
		DynamicObject other = BusinessDataServiceHelper.newDynamicObject("kem_eventgroup");
		other.set("number", "erp");
		SaveServiceHelper.save(new DynamicObject[] { other });
		ListView list = (ListView) session.open("kem_event_open", true, null, Map.of("number", "KemOpenEvt"));
		assertEquals("tip: 灰度特性（KemOpenEvent）未获得许可，请先申请。", list.getMessages().get(0));
		assertEquals("isc_gray_feature_apply", session.current().getEntityId());
		// The database was reset before this test, so this data-source row was written while the
		// list opened.
		assertEquals(896143281933550592L, BusinessDataServiceHelper.loadSingle(1838491180434783232L, "isc_data_source").getLong("dblink"));
		// The root's only child is node "9", the open category, and it is selected. The new button
		// is not visible, so clicking it is an error.
		assertEquals(List.of("9"), list.getTreeModel().getRoot().getChildren().stream().map(TreeNode::getId).collect(Collectors.toList()));
		assertEquals("9", list.getTreeModel().getCurrentNodeId());
		list.itemClick("btnnew");
		assertEquals("error: btnnew 不可见", last(list));
	}

	@Test
	void aCustomEventTakesItsAppFromTheCategoryElseNeedsOne() {
		ListView list = (ListView) session.open("kem_event_open", true, null, Map.of());
		// A custom event gets eventtype "1". It cannot be saved until an app is set, after which
		// the save succeeds.
		list.itemClick("tblnew_cus");
		FormView event = fill(session.current(), "order_paid");
		assertEquals("1", event.getModel().getValue("eventtype"));
		assertFalse(event.invokeOperation("save").isSuccess());
		assertEquals("error: 请填写“应用”。", last(event));
		event.userSet("bizapp", "isc", 0);
		assertTrue(event.invokeOperation("save").isSuccess());
		event.close();
		// The addType and bizapp parameters preset a custom event's app, so this one saves without
		// typing it.
		save(fill(session.open("kem_event_open", false, null, Map.of("addType", "cus", "bizapp", "sys")), "user_saved"));

		// The isc app node lists one event, and a new custom event there takes isc as its app.
		// After a refresh the list shows two rows.
		list.getTreeView().click(ISC_APP);
		assertEquals(1, list.getRows().size());
		list.itemClick("tblnew_cus");
		assertEquals("isc", session.current().getModel().getDataEntity().getDynamicObject("bizapp").getString("number"));
		session.current().close();
		list.invokeOperation("refresh");
		assertEquals(2, list.getRows().size());

		// Without addType the form first asks for a business object. With eventtype "1" set, it
		// asks for an app.
		FormView typed = fill(session.open("kem_event_open", false, null, Map.of()), "typed");
		assertFalse(typed.invokeOperation("save").isSuccess());
		assertEquals("tip: 请选择业务对象。", last(typed));
		typed.userSet("eventtype", "1", 0);
		assertFalse(typed.invokeOperation("save").isSuccess());
		assertEquals("tip: 请选择应用。", last(typed));
	}

	@Test
	void subscribedEventsAreNotDisabled() {
		// Two isc events, with a status-B subscription on order_paid, which sorts as row 0.
		long paid = save(fill(session.open("kem_event_open", false, null, Map.of("addType", "cus", "bizapp", "isc")), "order_paid"));
		save(fill(session.open("kem_event_open", false, null, Map.of("addType", "cus", "bizapp", "isc")), "order_sent"));
		DynamicObject sub = BusinessDataServiceHelper.newDynamicObject("kem_subscribe");
		sub.set("eventid", paid);
		sub.set("status", "B");
		SaveServiceHelper.save(new DynamicObject[] { sub });
		ListView list = (ListView) session.open("kem_event_open", true, null, Map.of());
		list.select(0, 1);
		list.itemClick("tblenable");
		// Disabling both rows names only order_paid in the failure message. Disabling it alone
		// gives a tip, and order_sent is the only one disabled.
		list.itemClick("tbldisable");
		assertEquals("message: 禁用失败，编码:order_paid、的事件已经在订阅中，请先撤销订阅数据修改事件信息。", last(list));
		list.select(0);
		list.itemClick("tbldisable");
		assertEquals("tip: 当前事件已被订阅不可禁用，请先撤销对应订阅数据。", last(list));
		list.select(1);
		list.itemClick("tbldisable");
		assertEquals(List.of("1", "0"), list.getRows().stream().map(r -> r.getString("enable")).collect(Collectors.toList()));
	}

	@Test
	void theFormOffersTheObjectsOperationsOpensThePickersAndFilesTheEvent() {
		FormView event = session.open("kem_event_open", false, null, Map.of());
		// Adding object fields needs a business object first. Choosing bos_user fills the
		// operation options with its four operations.
		event.invokeOperation("api_addformobj");
		assertEquals("tip: 请选择业务对象。", last(event));
		event.userSet("bizobjectid", "bos_user", 0);
		assertEquals("保存(save), 提交(submit), 审核(audit), 删除(delete)", event.<MulComboEdit>getControl("operation").getComboItems()
				.stream().map(i -> i.getCaption().toString()).collect(Collectors.joining(", ")));
		event.invokeOperation("api_addformobj");
		// Checking "number" in the field tree adds the parameters id and number ahead of any typed
		// ones.
		session.current().<TreeView>getControl("fieldtree").check("number");
		session.current().click("btnok");
		assertEquals(List.of("id", "number"), params(event, "paraname"));
		event.invokeOperation("add_ref");
		assertEquals("kem_basepropertyref", session.current().getEntityId());
		session.current().close();

		fill(event, "user_saved");
		// ",save," followed by 200 letters is 206 characters, over the 200-character limit, so the
		// save is refused.
		event.userSet("operation", ",save," + "a".repeat(200), 0);
		assertFalse(event.invokeOperation("save").isSuccess());
		assertEquals("tip: “操作”仅支持200个字符，请修改后再保存。", last(event));
		event.userSet("operation", ",save,", 0);
		long id = save(event);
		event.invokeOperation("refresh");
		// After the save and refresh, id is mapped to PrimaryKey, and the event is filed in
		// category sys under base.
		assertEquals(List.of("PrimaryKey", "number", "amount"), params(event, "confignumber"));
		assertEquals("sys", event.getModel().getDataEntity().getDynamicObject("group").getString("number"));
		assertEquals("base", event.getModel().getDataEntity().getDynamicObject("group").getDynamicObject("parent").getString("number"));

		// Clearing the business object clears the whole parameter entry.
		event.userSet("bizobjectid", null, 0);
		assertEquals(List.of(), params(event, "paraname"));

		DynamicObject stored = BusinessDataServiceHelper.loadSingle(id, "kem_event");
		DynamicObjectCollection rows = stored.getDynamicObjectCollection("data_entry");
		// With config numbers blanked and row 1 ("number") made a child of row 2 ("amount"),
		// reopening rebuilds them. id maps to PrimaryKey, and the child's path is prefixed by its
		// parent's name, giving amount.number.
		rows.forEach(r -> r.set("confignumber", ""));
		rows.get(1).set("pid", rows.get(2).getPkValue());
		SaveServiceHelper.save(new DynamicObject[] { stored });
		assertEquals(List.of("PrimaryKey", "amount.number", "amount"), params(session.open("kem_event_open", false, id, Map.of()), "confignumber"));
	}

	/** Types the number, the name and a parameter "amount". */
	private static FormView fill(FormView event, String number) {
		event.userSet("number", number, 0);
		event.userSet("name", number, 0);
		// createNewEntryRow returns the index of the new row, which the parameter name is typed
		// into.
		int row = event.getModel().createNewEntryRow("data_entry");
		event.userSet("paraname", "amount", row);
		return event;
	}

	/**
	 * Asserts that the save succeeded and returns the id held by the saved entity.
	 */
	private static long save(FormView event) {
		assertTrue(event.invokeOperation("save").isSuccess());
		return event.getModel().getDataEntity().getLong("id");
	}

	private static List<Object> params(FormView event, String field) {
		return event.getModel().getEntryEntity("data_entry").stream().map(r -> r.get(field)).collect(Collectors.toList());
	}

	private static String last(FormView view) {
		return view.getMessages().get(view.getMessages().size() - 1);
	}
}
