/*
 * Checks sign-in end to end through Phone and the local HTTPS server. A right password must start
 * MainActivity carrying the credentials and the login reply. A wrong one must keep LoginActivity
 * up with an error toast. JSONParser must return null when nothing answers or the body is not
 * JSON.
 */
package com.draveto.adana;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import phone.Phone;

@RunWith(RobolectricTestRunner.class)
public class SignInTest {

    @Test
    public void signingInOpensTheMainScreenWithTheCredentialsAndTheReply() throws Exception {
        Activity main = Phone.signIn("ayse", "gul2026");
        assertTrue(main instanceof MainActivity);
        Intent intent = main.getIntent();
        assertEquals("ayse", intent.getStringExtra("username"));
        assertEquals("gul2026", intent.getStringExtra("password"));
        // The login reply is an array whose first object lists members under uyeler; six must
        // match the member count in the server's data.
        assertEquals(6, new JSONArray(intent.getStringExtra("json")).getJSONObject(0).getJSONArray("uyeler").length());
    }

    @Test
    public void aWrongPasswordStaysOnTheSignInScreen() throws Exception {
        Activity login = Phone.signIn("ayse", "yanlis");
        assertTrue(login instanceof LoginActivity);
        assertTrue(Phone.screen(login).contains("Toast: Giriş Hatalı"));
    }

    @Test
    public void theParserGivesNullWithoutAServerOrWithoutJson() throws Exception {
        Phone.waitForServer();
        List<NameValuePair> params = Arrays.<NameValuePair>asList(
                new BasicNameValuePair("username", "ayse"), new BasicNameValuePair("password", "gul2026"));
        JSONParser parser = new JSONParser();
        // Nothing listens on port 1, so the request fails and the parser returns null.
        assertNull(parser.makeHttpsRequest("https://server.example:1/api/login", "POST", params));
        // A /files/ path never answers with JSON, so parsing fails and null comes back.
        assertNull(parser.makeHttpsRequest("https://server.example/files/yonetmelik.pdf", "GET", new ArrayList<NameValuePair>()));
        // The credentials must go along here, since the server answers [] to any call without
        // valid ones.
        assertEquals(3, parser.makeHttpsRequest("https://server.example/api/getHouses", "GET", params).length());
    }
}
