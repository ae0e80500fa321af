/*
 * Opens the parameter picker with different paramtype, lab and type values and checks what btnok
 * returns: one expression, a list of parameter maps, a plain value or a script; in view mode it
 * returns nothing.
 */
package kd.isc.kem.form.plugin.sub;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.form.control.EntryGrid;
import kd.bos.mvc.Session;
import kd.bos.mvc.form.FormView;

/** The parameter and value picker, played through the host. */
class KemSubParamsFormPluginTest {
	private final Session session = new Session();

	private FormView open(int paramtype, int lab, int type, String value) {
		// Map.of is immutable, so it is copied into a HashMap that can take paravalue when a value
		// is given.
		Map<String, Object> params = new HashMap<>(Map.of("eventid", SubFixture.reset().getPkValue(), "paramtype", paramtype, "lab", lab, "type", type));
		if (value != null) {
			params.put("paravalue", value);
		}
		return session.open("kem_params_value", false, null, params);
	}

	@SuppressWarnings("unchecked")
	@Test
	void returnsOneOrSeveralParametersAValueOrAScriptAndIsReadOnlyInView() {
		// In single mode the second row click replaces the first, so only amount comes back,
		// wrapped as #{...}.
		FormView one = open(0, 0, 0, null);
		one.<EntryGrid>getControl("data_entry").entryRowClick(0);
		one.<EntryGrid>getControl("data_entry").entryRowClick(1);
		one.click("btnok");
		assertEquals("#{$data.amount}", one.getReturnData());
		// paramtype 2 returns one map per selected row, and each map holds paraname.
		FormView many = open(2, 2, 0, null);
		many.<EntryGrid>getControl("data_entry").entryRowClick(new int[] { 0, 1 });
		many.click("btnok");
		assertEquals(List.of("$data.orderNo", "$data.amount"),
				((List<Map<String, Object>>) many.getReturnData()).stream().map(m -> m.get("paraname")).toList());
		FormView value = open(1, 1, 0, "\"A1\"");
		value.click("btnok");
		assertEquals("\"A1\"", value.getReturnData());
		// A value wrapped in <% %> opens the picker in script mode, paramtype 3, and is returned
		// unchanged.
		FormView script = open(1, 1, 0, "<%1 + 1%>");
		assertEquals("3", script.getModel().getValue("paramtype"));
		script.click("btnok");
		assertEquals("<%1 + 1%>", script.getReturnData());
		// type 1 opens the picker for viewing, so btnok returns no data.
		FormView view = open(1, 1, 1, "\"A1\"");
		view.click("btnok");
		assertNull(view.getReturnData());
	}
}
