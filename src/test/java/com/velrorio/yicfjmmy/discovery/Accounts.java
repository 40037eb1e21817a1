package com.velrorio.yicfjmmy.discovery;

import static com.velrorio.yicfjmmy.AppTestCase.waitUntil;

import com.velrorio.yicfjmmy.AppTestCase;
import com.velrorio.yicfjmmy.model.User;
import com.velrorio.yicfjmmy.net.RegisterRequest;

import java.util.Random;

import cn.smssdk.SMSSDK;
import stubserver.StubServer;

/**
 * Fresh accounts for the discovery tests: registered on the stub server as the app registers
 * (SMS code, then RegisterRequest), then logged in as the app leaves a login. A fresh account has
 * no state from other tests (inbox, contacts, daily dating suggestions).
 */
final class Accounts {

    private static final Random RANDOM = new Random();

    private Accounts() {
    }

    static User fresh(String nickname, int sex) {
        final String phone = "139" + String.format("%08d", RANDOM.nextInt(100_000_000));
        SMSSDK.getVerificationCode("86", phone);
        waitUntil(() -> StubServer.smsCode(phone) != null);
        final User[] out = new User[1];
        final String[] error = new String[1];
        new RegisterRequest() {
            @Override
            public void onPostExecute(User user) {
                out[0] = user;
            }

            @Override
            public void onErrorExecute(String e) {
                error[0] = e;
            }
        }.request(nickname, "123456", "", phone, StubServer.smsCode(phone), sex);
        waitUntil(() -> out[0] != null || error[0] != null);
        if (out[0] == null) {
            throw new AssertionError("register failed: " + error[0]);
        }
        return AppTestCase.login(phone, "123456");
    }
}
