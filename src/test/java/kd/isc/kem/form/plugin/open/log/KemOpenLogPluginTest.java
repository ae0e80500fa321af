/*
 * Checks the open-event log list and detail on runs of open subscriptions, each made by
 * subscribe() from an open event, a subscription and a kem_sub_open row. Retries from the list and
 * from the detail are accepted only for failed runs. A run whose subscription is off or whose
 * event-node output is blank cannot be redelivered. Each test resets the fixture and starts a hook
 * server, which is stopped afterwards.
 */
package kd.isc.kem.form.plugin.open.log;

import static kd.isc.kem.form.plugin.sub.SubFixture.publish;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.isc.kem.HookServer;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.control.CodeEdit;
import kd.bos.logorm.LogORM;
import kd.bos.mvc.Session;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.isc.kem.form.plugin.sub.SubFixture;

/** Open-event logs: their list and detail, played through the host on runs of open subscriptions. */
class KemOpenLogPluginTest {
	private final Session session = new Session();
	private HookServer server;

	@BeforeEach
	void start() throws IOException {
		SubFixture.reset();
		server = new HookServer(true);
	}

	@AfterEach
	void stop() {
		server.stop();
	}

	@Test
	void theListOpensADetailAndRedeliversFailedRunsOnly() {
		// One run goes to the working hook and one to the failing hook. The list opens with the
		// KemOpenEvent licence tip, and an opdate link passes the row's primary key as Id.
		publish(subscribe("ok"), 20);
		publish(subscribe("flaky"), 20);
		ListView list = (ListView) session.open("kem_log_open", true, null, Map.of());
		assertEquals("tip: 灰度特性（KemOpenEvent）未获得许可，请先申请。", last(list));
		list.link("opdate", 1);
		assertEquals(list.getRows().get(1).getPkValue(), session.current().getFormShowParameter().getCustomParam("Id"));
		// Row 0 is refused a retry because it did not fail. Row 1's retry succeeds, and its status
		// becomes "1".
		list.select(0);
		list.itemClick("reexcute_target");
		list.answer(true);
		assertEquals("tip: 状态为失败才可以重试。", last(list));
		list.select(1);
		list.itemClick("reexcute_target");
		list.answer(true);
		assertEquals("success: 执行成功。", last(list));
		assertEquals("1", list.getRows().get(1).getString("status"));

		// Two more failed runs: one whose subscription is then set to status A, and one whose
		// event-node output is blanked.
		DynamicObject off = subscribe("flaky");
		server.down.set(true);
		publish(off, 20);
		server.down.set(true);
		long blank = publish(subscribe("flaky"), 20);
		off.set("status", "A");
		SubFixture.save(off);
		DynamicObject eventNode = LogORM.create().query("kem_nodelog", "id,output_tag",
				new QFilter("logid", "=", blank).and(new QFilter("nodetype", "=", "1")).toArray(), 1, 0).get(0);
		eventNode.set("output_tag", "");
		LogORM.create().update(List.of(eventNode));
		list.refresh();
		// Rows 2 and 3 are those two runs. Each redelivery reports zero successes.
		for (int row : new int[] { 2, 3 }) {
			list.select(row);
			list.itemClick("reexcute_target");
			list.answer(true);
			assertTrue(last(list).startsWith("tip: 存在失败。成功0条"));
		}
	}

	@Test
	void theDetailShowsTheNewestAttemptAndRedeliversAFailedRun() {
		long logId = publish(subscribe("flaky"), 20);
		// Nineteen retries while the hook is down leave the run failed. With the first delivery
		// this makes 1 + 19 = 20 attempts, shown as the 20th attempt.
		FormView typed = session.open("kem_log_open_detail", false, null, Map.of("Id", String.valueOf(logId)));
		for (int i = 0; i < 19; i++) {
			server.down.set(true);
			typed.itemClick("reexecute");
			typed.answer(true);
		}
		assertEquals("tip: 执行失败。", last(typed));
		ListView list = (ListView) session.open("kem_log_open", true, null, Map.of());
		list.link("opdate", 0);
		FormView detail = session.current();
		// The detail shows the subscription's webhook name and the failing response, which
		// contains 500.
		assertEquals("订单系统", detail.getModel().getValue("webhookname"));
		assertTrue(detail.<CodeEdit>getControl("codeeditap").getText().contains("500"));
		assertEquals("第20次", detail.getModel().getValue("retryseq"));
		// A retry with the hook working succeeds, moves the count to the 21st attempt and sets
		// status "1". A further retry is refused.
		detail.itemClick("reexecute");
		detail.answer(true);
		assertEquals("success: 执行成功。", last(detail));
		assertEquals("1", detail.getModel().getValue("status"));
		assertEquals("第21次", detail.getModel().getValue("retryseq"));
		detail.itemClick("reexecute");
		assertEquals("tip: 状态为失败才可以重试。", last(detail));
	}

	/** A published subscription of an open subscription, to an open event, delivering to that webhook. */
	private DynamicObject subscribe(String hook) {
		// Each call saves another open event numbered order_paid. It then links a subscription
		// that delivers to the named hook through a detail row of a kem_sub_open record.
		DynamicObject event = SubFixture.save("kem_event_open", "number", "order_paid");
		DynamicObject sub = SubFixture.sub(hook, "B", event, SubFixture.webhook(server, hook));
		DynamicObject open = SubFixture.row("kem_sub_open", "webhookname", "订单系统", "webhookurl", server.url(hook));
		SubFixture.add(open, "openeventsubdetl", "subid", sub);
		SubFixture.save(open);
		return sub;
	}

	private static String last(FormView view) {
		return view.getMessages().get(view.getMessages().size() - 1);
	}
}
