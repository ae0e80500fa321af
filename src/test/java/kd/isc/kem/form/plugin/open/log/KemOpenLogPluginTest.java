package kd.isc.kem.form.plugin.open.log;

import static kd.isc.kem.form.plugin.sub.SubFixture.publish;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.isc.kem.HookServer;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.control.CodeEdit;
import kd.bos.mvc.Session;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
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
		publish(subscribe("ok"), 20);
		publish(subscribe("flaky"), 20);
		ListView list = (ListView) session.open("kem_log_open", true, null, Map.of());
		assertEquals("tip: 灰度特性（KemOpenEvent）未获得许可，请先申请。", last(list));
		list.link("opdate", 1);
		assertEquals(list.getRows().get(1).getPkValue(), session.current().getFormShowParameter().getCustomParam("Id"));
		list.select(0);
		list.itemClick("reexcute_target");
		list.answer(true);
		assertEquals("tip: 状态为失败才可以重试。", last(list));
		list.select(1);
		list.itemClick("reexcute_target");
		list.answer(true);
		assertEquals("success: 执行成功。", last(list));
		assertEquals("1", list.getRows().get(1).getString("status"));
	}

	@Test
	void theDetailShowsTheNewestAttemptAndRedeliversAFailedRun() {
		publish(subscribe("flaky"), 20);
		ListView list = (ListView) session.open("kem_log_open", true, null, Map.of());
		list.link("opdate", 0);
		FormView detail = session.current();
		assertEquals("订单系统", detail.getModel().getValue("webhookname"));
		assertTrue(detail.<CodeEdit>getControl("codeeditap").getText().contains("500"));
		assertEquals("第1次", detail.getModel().getValue("retryseq"));
		detail.itemClick("reexecute");
		detail.answer(true);
		assertEquals("success: 执行成功。", last(detail));
		assertEquals("1", detail.getModel().getValue("status"));
		assertEquals("第2次", detail.getModel().getValue("retryseq"));
		detail.itemClick("reexecute");
		assertEquals("tip: 状态为失败才可以重试。", last(detail));
	}

	/** A published subscription of an open subscription, to an open event, delivering to that webhook. */
	private DynamicObject subscribe(String hook) {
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
