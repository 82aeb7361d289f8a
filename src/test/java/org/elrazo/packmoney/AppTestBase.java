package org.elrazo.packmoney;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.widget.Spinner;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.function.BooleanSupplier;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import backend.PackMoneyBackend;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Starts the backend stand-in, trusts its certificate and sends the app's https:// requests to it through the JVM's proxy settings. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF) // the JDK's own TLS: with Conscrypt first, its EC parameters break the JDK's
public abstract class AppTestBase {
    static final String ACCOUNTS = "https://app-server.example/packmoney/scripts/script.register.login.php?type=";
    static PackMoneyBackend backend;

    @BeforeClass
    public static void startBackend() throws Exception {
        backend = new PackMoneyBackend(0);
        KeyStore trusted = KeyStore.getInstance(KeyStore.getDefaultType());
        trusted.load(null);
        trusted.setCertificateEntry("backend", backend.certificate());
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trust.init(trusted);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(null, trust.getTrustManagers(), null);
        HttpsURLConnection.setDefaultSSLSocketFactory(tls.getSocketFactory());
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", String.valueOf(backend.port()));
    }

    @AfterClass
    public static void stopBackend() throws Exception {
        backend.stop();
        System.clearProperty("https.proxyHost");
        System.clearProperty("https.proxyPort");
    }

    /** Each test starts with no SharedPrefManager, as a new run of the app does. */
    @Before
    public void forgetSharedPrefManager() throws Exception {
        Field instance = SharedPrefManager.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    /** POSTs name, value, name, value ... to the backend as the app does. */
    static JSONObject post(String url, String... fields) throws Exception {
        HashMap<String, String> params = new HashMap<>();
        for (int i = 0; i < fields.length; i += 2) params.put(fields[i], fields[i + 1]);
        return new JSONObject(new RequestHandler().sendPostRequest(url, params));
    }

    /** Registers an account on the backend and returns its answer's "user". */
    static JSONObject register(String name, String phone, String mail, String pass) throws Exception {
        return post(ACCOUNTS + "signup", "uname", name, "uservice", "MTN MOBILE MONEY", "unumber", phone,
                "umail", mail, "upass", pass).getJSONObject("user");
    }

    /** Registers an account and keeps it as the logged-in user. */
    static int logIn(String name, String phone, String mail) throws Exception {
        int uid = register(name, phone, mail, "secret").getInt("uid");
        SharedPrefManager.getInstance(RuntimeEnvironment.getApplication()).userLogin(new User(uid, name, "", "", "", "",
                mail, phone, "secret", "", "", "", "", "", "", "MTN MOBILE MONEY"));
        return uid;
    }

    /** Runs the main looper until the condition holds: Volley and AsyncTask answer from other threads. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            Thread.sleep(20);
        }
        assertTrue("timed out", condition.getAsBoolean());
    }

    /** Runs the main looper until every request that shows its wait dialog has had its answer. */
    static void waitForTheAnswers() throws InterruptedException {
        waitFor(() -> ShadowDialog.getShownDialogs().stream().noneMatch(Dialog::isShowing));
    }

    /** Turns the screen while a request is on its way, which makes the activity anew, then runs the answers. */
    static void turnBeforeTheAnswer(ActivityController<?> controller) throws InterruptedException {
        controller.recreate();
        waitForTheAnswers();
    }

    /** Leaves the app while a request is on its way, runs the answers, then comes back to the app. */
    static void leaveBeforeTheAnswer(ActivityController<?> controller) throws InterruptedException {
        controller.pause().stop();
        waitForTheAnswers();
        controller.restart().resume();
    }

    static void waitForToast(String text) throws InterruptedException {
        waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    static Fragment shown(FragmentActivity activity, int frame) {
        return activity.getSupportFragmentManager().findFragmentById(frame);
    }

    static void waitForScreen(FragmentActivity activity, int frame, Class<?> screen) throws InterruptedException {
        waitFor(() -> screen.isInstance(shown(activity, frame)) && shown(activity, frame).getView() != null);
    }

    static String text(FragmentActivity activity, int frame, int id) {
        return ((TextView) shown(activity, frame).getView().findViewById(id)).getText().toString();
    }

    static void type(FragmentActivity activity, int frame, int id, String text) {
        ((TextView) shown(activity, frame).getView().findViewById(id)).setText(text);
    }

    static void choose(FragmentActivity activity, int frame, int id, String item) {
        Spinner spinner = shown(activity, frame).getView().findViewById(id);
        for (int i = 0; i < spinner.getCount(); i++) {
            if (item.equals(spinner.getItemAtPosition(i))) spinner.setSelection(i);
        }
    }

    static Object selected(FragmentActivity activity, int frame, int id) {
        return ((Spinner) shown(activity, frame).getView().findViewById(id)).getSelectedItem();
    }

    static void click(FragmentActivity activity, int frame, int id) {
        shown(activity, frame).getView().findViewById(id).performClick();
    }
}
