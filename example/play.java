/*
 * The start: plays the game's part under Robolectric and no more. It sets up the SDK core as the game does,
 * starts the server stand-in of stubs/ on loopback, starts the plugin with huawei_params from the input's first
 * line, then passes each further line to exec (or to pause, resume, destroy) and prints every reply.
 * Run: mvn test -Dtest=play -Dinput=example/input.txt
 */
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.eq4096.up.Sdk;
import com.eq4096.up.core.callback_interface;
import com.eq4096.up.core.service;
import com.eq4096.up.huawei.HuaweiPlugin;
import com.eq4096.up.server.api_server;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Base64;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Robolectric provides Activity, the main Looper and android.util.Base64 on the JVM, and the whole
 * session runs inside one test method.
 */
@RunWith(RobolectricTestRunner.class)
public class play {
    static void print(String line) {
        System.out.println(line);
    }

    @Test
    public void play_the_game() throws Exception {
        // The input system property picks the file; its first line is the huawei_params JSON and
        // every later line is one command.
        List<String> lines = Files.readAllLines(Paths.get(System.getProperty("input", "example/input.txt")));
        Sdk.getSdk().act = Robolectric.buildActivity(Activity.class).setup().get();
        // A fresh service starts with an empty config; client prints replies that arrive without
        // an exec of their own.
        service.pthis = new service();
        service.pthis.client = new callback_interface() {
            @Override
            public void callback_fun(Object ret_msg, int ret) {
                print("client <- ret " + ret + " " + ret_msg);
            }
        };
        // The server listens on a free loopback port, and its url must be in config before the
        // plugin is built.
        api_server server = new api_server();
        service.pthis.config.put("api_url", server.url());

        // One 2048-bit pair fills every key that the first line leaves out, so whatever rsakey
        // signs also verifies against rsakey_public.
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        KeyPair keys = generator.generateKeyPair();
        String private_key = Base64.getEncoder().encodeToString(keys.getPrivate().getEncoded());
        JSONObject params = new JSONObject(lines.get(0));
        // optString keeps a key given on the first line and uses the generated one only when the
        // key is absent.
        params.put("buo_rsakey", params.optString("buo_rsakey", private_key));
        params.put("rsakey", params.optString("rsakey", private_key));
        params.put("rsakey_public", params.optString("rsakey_public", Base64.getEncoder().encodeToString(keys.getPublic().getEncoded())));
        service.pthis.config.put("huawei_params", params.toString());

        // The plugin is built only after api_url and huawei_params are in config; the print
        // straight after shows the huawei_init that construction left.
        HuaweiPlugin plugin = new HuaweiPlugin();
        print("huawei_init " + service.pthis.config.opt("huawei_init"));
        print("getInfo " + plugin.getInfo());

        for (String line : lines.subList(1, lines.size())) {
            line = line.trim();
            if (line.isEmpty()) {
                continue;
            }
            print("> " + line);
            // The lifecycle calls get null arguments and give no reply, so huawei_init is printed
            // after them; exec prints its own reply and continues past that print.
            if (line.equals("pause")) {
                plugin.onPause(null, null);
            } else if (line.equals("resume")) {
                plugin.onResume(null, null);
            } else if (line.equals("destroy")) {
                plugin.onDestroy(null, null);
            } else {
                exec(plugin, line);
                continue;
            }
            print("huawei_init " + service.pthis.config.opt("huawei_init"));
        }
        server.stop();
    }

    static void exec(HuaweiPlugin plugin, String line) throws Exception {
        // Slot 0 holds the message and slot 1 the code; the code is stored first because the wait
        // tests only slot 0.
        final Object[] reply = new Object[2];
        plugin.exec(line, new callback_interface() {
            @Override
            public void callback_fun(Object ret_msg, int ret) {
                reply[1] = ret;
                reply[0] = ret_msg;
            }
        });
        // Up to 1000 rounds of 10 ms, about 10 s; each round runs the tasks queued on the main
        // looper, which under Robolectric run only when it is idled.
        for (int i = 0; i < 1000 && reply[0] == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        print(reply[0] == null ? "< no reply in 10 s" : "< ret " + reply[1] + " " + reply[0]);
    }
}

