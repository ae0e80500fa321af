/*
 * Drives the open-subscription form and list through a Session, which tracks the view on top so a
 * dialog opened by a click is reached with session.current(). Each test starts from a reset store
 * holding two enabled open events, plus a local HookServer whose url() gives an address the form's
 * test button can call. The first test picks both events and expects one kem_subscribe row per
 * picked event; it then discards and copies the subscription. The second test drives the list's
 * history, log and delete buttons. The helpers fill a form, read the stored subscriptions and read
 * a view's last message.
 */
package kd.isc.kem.form.plugin.open.sub;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.mvc.Session;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.isc.kem.HookServer;
import kd.isc.kem.common.encrypt.KemSignEncryptHelper;

/** Open subscriptions: their list and their form, played through the host. */
class KemOpenSubPluginTest {
	/**
	 * One session per test instance; every view opened in the test stacks onto it, and closing the
	 * top view exposes the one below.
	 */
	private final Session session = new Session();
	private HookServer server;

	@BeforeEach
	void start() throws IOException {
		// Wiping the store first lets counts such as subs("id").size() start from zero in every
		// test.
		DB.reset();
		server = new HookServer(false);
		// The helper subscription(...) picks these events by picker row index, 0 and 1.
		for (String number : new String[] { "order_paid", "order_sent" }) {
			DynamicObject event = BusinessDataServiceHelper.newDynamicObject("kem_event_open");
			event.set("number", number);
			event.set("enable", "1");
			SaveServiceHelper.save(new DynamicObject[] { event });
		}
	}

	@AfterEach
	void stop() {
		server.stop();
	}

	@Test
	void eachEventGetsASubscriptionThatSavingEnablesAndDiscardingDeletes() {
		// A false second argument with a null pk opens an empty form; true opens the list, as the
		// second test shows.
		FormView sub = session.open("kem_sub_open", false, null, Map.of());
		// Before a number and a name are typed, newevent only leaves a tip.
		sub.invokeOperation("newevent");
		assertEquals("tip: 请填写订阅批号、订阅名称", last(sub));
		// Picking both events stores two kem_subscribe rows, and both stay disabled ("0") until
		// the open subscription is submitted.
		subscription(sub, "notify", 0, 1);
		assertEquals(List.of("0", "0"), subs("enable"));
		// A malformed address is refused with a tip; the server's "ok" path is then set so the
		// test button reports success.
		sub.userSet("webhookurl", "ftp:/x", 0);
		assertEquals("tip: 请填写正确URL地址。", last(sub));
		sub.userSet("webhookurl", server.url("ok"), 0);
		sub.click("test");
		assertEquals("success: 测试成功。", last(sub));
		// With signtype 1 the signsecretkey button generates a key, and the model keeps an encoded
		// copy in fsignsecretkey that decodes back to the same key.
		sub.userSet("signtype", "1", 0);
		sub.click("signsecretkey");
		assertEquals(sub.getModel().getValue("signsecretkey"), KemSignEncryptHelper.decode((String) sub.getModel().getValue("fsignsecretkey")));
		sub.userSet("signsecretkey", "1234567890abcdefgh", 0);
		// The script dialog returns remark and script_tag to the form, and after submit that
		// script shows up as request_script in the first stored target's config.
		sub.click("btn_rescript");
		session.current().returnDataToParent(Map.of("remark", "单号", "script_tag", "$data.no"));
		session.current().close();
		assertTrue(sub.invokeOperation("submit").isSuccess());
		assertEquals(List.of("1", "1"), subs("enable"));
		assertEquals(List.of("B", "B"), subs("status"));
		assertTrue(subs("target_entry.actionconfig_tag").get(0).contains("\"request_script\":\"$data.no\""));
		// After submit the form shows the key masked, and the stored row keeps signsecretkey
		// empty.
		assertEquals("******", sub.getModel().getValue("signsecretkey"));
		Object pk = sub.getModel().getPKValue();
		assertEquals("", BusinessDataServiceHelper.loadSingle(pk, "kem_sub_open").getString("signsecretkey"));

		// After event row 1 is removed and the form is closed, and an unsaved form for "other" is
		// discarded, exactly one subscription remains.
		sub.getModel().deleteEntryRows("openeventsubdetl", new int[] { 1 });
		sub.close();
		FormView discarded = subscription(session.open("kem_sub_open", false, null, Map.of()), "other", 0);
		discarded.close();
		assertEquals(1, subs("id").size());

		// The copy is opened from the saved pk; with push set to 2 it cannot be saved until
		// btn_script supplies a script, and the test then expects three stored rows, with the
		// third one's targetType set to script.
		FormView copy = session.open("kem_sub_open", false, pk, Map.of());
		copy.invokeOperation("copy");
		copy.userSet("number", "notify2", 0);
		copy.userSet("push", "2", 0);
		assertFalse(copy.invokeOperation("save").isSuccess());
		assertEquals("tip: 请填写脚本。", last(copy));
		copy.click("btn_script");
		session.current().returnDataToParent(Map.of("remark", "加倍", "script_tag", "$data.amount * 2"));
		session.current().close();
		assertTrue(copy.invokeOperation("save").isSuccess());
		assertEquals(3, subs("id").size());
		assertTrue(subs("target_entry.actionconfig_tag").get(2).contains("\"targetType\":\"script\""));
	}

