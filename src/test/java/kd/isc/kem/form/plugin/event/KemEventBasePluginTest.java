/*
 * Plays the event form through a host Session: saving new events while each check refuses in turn,
 * refusing to change events that are enabled, from another developer or subscribed, building
 * parameter rows from an operation event's integration objects in the field picker, and filling
 * cells through JSON import, preview and value dialogs. Each test starts from the list test's data
 * plus three integration objects made here, and reads the last message after a refused save.
 */
package kd.isc.kem.form.plugin.event;

import static kd.isc.kem.form.plugin.event.KemEventListPluginTest.ORDERS;
import static kd.isc.kem.form.plugin.event.KemEventListPluginTest.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.control.CodeEdit;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.mvc.Session;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/** The event form: saving with its checks, operation events, modifying, and the parameter dialogs. */
class KemEventBasePluginTest {
	private final Session session = new Session();
	private DynamicObject order;

	@BeforeEach
	void data() {
		// sal_order refers to bd_customer both through a REF property and through a meta property
		// holding its primary key, so the picker can expand the customer either way.
		new KemEventListPluginTest().data();
		DynamicObject customer = schema("bd_customer", "erp", "name:客户名称:string:", "enable");
		order = schema("sal_order", "erp", "customer:客户:REF:bd_customer", "billno:单据编号:string:", "ext:扩展:meta:" + customer.getPkValue(), "save", "audit");
		schema("crm_lead", "crm");
	}

	/** An integration object with its properties ("name:label:type:schema") and operations (a plain name). */
	private static DynamicObject schema(String number, String source, String... props) {
		DynamicObject s = save("isc_metadata_schema", Map.of("number", number, "name", number, "full_name", number, "group", source, "type", "ENTITY"));
		for (String p : props) {
			// The limit -1 keeps trailing empty parts, so "name:客户名称:string:" gives four parts
			// with an empty schema, while a text without ':' gives one part and becomes an
			// operation row.
			String[] v = p.split(":", -1);
			if (v.length == 1) {
				s.getDynamicObjectCollection("event_entryentity").addNew().set("event_number", p);
				continue;
			}
			DynamicObject row = s.getDynamicObjectCollection("prop_entryentity").addNew();
			row.set("prop_name", v[0]);
			row.set("prop_label", v[1]);
			row.set("data_type", v[2]);
			row.set("data_schema", v[3]);
		}
		SaveServiceHelper.save(new DynamicObject[] { s });
		return s;
	}

	private FormView open(Object pk, Object eventtype) {
		// A new event needs its eventtype and tree_parent_id, the ORDERS category id as text; an
		// existing one opens by primary key alone.
		return session.open("kem_event", false, pk, pk == null ? Map.of("eventtype", eventtype, "tree_parent_id", String.valueOf(ORDERS)) : Map.of());
	}

	private static String saveRefused(FormView f) {
		assertFalse(f.invokeOperation("save").isSuccess());
		return f.getMessages().get(f.getMessages().size() - 1);
	}

	private static DynamicObject stored(FormView f) {
		return BusinessDataServiceHelper.loadSingle(f.getModel().getPKValue(), "kem_event");
	}

	private static List<String> params(FormView f) {
		// Renders each parameter row as confignumber@paralevel, e.g. "customer.name@2".
		return f.getModel().getEntryEntity("data_entry").stream().map(r -> r.getString("confignumber") + "@" + r.getInt("paralevel"))
				.collect(Collectors.toList());
	}

