package kd.isc.kem.core.subscribe;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.fasterxml.jackson.core.type.TypeReference;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.id.ID;
import kd.bos.logorm.LogORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.isc.kem.common.exception.KemException;
import kd.isc.kem.common.util.JacksonUtil;
import kd.isc.kem.core.event.KemEventFactory;
import kd.isc.kem.core.subscribe.definition.FilterDefinition;
import kd.isc.kem.core.subscribe.handler.TargetHandle;
import kd.isc.kem.core.subscribe.model.NodeOutput;
import kd.isc.kem.core.subscribe.model.TargetInput;

/**
 * Runs subscriptions and retries them. A run is one kem_log row (status "1", or "0" when the
 * condition could not be evaluated or a target failed) and its kem_nodelog rows: nodetype "1" the
 * event (output: the event data), "2" the subscription (output: the condition's result and the
 * data; only a held condition goes on to the targets), "4" one a target attempt (status "1" or
 * "0", the error as its message, input a TargetInput with originalData, retryseq counting the
 * attempts of that target in the run). A failing target never stops the others.
 */
public final class SubscriberManager {
	/**
	 * This is the resource project named in this class's error messages.
	 */
	private static final String ISC_KEM_FORMPLUGIN = "isc-kem-formplugin";
	private static final String KEM_LOG = "kem_log";
	private static final String KEM_NODELOG = "kem_nodelog";
	private static final String STATUS = "status";

	private SubscriberManager() {
	}

	/** Runs the subscription again, in a new run, on the data of a run's event or subscription node. */
	public static void retrySub(long subId, NodeOutput sourceOutput) {
		// A retry is a complete new run with a new kem_log row and msgId, and the condition is
		// evaluated again. Any status other than "1" throws with that run's log id.
		DynamicObject log = run(KemEventFactory.getEventService().getSubscription(subId), data(sourceOutput), "Retry");
		if (!"1".equals(log.getString(STATUS))) {
			throw new KemException((Throwable) null, ISC_KEM_FORMPLUGIN, "订阅执行失败，详见日志：{0}", log.getString("id"));
		}
	}

	/**
	 * Delivers to one target again within the run subInstanceId (a kem_log id), as its next
	 * attempt; the run's status follows the newest attempt of each target. A failed attempt throws
	 * after it is logged.
	 */
	public static void retryTarget(Long subInstanceId, Long subId, NodeOutput sourceOutput, long targetId, int retryType) {
		DynamicObjectCollection logs = LogORM.create().query(KEM_LOG, "id,msgid,status",
				new QFilter("id", "=", subInstanceId).toArray(), 1, 0);
		if (logs.isEmpty()) {
			throw new KemException((Throwable) null, ISC_KEM_FORMPLUGIN, "日志不存在：{0}", String.valueOf(subInstanceId));
		}
		DynamicObject sub = KemEventFactory.getEventService().getSubscription(subId);
		DynamicObject target = null;
		// There is no break, so the last row with a matching id wins.
		for (DynamicObject row : sub.getDynamicObjectCollection("target_entry")) {
			if (row.getLong("id") == targetId) {
				target = row;
			}
		}
		if (target == null) {
			throw new KemException((Throwable) null, ISC_KEM_FORMPLUGIN, "订阅没有该目标：{0}", String.valueOf(targetId));
		}
		QFilter attempts = new QFilter("logid", "=", subInstanceId).and(new QFilter("nodetype", "=", "4"));
		// The next retryseq is one more than this target's attempts in the run so far. After the
		// first delivery and one retry, the next is 3.
		int seq = LogORM.create().count(KEM_NODELOG, new QFilter[] {attempts, new QFilter("nodeid", "=", targetId)}) + 1;
		DynamicObject log = logs.get(0);
		// The original run's msgId is reused so the attempt carries the same message id, though
		// the header time is new.
		String message = attempt(subInstanceId, target, data(sourceOutput), header(sub, log.getString("msgid")), seq,
				String.valueOf(retryType));
		// The run succeeds when the newest attempt of every target did.
		Map<Long, DynamicObject> newest = new HashMap<>();
		// These rows are read after the attempt is saved, so the new attempt is among them.
		for (DynamicObject row : LogORM.create().query(KEM_NODELOG, "nodeid,status,retryseq", attempts.toArray(), 100000, 0)) {
			// This keeps the row with the highest retryseq per target; on a tie, the row already
			// kept stays.
			newest.merge(row.getLong("nodeid"), row, (a, b) -> a.getInt("retryseq") >= b.getInt("retryseq") ? a : b);
		}
		// Only targets with an attempt in this run count. The subscription node's result plays no
		// part.
		log.set(STATUS, newest.values().stream().allMatch(r -> "1".equals(r.getString(STATUS))) ? "1" : "0");
		LogORM.create().update(List.of(log));
		// The attempt and the run status are saved before this is thrown.
		if (message != null) {
			throw new KemException((Throwable) null, ISC_KEM_FORMPLUGIN, "投递失败：{0}", message);
		}
	}

