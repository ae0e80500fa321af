/*
 * Publishes one run to a subscription with two script targets, one that succeeds and one that
 * throws, and checks what each home card shows for that run. It checks the event-type picture
 * address, the target-type titles, the delivery pie, today's log trend, the date-range limit, the
 * runtime counters and the work card's link to the log list. All cards are opened in one session
 * after the single publish.
 */
package kd.isc.kem.form.plugin.home;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.InetAddress;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.form.chart.PieChart;
import kd.bos.form.chart.PointLineChart;
import kd.bos.form.control.Label;
import kd.bos.mvc.Session;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.isc.kem.core.event.KemEventFactory;

/** The home page's cards, played through the host over a run that delivered to one target and failed at another. */
class KemHomeCardPluginTest {

	@Test
	void cardsCountTheRunsAndOpenTheirLists() throws Exception {
		DB.reset();
		// The event service cache is cleared after the reset so the service starts empty.
		KemEventFactory.getEventService().clearCache();
		DynamicObject sub = BusinessDataServiceHelper.newDynamicObject("kem_subscribe");
		sub.set("number", "double_it");
		// The first script target doubles the amount and the second throws. One run therefore
		// counts one successful and one failed delivery.
		for (String script : List.of("$data.amount * 2", "throw 'down'")) {
			DynamicObject target = sub.getDynamicObjectCollection("target_entry").addNew();
			target.set("actiontype", "script");
			target.set("actionconfig_tag", "{\"script\":\"" + script + "\"}");
		}
		SaveServiceHelper.save(new DynamicObject[] { sub });
		KemEventFactory.getEventService().publishBySubId(sub.getLong("id"), Map.of("amount", 20));
		Session session = new Session();

		FormView types = session.open("kem_home_eventtype", false, null, Map.of());
		// Row 5 of the event-type card is expected to hold a picture address built from this
		// machine's address and port 8080.
		String picture = (String) types.getModel().getValue("picture", 5);
		// the default kem.url names localhost: the picture is addressed at this machine's address
		String server = "http://" + InetAddress.getLocalHost().getHostAddress() + ":8080/";
		assertTrue(picture.startsWith(server) && picture.endsWith("/kem/kem_images/u187.png"), picture);
		assertEquals("服务流", session.open("kem_home_targettype", false, null, Map.of()).getModel().getValue("card_title", 7));

		PieChart pie = session.open("kem_home_delivery", false, null, Map.of()).getControl("piechartap");
		// Both targets are script targets, so the script entry of the pie is 2 and every other
		// type is 0.
		assertEquals("[WebAPI=0, 消息渠道=0, 流程服务=0, 脚本服务=2, WebHook=0, PBC=0]", Arrays.toString(pie.getSeries().get(0).getData()));

		FormView trend = session.open("kem_home_logtrend", false, null, Map.of());
		List<Double> today = trend.<PointLineChart>getControl("pointlinechartap").getSeries().stream()
				.map(s -> s.getData()[s.getData().length - 1]).collect(Collectors.toList());
		// The last point of each trend series is today's value, giving 1, 2 and 1 for the single
		// run and its two deliveries.
		assertEquals(List.of(1.0, 2.0, 1.0), today);
		trend.userSet("datestart", "2000-01-01", 0);
		trend.userSet("dateend", "2000-01-20", 0);
		// A start date of 01-01 and an end date of 01-20 span more than the allowed range, so the
		// trend refuses them with a tip.
		assertEquals("tip: 请选择少于15日", trend.getMessages().get(trend.getMessages().size() - 1));

		FormView runtime = session.open("kem_home_runtime", false, null, Map.of());
		// One trigger and two sends, of which one succeeded and one failed, give a failure rate of
		// 1 / 2 = 50.00 with two decimals.
		assertArrayEquals(new String[] { "1", "2", "1", "1", "50.00" }, List.of("num_event_trigger", "num_event_send", "num_success_send",
				"num_fail_send", "num_failure_rate").stream().map(k -> runtime.<Label>getControl(k).getText()).toArray());

		// Clicking this panel on the work card opens the kem_log list.
		session.open("kem_home_work", false, null, Map.of()).click("flexpanelap75");
		assertEquals("kem_log", session.current().getEntityId());
	}
}
