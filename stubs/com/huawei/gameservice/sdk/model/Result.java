/* Stand-in for the game service SDK's answer (see GameServiceSDK). */
package com.huawei.gameservice.sdk.model;

public class Result {
    public int rtnCode;

    public Result(int rtnCode) {
        this.rtnCode = rtnCode;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "{rtnCode=" + rtnCode + "}";
    }
}
