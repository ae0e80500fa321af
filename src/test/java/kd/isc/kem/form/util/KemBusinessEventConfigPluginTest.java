package kd.isc.kem.form.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.TreeView;
import kd.bos.mvc.Session;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/** Picking an entity's fields (kem_eventconfigs) as the parameters of the open event that opened it. */
class KemBusinessEventConfigPluginTest {

	@Test
	void checkedEntityFieldsBecomeTheOpenersParameters() {
		DB.reset();
		DynamicObject form = BusinessDataServiceHelper.newDynamicObject("bos_formmeta");
		Map.of("number", "kem_eventgroup", "name", "事件分类", "modeltype", "BaseFormModel", "dentityid", "kem_eventgroup").forEach(form::set);
		SaveServiceHelper.save(new DynamicObject[] { form });
		Session session = new Session();
		FormView event = session.open("kem_event_open", false, null, Map.of());
		event.userSet("bizobjectid", "kem_eventgroup", 0);
		event.invokeOperation("api_addformobj");
		FormView config = session.current();
		config.click("btnremove");
		assertEquals("tip: 请选择移除的行", config.getMessages().get(0));

		TreeView tree = config.getControl("fieldtree");
		tree.check("number");
		tree.check("datasourceid.name");
		tree.check("datasourceid.number");
		config.<EntryGrid>getControl("ftargetprops").entryRowClick(0);
		config.click("btnremove");
		assertFalse(tree.getChecked().contains("number"));
		config.click("btnok");
		assertEquals(List.of("PrimaryKey@1", "datasourceid.name@2", "datasourceid@1", "datasourceid.number@2"),
				event.getModel().getEntryEntity("data_entry").stream().map(r -> r.getString("confignumber") + "@" + r.getInt("paralevel"))
						.collect(Collectors.toList()));
	}
}
