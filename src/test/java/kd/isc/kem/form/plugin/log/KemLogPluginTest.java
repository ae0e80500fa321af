/*
 * Checks the run-log list, the run detail, node logs and message-queue rows on real runs of
 * subscriptions built by SubFixture. Deliveries go to a local HookServer whose "flaky" hook fails
 * while its down flag is set and works once it is cleared. Each test resets the fixture, starts a
 * server and stops it afterwards. Retries are checked for their refusals, their partial-failure
 * messages and the attempt and log rows they add.
 */
package kd.isc.kem.form.plugin.log;

import static kd.isc.kem.form.plugin.sub.SubFixture.publish;
import static kd.isc.kem.form.plugin.sub.SubFixture.sub;
import static kd.isc.kem.form.plugin.sub.SubFixture.webhook;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.isc.kem.HookServer;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.control.CodeEdit;
import kd.bos.logorm.LogORM;
import kd.bos.mvc.Session;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.isc.kem.form.plugin.sub.SubFixture;

/** Run logs, their detail, node logs and the message queue, played through the host on runs of real subscriptions. */
class KemLogPluginTest {
	private HookServer server;
	private DynamicObject event;
	private final Session session = new Session();

	@BeforeEach
	void start() throws IOException {
		// Resets the stored data and returns the event that the subscriptions below are built on.
		event = SubFixture.reset();
		server = new HookServer(false);
	}

	@AfterEach
	void stop() {
		// Stops the hook server after each test so the next test can start its own.
		server.stop();
	}

	@Test
	void theListShowsOneSubscriptionsRunsOpensThemAndRetriesTheFailedOnes() {
		// notify_paid runs twice against the failing hook and notify_other runs once, so the subid
		// filter should show exactly two rows.
		DynamicObject paid = sub("notify_paid", "B", event, webhook(server, "flaky"));
		publish(paid, 20);
		publish(paid, 20);
		publish(sub("notify_other", "B", event, webhook(server, "ok")), 20);

		ListView list = (ListView) session.open("kem_log", true, null, Map.of("subid", "notify_paid"));
		assertEquals(2, list.getRows().size());
		assertEquals("notify_paid", list.getFilterColumns().get(0).getDefaultValue());
		// log_detail without a checked row asks for one row. A link on opdate opens the detail
		// form, and showlog opens the checked row by its primary key.
		list.itemClick("log_detail");
		assertEquals("tip: 请勾选一条数据。", list.getMessages().get(0));
		list.link("opdate", 0);
		assertEquals("kem_log_detail", session.current().getEntityId());
		list.select(1);
		list.itemClick("showlog");
		assertEquals(list.getRows().get(1).getPkValue(), session.current().getModel().getPKValue());
		// Opening kem_log as a single form by primary key returns null instead of a view.
		assertNull(session.open("kem_log", false, list.getRows().get(1).getPkValue(), Map.of()));

		list.select(0, 1);
		// Retrying both failed rows while the hook is down reports failures with zero successes.
		// After the hook is up the retry succeeds, and the list grows from 2 to 6 rows, two new
		// runs per retry.
		list.itemClick("reexcute");
		assertTrue(last(list).startsWith("tip: 存在失败。成功0条，失败"));
		server.down.set(false);
		list.itemClick("reexcute");
		assertEquals("success: 执行成功。", last(list));
		assertEquals(6, list.getRows().size());
		// The first row's event node (nodetype "1") has its output blanked. Retrying rows 0 and 1
		// then reports one success and at least one failure.
		DynamicObject eventNode = LogORM.create().query("kem_nodelog", "id,output_tag", new QFilter("logid", "=", list.getRows().get(0).getPkValue())
				.and(new QFilter("nodetype", "=", "1")).toArray(), 1, 0).get(0);
		eventNode.set("output_tag", "");
		LogORM.create().update(List.of(eventNode));
		list.select(0, 1);
		list.itemClick("reexcute");
		assertTrue(last(list).startsWith("tip: 存在失败。成功1条"));

		// The unfiltered list's last row is refused a retry, because only failed rows can be
		// retried.
		ListView all = (ListView) session.open("kem_log", true, null, Map.of());
		all.select(all.getRows().size() - 1);
		all.itemClick("reexcute");
		assertEquals("tip: 状态为失败的数据才可以重试。", last(all));
	}

