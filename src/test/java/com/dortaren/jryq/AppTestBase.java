package com.dortaren.jryq;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dortaren.jryq.activity.MainActivity;
import com.dortaren.jryq.utils.SharePreService;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;

import stubserver.StubServer;

/**
 * Runs the app under Robolectric against the server stand-in in stubs/server, which it starts
 * when nothing listens on port 80 yet.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    /** Answers the server stand-in gives in place of the usual one: no data, and a refusal. */
    protected static final String NO_DATA = "{\"ret\":400,\"data\":null,\"msg\":\"\"}";
    protected static final String REFUSED = "{\"ret\":200,\"data\":false,\"msg\":\"\"}";

    protected Context context;

    @Before
    public void startServer() {
        StubServer.ensureRunning();
        context = RuntimeEnvironment.getApplication();
    }

    @After
    public void answerAsUsual() {
        StubServer.override = null;
    }

    /** Opens the launcher screen as the launcher does and waits for its first page. */
    protected MainActivity launch() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        settle();
        return activity;
    }

    protected <T extends Activity> T open(Class<T> type, Intent intent) {
        T activity = Robolectric.buildActivity(type, intent.setClass(context, type)).setup().get();
        settle();
        return activity;
    }

    /** Runs the main looper, with the clock moving, until the condition holds or 15 s pass. */
    public static void await(String what, BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < deadline);
            step();
        }
    }

    /** Lets answers arrive and the screen lay itself out. */
    public static void settle() {
        for (int i = 0; i < 25; i++) {
            step();
        }
    }

    private static void step() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        try {
            Thread.sleep(20);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    /** The started activity of the given type, as the app asked for it. */
    protected <T extends Activity> T next(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertTrue("expected " + type.getSimpleName() + " to start, got " + intent,
                intent != null && type.getName().equals(intent.getComponent().getClassName()));
        return open(type, intent);
    }

    /** Every shown text of a view tree, in order. */
    public static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        collect(view, out);
        return out;
    }

    private static void collect(View view, List<String> out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), out);
            }
        }
    }

    protected static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /** Logs a user in at the server and keeps them as the app's login does. */
    protected String login(String openId, String nick) throws Exception {
        JSONObject user = call("service=User.OpenLogin&openFrom=qq&gender=1&avatar=&openId="
                + openId + "&nick=" + URLEncoder.encode(nick, "UTF-8")).getJSONObject("data");
        SharePreService.setuID(context, user.getString("uid"));
        SharePreService.setUserName(context, user.getString("nick"));
        SharePreService.setUserAvatar(context, user.getString("avatar"));
        return user.getString("uid");
    }

    /** Asks the server what it now holds, as the app would. */
    protected static JSONObject call(String form) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL("http://api.example/genki/?").openConnection();
        connection.setDoOutput(true);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(form.getBytes(StandardCharsets.UTF_8));
        }
        try (Scanner in = new Scanner(connection.getInputStream(), "UTF-8").useDelimiter("\\A")) {
            return new JSONObject(in.next());
        }
    }
}
