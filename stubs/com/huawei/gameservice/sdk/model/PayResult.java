/* Stand-in for the game service SDK's payment answer (see GameServiceSDK). */
package com.huawei.gameservice.sdk.model;

import java.util.Map;

public class PayResult extends Result {
    Map<String, String> result_map;

    public PayResult(Map<String, String> resultMap) {
        super(0);
        result_map = resultMap;
    }

    public Map<String, String> getResultMap() {
        return result_map;
    }

    @Override
    public String toString() {
        return "PayResult" + result_map;
    }
}
