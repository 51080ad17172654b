/*
 * Checks LoginActivity against the portal. A correct password stores the session, adds one system
 * account and starts LoadingActivity. A blank field or a wrong password keeps the form with
 * nothing stored, and an already stored loggedin status skips the form.
 */
package com.alvalix.my;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.content.Intent;
import android.util.Base64;

import com.alvalix.my.activity.LoadingActivity;
import com.alvalix.my.activity.LoginActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class SignInTest extends AppTest {

    @Test
    public void rightPasswordStoresTheSessionAndLoads() {
        LoginActivity login = typeCredentials("kate.miller@isp.example", "kate2020");
        Intent next = nextStarted(login);
        assertEquals(LoadingActivity.class.getName(), next.getComponent().getClassName());
        // The username is stored Base64-encoded, so it is decoded before comparing.
        assertEquals("kate.miller@isp.example", new String(Base64.decode(prefs().getString("username", ""), Base64.DEFAULT)));
        assertEquals("loggedin", prefs().getString("status", ""));
        assertTrue(prefs().getString("key", "").length() > 0);
        assertEquals(1, AccountManager.get(login).getAccountsByType("com.alvalix.my").length);
        assertTrue(login.isFinishing());
    }

    @Test
    public void emptyFieldOrWrongPasswordStays() {
        LoginActivity login = typeCredentials("kate.miller@isp.example", "");
        waitFor(() -> true);
        assertEquals("Please fill in all fields", ShadowToast.getTextOfLatestToast());
        login = typeCredentials("kate.miller@isp.example", "wrong");
        // The wrong-password toast is waited for, not read after a single pass; afterwards no
        // activity has been started and status is still empty.
        waitFor(() -> "Invalid username or password".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(shadowOf(login).getNextStartedActivity());
        assertEquals("", prefs().getString("status", ""));
    }

    @Test
    public void signedInGoesStraightToLoading() {
        // With status already loggedin, building LoginActivity starts LoadingActivity at once,
        // with the extra userlogged set to yes.
        prefs().edit().putString("status", "loggedin").commit();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        Intent next = shadowOf(login).getNextStartedActivity();
        assertEquals(LoadingActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("yes", next.getStringExtra("userlogged"));
    }
}
