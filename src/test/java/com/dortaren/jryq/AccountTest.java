/*
 * Robolectric tests that drive MainActivity's Me tab against StubServer: QQ and WeChat sign-in,
 * failed and offline sign-in, nickname and avatar changes, cache size, version name and logout.
 * Each test opens a fresh activity with meTab and acts only through clicks, dialogs and activity
 * results. It then checks the screen, SharePreService and the server's own record read back by
 * server(). Sign-in needs accounts() to run first: it writes the fake platform profiles and points
 * a system property at them, and the @After method clears that property.
 */
package com.dortaren.jryq;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.dortaren.jryq.activity.LoginActivity;
import com.dortaren.jryq.activity.MainActivity;
import com.dortaren.jryq.utils.FastBlur;
import com.dortaren.jryq.utils.SharePreService;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import stubserver.StubServer;

public class AccountTest extends AppTestBase {

    /**
     * Base of the stub's file URLs. The fake profiles' avatars and the Me tab test's avatar are
     * fetched from under it.
     */
    private static final String FILES = "http://api.example/genki/files/";
    private ActivityController<MainActivity> controller;
    private MainActivity main;

    @After
    public void defaultAccounts() {
        System.clearProperty("umeng.test.account");
    }

    /** QQ login from the Me tab's button logs in at the server and shows name, avatar and the logout row. */
    @Test
    public void qqLoginShowsTheUserOnTheMeTab() throws Exception {
        // The fresh open ids from accounts(): index 0 is QQ and index 1 is WeChat.
        String qq = accounts()[0];
        meTab();
        signIn(view(R.id.btn_login), R.id.rel_qq_login);
        // The stub records in overTls the names of services reached over TLS.
        assertTrue("sign-in goes over TLS", StubServer.running.overTls.contains("User.OpenLogin"));
        // server(qq) logs in again with the same open id and reads the stored record, so equal
        // uids mean the app kept the uid the server gave.
        assertEquals(server(qq).getString("uid"), SharePreService.getuID(context));
        assertEquals("nick " + qq, name().getText().toString());
        assertEquals(View.VISIBLE, name().getVisibility());
        assertEquals(View.VISIBLE, view(R.id.rel_me_exit).getVisibility());
        assertNotEquals(View.VISIBLE, view(R.id.btn_login).getVisibility());
        // The avatar loads in the background, so the test polls until the drawable is no longer
        // the placeholder resource.
        await("the user's avatar", () -> shadowOf(avatar().getDrawable()).getCreatedFromResId() != R.drawable.ic_me_avatar);
    }

    /** Each platform is its own user, a second login finds the same one, and offline nobody is logged in. */
    @Test
    public void loginPlatformsSecondLoginAndOffline() throws Exception {
        String[] ids = accounts();
        meTab();
        ConnectivityManager cm = context.getSystemService(ConnectivityManager.class);
        NetworkInfo network = cm.getActiveNetworkInfo();
        // With no active network, Utils.isNetworkAvailable returns false and sign-in stops at the
        // network toast. The saved info is put back after the check.
        shadowOf(cm).setActiveNetworkInfo(null);
        LoginActivity offline = openLogin(view(R.id.btn_login), R.id.rel_qq_login);
        assertEquals(context.getString(R.string.toast_network_notavailable), toast());
        assertEquals("", SharePreService.getuID(context));
        assertTrue("the sign-in screen stays over the app", offline.isFinishing());
        shadowOf(cm).setActiveNetworkInfo(network);

        signIn(view(R.id.btn_login), R.id.rel_weixin_login);
        String wx = SharePreService.getuID(context);
        // For the WeChat sign-in, the server records the platform as "wx" in openFrom.
        assertEquals("wx", server(ids[1]).getString("openFrom"));
        assertEquals(server(ids[1]).getString("uid"), wx);
        assertEquals("wechat " + ids[1], name().getText().toString());
        logOut(R.id.btn_ensure);
        signIn(view(R.id.btn_login), R.id.rel_qq_login);
        String qq = SharePreService.getuID(context);
        // QQ gets a uid of its own, so each platform is a separate user.
        assertNotEquals(wx, qq);
        logOut(R.id.btn_ensure);
        // After logout, tapping the avatar also opens sign-in, and the same QQ open id gives back
        // the same uid.
        signIn(avatar(), R.id.rel_qq_login);
        assertEquals(qq, SharePreService.getuID(context));
    }

    /** A login the server answers without a user, or not at all, closes the sign-in screen; nobody is logged in. */
    @Test
    public void failedLoginClosesSignIn() {
        meTab();
        // Two failures: a reply without user data, and an empty reply.
        for (String body : new String[] {NO_DATA, ""}) {
            // Only User.OpenLogin gets the forced body; the override returns null for every other
            // service.
            StubServer.override = service -> "User.OpenLogin".equals(service) ? body : null;
            LoginActivity login = openLogin(view(R.id.btn_login), R.id.rel_qq_login);
            await("the sign-in screen to close", login::isFinishing);
            assertEquals("", SharePreService.getuID(context));
        }
    }

