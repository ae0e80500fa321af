package kd.isc.kem.core;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import kd.isc.kem.HookServer;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.logorm.LogORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.isc.kem.common.encrypt.KemEncryptType;
import kd.isc.kem.common.encrypt.KemSignEncryptHelper;
import kd.isc.kem.common.encrypt.KemSignType;
import kd.isc.kem.common.exception.KemException;
import kd.isc.kem.common.util.JacksonUtil;
import kd.isc.kem.core.event.KemEventFactory;
import kd.isc.kem.core.subscribe.SubscriberManager;
import kd.isc.kem.core.subscribe.model.NodeOutput;
import kd.isc.kem.core.subscribe.model.TargetInput;

/** Runs of a subscription on the store, with webhook targets on a loopback server. */
class SubscriberRunTest {
	/** The built-in action types' ids the home cards count by. */
	private static final long WEBHOOK = 1807312232040634368L;
	private static final long SCRIPT = 1778927783993473024L;

	private HookServer server;

	@BeforeEach
	void start() throws IOException {
		DB.reset();
		KemEventFactory.getEventService().clearCache();
		server = new HookServer(false);
	}

	@AfterEach
	void stop() {
		server.stop();
	}

	@Test
	void aConditionThatHoldsDeliversAndLogsTheRun() {
		long subId = subscribe(hook("ok"));
		long logId = publish(subId, 20);

		DynamicObject log = log(logId);
		assertEquals("1", log.getString("status"));
		assertEquals(subId, log.getLong("subid"));
		assertEquals("order_paid", log.getString("eventnumber"));
		Map<String, DynamicObject> nodes = nodes(logId).stream().collect(Collectors.toMap(n -> n.getString("nodetype"), n -> n));
		assertEquals(20, JacksonUtil.readValue(nodes.get("1").getString("output_tag"), NodeOutput.class).getData().get("amount"));
		assertEquals("1", nodes.get("2").getString("status"));
		DynamicObject attempt = nodes.get("4");
		assertEquals("1", attempt.getString("status"));
		assertEquals(1, attempt.getInt("retryseq"));
		assertEquals(WEBHOOK, attempt.getLong("actiontypeid"));
		assertEquals(Map.of("amount", 20),
				JacksonUtil.readValue(attempt.getString("input_tag"), TargetInput.class).getData().get("originalData"));
		assertEquals(List.of("{\"amount\":20}"), server.received);
	}

	@Test
	void aConditionThatDoesNotHoldStopsBeforeTheTargets() {
		long logId = publish(subscribe(hook("ok")), 5);

		List<DynamicObject> nodes = nodes(logId);
		assertEquals(List.of("1", "2"), nodes.stream().map(n -> n.getString("nodetype")).sorted().collect(Collectors.toList()));
		DynamicObject sub = nodes.stream().filter(n -> "2".equals(n.getString("nodetype"))).findFirst().get();
		assertEquals("0", sub.getString("status"));
		assertEquals(false, JacksonUtil.readValue(sub.getString("output_tag"), NodeOutput.class).isStatus());
		assertTrue(server.received.isEmpty());
	}

	@Test
	void aFailingTargetStopsNoOtherAndARetryAddsAnAttempt() {
		long subId = subscribe(hook("flaky"), "{\"targetType\":\"script\",\"script\":\"$data.amount * 2\"}");
		long logId = publish(subId, 20);

		assertEquals("0", log(logId).getString("status"));
		DynamicObject failed = attempts(logId, WEBHOOK).get(0);
		assertEquals("0", failed.getString("status"));
		assertTrue(failed.getString("message_tag").contains("500"), failed.getString("message_tag"));
		DynamicObject script = attempts(logId, SCRIPT).get(0);
		assertEquals("1", script.getString("status"));
		assertEquals(40.0, Double.parseDouble(script.getString("output_tag")));

		NodeOutput subOutput = JacksonUtil.readValue(nodes(logId).stream().filter(n -> "2".equals(n.getString("nodetype")))
				.findFirst().get().getString("output_tag"), NodeOutput.class);
		long targetId = failed.getLong("nodeid");
		assertThrows(KemException.class, () -> SubscriberManager.retryTarget(logId, subId, subOutput, targetId, 0));
		server.down.set(false);
		SubscriberManager.retryTarget(logId, subId, subOutput, targetId, 0);

		List<DynamicObject> tries = attempts(logId, WEBHOOK);
		assertEquals(List.of("0", "0", "1"), tries.stream().map(t -> t.getString("status")).collect(Collectors.toList()));
		assertEquals(List.of(1, 2, 3), tries.stream().map(t -> t.getInt("retryseq")).collect(Collectors.toList()));
		assertEquals("0", tries.get(2).getString("retrytype"));
		assertEquals(1, attempts(logId, SCRIPT).size());
		assertEquals("1", log(logId).getString("status"));

		SubscriberManager.retrySub(subId, subOutput);
		assertEquals(2, LogORM.create().count("kem_log", new QFilter("subid", "=", subId).toArray()));
	}

