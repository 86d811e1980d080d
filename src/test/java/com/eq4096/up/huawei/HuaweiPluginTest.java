/*
 * Drives the plugin under Robolectric against the loopback api_server and the GameServiceSDK of
 * stubs, checking the replies a game would see. game_starts_core gives each test a fresh service,
 * an Activity and a new server whose url goes into api_url. stop shuts down whichever server is
 * current and clears the static pay_answer. start writes huawei_params before it constructs the
 * plugin, and exec sends one command, then wait_for runs the main looper until the callback fills
 * a two-slot array. Two key pairs keep the game's signing keys apart from the billing public key,
 * so a signature from the wrong pair fails to verify.
 */
package com.eq4096.up.huawei;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.eq4096.up.Sdk;
import com.eq4096.up.core.callback_interface;
import com.eq4096.up.core.service;
import com.eq4096.up.server.api_server;
import com.huawei.gameservice.sdk.GameServiceSDK;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.Signature;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HuaweiPluginTest {
    static final KeyPair game_keys = key_pair(); // buo_rsakey and rsakey
    static final KeyPair billing_keys = key_pair(); // rsakey_public
    /**
     * In the signed string that the pay test checks, price becomes amount, item_name becomes
     * productName, item_desc becomes productDesc and orderId becomes requestId.
     */
    static final String PAY = "{\"method\":\"pay\",\"data\":{\"paycode\":\"p1\",\"price\":\"1.00\",\"item_name\":\"gem\",\"item_desc\":\"desc\",\"orderId\":\"o1\"}}";

    /**
     * Some tests replace this field with a subclass, so stop always shuts down the current one.
     */
    api_server server;

    /**
     * Wraps the checked exceptions so that the method can initialize the static final fields.
     */
    static KeyPair key_pair() {
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(2048);
            return generator.generateKeyPair();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    static String base64(byte[] bytes) {
        return Base64.getEncoder().encodeToString(bytes);
    }

    /**
     * Produces the same format as RSAUtil.sign, standard base64 with no line breaks, but signs
     * with a PrivateKey object.
     */
    static String sign(String content, PrivateKey key) throws Exception {
        Signature signature = Signature.getInstance("SHA256withRSA");
        signature.initSign(key);
        signature.update(content.getBytes("UTF-8"));
        return base64(signature.sign());
    }

    /**
     * A complete configuration: the game pair supplies both private keys, and the billing pair
     * supplies the public key that paid answers are checked against.
     */
    static JSONObject params() throws Exception {
        JSONObject p = new JSONObject();
        p.put("appid", "app1").put("payid", "pay1").put("name", "shop").put("secret", "s").put("fileprovidername", "fp");
        p.put("buo_rsakey", base64(game_keys.getPrivate().getEncoded()));
        p.put("rsakey", base64(game_keys.getPrivate().getEncoded()));
        p.put("rsakey_public", base64(billing_keys.getPublic().getEncoded()));
        return p;
    }

    @Before
    public void game_starts_core() throws Exception {
        Sdk.getSdk().act = Robolectric.buildActivity(Activity.class).setup().get();
        service.pthis = new service();
        server = new api_server();
        service.pthis.config.put("api_url", server.url());
    }

    @After
    public void stop() {
        server.stop();
        // pay_answer is static, so clearing it stops one test's paid answer from reaching later
        // tests.
        GameServiceSDK.pay_answer = null;
    }

    /**
     * With null, huawei_params is left as it already is in config, so a test can start the plugin
     * without a configuration.
     */
    HuaweiPlugin start(JSONObject params) throws Exception {
        if (params != null) {
            service.pthis.config.put("huawei_params", params.toString());
        }
        return new HuaweiPlugin();
    }

    /**
     * Waits up to 1000 rounds of 10 ms, about 10 s. Each idle runs the tasks queued on the main
     * looper, which under Robolectric run only when idled. The callback's code is added as
     * callback_ret, so a test can compare it with the ret inside the message; the message must be
     * JSON text.
     */
    static JSONObject wait_for(Object[] reply) throws Exception {
        for (int i = 0; i < 1000 && reply[0] == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertNotNull("no reply", reply[0]);
        return new JSONObject((String) reply[0]).put("callback_ret", reply[1]);
    }

    /**
     * Stores the code before the message, because wait_for tests only slot 0.
     */
    static callback_interface into(final Object[] reply) {
        return new callback_interface() {
            @Override
            public void callback_fun(Object ret_msg, int ret) {
                reply[1] = ret;
                reply[0] = ret_msg;
            }
        };
    }

    static JSONObject exec(HuaweiPlugin plugin, String command) throws Exception {
        Object[] reply = new Object[2];
        plugin.exec(command, into(reply));
        return wait_for(reply);
    }

    /**
     * Returns -1 when the key is missing, so a missing value is told apart from 0.
     */
    int huawei_init() {
        return service.pthis.config.optInt("huawei_init", -1);
    }

    @Test
    public void start_answers_huawei_init() throws Exception {
        start(params());
        assertEquals(1, huawei_init());
        assertTrue(GameServiceSDK.started);

        // start(null) leaves an existing entry in place, so the entry is removed here first.
        service.pthis.config.remove("huawei_params");
        start(null);
        assertEquals(0, huawei_init());

        start(params().put("appid", ""));
        assertEquals(0, huawei_init());
    }

    @Test
    public void auto_login_replies_to_the_client() throws Exception {
        // The client callback must be in place before start, because the auto_login reply comes
        // through it without any exec.
        Object[] reply = new Object[2];
        service.pthis.client = into(reply);
        start(params().put("auto_login", true));
        JSONObject answer = wait_for(reply);
        assertEquals(0, answer.getInt("ret"));
        // u1 comes from the server, which gives the first player id 1.
        assertEquals("u1", answer.getString("userId"));
    }

    @Test
    public void get_info_describes_the_plugin() throws Exception {
        JSONObject info = new JSONObject(start(params()).getInfo());
        assertEquals("HUAWEI", info.getString("name"));
        // Compares the exact JSON text, so the order of the support list matters.
        assertEquals("[\"login\",\"pay\",\"get_user_info\"]", info.getJSONArray("support").toString());
    }

    @Test
    public void login_asks_the_server_once() throws Exception {
        // The subclass records the posted JSON and still answers as the base server does; a new
        // server listens on a new port, so api_url is written again.
        final JSONObject[] posted = new JSONObject[1];
        server.stop();
        server = new api_server() {
            @Override
            public JSONObject answer(JSONObject post) throws Exception {
                posted[0] = post;
                return super.answer(post);
            }
        };
        service.pthis.config.put("api_url", server.url());
        HuaweiPlugin plugin = start(params());
        JSONObject answer = exec(plugin, "{\"method\":\"login\"}");
        assertEquals(0, answer.getInt("ret"));
        JSONObject sent = new JSONObject(posted[0].getJSONObject("config").getString("huawei_params"));
        assertEquals("app1", sent.getString("appid"));
        // The posted configuration carries the appid but none of the private keys.
        assertFalse(sent.has("buo_rsakey") || sent.has("rsakey"));
        assertEquals("u1", answer.getString("userId"));
        // local_player is the player that the stub's login always signs in.
        assertEquals("local_player", answer.getJSONObject("data").getString("playerId"));

        // With the server stopped, the second login is still expected to succeed with the first
        // answer's id.
        server.stop();
        JSONObject again = exec(plugin, "{\"method\":\"login\"}");
        assertEquals(0, again.getInt("ret"));
        assertEquals(1, again.getJSONObject("data").getInt("id"));
    }

    @Test
    public void refused_sign_in_replies_minus_2() throws Exception {
        // The key "bad" cannot sign; the test expects -2 both inside the message and as the
        // callback code.
        JSONObject answer = exec(start(params().put("buo_rsakey", "bad")), "{\"method\":\"login\"}");
        assertEquals(-2, answer.getInt("ret"));
        assertEquals(-2, answer.getInt("callback_ret"));
    }

    @Test
    public void server_failure_and_refusal_reach_the_game() throws Exception {
        // With nothing listening at api_url the post fails, and the game gets -2.
        server.stop();
        HuaweiPlugin plugin = start(params());
        assertEquals(-2, exec(plugin, "{\"method\":\"login\"}").getInt("callback_ret"));

        // A server that refuses with ret 7 is expected to have its ret and error passed on to the
        // game unchanged. The same plugin reaches this server only through the changed api_url.
        server = new api_server() {
            @Override
            public JSONObject answer(JSONObject post) throws Exception {
                return new JSONObject().put("ret", 7).put("error", new JSONObject().put("msg", "banned"));
            }
        };
        service.pthis.config.put("api_url", server.url());
        JSONObject answer = exec(plugin, "{\"method\":\"login\"}");
        assertEquals(7, answer.getInt("ret"));
        assertEquals(7, answer.getInt("callback_ret"));
        assertEquals("banned", answer.getJSONObject("error").getString("msg"));
    }

    @Test
    public void get_user_info_logs_in_first() throws Exception {
        // get_user_info on a fresh plugin is expected to sign in first and report u1 as uid.
        JSONObject answer = exec(start(params()), "{\"method\":\"get_user_info\"}");
        assertEquals("get_user_info", answer.getString("method"));
        assertEquals(0, answer.getInt("ret"));
        assertEquals("u1", answer.getJSONObject("data").getString("uid"));
    }

    @Test
    public void pay_logs_in_signs_the_order_and_answers_unpaid() throws Exception {
        // The stub's default answer is unpaid, so ret is -2.
        JSONObject answer = exec(start(params()), PAY);
        assertEquals("pay_result", answer.getString("method"));
        assertEquals(-2, answer.getInt("ret"));

        // Verifies the sign that the plugin placed in pay_info. It uses the game's public key over
        // the fields as key=value pairs in sorted key order, with applicationID taken from appid
        // and userID from payid.
        Signature signature = Signature.getInstance("SHA256withRSA");
        signature.initVerify(game_keys.getPublic());
        signature.update("amount=1.00&applicationID=app1&productDesc=desc&productName=gem&requestId=o1&userID=pay1".getBytes("UTF-8"));
        assertTrue(signature.verify(Base64.getDecoder().decode((String) GameServiceSDK.pay_info.get("sign"))));
    }

    @Test
    public void paid_answer_counts_only_when_its_sign_verifies() throws Exception {
        HuaweiPlugin plugin = start(params());
        // Sorted key=value pairs of the paid answer, leaving out returnCode and sign.
        String signed = "amount=1.00&errMsg=success&orderID=h1";
        for (PrivateKey key : new PrivateKey[] {billing_keys.getPrivate(), game_keys.getPrivate()}) {
            Map<String, String> paid = new HashMap<String, String>();
            paid.put("returnCode", "0");
            paid.put("errMsg", "success");
            paid.put("amount", "1.00");
            paid.put("orderID", "h1");
            paid.put("sign", sign(signed, key));
            GameServiceSDK.pay_answer = paid;
            JSONObject answer = exec(plugin, PAY);
            // Only a signature made with the billing key is expected to count as paid (ret 0); the
            // same answer signed with the game key gives -2.
            assertEquals(key == billing_keys.getPrivate() ? 0 : -2, answer.getInt("ret"));
        }
    }

    @Test
    public void pay_passes_a_given_sign_on() throws Exception {
        // The replace puts "sign":"given" into data just before orderId; the plugin is expected to
        // pass it on unchanged instead of signing.
        exec(start(params()), PAY.replace("\"orderId\"", "\"sign\":\"given\",\"orderId\""));
        assertEquals("given", GameServiceSDK.pay_info.get("sign"));
    }

    @Test
    public void pay_without_price_replies_an_error() throws Exception {
        // Renaming price to cost leaves the order without a price, and the error text is expected
        // to name it.
        JSONObject answer = exec(start(params()), PAY.replace("\"price\"", "\"cost\""));
        assertEquals("pay_result", answer.getString("method"));
        assertEquals(-2, answer.getInt("ret"));
        assertTrue(answer.getString("error").contains("price"));
    }

    @Test
    public void lifecycle_follows_the_game() throws Exception {
        // Starts without params, so huawei_init is 0; onResume is expected to read the params
        // added afterwards, then initialize and show the float window because of auto_showflow.
        HuaweiPlugin plugin = start(null);
        assertEquals(0, huawei_init());
        service.pthis.config.put("huawei_params", params().put("auto_showflow", true).toString());
        plugin.onResume(null, null);
        assertEquals(1, huawei_init());
        assertTrue(GameServiceSDK.float_window);

        plugin.onPause(null, null);
        assertFalse(GameServiceSDK.float_window);
        plugin.onResume(null, null);
        assertTrue(GameServiceSDK.float_window);

        // onDestroy is expected to reset huawei_init to 0 and stop the SDK.
        plugin.onDestroy(null, null);
        assertEquals(0, huawei_init());
        assertFalse(GameServiceSDK.started);
    }
}
