/*
 * Drives the subscription and event lists through a host Session: selecting rows, invoking export
 * operations, reading the written file's path from the last message, and feeding that file back
 * through the import dialog. The export test covers the 20-row limit, the refusal of subscriptions
 * not made by hand, the JSON, zip and SQL forms, and hiding SQL export in prod; the import test
 * covers the state imported records take and their lookups by number.
 */
package kd.isc.kem.form.plugin.dts;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.stream.IntStream;
import java.util.zip.ZipFile;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONPath;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.mvc.Session;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.kem.form.plugin.sub.SubFixture;

/** Export and import on the subscription and event lists, played through the host. */
class KemImportExportPluginTest {
	private final Session session = new Session();

	/** The list, past the licence tip's apply form. */
	private ListView list(String form) {
		// Opening a list first shows the licence tip's apply form; closing it makes
		// session.current() and the messages belong to the list again.
		ListView list = (ListView) session.open(form, true, null, Map.of());
		session.current().close();
		return list;
	}

	private static String last(FormView v) {
		return v.getMessages().get(v.getMessages().size() - 1);
	}

	/** Exports the rows; returns the file the message names. */
	private static Path export(ListView list, int... rows) {
		list.select(rows);
		list.invokeOperation("export");
		// The message carries the path after the full-width colon '：', so everything after its
		// first occurrence is read as the file path.
		return Path.of(last(list).substring(last(list).indexOf('：') + 1));
	}

	@Test
	void exportsUpToTwentyHandMadeRowsToAFileOrAsSql() throws IOException {
		DynamicObject event = SubFixture.reset();
		SubFixture.sub("sub_a", "A", event);
		IntStream.range(0, 20).forEach(i -> SubFixture.save("kem_subscribe", "number", "s" + i, "eventid", event));
		SubFixture.save("kem_subscribe", "number", "open", "srcsubtype", "1");
		ListView list = list("kem_subscribe");
		// There are 22 subscriptions (sub_a, s0 to s19, open); selecting 21 of them is one over
		// the export limit.
		list.select(IntStream.range(0, 21).toArray());
		list.invokeOperation("export");
		assertEquals("tip: 导出数量不能超过20条，请重新选择。", last(list));
		// This selection includes a subscription not made by hand, which the SQL export must
		// refuse.
		list.select(0, 21);
		list.itemClick("export_sql");
		assertEquals("tip: 来源为非 “手工创建” 的订阅不允许导出。", last(list));

		Object file = JSON.parse(Files.readString(export(list, 0, 1)));
		// The file is a JSON array in which the exported subscriptions follow the records they
		// depend on (connection, data source, event), so index 3 is sub_a.
		assertEquals(List.of("erpconn", "erp", "order_saved", "sub_a", "s0"), JSONPath.eval(file, "$.data.number"));
		Map<?, ?> target = (Map<?, ?>) JSONPath.eval(file, "$[3].data.target_entry[0]");
		// The target's action type is written as the SCRIPT primary key.
		assertEquals(SubFixture.SCRIPT, target.get("actiontype"));
		list.invokeOperation("export_zip");
		assertTrue(last(list).endsWith(".zip"));
		list.itemClick("export_sql");
		// substring(5) drops the "tip: " prefix, leaving a file URI of a zip with two entries.
		try (ZipFile zip = new ZipFile(Path.of(URI.create(last(list).substring(5))).toFile())) {
			assertEquals(2, zip.size());
		}
		// With env.type set to prod the SQL export button is hidden; clearing it in finally keeps
		// other tests in the default environment.
		System.setProperty("env.type", "prod");
		try {
			assertFalse(list("kem_subscribe").isVisible("export_sql"));
		} finally {
			System.clearProperty("env.type");
		}
	}

	private void importFile(ListView list, Path file) {
		list.invokeOperation("import");
		// Import opens a dialog whose filepath field takes the file before OK starts the import.
		session.current().userSet("filepath", file.toString(), 0);
		session.current().click("btnok");
	}

	@Test
	void importedEventsComeDisabledAndPublishedSubscriptionsAsSaved() {
		DynamicObject event = SubFixture.reset();
		DynamicObject sub = SubFixture.sub("sub_a", "B", event);
		ListView subs = list("kem_subscribe");
		Path subFile = export(subs, 0);
		// Importing a published ("B") subscription stores it as "A" while keeping its target's
		// action type.
		importFile(subs, subFile);
		DynamicObject stored = BusinessDataServiceHelper.loadSingle(sub.getPkValue(), "kem_subscribe");
		assertEquals("A", stored.getString("status"));
		assertEquals(SubFixture.SCRIPT, stored.getDynamicObjectCollection("target_entry").get(0).getDynamicObject("actiontype").getPkValue());

		ListView events = list("kem_event");
		Path file = export(events, 0);
		importFile(events, file);
		// An imported event arrives disabled ("0") whatever it was when exported.
		assertEquals("0", events.getRows().get(0).getString("enable"));
		// After DB.reset the second import must recreate the event and find its data source again
		// by the number "erp" from the file.
		DB.reset();
		importFile(events, file);
		assertEquals("erp", BusinessDataServiceHelper.loadSingle(event.getPkValue(), "kem_event").getString("datasourceid.number"));
		// Likewise the reimported subscription must resolve its target's action type by the number
		// "script" in an empty database.
		DB.reset();
		importFile(subs, subFile);
		stored = BusinessDataServiceHelper.loadSingle(sub.getPkValue(), "kem_subscribe");
		assertEquals("script", stored.getDynamicObjectCollection("target_entry").get(0).getString("actiontype.number"));
	}
}