	@Test
	void aSignedEncryptedWebhookSendsTheDataOnlyItsKeyOpens() throws Exception {
		String aesKey = KemEncryptType.AES.getKey(128);
		String signKey = KemSignType.HMAC_SHA256.getKey();
		String config = hook("ok").replace("}", ",\"signtype\":\"1\",\"signsecretkey\":\"" + KemSignEncryptHelper.encode(signKey)
				+ "\",\"encrypttype\":\"1\",\"encryptsecretkey\":\"" + KemSignEncryptHelper.encode(aesKey) + "\"}");
		publish(subscribe(config), 20);

		String body = server.received.get(0);
		String[] sign = server.signatures.get(0).split(" ");
		Mac mac = Mac.getInstance("HmacSHA256");
		mac.init(new SecretKeySpec(signKey.getBytes(UTF_8), "HmacSHA256"));
		assertEquals(sign[1], Base64.getEncoder().encodeToString(mac.doFinal((sign[0] + "\n" + body).getBytes(UTF_8))));
		byte[] sealed = Base64.getDecoder().decode(JSON.parseObject(body).getString("encrypt"));
		Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
		cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(Base64.getDecoder().decode(aesKey), "AES"),
				new GCMParameterSpec(128, sealed, 0, 12));
		assertEquals("{\"amount\":20}", new String(cipher.doFinal(sealed, 12, sealed.length - 12), UTF_8));
	}

	/** A subscription to a new event, its condition "$data.amount > 10", with the targets of these configs. */
	private static long subscribe(String... configs) {
		DynamicObject event = BusinessDataServiceHelper.newDynamicObject("kem_event");
		event.set("number", "order_paid");
		event.set("name", "订单已支付");
		SaveServiceHelper.save(new DynamicObject[] {event});
		DynamicObject sub = BusinessDataServiceHelper.newDynamicObject("kem_subscribe");
		sub.set("number", "notify_paid");
		sub.set("name", "支付通知");
		sub.set("eventid", event);
		DynamicObject cond = sub.getDynamicObjectCollection("subcond_entry").addNew();
		cond.set("paraname", "$data.amount");
		cond.set("condtype", "GREATER");
		cond.set("paravalue", "\"10\"");
		for (String config : configs) {
			DynamicObject target = sub.getDynamicObjectCollection("target_entry").addNew();
			target.set("actiontype", config.contains("webhook") ? WEBHOOK : SCRIPT);
			target.set("actionconfig_tag", config);
		}
		SaveServiceHelper.save(new DynamicObject[] {sub});
		return sub.getLong("id");
	}

	private String hook(String path) {
		return "{\"targetType\":\"webhook\",\"url\":\"" + server.url(path) + "\"}";
	}

	private static long publish(long subId, int amount) {
		return KemEventFactory.getEventService().publishBySubId(subId, Map.of("amount", amount)).get(0).getSubInstanceId();
	}

	private static DynamicObject log(long logId) {
		return LogORM.create().query("kem_log", "id,subid,status,eventnumber", new QFilter("id", "=", logId).toArray(), 1, 0).get(0);
	}

	private static List<DynamicObject> nodes(long logId) {
		return LogORM.create().query("kem_nodelog", "id,nodetype,nodeid,status,message_tag,input_tag,output_tag,retryseq,"
				+ "retrytype,actiontypeid", new QFilter("logid", "=", logId).toArray(), 100, 0);
	}

	/** The target attempts of that action type in the run, by retryseq. */
	private static List<DynamicObject> attempts(long logId, long actionType) {
		return nodes(logId).stream().filter(n -> n.getLong("actiontypeid") == actionType)
				.sorted((a, b) -> a.getInt("retryseq") - b.getInt("retryseq")).collect(Collectors.toList());
	}
}
