/* Stand-in for the game service SDK's signed-in player (see GameServiceSDK). */
package com.huawei.gameservice.sdk.model;

public class UserResult extends Result {
    public String playerId;
    public Integer isAuth;
    public String displayName;
    public String gameAuthSign;
    public String ts;

    public UserResult() {
        super(0);
    }
}