	@Test
	void savesAnEventWithItsRequestAndRefusesMistakes() {
		FormView f = open(null, 2);
		f.userSet("number", "ab", 0);
		f.userSet("datasourceid", "erp", 0);
		// Checks run in order: number format first ("ab" is under 3 characters), then at least one
		// parameter, then each parameter name.
		assertEquals("tip: 编码不符合编码要求（3~40位字符，大小写及数字、下划线组合）。", saveRefused(f));
		f.userSet("number", "shipped", 0);
		assertEquals("tip: 请至少维护一条事件传递参数。", saveRefused(f));
		f.getModel().createNewEntryRow("data_entry");
		f.getModel().createNewEntryRow("data_entry");
		// "1abc" starts with a digit, which the name rule refuses.
		f.userSet("paraname", "1abc", 0);
		assertEquals("tip: 事件参数第1行，参数仅支持字母、数字和下划线，且只能以字母开头。", saveRefused(f));
		f.userSet("paraname", "shipNo", 0);
		f.userSet("paraname", "carrier", 1);
		f.userSet("url", "http://erp.local/ship", 0);
		f.userSet("httpmethod", "POST", 0);
		f.getModel().createNewEntryRow("web_req_header");
		f.getModel().createNewEntryRow("web_req_header");
		f.userSet("req_h_param_name", "X-Trace", 1);
		f.getModel().createNewEntryRow("web_req_body");
		f.userSet("req_b_param_name", "shipNo", 0);
		f.userSet("req_b_param_value", "S001", 0);
		f.<CodeEdit>getControl("codeeditap").setText("return $data;");
		// Once saved, the number is locked, the script is stored in requestscript_tag and the
		// request settings in requestconfig_tag, with body rows written as a JSON array of
		// name-to-value objects.
		assertTrue(f.invokeOperation("save").isSuccess());
		assertFalse(f.isEditable("number"));
		assertEquals("return $data;", stored(f).getString("requestscript_tag"));
		JSONObject config = JSON.parseObject(stored(f).getString("requestconfig_tag"));
		assertEquals("http://erp.local/ship", config.get("url"));
		assertEquals("[{\"shipNo\":\"S001\"}]", config.get("web_req_body"));
		// A parameter typed in directly, like carrier in the second row, is stored at level 0.
		assertEquals(0, stored(f).getDynamicObjectCollection("data_entry").get(1).get("paralevel"));
		f.f7("group", 0);
		assertEquals(2, ((ListView) session.current()).getRows().size());
		session.current().close();
		// Reopening by primary key must restore the script into the code editor.
		assertEquals("return $data;", open(f.getModel().getPKValue(), null).<CodeEdit>getControl("codeeditap").getText());

		// An event of type 3 saves with no parameter rows, so the at-least-one-parameter rule does
		// not apply to it.
		FormView poll = open(null, 3);
		poll.userSet("number", "poll_evt", 0);
		poll.userSet("datasourceid", "erp", 0);
		assertTrue(poll.invokeOperation("save").isSuccess());

		// Three loaded events are altered so that each save below is refused for its own reason:
		// the first is enabled, the second has another developer id, the third gets a published
		// subscription.
		DynamicObject[] events = BusinessDataServiceHelper.load("kem_event", "id,number,enable,isvid", new QFilter[0]);
		events[0].set("enable", "1");
		events[1].set("isvid", "other");
		SaveServiceHelper.save(events);
		save("kem_subscribe", Map.of("number", "s1", "eventid", events[2].getPkValue(), "status", "B"));
		assertEquals("error: is already enable", saveRefused(open(events[0].getPkValue(), null)));
		assertEquals("tip: 非本开发商的数据不允许修改，请复制创建新的事件数据进行修改。", saveRefused(open(events[1].getPkValue(), null)));
		FormView subscribed = open(events[2].getPkValue(), null);
		assertEquals("tip: 事件已经被订阅，请撤销订阅后再修改。", saveRefused(subscribed));
		subscribed.invokeOperation("modify");
		// Modify on a subscribed event repeats the refusal, after the one from the failed save.
		assertEquals("tip: 事件已经被订阅，请撤销订阅后再修改。", subscribed.getMessages().get(1));

		FormView enabled = open(events[0].getPkValue(), null);
		enabled.invokeOperation("modify");
		// Modify on an enabled event asks to disable it first, and answering yes stores enable
		// "0".
		assertEquals("confirm: 禁用后才能修改，是否禁用？ [answer yes|no]", enabled.getMessages().get(0));
		enabled.answer(true);
		assertEquals("0", stored(enabled).getString("enable"));
	}

