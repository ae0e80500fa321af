/*
 * Drives each kind of subscription target config form as a user would, through one Session: a test
 * opens the form inside the kem_target_table dialog, types values, and answers F7 lists and
 * sub-dialogs through session.current(). It then confirms the dialog and checks the
 * actionconfig_tag object the dialog returns. Feeding that object's JSON back into open
 * round-trips a saved config. Source rows come from SubFixture, which is reset before each test.
 */
package kd.isc.kem.form.plugin.sub.target;

import static kd.isc.kem.form.plugin.sub.SubFixture.add;
import static kd.isc.kem.form.plugin.sub.SubFixture.row;
import static kd.isc.kem.form.plugin.sub.SubFixture.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.control.CodeEdit;
import kd.bos.form.control.EntryGrid;
import kd.bos.mvc.Session;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.isc.kem.form.plugin.sub.SubFixture;

/** The target config forms inside their dialog, played through the host. */
class KemSubTargetFormsTest {
	/**
	 * JUnit makes a new instance per test method by default, so each test gets a fresh Session.
	 */
	private final Session session = new Session();
	private DynamicObject event;

	@BeforeEach
	void reset() {
		event = SubFixture.reset();
	}

	/**
	 * Returns the first form listed inside the dialog, which is the embedded config form; tests
	 * pass an empty config for a new target.
	 */
	private FormView open(String formid, String config) {
		FormView table = session.open("kem_target_table", false, null, Map.of("formid", formid, "typeNumber", "t", "actionconfig_tag", config));
		return session.inside(table).get(0);
	}

	/**
	 * With no return data the call on null throws, so a confirm that is expected to be refused
	 * clicks btnok directly instead of calling this.
	 */
	private JSONObject ok(FormView form) {
		FormView table = form.getParentView();
		table.click("btnok");
		return ((JSONObject) table.getReturnData()).getJSONObject("actionconfig_tag");
	}

	@Test
	void aRestApiTargetTakesItsWebApiSourceValuesAndScripts() {
		// No port is saved, yet the prefix picked below is expected to end in :80.
		save("isc_data_source", "number", "wms", "dblink", save("isc_database_link", "database_type", "webapi", "server_ip", "127.0.0.1"));
		DynamicObject api = row("isc_apic_webapi", "number", "wms_order", "method", "POST");
		add(api, "web_req_body", "req_b_param_name", "no");
		add(api, "web_req_header", "req_h_param_value", "fixed");
		save(api);
		FormView f = open("kem_target_api_model", "");
		f.userSet("targetapi", "wms_order", 0);
		assertEquals("POST", f.getModel().getValue("httpmethod"));
		// The API's header row has a value but no name, and it is expected not to be copied.
		assertEquals(0, f.getModel().getEntryRowCount("web_req_header"));
		// No data source has the number crm, so url_prefix stays empty.
		f.userSet("target_datasource", "crm", 0);
		assertEquals("", f.getModel().getValue("url_prefix"));
		// Only wms was saved, so row 0 of the F7 list is expected to be it.
		f.f7("target_datasource", 0);
		((ListView) session.current()).select(0);
		((ListView) session.current()).returnSelected();
		assertEquals("http://127.0.0.1:80", f.getModel().getValue("url_prefix"));
		// The cell's editor takes paramtype 1 and text X, which is kept in body_form as the
		// JSON-quoted string.
		f.<EntryGrid>getControl("web_req_body").cellClick(0, "req_b_param_value");
		session.current().userSet("paramtype", "1", 0);
		session.current().<CodeEdit>getControl("codeedit_com").setText("X");
		session.current().click("btnok");
		f.click("btn_script_p");
		session.current().<CodeEdit>getControl("codeeditap").setText("$body.no += 1");
		session.current().click("btnok");
		JSONObject config = ok(f);
		assertEquals("\"X\"", config.getJSONObject("body_form").get("no"));
		assertEquals("$body.no += 1", config.get("script"));
	}

