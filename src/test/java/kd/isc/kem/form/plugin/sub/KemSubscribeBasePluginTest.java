/*
 * Drives the subscription editor against the fixture's order_saved event. It covers the step tabs
 * and their checks, the event field resetting conditions and sources, the condition and
 * match-script pickers, cron building, adding and editing targets, and the order in which save and
 * save-and-publish refuse input. Every test opens a fresh empty form on a reset store. Dialogs are
 * reached as session.current(), and forms embedded in a view through session.inside().
 */
package kd.isc.kem.form.plugin.sub;

import static kd.isc.kem.form.plugin.sub.SubFixture.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.container.Tab;
import kd.bos.form.control.CodeEdit;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.TreeView;
import kd.bos.form.field.BasedataEdit;
import kd.bos.mvc.Session;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.isc.kem.core.event.KemEventFactory;

/** The subscription editor, played through the host. */
class KemSubscribeBasePluginTest {
	private final Session session = new Session();
	private DynamicObject event;
	private FormView sub;

	@BeforeEach
	void open() {
		event = SubFixture.reset();
		sub = session.open("kem_subscribe", false, null, Map.of());
	}

	private String last(FormView v) {
		return v.getMessages().get(v.getMessages().size() - 1);
	}

	private static EntryGrid grid(FormView v, String key) {
		return v.getControl(key);
	}

	/**
	 * Sets field and value pairs on row 0, so an entry field such as paraname lands on that
	 * entry's first row; an odd count of arguments throws ArrayIndexOutOfBoundsException.
	 */
	private void set(String... pairs) {
		for (int i = 0; i < pairs.length; i += 2) {
			sub.userSet(pairs[i], pairs[i + 1], 0);
		}
	}

	@Test
	void stepsNeedNumberAndName() {
		// An empty number and name are refused first; then "ab" fails the rule of 3 to 30
		// characters.
		sub.click("nextbtn");
		assertEquals("tip: 请填写“订阅编码”、“订阅名称”。", last(sub));
		set("name", "订单", "number", "ab");
		sub.click("nextbtn");
		assertEquals("tip: 编码不符合编码要求（3~30位字符，大小写及数字、下划线组合）。", last(sub));
		set("number", "sub_1");
		// Three steps from the first tab reach tab4, where nextbtn is hidden.
		sub.click("nextbtn");
		sub.click("nextbtn");
		sub.click("nextbtn");
		assertEquals("tab4", sub.<Tab>getControl("tabap").getCurrentTab());
		assertFalse(sub.isVisible("nextbtn"));
		sub.click("previousbtn");
		assertEquals("tab3", sub.<Tab>getControl("tabap").getCurrentTab());
	}

	@Test
	void theEventClearsConditionsRebuildsTheTreeAndNarrowsTheSources() {
		// A condition row added before an event is picked is removed when the event is set.
		sub.getModel().createNewEntryRow("subcond_entry");
		set("eventid", "order_saved");
		assertEquals(0, sub.getModel().getEntryRowCount("subcond_entry"));
		assertTrue(sub.<BasedataEdit>getControl("eventdatasourceid").isMustInput());
		assertTrue(sub.<TreeView>getControl("script_tree").find("$data.amount") != null);
		// The source picker lists two rows; in the fixture erp and erp2 share a connection type
		// and crm has none.
		sub.f7("eventdatasourceid", 0);
		assertEquals(2, ((ListView) session.current()).getRows().size());
		session.current().close();
		// An event of eventtype 1 from KemOpenEvt opens as kem_event_open when its link is
		// followed.
		save("kem_event", "number", "open_1", "datasourceid", "KemOpenEvt", "eventtype", "1");
		set("eventid", "open_1");
		sub.link("eventid", 0);
		assertEquals("kem_event_open", session.current().getEntityId());
	}

