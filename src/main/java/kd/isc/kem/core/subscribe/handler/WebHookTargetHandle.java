package kd.isc.kem.core.subscribe.handler;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import kd.bos.dataentity.entity.DynamicObject;
import kd.isc.kem.common.encrypt.KemEncryptType;
import kd.isc.kem.common.encrypt.KemSignEncryptHelper;
import kd.isc.kem.common.encrypt.KemSignType;
import kd.isc.kem.common.exception.KemException;
import kd.isc.kem.common.util.JacksonUtil;

/**
 * A webhook target: POSTs the event data as JSON to the target's url. A request_script, when set,
 * gives the data to send instead. With encrypttype AES the body is {"encrypt": Base64 of a random
 * 12-byte IV and the AES-GCM ciphertext}; with signtype HMAC-SHA256 the headers X-Kem-Timestamp
 * and X-Kem-Signature carry Base64 of the HMAC of "timestamp\nbody". The stored keys are read back
 * with KemSignEncryptHelper.decode.
 */
public class WebHookTargetHandle implements TargetHandle {
	private static final String ISC_KEM_FORMPLUGIN = "isc-kem-formplugin";

	@Override
	public Object handle(Map<String, Object> config, DynamicObject target, Map<String, Object> input) {
		// url wins over webhookurl when both are set.
		Object url = config.get("url") != null ? config.get("url") : config.get("webhookurl");
		if (url == null) {
			throw new KemException((Throwable) null, ISC_KEM_FORMPLUGIN, "WebHook地址为空。");
		}
		Object data = input.get(ORIGINAL_DATA);
		Object script = config.get("request_script");
		if (script != null && !script.toString().isBlank()) {
			data = KemScript.eval(script.toString(), TargetHandle.vars(input));
		}
		// The log holds the data before encryption.
		input.put("request", data);
		String body = JacksonUtil.writeValueAsString(data);
		try {
			if (KemEncryptType.getEncryptType(code(config, "encrypttype")) != KemEncryptType.NONE) {
				// Encryption comes before signing, so the signature covers the body exactly as it
				// is sent.
				body = JacksonUtil.writeValueAsString(Map.of("encrypt", encrypt(body, secret(config, "encryptsecretkey"))));
			}
			Map<String, String> headers = new LinkedHashMap<>();
			if (KemSignType.getSignType(code(config, "signtype")) != KemSignType.NONE) {
				String timestamp = String.valueOf(System.currentTimeMillis());
				Mac mac = Mac.getInstance("HmacSHA256");
				mac.init(new SecretKeySpec(secret(config, "signsecretkey").getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
				// The receiver must compute the HMAC over the same timestamp header, a \n and the
				// raw body bytes.
				byte[] sign = mac.doFinal((timestamp + "\n" + body).getBytes(StandardCharsets.UTF_8));
				headers.put("X-Kem-Timestamp", timestamp);
				headers.put("X-Kem-Signature", Base64.getEncoder().encodeToString(sign));
			}
			return TargetHttp.send("POST", url.toString(), headers, body);
		} catch (GeneralSecurityException e) {
			throw new KemException(e, ISC_KEM_FORMPLUGIN, "WebHook签名或加密失败：{0}", e.getMessage());
		}
	}

	/** The combo value of a type; "0" (none) when it is not set. */
	private static String code(Map<String, Object> config, String key) {
		Object v = config.get(key);
		// Treats a missing or empty value as none.
		return v == null || v.toString().isEmpty() ? "0" : v.toString();
	}

	private static String secret(Map<String, Object> config, String key) {
		Object v = config.get(key);
		if (v == null || v.toString().isEmpty()) {
			throw new KemException((Throwable) null, ISC_KEM_FORMPLUGIN, "WebHook缺少密钥：{0}", key);
		}
		// The stored value is decoded first. For AES the result must be Base64 of a 16, 24 or
		// 32-byte key.
		return KemSignEncryptHelper.decode(v.toString());
	}

	private static String encrypt(String body, String base64Key) throws GeneralSecurityException {
		byte[] iv = new byte[12];
		// A new random IV for each message. Reusing one IV with the same key under GCM breaks its
		// secrecy.
		new SecureRandom().nextBytes(iv);
		Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
		cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(Base64.getDecoder().decode(base64Key), "AES"),
				new GCMParameterSpec(128, iv));
		byte[] sealed = cipher.doFinal(body.getBytes(StandardCharsets.UTF_8));
		// Layout: the first 12 bytes are the IV, the rest is ciphertext plus tag.
		return Base64.getEncoder().encodeToString(ByteBuffer.allocate(iv.length + sealed.length).put(iv).put(sealed).array());
	}
}