	/** One run of the subscription on the event data; returns its kem_log row. */
	public static DynamicObject run(DynamicObject sub, Map<String, Object> data, String opdesc) {
		Date start = new Date();
		DynamicObject event = sub.getDynamicObject("eventid");
		// Every run gets a fresh msgId.
		Map<String, Object> header = header(sub, String.valueOf(ID.genLongId()));
		DynamicObject log = BusinessDataServiceHelper.newDynamicObject(KEM_LOG);
		// The id is set up front so the node rows can point to the run before the kem_log row
		// itself is saved at the end.
		log.set("id", ID.genLongId());
		log.set("subid", sub.getPkValue());
		log.set("subnumber", sub.getString("number"));
		log.set("subname", sub.getString("name"));
		log.set("sub_version", sub.get("version"));
		log.set("eventid", event == null ? 0L : event.getPkValue());
		log.set("eventnumber", header.get("number"));
		log.set("eventname", header.get("name"));
		log.set("datasourcenumber", header.get("dataSourceNumber"));
		log.set("msgid", header.get("msgId"));
		log.set("opdate", start);
		log.set("opdesc", opdesc);
		Long logId = (Long) log.getPkValue();
		String eventOutput = output(true, data);
		// The event node is saved first and always with status "1", so the data is logged even
		// when later steps fail.
		save(nodeLog(logId, "1", event == null ? 0L : event.getPkValue(), "1", start,
				JacksonUtil.writeValueAsString(header), null, eventOutput));

		Date matchStart = new Date();
		boolean matched = false;
		boolean ok = true;
		String message;
		try {
			// message holds the condition script on success or the error text on failure. Either
			// way it becomes the subscription node's message.
			message = FilterDefinition.buildRuleScript(sub.getDynamicObjectCollection("subcond_entry"), true,
					sub.getString("matchscript_tag"));
			Map<String, Object> vars = new HashMap<>();
			vars.put("$data", data);
			vars.put("$event", header);
			// Condition scripts see the event data as $data and the header as $event.
			matched = FilterDefinition.match(message, vars);
		} catch (RuntimeException e) {
			message = String.valueOf(e.getMessage());
			ok = false;
		}
		save(nodeLog(logId, "2", sub.getPkValue(), matched ? "1" : "0", matchStart, message, eventOutput,
				output(matched, data)));
		if (matched) {
			for (DynamicObject target : sub.getDynamicObjectCollection("target_entry")) {
				// &= always evaluates its right side, so every target is attempted even after one
				// has failed.
				ok &= attempt(logId, target, data, header, 1, null) == null;
			}
		}
		// The kem_log row is saved last. Until then only its node rows exist.
		log.set(STATUS, ok ? "1" : "0");
		return save(log);
	}

