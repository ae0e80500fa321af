package kd.isc.kem.form.plugin.sub;

import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.isc.kem.HookServer;
import kd.isc.kem.core.event.KemEventFactory;

/** The rows the subscription and log tests start from, stored directly; webhook targets; a publish. */
public final class SubFixture {
	public static final long SCRIPT = 1778927783993473024L;

	private SubFixture() {
	}

	/** A fresh store: sources erp and erp2 of one connection type, crm; the enabled operation event order_saved (orderNo, amount). */
	public static DynamicObject reset() {
		// The event service cache is cleared too, or subscriptions loaded before the reset would
		// still be served.
		DB.reset();
		KemEventFactory.getEventService().clearCache();
		DynamicObject type = save("isc_connection_type", "number", "erpconn");
		// erp and erp2 share a connection type and crm has none, so the editor's source picker
		// shows two rows.
		save("isc_data_source", "number", "erp", "connection_type", type);
		save("isc_data_source", "number", "erp2", "connection_type", type);
		save("isc_data_source", "number", "crm");
		DynamicObject event = row("kem_event", "number", "order_saved", "name", "订单保存", "datasourceid", "erp", "eventtype", "5", "enable", "1");
		add(event, "data_entry", "paraname", "orderNo", "paratype", "string");
		add(event, "data_entry", "paraname", "amount", "paratype", "decimal");
		return save(event);
	}

	/**
	 * A subscription of the event from the source erp, in that status ("A" draft, "B" published), with a
	 * target of each config (its targetType names the action type), or with one script target.
	 */
	public static DynamicObject sub(String number, String status, DynamicObject event, String... configs) {
		// isvid "kem" lets save and modify pass the developer check.
		DynamicObject sub = row("kem_subscribe", "number", number, "name", number, "status", status, "isvid", "kem", "eventid", event,
				"eventdatasourceid", "erp");
		if (configs.length == 0) {
			configs = new String[] { "{\"targetType\":\"script\",\"remark\":\"r\",\"script\":\"$data.orderNo\"}" };
		}
		for (String config : configs) {
			// The action type is set by the number in targetType. A config without targetType sets
			// it to null.
			add(sub, "target_entry", "actiontype", JSON.parseObject(config).getString("targetType"), "actionconfig_tag", config);
		}
		return save(sub);
	}

	/** A webhook target's config: the path of that name on the server. */
	public static String webhook(HookServer server, String name) {
		return "{\"targetType\":\"webhook\",\"webhookname\":\"" + name + "\",\"url\":\"" + server.url(name) + "\"}";
	}

	/** Publishes {amount} to the subscription; returns the id of the run's kem_log row. */
	public static long publish(DynamicObject sub, int amount) {
		// Only the first result is used, and an empty result throws.
		return KemEventFactory.getEventService().publishBySubId(sub.getLong("id"), Map.of("amount", amount)).get(0).getSubInstanceId();
	}

	/**
	 * Values are alternating field names and values. An odd count or a name that is not a String
	 * throws.
	 */
	public static DynamicObject row(String entity, Object... values) {
		return set(BusinessDataServiceHelper.newDynamicObject(entity), values);
	}

	/** Adds a row to the entry of the object. */
	public static DynamicObject add(DynamicObject parent, String entry, Object... values) {
		return set(parent.getDynamicObjectCollection(entry).addNew(), values);
	}

	private static DynamicObject set(DynamicObject row, Object... values) {
		for (int i = 0; i < values.length; i += 2) {
			row.set((String) values[i], values[i + 1]);
		}
		return row;
	}

	public static DynamicObject save(String entity, Object... values) {
		return save(row(entity, values));
	}

	/**
	 * Returns the same object, so callers can read its pk after the save.
	 */
	public static DynamicObject save(DynamicObject row) {
		SaveServiceHelper.save(new DynamicObject[] { row });
		return row;
	}
}