    /** Logged in, the Me tab shows name, avatar, its blurred background, cache size and version name. */
    @Test
    public void meTabShowsUserCacheAndVersion() throws Exception {
        // A nanoTime-based open id makes the server's record new for this test.
        login("t-" + System.nanoTime(), "me tab");
        SharePreService.setUserAvatar(context, FILES + "avatar3.png");
        File focus = new File(Environment.getExternalStorageDirectory(), "focus");
        focus.mkdirs();
        // 3 << 20 is 3,145,728 bytes, which is 3072 KB. That is not under 1024, so
        // DataCleanManager formats it as 3.0 MB, trimmed to "3MB". The file is written before
        // meTab so that it exists when the tab opens.
        Files.write(new File(focus, "big").toPath(), new byte[3 << 20]);
        meTab();
        assertEquals("me tab", name().getText().toString());
        assertEquals(View.GONE, view(R.id.btn_login).getVisibility());
        assertEquals("3MB", ((TextView) view(R.id.txt_cache)).getText().toString());
        assertEquals(context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName,
                ((TextView) view(R.id.text_versionname)).getText().toString());
        await("the user's avatar", () -> shadowOf(avatar().getDrawable()).getCreatedFromResId() != R.drawable.ic_me_avatar);
        Bitmap shown = bitmap(avatar());
        // Blurs a copy (false) of the shown avatar with radius 20 to get the expected background.
        // The avatar's own bitmap stays untouched.
        Bitmap blurred = FastBlur.doBlur(shown, 20, false);
        // The pixel compared sits a third of the way in on each axis, inside the picture rather
        // than at the edges, where the blur repeats edge pixels.
        int x = shown.getWidth() / 3, y = shown.getHeight() / 3;
        await("the blurred background", () -> bitmap(view(R.id.layout_avatar_bg)) != null
                && bitmap(view(R.id.layout_avatar_bg)).getPixel(x, y) == blurred.getPixel(x, y));
    }

    /** An empty nickname toasts; a new one is saved at the server and shown; a refused one is not. */
    @Test
    public void changeNickname() throws Exception {
        String openId = "t-" + System.nanoTime();
        login(openId, "old nick");
        meTab();
        view(R.id.img_pen).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Confirming an empty name only toasts; the dialog stays open.
        dialog.findViewById(R.id.btn_ensure).performClick();
        assertEquals(context.getString(R.string.input_name), toast());
        assertTrue(dialog.isShowing());
        ((TextView) dialog.findViewById(R.id.new_name)).setText(" new nick ");
        dialog.findViewById(R.id.btn_ensure).performClick();
        await("the new nick", () -> name().getText().toString().equals("new nick"));
        assertEquals("new nick", SharePreService.getUserName(context));
        assertEquals("new nick", server(openId).getString("nick"));

        // With uid "0" the server refuses the rename. Tapping the name opens the same dialog, and
        // the shown name stays the same.
        SharePreService.setuID(context, "0");
        name().performClick();
        dialog = ShadowDialog.getLatestDialog();
        ((TextView) dialog.findViewById(R.id.new_name)).setText("refused");
        dialog.findViewById(R.id.btn_ensure).performClick();
        await("the error toast", () -> context.getString(R.string.toast_nike_write_error).equals(toast()));
        assertEquals("new nick", name().getText().toString());
    }

