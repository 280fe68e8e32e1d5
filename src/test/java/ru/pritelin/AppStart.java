package ru.pritelin;

import android.app.Activity;

import org.junit.Test;
import org.robolectric.annotation.Config;

/**
 * The start (README): the app on the server stand-in. Run by `mvn -B test -Dtest=AppStart`; with
 * -Dlogin=... -Dpassword=... it also logs in through the first screen's text login.
 */
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppStart extends AppTestBase {
    @Test
    public void start() throws Exception {
        String login = System.getProperty("login"), password = System.getProperty("password");
        // Logs in only when both login and password are given; otherwise only Main is started.
        Activity main = login != null && password != null ? loginWithPassword(login, password).get() : launchMain().get();
        System.out.println("Server stand-in: " + server.url());
        System.out.println("Main shows:");
        for (String text : screenTexts(main)) System.out.println("  " + text);
        // Defaults to target when no buildDir property is set.
        String png = System.getProperty("buildDir", "target") + "/start.png";
        savePng(main, png);
        System.out.println("Saved " + png);
    }
}