	@Test
	void theDetailShowsTheRunAndRetriesAFailedTarget() {
		// One subscription delivers to the failing hook and the working hook. In the detail, the
		// event and subscription status are 1, the target statuses are 0 and 1, and the custom
		// control holds four entries.
		DynamicObject sub = sub("notify_paid", "B", event, webhook(server, "flaky"), webhook(server, "ok"));
		publish(sub, 20);
		ListView list = (ListView) session.open("kem_log", true, null, Map.of());
		list.link("opdate", 0);
		FormView detail = session.current();
		assertEquals("1", detail.getModel().getValue("evnt_status", 0));
		assertEquals("1", detail.getModel().getValue("sub_status", 0));
		assertEquals(List.of("0", "1"), List.of(detail.getModel().getValue("target_status_r", 0), detail.getModel().getValue("target_status_r", 1)));
		assertEquals(4, ((List<?>) detail.<CustomControl>getControl("customcontrolap").getData().get("datas")).size());

		// Clicking the subscription card embeds the subscription layout form, and boxclose hides
		// the data panel again.
		detail.<CardEntry>getControl("sub_entry").entryRowClick(0);
		assertTrue(inside(detail).contains("kem_subscribe_layout"));
		detail.click("boxclose");
		assertFalse(detail.isVisible("dataflex"));

		CardEntry targets = detail.getControl("target_entry");
		// Clicking the first target embeds the webhook form and shows its single attempt row.
		targets.entryRowClick(0);
		assertTrue(inside(detail).contains("kem_target_webhook_model"));
		assertEquals(1, detail.getModel().getEntryRowCount("target_entry_t"));
		// A second detail opened by an Id parameter retries the same target once. Together with 19
		// retries from the first detail and one after the hook comes up, this gives 1 + 1 + 19 + 1
		// = 22 attempt rows.
		FormView typed = session.open("kem_log_detail", false, null, Map.of("Id", String.valueOf(list.getRows().get(0).getPkValue())));
		typed.<CardEntry>getControl("target_entry").entryRowClick(0);
		typed.click("reex_target");
		typed.answer(true);
		assertEquals("tip: 执行失败。", last(typed));
		for (int i = 0; i < 19; i++) {
			detail.click("reex_target");
			detail.answer(true);
		}
		assertEquals("tip: 执行失败。", last(detail));
		server.down.set(false);
		detail.click("reex_target");
		detail.answer(true);
		assertEquals("success: 执行成功。", last(detail));
		assertEquals(2, detail.getModel().getEntryRowCount("target_entry"));
		assertEquals(22, detail.getModel().getEntryRowCount("target_entry_t"));
		assertEquals("22", String.valueOf(detail.getModel().getValue("target_count", 0)));
		assertEquals("1", detail.getModel().getValue("target_status_r", 0));
		// Once the target is delivered, another retry is refused because only failed deliveries
		// can be retried by hand.
		detail.click("reex_target");
		assertEquals("tip: 仅投递失败的情况下可手工重试。", last(detail));

		// The detail operation shows the run's payload as indented JSON, and the log item opens
		// the kem_log list.
		detail.invokeOperation("detail");
		assertTrue(session.current().<CodeEdit>getControl("codeinput").getText().contains("\n  \"data\""));
		detail.itemClick("log");
		assertEquals("kem_log", session.current().getEntityId());
		// reexecute reruns the whole subscription and adds a second log row for it.
		detail.itemClick("reexecute");
		assertEquals("success: 执行成功。", last(detail));
		assertEquals(2, LogORM.create().count("kem_log", new QFilter("subid", "=", sub.getPkValue()).toArray()));

		// With the subscription set to status A, reexecute fails with the message about a
		// subscription that is not enabled or was deleted.
		sub.set("status", "A");
		SubFixture.save(sub);
		detail.itemClick("reexecute");
		assertEquals("tip: 执行失败，该订阅可能未启用或已被删除。", last(detail));
	}

	@Test
	void nodeLogsAndQueueRowsShowTheirDataPrettyPrinted() {
		// Linking a node log opens a form with its output pretty-printed with two-space
		// indentation.
		long logId = publish(sub("notify_paid", "B", event, webhook(server, "ok")), 20);
		ListView nodes = (ListView) session.open("kem_nodelog", true, null, Map.of());
		nodes.link("logid", 0);
		assertTrue(session.current().<CodeEdit>getControl("codeoutput").getText().contains("\n  \"status\" : true"));

		// Two queue rows are saved: JSON data linked to the run, and text that is not JSON with no
		// instance id.
		queue("{\"amount\":20}", logId);
		queue("not json", null);
		ListView queue = (ListView) session.open("kem_queue", true, null, Map.of());
		queue.link("data", 0);
		FormView row = session.current();
		// JSON data is pretty-printed, text that is not JSON is shown unchanged, and the error is
		// prefixed with instance and trace id lines.
		assertEquals("{\n  \"amount\" : 20\n}", row.<CodeEdit>getControl("msgdata").getText());
		assertTrue(row.<CodeEdit>getControl("errormsg").getText().matches("(?s)InstanceId：local\r\nTraceId：\\w+\r\nboom"));
		row.close();
		queue.link("data", 1);
		assertEquals("not json", session.current().<CodeEdit>getControl("msgdata").getText());
		session.current().close();
		// A row without an instance id leaves the queue list current. A row with one opens the run
		// detail with Id set to that log id.
		queue.link("subinstanceid", 1);
		assertEquals(queue, session.current());
		queue.link("subinstanceid", 0);
		assertEquals(logId, session.current().getFormShowParameter().getCustomParam("Id"));
	}

	/** A queue row as a user saves it in the queue's bill. */
	private void queue(String data, Long subInstanceId) {
		FormView bill = session.open("kem_queue", false, null, Map.of());
		bill.userSet("data", data, 0);
		bill.userSet("errmsg", "boom", 0);
		bill.userSet("subinstanceid", subInstanceId, 0);
		assertTrue(bill.invokeOperation("save").isSuccess());
		bill.close();
	}

	/**
	 * Lists the entity ids of the forms embedded in the view, in session order.
	 */
	private List<String> inside(FormView view) {
		return session.inside(view).stream().map(FormView::getEntityId).collect(Collectors.toList());
	}

	private static String last(FormView view) {
		return view.getMessages().get(view.getMessages().size() - 1);
	}
}
