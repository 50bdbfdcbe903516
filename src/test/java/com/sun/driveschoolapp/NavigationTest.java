/*
 * Checks the hand-offs that lead to the login, using only clicks and started intents with no
 * server involved. It covers the launcher opening the school code screen, that screen opening
 * login, Back from login, and the register link going through HomeActivity.
 */
package com.sun.driveschoolapp;

import static com.sun.driveschoolapp.AppHelper.click;
import static com.sun.driveschoolapp.AppHelper.opened;
import static com.sun.driveschoolapp.AppHelper.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

/** The screens that lead to the login. */
@RunWith(AppRunner.class)
public class NavigationTest {

    @Test
    public void launchOpensSchoolCodeWhichSetsTheSchoolAndOpensLogin() {
        SplashScreen splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
        SchoolCode schoolCode = opened(splash, SchoolCode.class);
        assertTrue(splash.isFinishing());

        // Spaces on both sides exercise the trim in SchoolCode.
        type(schoolCode, R.id.edt_schoolcode, " 1001 ");
        click(schoolCode, R.id.btn_go);
        assertEquals("1001", Constants.companyid);
        opened(schoolCode, LoginActivity.class);
    }

    @Test
    public void backOnLoginOpensSchoolCode() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        click(login, R.id.btn_back);
        // Back reaches the school code screen by starting it, not by popping the stack, and it
        // finishes the login screen.
        opened(login, SchoolCode.class);
        assertTrue(login.isFinishing());
    }

    @Test
    public void registerLinkOpensHomeWhichOpensSchoolCode() {
        RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        click(register, R.id.rl_register);
        // HomeActivity inherits SplashScreen's onCreate, so it also starts SchoolCode.
        opened(opened(register, HomeActivity.class), SchoolCode.class);
    }
}
