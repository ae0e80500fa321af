/*
 * Checks that a built-in action type from the reset store opens with its number, its form and its
 * save button locked, while a newly saved custom type reopens fully editable.
 */
package kd.isc.kem.form.plugin.setting;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.db.DB;
import kd.bos.mvc.Session;
import kd.bos.mvc.form.FormView;

/** Action types: the built-in ones open locked, a custom one stays editable. */
class KemActiontypeBasePluginTest {

	@Test
	void builtInTypesOpenLockedAndCustomOnesStayEditable() {
		DB.reset();
		Session session = new Session();
		// This fixed pk loads the built-in restapi type from the freshly reset store.
		FormView restapi = session.open("kem_actiontype", false, 1747936013336003584L, Map.of());
		assertEquals("restapi", restapi.getModel().getValue("number"));
		assertFalse(restapi.isEditable("number") || restapi.isEditable("actionconfigform"));
		// The disabled button reports an error instead of saving.
		restapi.itemClick("bar_save");
		assertEquals("error: bar_save 已禁用", restapi.getMessages().get(0));

		FormView custom = session.open("kem_actiontype", false, null, Map.of());
		custom.userSet("number", "mytype", 0);
		custom.itemClick("bar_save");
		// Reopening by the saved pk tests the state as loaded, not the state of the new form.
		FormView saved = session.open("kem_actiontype", false, custom.getModel().getPKValue(), Map.of());
		assertTrue(saved.isEditable("number") && saved.isEditable("actionconfigform") && saved.isEditable("bar_save"));
	}
}