	@Test
	void conditionsTakePickedParametersAndValues() {
		sub.getModel().createNewEntryRow("subcond_entry");
		grid(sub, "subcond_entry").cellClick(0, "paraname");
		assertEquals("tip: 请选择触发事件。", last(sub));
		set("eventid", "order_saved");
		// Setting the event cleared the conditions, so this new row is row 0 again.
		sub.getModel().createNewEntryRow("subcond_entry");
		grid(sub, "subcond_entry").cellClick(0, "paraname");
		FormView params = session.current();
		// Two data parameters and one context parameter become three condition rows, in that
		// order, and each takes its type from the event.
		grid(params, "data_entry").entryRowClick(new int[] { 0, 1 });
		grid(params, "context_entry").entryRowClick(1);
		params.click("btnok");
		assertEquals(List.of("$data.orderNo", "$data.amount", "$event.name"),
				sub.getModel().getEntryEntity("subcond_entry").stream().map(r -> r.getString("paraname")).toList());
		assertEquals("decimal", sub.getModel().getValue("paratype", 1));
		grid(sub, "subcond_entry").cellClick(1, "paravalue");
		// Script mode wraps the text, so 50 * 2 is stored as <%50 * 2%>.
		session.current().userSet("paramtype", "3", 0);
		session.current().<CodeEdit>getControl("codeedit_script").setText("50 * 2");
		session.current().click("btnok");
		assertEquals("<%50 * 2%>", sub.getModel().getValue("paravalue", 1));
		// Switching to IS_NULL empties the comparison value.
		sub.userSet("condtype", "IS_NULL", 1);
		assertEquals("", sub.getModel().getValue("paravalue", 1));
	}

	@Test
	void theMatchScriptIsEditedInItsDialogAndPreviewShowsTheRule() {
		// The child's pid 11 matches the struct row's id, so the tree puts $data.customer.name
		// under $data.customer.
		SubFixture.add(event, "data_entry", "id", 11L, "paraname", "customer", "paratype", "struct");
		SubFixture.add(event, "data_entry", "paraname", "name", "paratype", "string", "pid", 11L);
		save(event);
		set("eventid", "order_saved");
		sub.click("btn_script_match");
		FormView script = session.current();
		assertEquals("$data.customer", script.<TreeView>getControl("script_tree").find("$data.customer.name").getParentid());
		script.<TreeView>getControl("script_tree").click("$data.amount");
		script.userSet("remark", "大额", 0);
		script.click("btnok");
		assertEquals("$data.amount", sub.getModel().getValue("matchscript_tag"));
		assertEquals("大额", sub.getModel().getValue("matchscript"));
		sub.getModel().createNewEntryRow("subcond_entry");
		set("paraname", "$data.amount", "condtype", "GREATER", "paravalue", "100");
		sub.invokeOperation("preview");
		assertEquals("($data.amount > 100)", session.current().<CodeEdit>getControl("codeeditap").getText());
	}

	@Test
	void aTimedTriggerTakesItsCronFromPeriodAndUnit() {
		set("number", "sub_t", "name", "定时", "triggertype", "2");
		assertEquals("0 0/1 * * * ?", sub.getModel().getValue("triggerperiod"));
		sub.userSet("period", 5, 0);
		set("triggerperiodunit", "2");
		assertEquals("0 0 0/5 * * ?", sub.getModel().getValue("triggerperiod"));
		set("triggertype", "1");
		assertEquals("", sub.getModel().getValue("triggerperiod"));
		set("triggertype", "2", "triggerperiod", "0 0 25 * * ?");
		assertFalse(sub.invokeOperation("save").isSuccess());
		assertTrue(last(sub).startsWith("tip: Cron表达式无效"));
	}

	@Test
	void aTargetIsAddedThroughTheGuideAndItsTypesForm() {
		set("eventid", "order_saved");
		sub.click("newtarget");
		FormView guide = session.current();
		// The guide lists four action types, and row 3 is the script type.
		assertEquals(4, guide.getModel().getEntryRowCount("entryentity"));
		grid(guide, "entryentity").entryRowClick(3);
		guide.click("btnok");
		// The types form opens embedded in the popup, so it is reached inside the current view.
		FormView model = session.inside(session.current()).get(0);
		model.userSet("remark", "打印", 0);
		model.<CodeEdit>getControl("codeeditap").setText("print($data.orderNo)");
		model.click("btnok");
		DynamicObject row = sub.getModel().getEntryRowEntity("target_entry", 0);
		assertEquals("script", row.getDynamicObject("actiontype").getString("number"));
		// The stored config keeps remark, then targetType, then script.
		assertEquals("{\"remark\":\"打印\",\"targetType\":\"script\",\"script\":\"print($data.orderNo)\"}", row.getString("actionconfig_tag"));
		// Four more rows make five targets, which is the limit newtarget enforces.
		for (int i = 1; i < 5; i++) {
			sub.getModel().createNewEntryRow("target_entry");
		}
		sub.click("newtarget");
		assertEquals("tip: 最多可维护5个事件目标。", last(sub));
	}