	@Test
	void operationEventsTakeTheObjectsOfTheirSourceAndItsOperations() {
		FormView f = open(null, 5);
		f.userSet("number", "so_audit", 0);
		f.userSet("datasourceid", "erp", 0);
		// An operation event (type 5) must name its integration object.
		assertEquals("error: 请填写“isc_bizobject”。", saveRefused(f));
		f.f7("isc_bizobject", 0);
		ListView lookup = (ListView) session.current();
		// The lookup offers only the two erp objects, not crm_lead; their order is not fixed, so
		// sal_order is picked by its number.
		assertEquals(2, lookup.getRows().size());
		lookup.select(lookup.getRows().get(0).getString("number").equals("sal_order") ? 0 : 1);
		lookup.returnSelected();
		// The operation combo is filled from the chosen object's operation rows.
		assertEquals(List.of("save", "audit"), items(f));
		f.userSet("isc_operation", "audit", 0);
		f.getModel().createNewEntryRow("data_entry");
		// Changing the object reloads the combo with bd_customer's operations, clears the
		// operation and removes every parameter row, including the one just added.
		f.userSet("isc_bizobject", "bd_customer", 0);
		assertEquals(List.of("enable"), items(f));
		assertEquals("", f.getModel().getValue("operation"));
		assertEquals(0, f.getModel().getEntryRowCount("data_entry"));

		f.userSet("isc_bizobject", "sal_order", 0);
		// The operation field takes several comma-joined operations.
		f.userSet("isc_operation", "save,audit", 0);
		f.userSet("bizobjectnumber", "sal_order", 0);
		f.userSet("bizobjectname", "sal_order", 0);
		f.invokeOperation("getprop");
		FormView picker = session.current();
		assertEquals("kem_isc_field_slected", picker.getEntityId());
		EntryGrid fields = picker.getControl("entryentity");
		// Clicking two rows selects those fields; following data_schema opens the referenced
		// bd_customer record.
		fields.entryRowClick(new int[] { 0, 1 });
		picker.link("data_schema", 0);
		assertEquals("bd_customer", session.current().getModel().getValue("number"));
		session.current().close();
		TreeView tree = picker.getControl("treeviewap");
		// Tree keys are "<schema pk>@REF" for the object and "<pk>.<property>@REF" for a reference
		// property; expanding customer lists its fields under full numbers such as customer.name.
		tree.click(order.getPkValue() + "@REF");
		tree.click(order.getPkValue() + ".customer@REF");
		assertEquals("customer.name", picker.getModel().getValue("full_number", 0));
		fields.entryRowClick(0);
		picker.<Search>getControl("searchap").enter("zzz");
		// A search matching nothing gives a tip instead of an empty grid.
		assertEquals("tip: 未找到符合条件的数据。", picker.getMessages().get(0));
		picker.<EntryGrid>getControl("selectedentry").entryRowClick(1);
		picker.invokeOperation("deleteentry");
		picker.click("btnok");
		// After the second selected row is deleted and the picker confirmed, the event holds
		// customer at level 1 and customer.name at level 2: a nested field brings its parent one
		// level above it.
		assertEquals(List.of("customer@1", "customer.name@2"), params(f));
		f.invokeOperation("getprop");
		FormView second = session.current();
		second.<EntryGrid>getControl("entryentity").entryRowClick(1);
		// A reopened picker starts with the event's chosen fields listed, and a click adds billno
		// after them.
		assertEquals(List.of("customer.name", "billno"), second.getModel().getEntryEntity("selectedentry").stream()
				.map(r -> r.getString("selected_full_number")).collect(Collectors.toList()));
		// A double-click writes the field into the event at once, here as its third row.
		second.<EntryGrid>getControl("entryentity").entryRowDoubleClick(1);
		assertEquals("billno", f.getModel().getValue("paraname", 2));
		f.invokeOperation("getprop");
		FormView third = session.current();
		third.<TreeView>getControl("treeviewap").click(order.getPkValue() + "@REF");
		third.<TreeView>getControl("treeviewap").click(order.getPkValue() + ".ext@meta");
		third.<EntryGrid>getControl("entryentity").entryRowClick(0);
		// Through the meta property ext, bd_customer's fields appear under ext., so ext.name
		// becomes the picker's last parameter row.
		assertEquals("ext.name", third.getModel().getValue("confignumber", third.getModel().getEntryRowCount("data_entry") - 1));
		third.<TreeView>getControl("treeviewap").click(order.getPkValue() + ".customer@REF");
		third.<EntryGrid>getControl("entryentity").entryRowDoubleClick(0);
		// Double-clicking the customer field again leaves the event at three rows, so an existing
		// parameter is not added twice and the ext.name row from this picker never reaches the
		// event.
		assertEquals(3, f.getModel().getEntryRowCount("data_entry"));
		assertTrue(f.invokeOperation("save").isSuccess());

		FormView again = open(f.getModel().getPKValue(), null);
		// Reopening restores the joined operations and rebuilds the combo items from the object.
		assertEquals("save,audit", again.getModel().getValue("isc_operation"));
		assertEquals(List.of("save", "audit"), items(again));
		assertEquals(3, again.getModel().getEntryRowCount("data_entry"));
	}

