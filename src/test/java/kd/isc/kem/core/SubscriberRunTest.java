/*
 * Publishes a subscription with the condition $data.amount > 10 and a webhook target on a local
 * HookServer, then checks either the node log or what the server received. A fresh event and
 * server are set up before each test and the server stopped after it, so the received bodies and
 * signatures hold only that test's requests.
 */
package kd.isc.kem.core;

import static java.nio.charset.StandardCharsets.UTF_8;
import static kd.isc.kem.form.plugin.sub.SubFixture.add;
import static kd.isc.kem.form.plugin.sub.SubFixture.publish;
import static kd.isc.kem.form.plugin.sub.SubFixture.save;
import static kd.isc.kem.form.plugin.sub.SubFixture.sub;
import static kd.isc.kem.form.plugin.sub.SubFixture.webhook;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.util.Base64;
import java.util.List;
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
import kd.bos.logorm.LogORM;
import kd.bos.orm.query.QFilter;
import kd.isc.kem.common.encrypt.KemEncryptType;
import kd.isc.kem.common.encrypt.KemSignEncryptHelper;
import kd.isc.kem.common.encrypt.KemSignType;
import kd.isc.kem.common.util.JacksonUtil;
import kd.isc.kem.core.subscribe.model.NodeOutput;
import kd.isc.kem.form.plugin.sub.SubFixture;

/** What runs of a subscription do that the log forms don't show: conditions, and a signed, sealed webhook body. */
class SubscriberRunTest {
	private HookServer server;
	private DynamicObject event;

	@BeforeEach
	void start() throws IOException {
		event = SubFixture.reset();
		server = new HookServer(false);
	}

	@AfterEach
	void stop() {
		server.stop();
	}

	@Test
	void aConditionThatDoesNotHoldStopsBeforeTheTargets() {
		// Amount 5 fails the condition, so the log must hold just the nodes of types "1" and "2",
		// with the type "2" node at status "0" and a false output status, and no request must
		// reach the server.
		long logId = publish(overTen(webhook(server, "ok")), 5);

		List<DynamicObject> nodes = LogORM.create().query("kem_nodelog", "id,nodetype,status,output_tag",
				new QFilter("logid", "=", logId).toArray(), 100, 0);
		// Sorting the node types makes the check independent of the order the log query returns
		// rows in.
		assertEquals(List.of("1", "2"), nodes.stream().map(n -> n.getString("nodetype")).sorted().collect(Collectors.toList()));
		DynamicObject node = nodes.stream().filter(n -> "2".equals(n.getString("nodetype"))).findFirst().get();
		assertEquals("0", node.getString("status"));
		assertEquals(false, JacksonUtil.readValue(node.getString("output_tag"), NodeOutput.class).isStatus());
		assertTrue(server.received.isEmpty());
	}

	@Test
	void aSignedEncryptedWebhookSendsTheDataOnlyItsKeyOpens() throws Exception {
		String aesKey = KemEncryptType.AES.getKey(128);
		String signKey = KemSignType.HMAC_SHA256.getKey();
		// Adds signing type "1" and encryption type "1" to the webhook config by replacing "}",
		// passing both keys through KemSignEncryptHelper.encode as the config stores them.
		String config = webhook(server, "ok").replace("}", ",\"signtype\":\"1\",\"signsecretkey\":\"" + KemSignEncryptHelper.encode(signKey)
				+ "\",\"encrypttype\":\"1\",\"encryptsecretkey\":\"" + KemSignEncryptHelper.encode(aesKey) + "\"}");
		publish(overTen(config), 20);

		String body = server.received.get(0);
		// The server records "timestamp signature", so index 0 is the timestamp header and index 1
		// the signature header.
		String[] sign = server.signatures.get(0).split(" ");
		Mac mac = Mac.getInstance("HmacSHA256");
		mac.init(new SecretKeySpec(signKey.getBytes(UTF_8), "HmacSHA256"));
		// The expected signature is the Base64 HMAC-SHA256, keyed with the raw sign key, of the
		// timestamp, a newline and the exact body as received.
		assertEquals(sign[1], Base64.getEncoder().encodeToString(mac.doFinal((sign[0] + "\n" + body).getBytes(UTF_8))));
		// The "encrypt" field is Base64 of a 12-byte nonce followed by the AES-GCM ciphertext with
		// its 128-bit tag; decrypting from offset 12 must give back just the payload
		// {"amount":20}.
		byte[] sealed = Base64.getDecoder().decode(JSON.parseObject(body).getString("encrypt"));
		Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
		cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(Base64.getDecoder().decode(aesKey), "AES"),
				new GCMParameterSpec(128, sealed, 0, 12));
		assertEquals("{\"amount\":20}", new String(cipher.doFinal(sealed, 12, sealed.length - 12), UTF_8));
	}

	/** A published subscription with the condition "$data.amount > 10" and a target of that config. */
	private DynamicObject overTen(String config) {
		DynamicObject sub = sub("notify_paid", "B", event, config);
		// The value is the quoted text "10"; the published amounts 5 and 20 fall on either side of
		// it.
		add(sub, "subcond_entry", "paraname", "$data.amount", "condtype", "GREATER", "paravalue", "\"10\"");
		return save(sub);
	}
}
