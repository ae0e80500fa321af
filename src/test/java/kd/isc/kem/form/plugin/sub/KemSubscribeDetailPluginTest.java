/*
 * Opens a published subscription, with status B and one script target, in its detail view. It
 * checks the card panels, the read-only script view, modify returning the subscription to a draft
 * in the editor, and the test dialog that runs an edited sample as a Mock and opens the log it
 * wrote.
 */
package kd.isc.kem.form.plugin.sub;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.control.CodeEdit;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.logorm.LogORM;
import kd.bos.mvc.Session;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;

/** The published subscription's detail and its test, played through the host. */
class KemSubscribeDetailPluginTest {
	private final Session session = new Session();
	private DynamicObject sub;
	private FormView inh;

	@BeforeEach
	void open() {
		sub = SubFixture.sub("sub_b", "B", SubFixture.reset());
		inh = session.open("kem_subscribe_inh", false, sub.getPkValue(), Map.of());
	}

	@Test
	void cardsShowTheirPanelsAndModifyUnsubmitsIntoTheEditor() {
		// A source card shows the source panel under the 触发事件 title; a target card shows the
		// target panel.
		inh.<EntryGrid>getControl("sou_entry").entryRowClick(0);
		assertEquals("触发事件", inh.<Label>getControl("datatitle").getText());
		assertTrue(inh.isVisible("sourceflex_s"));
		inh.<EntryGrid>getControl("target_entry").entryRowClick(0);
		assertTrue(inh.isVisible("taget_flex1"));
		inh.click("btn_script_match1");
		assertEquals("kem_script_tan_detail", session.current().getEntityId());
		assertFalse(session.current().isEditable("remark") || session.current().isEditable("codeeditap"));
		session.current().close();
		// Opened directly, the detail form shows the script parameter, not the script in
		// actionconfig_tag.
		FormView detail = session.open("kem_script_tan_detail", false, null, Map.of("actionconfig_tag", "{\"script\":\"saved\"}", "script", "direct"));
		assertEquals("direct", detail.getModel().getValue("script_tag"));
		detail.close();
		// A foreign isvid blocks modify. With kem and a confirmation, the editor opens as a draft
		// (A) and the detail view closes.
		inh.getModel().setValue("isvid", "other");
		inh.itemClick("modify");
		assertTrue(inh.getMessages().get(0).startsWith("tip: 非本开发商的数据不允许修改"));
		inh.getModel().setValue("isvid", "kem");
		inh.itemClick("modify");
		inh.answer(true);
		assertEquals("kem_subscribe", session.current().getEntityId());
		assertEquals("A", session.current().getModel().getValue("status"));
		assertFalse(session.getViews().contains(inh));
	}

	@Test
	void aTestRunsTheEditedSampleAsAMockAndOpensItsLog() {
		inh.itemClick("test");
		FormView test = session.current();
		assertTrue(test.<CodeEdit>getControl("codeeditap").getText().contains("\"orderNo\""));
		// Invalid JSON fails the test run. A valid sample opens a result view that shows the run's
		// log id; that log row's opdesc is Mock.
		test.<CodeEdit>getControl("codeeditap").setText("{");
		test.click("test");
		assertEquals("tip: 测试失败。", test.getMessages().get(0));
		test.<CodeEdit>getControl("codeeditap").setText("{\"orderNo\": \"A1\"}");
		test.click("test");
		FormView result = session.current();
		Object id = result.getFormShowParameter().getCustomParam("id");
		assertEquals(String.valueOf(id), result.<Label>getControl("subkey").getText());
		assertEquals("Mock", LogORM.create().query("kem_log", "opdesc", new QFilter("id", "=", id).toArray(), 1, 0).get(0).getString("opdesc"));
		result.click("btnok");
		assertEquals("kem_log_detail", session.current().getEntityId());
		// The log detail receives the same id under the key Id, with a capital I.
		assertEquals(id, session.current().getFormShowParameter().getCustomParam("Id"));
		// Subscriptions with triggertype 2 cannot be tested.
		inh.getModel().setValue("triggertype", "2");
		inh.itemClick("test");
		assertEquals("tip: 定时触发的事件订阅暂不支持测试", inh.getMessages().get(inh.getMessages().size() - 1));
	}
}
