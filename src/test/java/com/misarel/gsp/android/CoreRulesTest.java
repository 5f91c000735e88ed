/*
 * Checks rules of the SDK's shared helpers, each test on its own Robolectric application. The two
 * SecretUtils classes must read each other's output and refuse a wrong key or altered bytes, and
 * the DES encrypter must survive long data and short reads. The URL builders must choose ? or &
 * and encode values, the HTTP helpers must send UTF-8 query text, settings and the install key
 * must read back, and an unbuilt channel SDK must give null.
 */
package com.misarel.gsp.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import com.misarel.gsp.android.base.crypto.SecretUtils;
import com.misarel.gsp.android.base.backend.Commucation;
import com.misarel.gsp.android.base.data.DataResult;
import com.misarel.gsp.android.base.net.HttpParser;
import com.misarel.gsp.android.base.net.http.HttpHelper;
import com.misarel.gsp.android.base.net.http.HttpUtil;
import com.misarel.gsp.android.exception.GspException;
import com.misarel.gsp.android.utils.DesPKCS7Encrypter;
import com.misarel.gsp.android.utils.URLParserUtils;
import com.misarel.gsp.stubs.GspServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CoreRulesTest {

	private final Context context = RuntimeEnvironment.getApplication();

	@Test
	public void bothSecretUtilsShareTheWireFormatAndRefuseWrongKeyOrAlteredText() {
		String text = "{\"ret\":0,\"checkRandomString\":\"42\"}";
		// Encrypting with one class and decrypting with the other, in both directions, shows that
		// they share one Base64 wire format.
		String wire = SecretUtils.encryptb64("app-secret", text.getBytes());
		assertEquals(text, com.misarel.gsp.android.utils.SecretUtils.decryptb64("app-secret", wire.getBytes()));
		String back = com.misarel.gsp.android.utils.SecretUtils.encryptb64("app-secret", text.getBytes());
		assertEquals(text, SecretUtils.decryptb64("app-secret", back.getBytes()));

		// A wrong secret, or one bit flipped in the sealed bytes after Base64 decoding, must give
		// null rather than garbled text.
		assertNull(SecretUtils.decryptb64("other-secret", wire.getBytes()));
		byte[] raw = android.util.Base64.decode(wire, android.util.Base64.DEFAULT);
		raw[20] ^= 1;
		assertNull(SecretUtils.decrypt("app-secret", raw));
	}

	@Test
	public void encrypterKeepsDataPastTheCipherChunkAndAcrossShortReads() throws Exception {
		// A 600-byte run of ones must come back byte for byte.
		byte[] ones = new byte[600];
		Arrays.fill(ones, (byte) 1);
		assertArrayEquals(ones, SecretUtils.decrypt("app-secret", SecretUtils.encrypt("app-secret", ones)));

		DesPKCS7Encrypter encrypter = new DesPKCS7Encrypter("8 bytes!".getBytes(), new byte[8]);
		ByteArrayOutputStream sealed = new ByteArrayOutputStream();
		// This stream returns at most 3 bytes per read, so the encrypter must keep reading until
		// the stream ends rather than stopping at a short read; all 20 bytes of text must come
		// back.
		encrypter.encrypt(new ByteArrayInputStream("twenty bytes of text".getBytes()) {
			@Override
			public synchronized int read(byte[] b, int off, int len) {
				return super.read(b, off, Math.min(len, 3));
			}
		}, sealed);
		ByteArrayOutputStream opened = new ByteArrayOutputStream();
		encrypter.decrypt(new ByteArrayInputStream(sealed.toByteArray()), opened);
		assertEquals("twenty bytes of text", opened.toString());
	}

	@Test
	public void httpParserJoinsEncodedParamsWithTheRightSeparator() throws GspException {
		Map<String, String> params = new LinkedHashMap<String, String>();
		params.put("k", "a b&c");
		params.put("n", "1");
		// A URL without a query gets ? before the params, and one that already has a query gets &.
		// The space becomes + and the & inside a value becomes %26, both with a null charset and
		// with UTF-8, while a null or empty map gives an empty body.
		assertEquals("http://h/p?k=a+b%26c&n=1", HttpParser.generateOrgRequestUrl("http://h/p", params, null));
		assertEquals("http://h/p?x=1&k=a+b%26c&n=1", HttpParser.generateOrgRequestUrl("http://h/p?x=1", params, "UTF-8"));
		assertEquals("", HttpParser.parseUrlBody(null, null));
		assertEquals("", HttpParser.parseUrlBody(new HashMap<String, String>(), null));
	}

	@Test(timeout = 60000)
	public void httpHelpersSendUtf8AndFreeTheConnectionOfARefusedGet() throws Exception {
		GspServer server = new GspServer("app-secret");
		Map<String, String> params = new HashMap<String, String>();
		params.put("name", "風車");
		// The value must reach the stub as UTF-8 percent-encoding from both helpers; HttpUtil
		// throws a RuntimeException on its 404, but the request still shows in the stub's log.
		new HttpHelper().get(server.getUrl() + "/helper", params);
		try {
			HttpUtil.get(server.getUrl() + "/util", params);
			fail("404 is refused");
		} catch (RuntimeException expected) {
		}
		assertTrue(server.requests.toString(), server.requests.contains("GET /helper?name=%E9%A2%A8%E8%BB%8A"));
		assertTrue(server.requests.toString(), server.requests.contains("GET /util?name=%E9%A2%A8%E8%BB%8A"));
		// Each repeated refused GET must throw, and with the 60-second timeout the test fails if
		// refused requests leave connections held so that later ones stall.
		for (int i = 0; i < 21; i++) {
			try {
				HttpUtil.get(server.getUrl() + "/missing");
				fail("404 is refused");
			} catch (RuntimeException expected) {
			}
		}

		// A 200 reply whose data cannot be decrypted with the secret must raise GspException
		// instead of returning.
		DataResult<String> garbled = new DataResult<String>();
		garbled.setRcode(200);
		garbled.setData("bm90IHNlYWxlZA==");
		try {
			Commucation.parseResponse(garbled, "app-secret", "1");
			fail("an undecryptable reply is refused");
		} catch (GspException expected) {
		}
	}

	@Test
	public void urlParsersSplitPageAndQuery() {
		// A key without = maps to an empty string. Both URLParserUtils classes must give the same
		// map, UrlPage keeps the part before ?, and a URL with no query gives an empty map.
		String url = "paycallback?result=success&orderId=77&flag";
		Map<String, String> query = URLParserUtils.URLRequest(url);
		assertEquals("success", query.get("result"));
		assertEquals("77", query.get("orderId"));
		assertEquals("", query.get("flag"));
		assertEquals(query, com.misarel.gsp.android.payment.encoding.URLParserUtils.URLRequest(url));
		assertEquals("paycallback", com.misarel.gsp.android.payment.encoding.URLParserUtils.UrlPage(url));
		assertEquals(0, URLParserUtils.URLRequest("paycallback").size());

		Map<String, String> params = new LinkedHashMap<String, String>();
		params.put("a", "1");
		params.put("b", "2");
		// parseUrl makes the same ? or & choice as HttpParser.
		assertEquals("http://h/p?a=1&b=2", URLParserUtils.parseUrl("http://h/p", params));
		assertEquals("http://h/p?x=1&a=1&b=2", URLParserUtils.parseUrl("http://h/p?x=1", params));
	}

	@Test
	public void localSettingAndMetaHiveReadBackWhatWasStored() {
		GspLocalSetting setting = GspLocalSetting.getInstance();
		// An unset key reads as the empty string, because Robolectric gives each test a fresh
		// application.
		assertEquals("", setting.getStringValueByKey(context, GspLocalSetting.KEY.config_version));
		setting.setStringValueByKey(context, GspLocalSetting.KEY.config_version, "7");
		assertEquals("7", setting.getStringValueByKey(context, GspLocalSetting.KEY.config_version));

		// init and setGameUserId must write through to the local settings under the metahive keys.
		GspMetaHive.getInstance().init(context, "app1", "secret1");
		GspMetaHive.getInstance().setGameUserId("user1");
		assertEquals("app1", setting.getStringValueByKey(context, GspLocalSetting.KEY.metahive_gsp_appid));
		assertEquals("secret1", setting.getStringValueByKey(context, GspLocalSetting.KEY.metahive_gsp_appkey));
		assertEquals("user1", setting.getStringValueByKey(context, GspLocalSetting.KEY.metahive_game_userid));
		assertEquals("user1", GspMetaHive.getInstance().getGameUserId());
	}

	@Test
	public void installKeyIsCreatedOnceInTheEngineSharedFile() {
		// The install file starts empty; the first init creates the key and stores it as
		// InstallKey in the package's InstallInfo preferences, and a second init must keep that
		// same key.
		assertNull(GspLocalSetting.getInstance().getStringValueByKeyWithEngineSameCacheFile(context));
		GspMetaInfo.init(context);
		String key = GspMetaInfo.getInstallKey();
		assertNotNull(key);
		assertEquals(key, context.getSharedPreferences(context.getPackageName() + ".InstallInfo", 0)
				.getString("InstallKey", null));
		GspMetaInfo.init(context);
		assertEquals(key, GspMetaInfo.getInstallKey());
		// getUdid falls back to getUuid when the Android id is empty, so even under Robolectric it
		// must not be empty.
		assertFalse(GspMetaInfo.getUdid().isEmpty());
	}

	@Test
	public void sdkApiIsNullForAChannelNotInTheBuild() {
		// A channel whose SDK class is not in the build gives null rather than an exception.
		assertNull(SdkApiHive.getSdkApi(SdkApiHive.SdkType.SDK_TYPE_360));
	}
}