	@Test
	void aCardShowsItsTargetLockedAndIsEditedOrDeleted() {
		set("eventid", "order_saved");
		for (String remark : new String[] { "一", "二" }) {
			sub.click("newtarget");
			grid(session.current(), "entryentity").entryRowClick(3);
			session.current().click("btnok");
			FormView model = session.inside(session.current()).get(0);
			model.userSet("remark", remark, 0);
			model.click("btnok");
		}
		// Clicking a card shows its target in an embedded form that is locked.
		grid(sub, "target_entry").entryRowClick(0);
		FormView shown = session.inside(sub).get(0);
		assertEquals("一", shown.getModel().getValue("remark"));
		assertFalse(shown.isEditable("remark"));
		// edit_target opens an editable form; its btnok writes the change back into row 0's
		// config.
		sub.invokeOperation("edit_target");
		FormView model = session.inside(session.current()).get(0);
		model.userSet("remark", "改", 0);
		model.click("btnok");
		assertTrue(sub.getModel().getValue("actionconfig_tag", 0).toString().contains("改"));
		// After the delete, the remaining card is renumbered 事件目标1 and shows the second target.
		sub.getModel().deleteEntryRows("target_entry", new int[] { 0 });
		assertEquals("事件目标1", sub.getModel().getValue("title", 0));
		assertEquals("二", session.inside(sub).get(0).getModel().getValue("remark"));
	}

	@Test
	void saveRefusesTheMistakesItChecksAndClearsTheEventCache() {
		set("number", "ab", "name", "订单", "eventid", "order_saved");
		sub.click("save");
		assertEquals("error: 请填写“事件数据源”。", last(sub));
		set("eventdatasourceid", "erp");
		sub.click("save");
		assertTrue(last(sub).startsWith("tip: 编码不符合编码要求"));
		set("number", "sub_1");
		sub.getModel().createNewEntryRow("subcond_entry");
		set("paraname", "$data.amount", "condtype", "GREATER");
		sub.click("save");
		assertEquals("tip: 订阅规则第1行【比较值】为空", last(sub));
		set("paravalue", "1", "isvid", "other");
		sub.click("save");
		assertTrue(last(sub).startsWith("tip: 非本开发商的数据不允许修改"));
		set("isvid", "kem");
		sub.getModel().createNewEntryRow("target_entry");
		sub.getModel().setValue("actiontype", "restapi", 0);
		sub.click("save");
		assertEquals("tip: 保存失败，请维护目标或删除。", last(sub));
		sub.getModel().deleteEntryRows("target_entry", new int[] { 0 });
		sub.click("save");
		// Reading the subscription fills the event service's cache, so the second read only shows
		// 新名 if saving cleared that cache.
		long id = (Long) sub.getModel().getPKValue();
		KemEventFactory.getEventService().getSubscription(id);
		set("name", "新名");
		sub.click("save");
		assertEquals("新名", KemEventFactory.getEventService().getSubscription(id).getString("name"));
	}

	@Test
	void saveAndPublishNeedsATargetAndAnEnabledEvent() {
		set("number", "sub_1", "name", "订单", "eventid", "order_saved", "eventdatasourceid", "erp");
		sub.<Tab>getControl("tabap").select("tab4");
		sub.click("saveandpublish");
		assertEquals("tip: 请至少维护一个事件目标。", last(sub));
		sub.getModel().createNewEntryRow("target_entry");
		sub.getModel().setValue("actiontype", SubFixture.SCRIPT, 0);
		sub.getModel().setValue("actionconfig_tag", "{}", 0);
		sub.getModel().createNewEntryRow("target_entry");
		sub.getModel().setValue("actiontype", "webhook", 1);
		sub.getModel().setValue("actionconfig_tag", "{\"url\":\"http://127.0.0.1/h\"}", 1);
		// The first pass, with the event disabled, leaves the tip checked at message index 1. The
		// second pass publishes, opens kem_subscribe_inh with status B and closes the editor.
		for (String enable : new String[] { "0", "1" }) {
			event.set("enable", enable);
			sub.getModel().setValue("eventid", save(event));
			sub.click("saveandpublish");
		}
		assertEquals("tip: 订阅的事件为禁用状态，请先启用事件再发布订阅。", sub.getMessages().get(1));
		FormView inh = session.current();
		assertEquals("kem_subscribe_inh", inh.getEntityId());
		assertEquals("B", inh.getModel().getValue("status"));
		// The target app name comes from the script target that uses the fixture's SCRIPT type id.
		assertEquals("脚本服务", inh.getModel().getValue("targetappname"));
		assertFalse(session.getViews().contains(sub));
	}
}