	/** Delivers to one target and logs the attempt; returns null, or the error when it failed. */
	private static String attempt(Long logId, DynamicObject target, Map<String, Object> data, Map<String, Object> header,
			int seq, String retryType) {
		Date start = new Date();
		DynamicObject type = target.getDynamicObject("actiontype");
		String config = target.getString("actionconfig_tag");
		Map<String, Object> input = new LinkedHashMap<>();
		// Each target gets its own copy, so that a script changing the data changes no other target.
		input.put(TargetHandle.ORIGINAL_DATA, JacksonUtil.readValue(JacksonUtil.writeValueAsString(data),
				new TypeReference<Map<String, Object>>() {
				}));
		input.put(TargetHandle.EVENT, header);
		String error = null;
		String output = null;
		try {
			// A blank config is treated as an empty map.
			Map<String, Object> cfg = config == null || config.isBlank() ? new HashMap<>()
					: JacksonUtil.readValue(config, new TypeReference<Map<String, Object>>() {
					});
			// The action type's number wins. The config's targetType is used only when there is no
			// action type or it has no number.
			String number = type != null && type.getString("number") != null ? type.getString("number")
					: (String) cfg.get("targetType");
			TargetHandle handle = TargetHandle.getTargetHandle(number);
			if (handle == null) {
				throw new KemException((Throwable) null, ISC_KEM_FORMPLUGIN, "不支持的目标类型：{0}", number);
			}
			output = JacksonUtil.writeValueAsString(handle.handle(cfg, target, input));
		} catch (RuntimeException e) {
			// toString stands in for a missing message, so a failed attempt never logs an empty
			// reason.
			error = e.getMessage() == null ? e.toString() : e.getMessage();
		}
		TargetInput targetInput = new TargetInput();
		// The input is logged after the handler ran, so it shows any changes the handler made.
		targetInput.setData(input);
		DynamicObject node = nodeLog(logId, "4", target.getPkValue(), error == null ? "1" : "0", start,
				error == null ? "投递成功。" : error, JacksonUtil.writeValueAsString(targetInput), output);
		// The first delivery in a run has seq 1 and a null retryType.
		node.set("retryseq", seq);
		node.set("retrytype", retryType);
		node.set("actiontypeid", type == null ? 0L : type.getPkValue());
		save(node);
		return error;
	}

	private static DynamicObject nodeLog(Long logId, String nodeType, Object nodeId, String status, Date start,
			String message, String input, String output) {
		DynamicObject node = BusinessDataServiceHelper.newDynamicObject(KEM_NODELOG);
		node.set("logid", logId);
		node.set("nodetype", nodeType);
		node.set("nodeid", nodeId);
		node.set(STATUS, status);
		node.set("opdate", start);
		// Cost is in milliseconds up to when this row is built, before it is saved.
		node.set("cost", (int) (System.currentTimeMillis() - start.getTime()));
		node.set("message_tag", message);
		node.set("input_tag", input);
		node.set("output_tag", output);
		return node;
	}

	private static DynamicObject save(DynamicObject row) {
		SaveServiceHelper.save(new DynamicObject[] {row});
		return row;
	}

	/** The event header scripts see as $event. */
	private static Map<String, Object> header(DynamicObject sub, String msgId) {
		DynamicObject event = sub.getDynamicObject("eventid");
		DynamicObject source = event == null ? null : event.getDynamicObject("datasourceid");
		Map<String, Object> header = new LinkedHashMap<>();
		header.put("number", event == null ? null : event.getString("number"));
		header.put("name", event == null ? null : event.getString("name"));
		header.put("dataSourceNumber", source == null ? null : source.getString("number"));
		header.put("dataSourceName", source == null ? null : source.getString("name"));
		// A new SimpleDateFormat is made per call because that class is not thread-safe.
		header.put("time", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
		header.put("msgId", msgId);
		header.put("req", new LinkedHashMap<>());
		return header;
	}

	private static String output(boolean status, Map<String, Object> data) {
		NodeOutput output = new NodeOutput();
		output.setStatus(status);
		output.setData(data);
		return JacksonUtil.writeValueAsString(output);
	}

	private static Map<String, Object> data(NodeOutput output) {
		// A missing output or missing data gives an empty map, so the rerun works on {} rather
		// than failing.
		return output == null || output.getData() == null ? new HashMap<>() : output.getData();
	}
}