	@Test
	void aServiceFlowTargetKeepsTheFlowsInputTreeAndValues() {
		DynamicObject schema = row("isc_metadata_schema", "number", "head", "group", "erp");
		add(schema, "prop_entryentity", "prop_name", "no");
		save(schema);
		DynamicObject flow = row("isc_service_flow", "number", "sf1", "name", "流程");
		add(flow, "variables", "var_name", "bill", "is_input_param", true, "var_category", "isc_type_simple_value", "var_type", 1001L);
		add(flow, "variables", "var_name", "head", "is_input_param", true, "var_category", "isc_metadata_schema", "var_type",
				schema.getPkValue(), "is_array", true);
		save(flow);
		FormView f = open("kem_target_sf_model", "");
		f.userSet("service_flow", "sf1", 0);
		assertTree(f);
		f.getModel().setValue("var_value", "#{$data.orderNo}", 0);
		// The config goes back through open to check that the value, the array flag and the tree
		// survive.
		String config = ok(f).toJSONString();
		FormView again = open("kem_target_sf_model", config);
		assertEquals("#{$data.orderNo}", again.getModel().getValue("var_value", 0));
		assertEquals(true, again.getModel().getValue("is_array", 1));
		assertTree(again);
		// A row whose parentId 9 names no row is still listed, as row 0.
		FormView orphan = open("kem_target_sf_model", "{\"paramEntry\":[{\"Id\":1,\"parentId\":9,\"paramName\":\"b\"}]}");
		assertEquals("b", orphan.getModel().getValue("var_name", 0));
	}

	/**
	 * Row 2's pid must equal row 1's primary key, so the nesting is checked through the pid links
	 * between rows.
	 */
	private static void assertTree(FormView f) {
		assertEquals(f.getModel().getEntryRowEntity("param_entry", 1).getPkValue(), f.getModel().getValue("pid", 2));
	}

	@Test
	void aMessageTargetNeedsAValidRecipient() {
		FormView f = open("kem_target_msg_model", "");
		// Closing the form that the title opens, without returning data, keeps the default title.
		f.click("msg_title");
		session.current().close();
		assertEquals("【事件网格订阅消息通知】", f.getModel().getValue("msg_title"));
		// The confirm is refused for want of a recipient, so btnok is clicked directly rather than
		// through ok.
		f.getParentView().click("btnok");
		assertEquals("tip: 请至少维护一个消息接收人。", f.getParentView().getMessages().get(0));
		f.userSet("msg_channel", "email", 0);
		f.userSet("msg_user_type", "1", 0);
		f.click("msg_user_ext");
		FormView users = session.current();
		users.getModel().createNewEntryRow("entryentity");
		// A five-digit phone fails the check on confirm; the 11-digit number below passes.
		users.userSet("userphone", "12345", 0);
		users.click("btnok");
		assertEquals("tip: 第1行电话号码格式不正确，请重新输入。", users.getMessages().get(1));
		users.userSet("userphone", "13812345678", 0);
		users.userSet("username", "李四", 0);
		users.click("btnok");
		assertEquals("李四", f.getModel().getValue("msg_user_ext"));
		assertEquals("email", ok(f).get("msg_channel"));
	}

	@Test
	void webhookAndPbcTargetsAreShownLockedInThePublishedDetail() {
		DynamicObject sub = SubFixture.sub("sub_w", "B", event);
		sub.getDynamicObjectCollection("target_entry").clear();
		add(sub, "target_entry", "actiontype", "webhook", "actionconfig_tag", "{\"webhookname\":\"W\",\"url\":\"http://127.0.0.1/h\"}");
		add(sub, "target_entry", "actiontype", "pbc", "actionconfig_tag", "{\"number\":\"sf1\"}");
		save(sub);
		FormView inh = session.open("kem_subscribe_inh", false, sub.getPkValue(), Map.of());
		FormView hook = session.inside(inh).get(0);
		assertEquals("http://127.0.0.1/h", hook.getModel().getValue("webhookurl"));
		assertFalse(hook.isEditable("webhookname"));
		// Clicking row 1 swaps the embedded form, so index 0 is now the PBC form.
		inh.<EntryGrid>getControl("target_entry").entryRowClick(1);
		FormView pbc = session.inside(inh).get(0);
		assertEquals("sf1", pbc.getModel().getValue("number"));
		assertFalse(pbc.isEditable("number"));
		// signsecretkey, given but not edited, must survive next to the new url.
		FormView edited = open("kem_target_webhook_model", "{\"url\":\"http://127.0.0.1/h\",\"signsecretkey\":\"k\"}");
		edited.userSet("webhookurl", "http://127.0.0.1/g", 0);
		JSONObject config = ok(edited);
		assertEquals("http://127.0.0.1/g", config.get("url"));
		assertEquals("k", config.get("signsecretkey"));
		assertEquals("sf1", ok(open("kem_target_pbc_model", "{\"number\":\"sf1\"}")).get("number"));
	}
}