    /** Album, crop, upload: the tab shows the new avatar, whose URL the app keeps and the server serves. */
    @Test
    public void changeAvatarFromAlbum() throws Exception {
        String openId = "t-" + System.nanoTime();
        login(openId, "photo");
        meTab();
        avatar().performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.txt_phone_album).performClick();
        // Takes the album request the app started for a result, then answers it as the picker
        // would.
        Intent pick = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        Uri picked = Uri.parse("content://media/external/images/media/7");
        shadowOf(main).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picked));
        Intent crop = shadowOf(main).getNextStartedActivityForResult().intent;
        // The picked Uri goes straight into the crop request.
        assertEquals(picked, crop.getData());
        Bitmap photo = Bitmap.createBitmap(60, 60, Bitmap.Config.ARGB_8888);
        // A solid colour, so the centre pixel survives any scaling or re-encoding of the upload.
        photo.eraseColor(0xff336699);
        shadowOf(main).receiveResult(crop, Activity.RESULT_OK, new Intent().putExtra("data", photo));
        // Waits until the avatar holds a bitmap other than the cropped one itself.
        await("the uploaded avatar", () -> bitmap(avatar()) != photo);
        assertEquals(0xff336699, bitmap(avatar()).getPixel(30, 30));
        String url = SharePreService.getUserAvatar(context);
        assertEquals(server(openId).getString("avatar"), url);
        // The app saves the crop as focus/sava.png, and the bytes the server serves at the kept
        // URL must equal that file.
        byte[] saved = Files.readAllBytes(new File(Environment.getExternalStorageDirectory(), "focus/sava.png").toPath());
        try (InputStream in = new URL(url).openStream()) {
            assertArrayEquals(saved, in.readAllBytes());
        }
    }

    /** The camera needs an SD card, then asks for a photo into the app's folder. */
    @Test
    public void avatarFromCamera() throws Exception {
        login("t-" + System.nanoTime(), "camera");
        meTab();
        // With no SD card, choosing the camera only toasts and starts nothing.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        avatar().performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.txt_phone_ghotograph).performClick();
        assertEquals(context.getString(R.string.toast_nofond_sd), toast());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        avatar().performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.txt_phone_ghotograph).performClick();
        Intent capture = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        // The photo is to be written to focus/userheader.png on external storage.
        assertEquals(new File(Environment.getExternalStorageDirectory(), "focus/userheader.png").getPath(),
                ((Uri) capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
    }

    /** The exit dialog's cancel keeps the user; its confirm forgets them and the login button returns. */
    @Test
    public void logOutForgetsTheUser() throws Exception {
        String uid = login("t-" + System.nanoTime(), "leaving");
        meTab();
        // Cancel leaves the uid in place.
        logOut(R.id.btn_cancel);
        assertEquals(uid, SharePreService.getuID(context));
        logOut(R.id.btn_ensure);
        assertEquals("", SharePreService.getuID(context));
        assertEquals(View.VISIBLE, view(R.id.btn_login).getVisibility());
        assertEquals(View.GONE, name().getVisibility());
        assertEquals(View.GONE, view(R.id.rel_me_exit).getVisibility());
        // The avatar falls back to the placeholder drawable.
        assertEquals(R.drawable.ic_me_avatar, shadowOf(avatar().getDrawable()).getCreatedFromResId());
    }

    private String[] accounts() throws Exception {
        // The ids are built from nanoTime, so they are new on each call and the server holds no
        // user for them yet.
        String qq = "qq-" + System.nanoTime(), wx = "wx-" + System.nanoTime();
        File file = File.createTempFile("accounts", ".properties");
        file.deleteOnExit();
        // One profile per platform under qq.* and weixin.* keys. The names are built from the ids
        // so the tests can recognise them on screen.
        Files.write(file.toPath(), ("qq.screen_name=nick " + qq + "\nqq.profile_image_url=" + FILES + "avatar1.png\nqq.openid="
                + qq + "\nqq.gender=1\nweixin.nickname=wechat " + wx + "\nweixin.headimgurl=" + FILES
                + "avatar2.png\nweixin.openid=" + wx + "\nweixin.sex=2\n").getBytes(StandardCharsets.UTF_8));
        // Points the test account property at the file; defaultAccounts clears it after each test.
        System.setProperty("umeng.test.account", file.getPath());
        return new String[] {qq, wx};
    }

    private void meTab() {
        // setup() takes the activity through create, start and resume before the switch to the Me
        // tab.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        main = controller.get();
        settle();
        view(R.id.tab_me).performClick();
        settle();
    }

    private LoginActivity openLogin(View opener, int platform) {
        opener.performClick();
        ShadowDialog.getLatestDialog().findViewById(platform).performClick();
        // Returns the LoginActivity that the platform click started.
        return next(main, LoginActivity.class);
    }

    private void signIn(View opener, int platform) {
        LoginActivity login = openLogin(opener, platform);
        // A translucent sign-in screen leaves MainActivity paused but not stopped. The helper
        // therefore stops and restarts it only for an opaque screen, the lifecycle a device would
        // give.
        boolean translucent = login.getTheme().obtainStyledAttributes(
                new int[] {android.R.attr.windowIsTranslucent}).getBoolean(0, false);
        controller.pause();
        if (!translucent) {
            controller.stop();
        }
        // Sign-in finishes on its own; only after that does MainActivity come back to the front.
        await("the sign-in screen to close", login::isFinishing);
        if (!translucent) {
            controller.restart();
        }
        controller.resume();
        settle();
    }

    private void logOut(int button) {
        view(R.id.rel_me_exit).performClick();
        ShadowDialog.getLatestDialog().findViewById(button).performClick();
        settle();
    }

    private JSONObject server(String openId) throws Exception {
        // Logs in again with the same open id and returns the data object, the server's record of
        // that user with uid, nick, avatar and openFrom.
        return call("service=User.OpenLogin&openId=" + openId).getJSONObject("data");
    }

    private View view(int id) {
        return main.findViewById(id);
    }

    private TextView name() {
        return main.findViewById(R.id.edt_nikename);
    }

    private ImageView avatar() {
        return main.findViewById(R.id.user_avatar);
    }

    /**
     * Null unless the ImageView shows a BitmapDrawable, which the wait for the blurred background
     * checks for.
     */
    private static Bitmap bitmap(View image) {
        return ((ImageView) image).getDrawable() instanceof BitmapDrawable
                ? ((BitmapDrawable) ((ImageView) image).getDrawable()).getBitmap() : null;
    }
}
