/*
 * Builds three subscriptions of one event: draft sub_a, published sub_b with a history, and sub_c
 * with srcsubtype 1, which points to sub_b as its founder. It then checks the list's licence tip,
 * its refusals for each button, the log, history and detail views it opens, and submitting a
 * draft.
 */
package kd.isc.kem.form.plugin.sub;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mvc.Session;
import kd.bos.mvc.list.ListView;

/** The subscription list, played through the host. */
class KemSubscribeListPluginTest {

	@Test
	void theListGuardsItsOperationsAndOpensLogsHistoryAndPublishedRows() {
		DynamicObject event = SubFixture.reset();
		SubFixture.sub("sub_a", "A", event);
		DynamicObject published = SubFixture.sub("sub_b", "B", event);
		published.set("founderid", published.getPkValue());
		SubFixture.save(published);
		SubFixture.save(SubFixture.row("kem_subscribe", "number", "sub_c", "srcsubtype", "1", "founderid", published.getPkValue()));
		Session session = new Session();
		ListView list = (ListView) session.open("kem_subscribe", true, null, Map.of());
		assertEquals("isc_gray_feature_apply", session.current().getEntityId());
		assertEquals("tip: 灰度特性（KEM）未获得许可，请先申请。", list.getMessages().get(0));
		session.current().close();
		list.itemClick("kem_log");
		assertEquals("tip: 请选择要执行的数据。", list.getMessages().get(1));
		// Each button press here leaves one tip in order: two rows selected, not a draft, not
		// created by hand for unsubmit and then for delete, not published, no history.
		list.select(0, 1);
		list.itemClick("tblsubmit");
		list.select(1);
		list.itemClick("tblsubmit");
		list.select(2);
		list.itemClick("tblunsubmit");
		list.itemClick("tbldel");
		list.select(0);
		list.itemClick("tblunsubmit");
		list.itemClick("hisversion");
		assertEquals(List.of("tip: 请勾选单条记录。", "tip: 数据状态必须是草稿才能发布。", "tip: 非手工创建的订阅数据，不允许撤销。",
				"tip: 非手工创建的订阅数据，不允许删除。", "tip: 数据状态必须是已发布才能撤销。", "tip: 暂无历史数据。"), list.getMessages().subList(2, 8));
		list.itemClick("kem_log");
		assertEquals("sub_a", session.current().getFormShowParameter().getCustomParam("subid"));
		session.current().close();
		// The history of the third row lists two rows.
		list.select(2);
		list.itemClick("hisversion");
		session.current().close();
		assertEquals(2, ((ListView) session.current()).getRows().size());
		session.current().close();
		// The link on the published row opens the detail view.
		list.link("number", 1);
		assertEquals("kem_subscribe_inh", session.current().getEntityId());
		session.current().close();
		list.select(0);
		// Submitting the draft in row 0 turns it to status B.
		list.itemClick("tblsubmit");
		assertEquals("B", list.getRows().get(0).getString("status"));
	}
}
