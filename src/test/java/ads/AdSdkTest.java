/*
 * Robolectric tests that drive the SDK through AdManager and Ads233Manager against a local
 * verification server and an installed ad app. Each test gets a new server with the app's package
 * and KEY registered, and ads.server.url pointing at it. The init and initGame helpers pump the
 * main looper until the verification, which answers asynchronously, has reached a callback or the
 * log. Since earlier tests leave state behind, a test that needs a known state first runs its own
 * init, for example init("wrong") to reach a rejected state.
 */
package ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import ads.api.AdCallback;
import ads.api.AdInitCallback;
import ads.impl.AdApiImpl;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;

import org.cocos2dx.javascript.Ads233Manager;
import org.cocos2dx.javascript.IAdsCompletedCallback;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import stub.AdAppStub;
import stub.AdServerStub;

/** AdApiImpl is one instance for the whole run, so each test sets up the state it needs. */
@RunWith(RobolectricTestRunner.class)
public class AdSdkTest {
    private static final String KEY = "YOUR_APP_KEY"; // Ads233Manager's key
    private final Application app = RuntimeEnvironment.getApplication();
    private final Recorder recorder = new Recorder();
    private AdServerStub server;

    @Before
    public void startServer() throws Exception {
        // A new server per test lets a test stop its server, as noServerIsANetworkError does,
        // without affecting the next test.
        server = new AdServerStub().register(app.getPackageName(), KEY);
        System.setProperty("ads.server.url", server.url());
    }

    @After
    public void stopServer() {
        server.stop();
        System.clearProperty("ads.server.url");
    }