	@Test
	void theListOpensHistoryAndLogsAndDeletesTheSubscriptionsWithTheRows() {
		assertTrue(subscription(session.open("kem_sub_open", false, null, Map.of()), "notify", 0).invokeOperation("save").isSuccess());
		assertTrue(subscription(session.open("kem_sub_open", false, null, Map.of()), "audit", 1).invokeOperation("save").isSuccess());
		// Opening the list leaves the gray-feature licence tip as its last message.
		ListView list = (ListView) session.open("kem_sub_open", true, null, Map.of());
		assertEquals("tip: 灰度特性（KemOpenEvent）未获得许可，请先申请。", last(list));
		list.itemClick("hisversion");
		assertEquals("tip: 请选择要执行的数据。", last(list));
		list.select(0);
		list.itemClick("hisversion");
		assertEquals("tip: 暂无历史数据。", last(list));
		// Pointing founderid at the row's own pk gives audit a history. hisversion then leaves a
		// view above the kem_sub_open_his list, and closing that view exposes the list.
		DynamicObject audit = BusinessDataServiceHelper.loadSingle(list.getRows().get(1).getPkValue(), "kem_sub_open");
		audit.set("founderid", audit.getPkValue());
		SaveServiceHelper.save(new DynamicObject[] { audit });
		list.select(1);
		list.itemClick("hisversion");
		session.current().close();
		assertEquals("audit", ((ListView) session.current()).getRows().get(0).getString("number"));
		assertEquals("kem_sub_open_his", session.current().getEntityId());
		list.select(0);
		// The log button likewise leaves a view above the kem_sub_open_his list, and closing it
		// exposes the kem_log_open list with the subscription number in subid.
		list.itemClick("log");
		session.current().close();
		assertEquals("notify", session.current().getFormShowParameter().getCustomParam("subid"));
		assertEquals("kem_log_open", session.current().getEntityId());

		// Row 0 is still selected here, so declining keeps it. Confirming with row 1 selected
		// removes audit and its subscription.
		list.itemClick("tbldel");
		list.answer(false);
		list.select(1);
		list.itemClick("tbldel");
		list.answer(true);
		assertEquals(1, list.getRows().size());
		// Each stored subscription number begins with its open subscription's number followed by
		// "_", so the prefix identifies the owner.
		assertEquals(List.of("notify"), subs("number").stream().map(n -> n.split("_")[0]).collect(Collectors.toList()));
	}

	/** Types the number, the name and a webhook address, then picks these rows of the open events. */
	private FormView subscription(FormView sub, String number, int... events) {
		sub.userSet("number", number, 0);
		sub.userSet("name", number, 0);
		sub.userSet("webhookurl", "http://127.0.0.1/hook", 0);
		// newevent opens views; closing the top one leaves the event picker current, and the
		// selected rows come back as event rows.
		sub.invokeOperation("newevent");
		session.current().close();
		ListView picker = (ListView) session.current();
		picker.select(events);
		picker.returnSelected();
		return sub;
	}

	/** That field of every stored subscription, in order. */
	private static List<String> subs(String field) {
		// Reads every kem_subscribe row with no filter, so the order is whatever order the query
		// returns.
		return QueryServiceHelper.query("kem_subscribe", "id," + field, null).stream().map(r -> r.getString(field)).collect(Collectors.toList());
	}

	private static String last(FormView view) {
		// Throws if the view has no messages at all.
		return view.getMessages().get(view.getMessages().size() - 1);
	}
}
