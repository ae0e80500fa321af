package kd.isc.kem.form.plugin.event;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.mvc.Session;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.isc.iscb.util.misc.Hash;

/** The event category form, played through the host as a user would. */
class KemEventGroupPluginTest {

	@Test
	void categoriesAreSavedUnderIdsOfTheirLongNumbers() {
		// Starts from an empty store, so the ids below follow only from the numbers.
		DB.reset();
		DynamicObject source = BusinessDataServiceHelper.newDynamicObject("isc_data_source");
		source.set("number", "erp");
		source.set("name", "ERP系统");
		SaveServiceHelper.save(new DynamicObject[] { source });
		Session session = new Session();

		// a top-level category takes its number and name from the data source
		FormView root = session.open("kem_eventgroup", false, null, Map.of());
		// A top-level category hides its number, which comes from the data source.
		assertFalse(root.isVisible("number"));
		root.userSet("datasourceid", "erp", 0);
		assertEquals("ERP系统", root.getModel().getValue("name"));
		assertTrue(root.invokeOperation("save").isSuccess());
		// A category's id is the absolute mur64 hash of its long number: the source number at the
		// top, "parent.child" below.
		assertTrue(QueryServiceHelper.exists("kem_eventgroup", Math.abs(Hash.mur64("erp".getBytes()))));

		// a child's number must be 3 to 20 letters, digits or "_"
		FormView bad = session.open("kem_eventgroup", false, null, Map.of("parent", "erp"));
		bad.userSet("number", "ab", 0);
		assertFalse(bad.invokeOperation("save").isSuccess());
		assertEquals("tip: 编码不符合编码要求（3~20位字符，大小写及数字、下划线组合）。", bad.getMessages().get(0));
		bad.close();

		FormView child = session.open("kem_eventgroup", false, null, Map.of("parent", "erp"));
		child.userSet("number", "order_events", 0);
		child.userSet("name", "订单事件", 0);
		assertTrue(child.invokeOperation("save").isSuccess());
		// For example, child "order_events" under "erp" hashes "erp.order_events".
		long childId = Math.abs(Hash.mur64("erp.order_events".getBytes()));
		assertEquals(childId, child.getModel().getDataEntity().getLong("id"));

		// the same number under the same parent is refused
		FormView twin = session.open("kem_eventgroup", false, null, Map.of("parent", "erp"));
		twin.userSet("number", "order_events", 0);
		// The same parent and number give the same long number, and so the same id.
		assertFalse(twin.invokeOperation("save").isSuccess());
		assertEquals("tip: 同一父节点下，已存在相同的分类编码。", twin.getMessages().get(0));

		// a saved category opens with its number locked
		FormView saved = session.open("kem_eventgroup", false, childId, Map.of());
		assertEquals("订单事件", saved.getModel().getValue("name"));
		// The number is locked once saved, because the id is derived from it.
		assertFalse(saved.isEditable("number"));
	}
}