    /** Runs the main looper until the condition holds: the verification answers from another thread. */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        // The wait is bounded at 1000 rounds of 10 ms, about 10 s. Each round idles the main
        // looper so the answer posted from AdVerifier's thread can run. If the condition never
        // holds, the final assert fails the test.
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
        assertTrue(condition.getAsBoolean());
    }

    private List<String> init(String key) throws InterruptedException {
        // A new Recorder for each init keeps the returned list to this init's answers alone and
        // leaves the shared recorder field for show events.
        Recorder init = new Recorder();
        AdManager.getInstance().init(app, key, init);
        await(() -> !init.events.isEmpty());
        return init.events;
    }

    /** Starts the game's activity, whose init answers in Ads233Manager's log only. */
    private String initGame() throws InterruptedException {
        // Clearing first stops an entry left under the tag by an earlier test from ending the wait
        // at once.
        ShadowLog.clear();
        Ads233Manager.init(Robolectric.buildActivity(Activity.class).create().get());
        await(() -> !ShadowLog.getLogsForTag("------->Ads233Manager").isEmpty());
        // The first entry under the tag after the clear; rewardedVideoCompletesOnlyWhenWatched
        // expects it to be onInitSuccess.
        return ShadowLog.getLogsForTag("------->Ads233Manager").get(0).msg;
    }

    @Test
    public void initRejectsNullApplicationAndEmptyKey() {
        AdManager.getInstance().init(null, KEY, recorder);
        AdManager.getInstance().init(app, "", recorder);
        // The test expects both rejections to be recorded right away, with no looper idling and no
        // server request.
        assertEquals(List.of("initFailed 10004 params invalid", "initFailed 10004 params invalid"), recorder.events);
    }

    @Test
    public void registeredKeyTurnsShowsOnAndWrongKeyTurnsThemOff() throws Exception {
        // The ad app is installed before the show, so the action com.meta.interstitial.ad has an
        // activity to start.
        new AdAppStub(app, "com.meta");
        assertEquals(List.of("initSuccess"), init(KEY));
        AdManager.getInstance().showInterstitialAd(5, recorder);
        assertEquals("com.meta.interstitial.ad", shadowOf(app).getNextStartedActivity().getAction());

        // A rejected key after an accepted one is reported as 10001 verification failed, and the
        // next show then fails with 20003. The first show added nothing to recorder, since the
        // list holds only that failure.
        assertEquals(List.of("initFailed 10001 verification failed"), init("wrong"));
        AdManager.getInstance().showInterstitialAd(5, recorder);
        assertEquals(List.of("showFailed 20003"), recorder.events);
    }

    @Test
    public void noServerIsANetworkError() throws Exception {
        // With the server stopped before init, the connection fails, and init reports 10001
        // network error.
        server.stop();
        assertEquals(List.of("initFailed 10001 network error"), init(KEY));
    }

    @Test
    public void showsWithoutTheAdAppFailWith30007BeforeInit() throws Exception {
        // Leaves init rejected in a test with no ad app installed; both shows are then expected to
        // fail with 30007.
        init("wrong");
        AdManager.getInstance().showVideoAd(1, recorder);
        AdManager.getInstance().showInterstitialAd(3, recorder);
        assertEquals(List.of("showFailed 30007", "showFailed 30007"), recorder.events);
    }

    @Test
    public void supportFollowsTheFixedWrapperAndThePrefixFromMetaData() throws Exception {
        Bundle metaData = new Bundle();
        metaData.putString("mpg_cm_sdk_pkg", "com.game");
        // The meta-data goes into the shadow package info before init, because
        // PackagePrefixProvider.init reads mpg_cm_sdk_pkg from it and keeps the result in a static
        // field.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData = metaData;
        init("wrong");
        AdApiImpl api = (AdApiImpl) AdManager.getInstance();
        new AdAppStub(app, "com.meta");
        // With only com.meta installed, type 1 is supported and type 3 is not. Installing an app
        // under com.game then makes type 3 supported, while type 2 stays unsupported.
        assertTrue(api.isAdTypeSupported(1));
        assertFalse(api.isAdTypeSupported(3));
        new AdAppStub(app, "com.game");
        assertTrue(api.isAdTypeSupported(3));
        assertFalse(api.isAdTypeSupported(2));
    }

    @Test
    public void rewardedVideoCompletesOnlyWhenWatched() throws Exception {
        AdAppStub adApp = new AdAppStub(app, "com.meta");
        assertEquals("onInitSuccess", initGame());
        Ads233Manager.showRewardedVideoAd(recorder);
        // play(true) broadcasts show, reward and close(true), and the game records completed.
        // play(false) sends only show and close(false), so the second show records nothing.
        adApp.play(true);
        assertEquals(List.of("completed"), recorder.events);
        Ads233Manager.showRewardedVideoAd(recorder);
        adApp.play(false);
        assertEquals(List.of("completed"), recorder.events);
    }

    @Test
    public void fullVideoStartsTheWrapperWithItsPosition() throws Exception {
        AdAppStub adApp = new AdAppStub(app, "com.meta");
        initGame();
        Ads233Manager.showFullVideoAd();
        Intent started = adApp.play(true);
        assertEquals("com.meta.mpg.cm.wrapper", started.getAction());
        // The started intent carries the wrapper action, and the request itself travels in
        // EXTRA_INTENT with position 999000001.
        Intent request = started.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(999000001, request.getIntExtra("mpg_cm_pos", 0));
    }

    @Test
    public void interstitialCarriesTheRequestAndItsEventsReachTheCallback() throws Exception {
        AdAppStub adApp = new AdAppStub(app, "com.meta");
        initGame();
        Ads233Manager.showInterstitialAd();
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals("com.meta.interstitial.ad", started.getAction());
        assertEquals(app.getPackageName(), started.getStringExtra("mpg_cm_pkg"));
        assertEquals(KEY, started.getStringExtra("mpg_cm_key"));
        assertEquals(999000003, started.getIntExtra("mpg_cm_pos", 0));

        // A second show through AdManager with the recorder starts another interstitial.
        // play(true) answers it with show and dismiss, and both reach the recorder.
        AdManager.getInstance().showInterstitialAd(999000003, recorder);
        adApp.play(true);
        assertEquals(List.of("show", "dismiss"), recorder.events);
    }

    @Test
    public void failedStartReachesTheGame() throws Exception {
        AdAppStub adApp = new AdAppStub(app, "com.meta");
        initGame();
        Ads233Manager.showRewardedVideoAd(recorder);
        // fail broadcasts a failed event for the started request, and the game's callback receives
        // it as onAdShowFailedCall.
        adApp.fail(30001, "no fill");
        assertEquals(List.of("failedCall"), recorder.events);
    }

    @Test
    public void personalRecommendIsSentOnlyAfterInit() throws Exception {
        init("wrong");
        AdAppStub adApp = new AdAppStub(app, "com.meta");
        AdManager.getInstance().setPersonalRecommend(false);
        // Idling delivers any pending operation broadcast before the check. After a rejected init,
        // none is expected, so operationType stays null.
        ShadowLooper.idleMainLooper();
        assertNull(adApp.operationType);

        init(KEY);
        AdManager.getInstance().setPersonalRecommend(false);
        ShadowLooper.idleMainLooper();
        // After an accepted init, the broadcast arrives with operation type 100 and the
        // personal-recommend flag false.
        assertEquals(Integer.valueOf(100), adApp.operationType);
        assertEquals(false, adApp.personalRecommend);
    }

    /** Records every callback it receives, in order. */
    static class Recorder implements AdInitCallback, AdCallback.AdShowCallback, IAdsCompletedCallback {
        final List<String> events = new ArrayList<>();

        public void onInitSuccess() { events.add("initSuccess"); }
        public void onInitFailed(int code, String msg) { events.add("initFailed " + code + " " + msg); }
        public void onShow() { events.add("show"); }
        /**
         * Only the code is recorded, so assertions such as showFailed 20003 do not depend on the
         * message text.
         */
        public void onShowFailed(int code, String msg) { events.add("showFailed " + code); }
        public void onClick() { events.add("click"); }
        public void onDismiss() { events.add("dismiss"); }
        public void onClose(Boolean rewardOnceVerified) { events.add("close " + rewardOnceVerified); }
        public void onClickSkip() { events.add("skip"); }
        public void onReward() { events.add("reward"); }
        public void onRewardedVideoCompletedCall() { events.add("completed"); }
        public void onAdShowFailedCall() { events.add("failedCall"); }
    }
}
