/*
 * Stand-in for the game service SDK (sign-in and billing), which a game links for real and this project
 * can't have. It is not that SDK: it starts, signs in one local player and answers every payment unpaid.
 */
package com.huawei.gameservice.sdk;

import android.app.Activity;

import com.huawei.gameservice.sdk.control.GameEventHandler;
import com.huawei.gameservice.sdk.model.PayResult;
import com.huawei.gameservice.sdk.model.Result;
import com.huawei.gameservice.sdk.model.UserResult;

import java.security.MessageDigest;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

public class GameServiceSDK {
    public static boolean started = false;
    public static boolean float_window = false;
    /** The pay info of the last startPay, as the game asked for it. */
    public static Map<String, Object> pay_info = null;
    /** Set by tests alone: the map that startPay answers instead of unpaid. */
    public static Map<String, String> pay_answer = null;

    static String app_id;
    static String cp_id;

    public static void init(Activity act, String appId, String cpId, String fileProviderName, GameEventHandler handler) {
        app_id = appId;
        cp_id = cpId;
        started = appId != null && !appId.isEmpty() && cpId != null && !cpId.isEmpty();
        handler.onResult(new Result(started ? 0 : 1));
    }

    public static void checkUpdate(Activity act, GameEventHandler handler) {
        handler.onResult(new Result(0));
    }

    public static void showFloatWindow(Activity act) {
        float_window = true;
    }

    public static void hideFloatWindow(Activity act) {
        float_window = false;
    }

    public static void login(Activity act, GameEventHandler handler, int force) {
        String ts = "" + System.currentTimeMillis();
        String game_sign = handler.getGameSign(app_id, cp_id, ts);
        if (game_sign == null) {
            handler.onResult(new Result(1));
            return;
        }
        UserResult user = new UserResult();
        user.playerId = "local_player";
        user.displayName = "Local player";
        user.isAuth = 1;
        user.ts = ts;
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest((app_id + user.playerId + ts).getBytes("UTF-8"));
            user.gameAuthSign = Base64.getEncoder().encodeToString(digest);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        handler.onResult(user);
    }

    public static void startPay(Activity act, Map<String, Object> payInfo, GameEventHandler handler) {
        pay_info = payInfo;
        Map<String, String> answer = new HashMap<String, String>();
        if (pay_answer != null) {
            answer.putAll(pay_answer);
        } else {
            answer.put("returnCode", "1");
            answer.put("errMsg", "not paid: billing is a stand-in");
        }
        handler.onResult(new PayResult(answer));
    }

    public static void destroy(Activity act) {
        started = false;
        float_window = false;
    }
}
