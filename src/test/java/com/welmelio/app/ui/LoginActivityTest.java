/*
 * Robolectric tests of the sign-in screen. Each test fills the user and password fields through
 * the login helper, ticks any check boxes it asks for and clicks login. It then inspects what the
 * screen leaves behind: the next started activity and its extras, the stored preferences, the push
 * alias, the requests the backend recorded, or the alert text. The @Before step clears a static
 * dialog reference and starts and resets the backend before every test.
 */
package com.welmelio.app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.CheckBox;
import android.widget.EditText;

import com.welmelio.app.R;
import com.welmelio.app.Screens;
import com.welmelio.app.backend.Backend;
import com.welmelio.app.tool.AppDialog;
import com.welmelio.app.util.NetworkUtils;
import com.welmelio.app.util.SpUtils;

import cn.jpush.android.api.JPushInterface;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    @Before
    public void loadBackend() {
        // AppDialog.aDialog is reached through the class, so it is static; a dialog left by an
        // earlier test in the same JVM would otherwise still be held in it.
        AppDialog.aDialog = null;
        Backend.start();
        Backend.reset();
    }

    /**
     * Builds and sets up a fresh LoginActivity, types both fields, ticks every check box whose
     * view id is passed in checks, and clicks login. With no checks passed, only the two fields
     * are filled. The activity is returned straight after the click, so callers do their own
     * waiting, as Screens.next and Screens.idleUntil do below.
     */
    private static LoginActivity login(String user, String password, int... checks) {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.login_user_edit)).setText(user);
        ((EditText) login.findViewById(R.id.login_passwd_edit)).setText(password);
        for (int check : checks) {
            ((CheckBox) login.findViewById(check)).setChecked(true);
        }
        login.findViewById(R.id.login).performClick();
        return login;
    }

    @Test
    public void goodLoginKeepsTheChoicesSetsTheAliasAndOpensMainWithTheInterval() {
        // Only the autoLogin box is ticked, yet the test also expects remember-me to be stored as
        // true.
        LoginActivity login = login("owner", "123456", R.id.autoLogin);
        Intent main = Screens.next(login).getIntent();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        // 30 is the interval that MainActivityTest turns into a 30000 ms repeating alarm.
        assertEquals(30, main.getIntExtra("KEY_update_seconds", 0));
        assertTrue(SpUtils.getBoolean(login, "KEY_remember_me", false));
        assertTrue(SpUtils.getBoolean(login, "KEY_auto_login", false));
        assertEquals("123456", SpUtils.getString(login, "KEY_password", ""));
        // The stored cookie must equal whatever session id NetworkUtils.JSESSIONID holds after the
        // login.
        assertEquals(NetworkUtils.JSESSIONID, SpUtils.getString(login, "app_cookie", null));
        assertEquals("userId1", JPushInterface.alias);
    }

    @Test
    public void passwordWithReservedCharactersSignsInAndStaysOutOfTheUrl() {
        // Gives the first seeded user a password made of &, +, # and %, each of which has a
        // meaning inside a URL query.
        Backend.data().getAsJsonArray("users").get(0).getAsJsonObject().addProperty("password", "a&b+c#d%");
        Screens.next(login("owner", "a&b+c#d%"));
        // Every recorded request string is checked, and none may contain the word "password".
        assertTrue(Backend.requests().stream().noneMatch(r -> r.contains("password")));
    }

    @Test
    public void employeeLoginSetsTheEmployeeAlias() {
        // Ticking the employee box gives the employeeId alias form instead of the userId form seen
        // in the first test.
        Screens.next(login("clerk", "123456", R.id.employeeLogin));
        assertEquals("employeeId11", JPushInterface.alias);
        assertTrue(SpUtils.getBoolean(RuntimeEnvironment.getApplication(), "KEY_employee_login", false));
    }

    @Test
    public void refusedLoginsShowTheirAlerts() {
        // Each row is a user name, a password and the alert expected for that refusal: a wrong
        // password for owner, an unknown user, and a disabled user.
        String[][] cases = {{"owner", "654321", "密码错误"}, {"nobody", "123456", "用户不存在"},
                {"disabled", "123456", "用户名已被禁用"}};
        for (String[] refused : cases) {
            LoginActivity login = login(refused[0], refused[1]);
            Screens.idleUntil(() -> refused[2].equals(Screens.dialogMessage()));
            // A refused login must start no activity at all.
            assertNull(shadowOf(login).getNextStartedActivity());
        }
        // With the minimum version raised to "2.0", even a correct login is expected to end in the
        // upgrade alert rather than in MainActivity.
        Backend.data().getAsJsonObject("version").addProperty("minimum", "2.0");
        login("owner", "123456");
        Screens.idleUntil(() -> "为了您更好的使用，请至官网下载最新版客户端".equals(Screens.dialogMessage()));
    }

    @Test
    public void emptyFieldsAlertAndSendNothing() {
        // Seeds a known session id so that the final check can show neither empty-field attempt
        // changed it.
        NetworkUtils.JSESSIONID = "JSESSIONID=kept";
        login("", "123456");
        // There is no idle wait here, so the alert must already be up right after the click.
        assertEquals("请输入用户名", Screens.dialogMessage());
        login("owner", "");
        assertEquals("请输入密码", Screens.dialogMessage());
        assertEquals("JSESSIONID=kept", NetworkUtils.JSESSIONID);
    }

    @Test
    public void rememberedUserIsSignedInAtStart() {
        LoginActivity first = login("owner", "123456", R.id.autoLogin);
        Screens.next(first);
        // A second, fresh LoginActivity must read back the stored user name and, because auto
        // login is stored, go on to MainActivity without any click.
        LoginActivity again = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertEquals("owner", ((EditText) again.findViewById(R.id.login_user_edit)).getText().toString());
        assertEquals(MainActivity.class.getName(), Screens.next(again).getIntent().getComponent().getClassName());
    }
}
