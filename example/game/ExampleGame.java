/*
 * Runs as a Robolectric JUnit test that plays the part of a game. It starts a local verification
 * server with the application's package name and a key registered, points the system property
 * ads.server.url at it, and installs an ad app under the com.meta prefix. The activity's onCreate
 * calls Ads233Manager.init. The test then pumps the main looper until Ads233Manager has logged,
 * because AdVerifier answers from a background thread through a post to the main thread. Each of
 * the three show calls is followed by adApp.play(true), which takes the started request and
 * broadcasts its events back before the next show begins.
 */
package game;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Bundle;
import android.os.Looper;

import org.cocos2dx.javascript.Ads233Manager;
import org.cocos2dx.javascript.IAdsCompletedCallback;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import stub.AdAppStub;
import stub.AdServerStub;

/**
 * 示例游戏: 主Activity在onCreate中初始化SDK, 之后依次展示三种广告, 由两个替身应答
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleGame {
    public static class MainActivity extends Activity {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            Ads233Manager.init(this);
        }
    }

    @Test
    public void run() throws Exception {
        // Copies every android.util.Log call, the SDK's included, to standard output. ShadowLog
        // records the entries either way, which the loop below polls.
        ShadowLog.stream = System.out;
        AdServerStub server = new AdServerStub().register(RuntimeEnvironment.getApplication().getPackageName(), "YOUR_APP_KEY");
        // This must be set before the activity is created, because AdVerifier reads the property
        // on its own thread each time it verifies.
        System.setProperty("ads.server.url", server.url());
        AdAppStub adApp = new AdAppStub(RuntimeEnvironment.getApplication(), "com.meta");

        Robolectric.buildActivity(MainActivity.class).create();
        // the verification answers on the main thread once the server has replied
        for (int i = 0; i < 500 && ShadowLog.getLogsForTag("------->Ads233Manager").isEmpty(); i++) {
            // The wait is bounded at 500 rounds of 10 ms, about 5 s. Each idle runs whatever
            // AdVerifier has posted, and the loop ends as soon as any entry exists under the tag.
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        Ads233Manager.showRewardedVideoAd(new IAdsCompletedCallback() {
            @Override
            public void onRewardedVideoCompletedCall() {
                System.out.println("game: rewarded video completed");
            }

            @Override
            public void onAdShowFailedCall() {
                System.out.println("game: rewarded video failed");
            }
        });
        adApp.play(true);
        Ads233Manager.showFullVideoAd();
        adApp.play(true);
        Ads233Manager.showInterstitialAd();
        adApp.play(true);
        server.stop();
    }
}