	private static List<String> items(FormView f) {
		return f.<ComboEdit>getControl("isc_operation").getComboItems().stream().map(ComboItem::getValue).collect(Collectors.toList());
	}

	@Test
	void parameterDialogsFillTheirCells() {
		FormView f = open(null, 2);
		f.invokeOperation("jsonimport");
		// The imported JSON becomes one parameter row per key, nested keys included: orderNo,
		// customer, 1d.
		session.current().returnDataToParent(JSON.parse("{\"orderNo\":\"SO1\",\"customer\":{\"1d\":7}}"));
		session.current().close();
		f.userSet("number", "shipped", 0);
		assertEquals("error: 请填写“数据源”。", saveRefused(f));
		f.userSet("datasourceid", "erp", 0);
		// With the data source filled, the imported key "1d" on the third row breaks the name
		// rule.
		assertEquals("tip: 事件参数第3行，参数仅支持字母、数字和下划线，且只能以字母开头。", saveRefused(f));
		assertEquals(List.of("orderNo", "customer", "1d"), f.getModel().getEntryEntity("data_entry").stream()
				.map(r -> r.getString("paraname")).collect(Collectors.toList()));
		f.invokeOperation("preview");
		// The preview rebuilds the nested JSON from the rows, showing a string as "demo" and
		// keeping the number 7.
		assertEquals("{\"orderNo\":\"demo\",\"customer\":{\"1d\":7}}",
				JSON.toJSONString(JSON.parse(session.current().<CodeEdit>getControl("codeeditap").getText())));
		session.current().close();

		f.getModel().createNewEntryRow("web_req_body");
		f.getModel().createNewEntryRow("web_req_body");
		// Clicking a body value cell opens the value dialog, and its returned text lands in that
		// row only.
		f.<EntryGrid>getControl("web_req_body").cellClick(1, "req_b_param_value");
		assertEquals("kem_params_value", session.current().getEntityId());
		session.current().returnDataToParent("S002");
		session.current().close();
		assertEquals(List.of("", "S002"), f.getModel().getEntryEntity("web_req_body").stream()
				.map(r -> r.getString("req_b_param_value")).collect(Collectors.toList()));

		f.click("close");
		// Close hides the script area and its close button, and open shows them again while hiding
		// itself.
		assertFalse(f.isVisible("api_script") || f.isVisible("close") || f.isVisible("codeeditap"));
		f.click("open");
		assertTrue(f.isVisible("api_script") && f.isVisible("close") && !f.isVisible("open"));
	}
}
