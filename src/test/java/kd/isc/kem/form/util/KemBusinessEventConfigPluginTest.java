/*
 * Plays the field picker of an open event: a saved bos_formmeta row lets kem_event_open name the
 * entity, and api_addformobj opens kem_eventconfigs over it. On confirm the checked tree fields
 * come back as the event's data_entry rows. The levels helper flattens them to
 * "confignumber@paralevel" so whole results compare in order.
 */
package kd.isc.kem.form.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Search;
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
		// Removing with no row selected gives a tip.
		assertEquals("tip: 请选择移除的行", config.getMessages().get(0));

		TreeView tree = config.getControl("fieldtree");
		tree.check("number");
		tree.check("datasourceid.name");
		tree.check("datasourceid.number");
		// Row 0 of the picked list is number, the field checked first, so removing that row
		// unchecks its node.
		config.<EntryGrid>getControl("ftargetprops").entryRowClick(0);
		config.click("btnremove");
		assertFalse(tree.getChecked().contains("number"));
		config.<Search>getControl("searchap").enter("name");
		// The search hides datasourceid.number from getChecked, yet it is still confirmed below.
		assertEquals(List.of("datasourceid.name"), List.copyOf(tree.getChecked()));
		Object context = config.getFormShowParameter().getCustomParam("context");
		config.click("btnok");
		// PrimaryKey comes first though it is never checked. Each level is one more than the dots
		// in the number: datasourceid.name has one dot, so level 2. The reference datasourceid
		// gets its own level-1 row after its first picked field.
		assertEquals(List.of("PrimaryKey@1", "datasourceid.name@2", "datasourceid@1", "datasourceid.number@2"), levels(event));

		// opened with the fields picked before (value) and no configfields: they are listed by id and confirmed
		FormShowParameter picked = new FormShowParameter();
		picked.setFormId("kem_eventconfigs");
		picked.setCustomParams(Map.of("entitynumber", "kem_eventgroup", "context", context, "value", List.of(Map.of("Name", "number"))));
		session.show(picked, event).click("btnok");
		// The picked field is expected at index 4, after the four rows already there.
		assertEquals("number@1", levels(event).get(4));

		// without a context, search still filters the entity's own tree
		FormView bare = session.open("kem_eventconfigs", false, null, Map.of("entitynumber", "kem_eventgroup"));
		bare.<Search>getControl("searchap").enter("number");
		// Without a context, search still filters kem_eventgroup's own tree, and number is its
		// first child.
		assertEquals("number", bare.<TreeView>getControl("fieldtree").find("kem_eventgroup").getChildren().get(0).getId());

		// a field of a reference in an entry sits three levels deep, under its reference and its entry
		DynamicObject subForm = BusinessDataServiceHelper.newDynamicObject("bos_formmeta");
		Map.of("number", "kem_subscribe", "name", "订阅", "modeltype", "BaseFormModel", "dentityid", "kem_subscribe").forEach(subForm::set);
		SaveServiceHelper.save(new DynamicObject[] { subForm });
		FormView sub = session.open("kem_event_open", false, null, Map.of());
		sub.userSet("bizobjectid", "kem_subscribe", 0);
		sub.invokeOperation("api_addformobj");
		session.current().<TreeView>getControl("fieldtree").check("target_entry.actiontype.number");
		session.current().click("btnok");
		// Two dots give level 3, plus a row for the reference at level 2 and one for the entry at
		// level 1.
		assertEquals(List.of("PrimaryKey@1", "target_entry.actiontype.number@3", "target_entry.actiontype@2", "target_entry@1"), levels(sub));
	}

	private static List<String> levels(FormView event) {
		return event.getModel().getEntryEntity("data_entry").stream().map(r -> r.getString("confignumber") + "@" + r.getInt("paralevel"))
				.collect(Collectors.toList());
	}
}
