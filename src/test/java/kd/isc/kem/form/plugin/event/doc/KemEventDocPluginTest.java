/*
 * Checks the event documentation page, which shows a tree of enabled events and renders the
 * selected event's document as markdown sections. On an empty database the page shows its no-data
 * panel. With data seeded through the event list test's fixture, only the enabled order events
 * appear, and the first one is documented by default. Clicking another event switches the
 * document, and clicking the root is refused.
 */
package kd.isc.kem.form.plugin.event.doc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.ext.form.control.Markdown;
import kd.bos.mvc.Session;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.isc.kem.form.plugin.event.KemEventListPluginTest;

/** The event documentation page: a tree of the enabled events by category and each one's document. */
class KemEventDocPluginTest {

	/**
	 * Opens the main page in a fresh session and closes whatever form it put on top. It returns
	 * the first view embedded in the page, which is the tree list.
	 */
	private static ListView openDoc() {
		Session session = new Session();
		FormView page = session.open("kem_event_doc_main", false, null, Map.of());
		session.current().close();
		return (ListView) session.inside(page).get(0);
	}

	private static String text(FormView doc, String key) {
		return doc.<Markdown>getControl(key).getText();
	}

	@Test
	void documentsTheEnabledEventsOfEachCategory() {
		DB.reset();
		ListView empty = openDoc();
		assertTrue(empty.isVisible("no_data_flex"));
		assertFalse(empty.isVisible("flexpanelap2"));

		// Extra categories are added without events, and an event with no group is enabled. Only
		// the two order events are enabled, so they alone should appear under a category.
		new KemEventListPluginTest().data();
		KemEventListPluginTest.category("crm.leads", "crm");
		KemEventListPluginTest.category("erp.refunds", "erp");
		KemEventListPluginTest.category("erp.refunds.partial", "erp");
		DynamicObject loose = BusinessDataServiceHelper.newDynamicObject("kem_event");
		loose.set("number", "loose");
		loose.set("enable", "1");
		SaveServiceHelper.save(new DynamicObject[] { loose });
		Object[] pks = QueryServiceHelper.query("kem_event", "id", new QFilter("number", "like", "order%").toArray()).stream()
				.map(r -> r.get("id")).toArray();
		OperationServiceHelper.executeOperate("enable", "kem_event", pks, OperateOption.create());
		ListView doc = openDoc();
		assertFalse(doc.isVisible("no_data_flex") || doc.isVisible("btnnew") || doc.isVisible("flexpanelap1"));
		String tree = doc.getTreeView().describe();
		// Event nodes are labelled with their number and primary key in parentheses. The crm and
		// refunds categories hold no enabled event and are absent.
		assertTrue(tree.contains("* order_created (" + pks[0] + ")") && tree.contains("order_paid") && !tree.contains("crm") && !tree.contains("refunds"));
		// Opening selects the first event, order_created. Its document starts with a title, then a
		// basic-info section giving the number and the custom-event type.
		assertTrue(text(doc, "markdownap").startsWith("# order_created  \n## 基本信息\n事件编码：order_created  \n事件类型：自定义事件"));
		// The data table ends with the single orderNo parameter row written by the fixture, with
		// its type shown as string.
		assertTrue(text(doc, "markdown_data").endsWith("| orderNo | 字符串 | 否 |  | null |  |  \n"));
		assertTrue(text(doc, "markdown_json").contains("\"orderNo\":\"demo\""));
		assertTrue(text(doc, "markdown_header").startsWith("## Headers参数说明"));

		doc.getTreeView().click(String.valueOf(pks[1]));
		assertTrue(text(doc, "markdownap").startsWith("# order_paid"));
		// Clicking the root node is refused with a tip instead of opening a document.
		doc.getTreeView().click("root");
		assertEquals("tip: 请勿选择根节点。", doc.getMessages().get(doc.getMessages().size() - 1));
	}
}
