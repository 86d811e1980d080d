/*
 * Connects the host SDK's JSON command channel to GameServiceSDK for login, payment and user-info
 * requests. The constructor queues SDK setup on the UI thread, reading a JSON "huawei_params"
 * string from the shared service config and recording readiness in that config's "huawei_init"
 * flag. exec parses each command on the UI thread and dispatches on its "method": login signs in
 * through the SDK, then posts the result to a backend on a worker thread and caches both the SDK
 * player data and the backend user. pay and get_user_info run login first when nothing is cached,
 * then replay themselves. Every reply goes back through service_callback as the original command
 * JSON plus a "ret" code, 0 for success and -2 for failure.
 */
package com.eq4096.up.huawei;

import android.app.Activity;

import com.eq4096.up.Sdk;
import com.eq4096.up.core.IPlugin;
import com.eq4096.up.core.callback_interface;
import com.eq4096.up.core.service;
import com.eq4096.up.core.service_callback;
import com.eq4096.up.debug.debug;
import com.eq4096.up.utils.Http;
import com.huawei.gameservice.sdk.GameServiceSDK;
import com.huawei.gameservice.sdk.control.GameEventHandler;
import com.huawei.gameservice.sdk.model.PayResult;
import com.huawei.gameservice.sdk.model.Result;
import com.huawei.gameservice.sdk.model.UserResult;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class HuaweiPlugin implements IPlugin {
    /**
     * Cached JSON description that getInfo rebuilds on each call.
     */
    String info;
    /**
     * The reply target of the most recent exec call; nested login calls overwrite it too.
     */
    public Object reply;
    /**
     * Becomes 1 only after the SDK init callback reports rtnCode 0, and is mirrored into the
     * service config as "huawei_init"; onResume retries init while it is 0.
     */
    int setup_ok = 0;

    /**
     * Parsed "huawei_params"; it stays null until init_sdk runs on the UI thread, so any earlier
     * call that reads it throws and ends up in that method's catch block.
     */
    JSONObject config = null;

    /**
     * The command exec is currently handling, stored when it is parsed.
     */
    public JSONObject src;

    /**
     * Player data from the last successful SDK login. It is set before the backend confirms the
     * login, and pay checks only this field to decide whether a login is needed.
     */
    JSONObject huawei_user = null;
    /**
     * The backend's "data" object from a successful login post; with huawei_user set too, login
     * and get_user_info answer from this cache without calling the SDK.
     */
    JSONObject eq_user = null;

    /**
     * Setup is asynchronous: init only queues work on the UI thread, so the object is returned
     * before the SDK is ready.
     */
    public HuaweiPlugin(){
        init();
    }

    /**
     * Signs the UTF-8 bytes of data with RSAUtil.sha256WithRsa and the "buo_rsakey" key. It
     * returns null on any exception, including a null config. The SDK callbacks pass appId, cpId
     * and ts joined with no separator.
     */
    String createGameSign(final String data) {
        String sign = null;
        try {
            sign = RSAUtil.sha256WithRsa(data.getBytes("UTF-8"), config.getString("buo_rsakey"));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return sign;
    }

    /**
     * Verifies gameAuthSign over the UTF-8 bytes of data with "rsakey_public"; any exception
     * yields false.
     */
    boolean checkSign(final String data, final String gameAuthSign) {
        boolean checkSuccess = false;
        try {
            debug.out("checkSign==" + data);

            checkSuccess = RSAUtil.verify(data.getBytes("UTF-8"), config.getString("rsakey_public"), gameAuthSign);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return checkSuccess;
    }

    /**
     * Builds the canonical content to sign or verify: keys sorted in natural String order, entries
     * named "sign" or with null values skipped, the rest joined as key=value with "&". For
     * example, {b:"2", a:"1", sign:"x"} sorts to a, b, sign and gives "a=1&b=2". Values are
     * appended raw, without encoding.
     */
    String getSignData(final Map<String, String> params) {
        StringBuffer content = new StringBuffer();
        List<String> keys = new ArrayList<String>(params.keySet());
        Collections.sort(keys);
        for (int i = 0; i < keys.size(); i++) {
            String key = keys.get(i);
            if ("sign".equals(key)) {
                continue;
            }
            String value = params.get(key);
            if (value == null) {
                continue;
            }
            content.append((i == 0 ? "" : "&") + key + "=" + value);
        }
        return content.toString();
    }

    /**
     * Throws JSONException when "huawei_params" or any of appid, payid, buo_rsakey or
     * fileprovidername is missing, which leaves huawei_init at 0.
     */
    void init_sdk(final Activity act) throws  Exception{
        String param = service.pthis.config.getString("huawei_params");
        // Clears readiness before starting, so a failed or pending init reads as 0.
        setup_ok = 0;
        service.pthis.config.put("huawei_init", setup_ok);
        config = new JSONObject(param);

        String appid = config.getString("appid");
        String payid = config.getString("payid");
        // Read only to require the key, so init fails here instead of later when a signature is
        // first needed.
        config.getString("buo_rsakey");
        String fileProviderName = config.getString("fileprovidername");

        GameServiceSDK.init(act, appid, payid, fileProviderName, new GameEventHandler() {
            @Override
            public void onResult(Result result) {
                try {
                    // Only rtnCode 0 marks the SDK ready and runs the optional auto steps; any
                    // other code leaves setup_ok at 0 so the next onResume calls init again.
                    if (result.rtnCode == 0) {
                        setup_ok = 1;
                        service.pthis.config.put("huawei_init", setup_ok);

                        if( config.optBoolean("auto_checkupdate", false)){
                            // The update-check result is ignored; only the signature callback
                            // matters.
                            GameServiceSDK.checkUpdate(act, new GameEventHandler() {
                                @Override
                                public void onResult(Result result) {
                                    if (result.rtnCode != 0) {
                                        return;
                                    }
                                }
                                @Override
                                public String getGameSign(final String s, final String s1, final String s2) {
                                    return createGameSign(s + s1 + s2);
                                }
                            });
                        }

                        if( config.optBoolean("auto_showflow", false)) {
                            GameServiceSDK.showFloatWindow(act);
                        }

                        // No caller reply exists here, so the auto-login result is forwarded to
                        // service.pthis.client.
                        if( config.optBoolean("auto_login", false)) {
                            JSONObject j = new JSONObject();
                            j.put("method", "login");
                            exec(j.toString(), new callback_interface() {
                                @Override
                                public void callback_fun(Object ret_msg, int ret) {
                                    service_callback.callback(service.pthis.client, (String) ret_msg, ret);
                                }
                            });
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            @Override
            public String getGameSign(String appId, String cpId, String ts) {
                return createGameSign(appId + cpId + ts);
            }
        });
    }

    /**
     * Does nothing when no activity is registered. If init_sdk throws on the UI thread, readiness
     * is reset to 0; the outer catch swallows errors from scheduling.
     */
    public void init(){
        try {
            setup_ok = 0;

            if(Sdk.getSdk().act != null) {
                Sdk.getSdk().act.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            init_sdk(Sdk.getSdk().act);
                        }catch(Exception e){
                            e.printStackTrace();
                            setup_ok = 0;
                            try {
                                service.pthis.config.put("huawei_init", setup_ok);
                            }catch(Exception ee){}
                        }
                    }
                });
            }
        }catch(Exception e){}
    }

    @Override
    public void onNewIntent(String src, Object msg) {

    }

    /**
     * If building the JSON throws, the previous info is returned, which is null on the first call.
     */
    @Override
    public String getInfo() {
        try {
            JSONObject j = new JSONObject();
            j.put("name", "HUAWEI");
            j.put("version", "0.0.1");
            JSONArray ja = new JSONArray();
            ja.put("login");
            ja.put("pay");
            ja.put("get_user_info");
            j.put("support", ja);
            info = j.toString();

            debug.out("huawei getinfo");
        }catch (Exception e){}
        return info;
    }

    /**
     * All work runs on the UI thread. reply is either an internal callback_interface from a nested
     * call or the caller's target, and either one is passed to service_callback.callback.
     */
    @Override
    public void exec(final String src_s, final Object reply) {
        Sdk.getSdk().act.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject src = new JSONObject(src_s);
                    HuaweiPlugin.this.src = src;
                    HuaweiPlugin.this.reply = reply;

                    final Activity act = Sdk.getSdk().act;

                    // A missing "method" throws, and the outer catch reports ret -2.
                    final String method = src.getString("method");
                    debug.out("huawei exec="+ src_s);
                    if ("pay".equals(method)) {
                        // With no SDK user cached, run login first. On ret 0, re-enter exec with
                        // the original string and reply; huawei_user is now set, so pay continues.
                        // Otherwise reply as pay_result with ret -2.
                        if( huawei_user == null ){
                            JSONObject j = new JSONObject();
                            j.put("method","login");
                            exec(j.toString(), new callback_interface() {
                                @Override
                                public void callback_fun(Object ret_msg, int ret) {
                                    try {
                                        if (ret == 0) {
                                            exec(src_s, reply);
                                        } else {
                                            final JSONObject src_json = new JSONObject(src_s);
                                            final String method = src_json.getString("method");
                                            if ("pay".equals(method)) {
                                                src_json.put("method", "pay_result");
                                            }
                                            src_json.put("ret", -2);
                                            src_json.put("error", "login_erro");
                                            service_callback.callback(reply, src_json.toString(), -2);
                                        }
                                    }catch (Exception e){
                                        e.printStackTrace();
                                    }
                                }
                            });
                            return ;
                        }
                        // The data object must hold paycode, price, item_name, item_desc and
                        // orderId, or getString throws into the outer catch; paycode is read only
                        // to require it.
                        JSONObject jdata = src.getJSONObject("data");
                        jdata.getString("paycode");
                        final String price = jdata.getString("price");
                        final String productName = jdata.getString("item_name");
                        final String productDesc = jdata.getString("item_desc");
                        final String requestId = jdata.getString("orderId");
                        // A caller-supplied sign is used as is; an empty or missing one is
                        // computed locally with the "rsakey" key.
                        String sign = jdata.optString("sign","");

                        if( "".equals(sign)) {
                            // Sorted by getSignData, these give
                            // "amount=…&applicationID=…&productDesc=…&productName=…&requestId=…&userID=…",
                            // because "m" precedes "p" and "D" precedes "N".
                            Map<String, String> params = new HashMap<String, String>();
                            params.put("userID", config.getString("payid"));
                            params.put("applicationID", config.getString("appid"));
                            params.put("amount", price);
                            params.put("productName", productName);
                            params.put("productDesc", productDesc);
                            params.put("requestId", requestId);

                            String noSign = getSignData(params);//请求参数
                            debug.out("startPay noSign：" + noSign);

                            sign = RSAUtil.sign(noSign, config.getString("rsakey"));
                            debug.out("startPay sign： " + sign);
                        }

                        // payInfo also carries fields outside the signed set: userName,
                        // serviceCatalog and the optional showLog and screentOrient.
                        Map<String, Object> payInfo = new HashMap<String, Object>();
                        payInfo.put("amount", price); //商品最终支付价格
                        payInfo.put("productName", productName); //商品名称
                        payInfo.put("requestId", requestId); //订单号
                        payInfo.put("productDesc", productDesc);//商品描述
                        payInfo.put("userName", config.getString("name"));//用户名称
                        payInfo.put("applicationID", config.getString("appid"));//应用ID
                        payInfo.put("userID", config.getString("payid"));
                        payInfo.put("sign", sign);//商户签名信息
                        payInfo.put("serviceCatalog", "X6");//商品分类

                        if (jdata.optBoolean("debug",false)) {
                            payInfo.put("showLog", true);
                        }
                        // Screen orientation comes from config "screen", which defaults to
                        // portrait: "landscape" sends 2 and anything else sends 1.
                        if( "landscape".equals(config.optString("screen","portrait")))
                            payInfo.put("screentOrient",2); //横屏
                        else
                            payInfo.put("screentOrient",1); //竖屏
                        debug.out("支付请求参数 : " + payInfo.toString());

                        GameServiceSDK.startPay(act, payInfo, new GameEventHandler() {
                            @Override
                            public void onResult(Result result) {
                                try {
                                    // The reply reuses the original command, renamed to
                                    // pay_result, with the raw SDK result text under
                                    // "huawei_data".
                                    final JSONObject src_json = new JSONObject(src_s);
                                    src_json.put("method", "pay_result");
                                    src_json.put("huawei_data",result.toString());
                                    // ret stays -2 unless returnCode is "0", errMsg is "success"
                                    // and the response signature verifies.
                                    int ret = -2;

                                    // Assumes the SDK hands a PayResult to this handler; a
                                    // different type throws ClassCastException, which is caught
                                    // and printed, and no reply is sent.
                                    Map<String, String> payResp = ((PayResult) result).getResultMap();
                                    if ("0".equals(payResp.get("returnCode")) && "success".equals(payResp.get("errMsg"))) {
                                        // When isCheckReturnCode is "yes", returnCode stays in the
                                        // verified content; otherwise both keys are dropped. The
                                        // flag itself is always dropped.
                                        if (payResp.containsKey("isCheckReturnCode")
                                                && "yes".equals(payResp.get("isCheckReturnCode"))) {
                                            payResp.remove("isCheckReturnCode");
                                        } else {
                                            payResp.remove("isCheckReturnCode");
                                            payResp.remove("returnCode");
                                        }
                                        // The signature is taken out of the map before the
                                        // remaining fields are canonicalised and checked with
                                        // "rsakey_public".
                                        String sign = payResp.remove("sign");
                                        String noSign = getSignData(payResp);
                                        boolean isTrustPayResultSignature = RSAUtil.doCheck(noSign, sign, config.getString("rsakey_public"));
                                        if (isTrustPayResultSignature) {
                                            ret = 0;
                                        } else {
                                            ret = -2;
                                        }
                                    }

                                    src_json.put("ret", ret);
                                    service_callback.callback(reply, src_json.toString(), ret);
                                }catch (Exception e){
                                    e.printStackTrace();
                                }
                            }

                            @Override
                            public String getGameSign(String appId, String cpId, String ts) {
                                // Payment gives the SDK no game signature.
                                return null;
                            }
                        });
                    }else if("login".equals(method)){
                        // With both users cached, the reply is the stored backend user and no SDK
                        // call is made.
                        if(eq_user != null && huawei_user != null){
                            final JSONObject ret = new JSONObject(src_s);
                            ret.put("ret",0);
                            ret.put("data", eq_user);
                            service_callback.callback(reply, ret.toString(), 0);
                            return ;
                        }
                        // Read only to require these keys, so a missing one fails before login
                        // starts.
                        config.getString("appid");
                        config.getString("payid");
                        config.getString("secret");
                        GameServiceSDK.login(act, new GameEventHandler() {
                            @Override
                            public void onResult(Result result) {
                                try {
                                    // A nonzero rtnCode replies -2 with the result text as the
                                    // error.
                                    if (result.rtnCode != 0) {
                                        final JSONObject ret = new JSONObject(src_s);
                                        ret.put("ret", -2);
                                        ret.put("error", result.toString());
                                        service_callback.callback(reply, ret.toString(), -2);
                                    } else {
                                        final UserResult userResult = (UserResult) result;
                                        final JSONObject ret = new JSONObject(src_s);

                                        JSONObject data = new JSONObject();
                                        data.put("playerId", userResult.playerId);
                                        data.put("isAuth", userResult.isAuth);
                                        data.put("displayName", userResult.displayName);
                                        data.put("gameAuthSign", userResult.gameAuthSign);
                                        data.put("ts", userResult.ts);
                                        // "op" tells the backend the request type; it is removed
                                        // again before the reply to the caller.
                                        ret.put("op","huawei_login");

                                        //check by server
                                        huawei_user = data;
                                        ret.put("data",data);
                                        // Sends a copy of the service config whose "huawei_params"
                                        // is replaced by this plugin's config without the two
                                        // private signing keys.
                                        JSONObject params = new JSONObject(config.toString());
                                        params.remove("buo_rsakey");
                                        params.remove("rsakey");
                                        ret.put("config",new JSONObject(service.pthis.config.toString()).put("huawei_params", params.toString()));

                                        // The HTTP post runs off the UI thread, so the reply
                                        // callback fires on this worker thread.
                                        final Thread t = new Thread(new Runnable() {
                                            @Override
                                            public void run() {
                                                try {
                                                    String url = service.pthis.config.optString("api_url", "http://sdk.example/pay/api.php");

                                                    debug.out("put==" + url);
                                                    String ret_s = Http.http_post(url, ret.toString());
                                                    JSONObject ret_j = new JSONObject(ret_s);
                                                    // The backend reply must carry an integer "ret"; if
                                                    // it does not, the catch below replies -2.
                                                    int ret_code = ret_j.getInt("ret");
                                                    ret.remove("op");
                                                    ret.remove("data");
                                                    ret.put("ret", ret_code);
                                                    if (ret_code == 0) {
                                                        JSONObject data = ret_j.optJSONObject("data");
                                                        // userId is "uid", falling back to "id" as text.
                                                        // data.getInt("id") is evaluated even when "uid"
                                                        // exists, so data with no integer "id", or no data
                                                        // at all, throws and replies -2.
                                                        ret.put("userId", data.optString("uid",""+data.getInt("id")));
                                                        ret.put("data", ret_j.optJSONObject("data"));

                                                        // The backend user is cached only on ret 0.
                                                        eq_user = data;
                                                    } else {
                                                        ret.put("error", ret_j.optJSONObject("error"));
                                                    }
                                                    ret.remove("op");
                                                    service_callback.callback(reply, ret.toString(), ret_code);
                                                } catch (Exception e) {
                                                    e.printStackTrace();
                                                    // Network or parse failures reply -2 with the
                                                    // exception text; a failure inside this fallback is
                                                    // swallowed.
                                                    try {
                                                        ret.put("ret", -2);
                                                        ret.put("error", e.toString());
                                                        service_callback.callback(reply, ret.toString(), -2);
                                                    }catch (Exception ee){}
                                                }
                                            }
                                        });
                                        t.start();
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }

                            @Override
                            public String getGameSign(String appId, String cpId, String ts) {
                                return createGameSign(appId + cpId + ts);
                            }
                        },1);
                    }else if("get_user_info".equals(method)){
                        // Same cache check as login: with both users cached, reply with the
                        // backend user.
                        if(eq_user != null && huawei_user != null){
                            final JSONObject ret = new JSONObject(src_s);
                            ret.put("ret",0);
                            ret.put("data", eq_user);
                            service_callback.callback(reply, ret.toString(), 0);
                            return ;
                        }

                        // Otherwise run login. On success, re-enter exec; both users are now
                        // cached, so the branch above answers.
                        JSONObject j = new JSONObject();
                        j.put("method","login");
                        exec(j.toString(), new callback_interface() {
                            @Override
                            public void callback_fun(Object ret_msg, int ret) {
                                try {
                                    if (ret == 0) {
                                        exec(src_s, reply);
                                    } else {
                                        final JSONObject src_json = new JSONObject(src_s);
                                        src_json.put("ret", ret);
                                        // On login failure, the login reply string is parsed back
                                        // into JSON and nested as "error".
                                        src_json.put("error", new JSONObject((String) ret_msg));
                                        service_callback.callback(reply, src_json.toString(), ret);
                                    }
                                }catch (Exception e){
                                    e.printStackTrace();
                                }
                            }
                        });
                    }
                } catch (Exception e) {
                    // Any exception during dispatch replies -2 with the exception text; pay
                    // commands are renamed pay_result so callers always see a payment result.
                    try {
                        e.printStackTrace();
                        final JSONObject src_json = new JSONObject(src_s);
                        final String method = src_json.getString("method");
                        if ("pay".equals(method)) {
                            src_json.put("method", "pay_result");
                        }
                        src_json.put("ret", -2);
                        src_json.put("error", e.toString());
                        service_callback.callback(reply, src_json.toString(), -2);
                    }catch (Exception ee){}
                }
            }
        });
    }

    /**
     * Activity results are not forwarded to the SDK.
     */
    @Override
    public void onActivityResult(String src, Object msg) {

    }

    /**
     * Clears readiness and tears down the SDK; setup_ok is then 0, so a later onResume runs init
     * again.
     */
    @Override
    public void onDestroy(String src, Object msg) {
        try {
            setup_ok = 0;
            service.pthis.config.put("huawei_init", setup_ok);

            if (Sdk.getSdk().act != null) {
                GameServiceSDK.destroy(Sdk.getSdk().act);
            }
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * The float window is hidden only when auto_showflow asked for it to be shown; with config
     * still null, the read throws and is caught.
     */
    @Override
    public void onPause(String src, Object msg) {
        try {
            if(Sdk.getSdk().act != null) {
                if( config.optBoolean("auto_showflow", false)) {
                    GameServiceSDK.hideFloatWindow(Sdk.getSdk().act);
                }
            }
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Retries init while not ready. init is asynchronous, so the auto_showflow check below still
     * reads the old config, or throws on null and is caught.
     */
    @Override
    public void onResume(String src, Object msg) {
        try {
            if( setup_ok == 0 && Sdk.getSdk().act != null ){
                init();
            }

            if(Sdk.getSdk().act != null) {
                if( config.optBoolean("auto_showflow", false)) {
                    GameServiceSDK.showFloatWindow(Sdk.getSdk().act);
                }
            }
        }catch(Exception e){
            e.printStackTrace();
        }
    }
}
