package com.velrorio.yicfjmmy.profile;

import static com.velrorio.yicfjmmy.AppTestCase.login;
import static com.velrorio.yicfjmmy.AppTestCase.waitUntil;

import android.graphics.Bitmap;

import com.velrorio.yicfjmmy.model.User;
import com.velrorio.yicfjmmy.net.RegisterRequest;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Random;

import cn.smssdk.SMSSDK;
import stubserver.StubServer;

/**
 * Test setup for jobs that change a user: a new account made as the register screen makes it
 * (SMS code, then RegisterRequest), logged in; and a picture file as a camera or cropper writes it.
 */
final class Fresh {

    private Fresh() {
    }

    static User account(String nickname) {
        String phone = "139" + (10000000 + new Random().nextInt(89999999));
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
        }.request(nickname, "123456", "", phone, StubServer.smsCode(phone), 0);
        waitUntil(() -> out[0] != null || error[0] != null);
        if (out[0] == null) {
            throw new AssertionError("register failed: " + error[0]);
        }
        return login(phone, "123456");
    }

    static File picture(File file) {
        Bitmap bitmap = Bitmap.createBitmap(50, 40, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xff3366cc);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        } catch (IOException e) {
            throw new AssertionError(e);
        }
        return file;
    }
}
