package pl.com.ralnonix.android.configapp.account;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.google.gson.Gson;

import java.time.Duration;
import java.util.function.Supplier;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import pl.com.ralnonix.android.configapp.RalnoNixApp;
import pl.com.ralnonix.android.useraccount.User;

/** Shared set-up of the account tests: the user API on a MockWebServer and a signed-in user. */
public final class AccountTestSupport {

    public static final String API_KEY = "users-api-key-0001";
    public static final String USER_UUID = "6f1c2a34-8b1e-4c55-9d0a-1a2b3c4d5e01";
    public static final String SMART = "mobilny.kontakt-simon.com.pl";
    public static final String ZIELONE = "zielone.kontakt-simon.com.pl";

    private AccountTestSupport() {
    }

    /** The user as the API sends it, with the given Zielone balance */
    public static String userJson(String zieloneBalance) {
        return "{\"uuid\":\"" + USER_UUID + "\",\"version\":\"4\",\"email\":\"anna.nowak@example.pl\","
                + "\"firstName\":\"Anna\",\"lastName\":\"Nowak\",\"registeredToSmartAction\":true,"
                + "\"registeredToGreenAction\":true,\"properties\":{\"" + SMART + "\":{\"accountBallance\":\"340.00\"},"
                + "\"" + ZIELONE + "\":{\"accountBallance\":\"" + zieloneBalance + "\"}}}";
    }

    public static MockResponse json(int code, String body) {
        return new MockResponse().setResponseCode(code).setHeader("Content-Type", "application/json").setBody(body);
    }

    /** Starts the server, points the app at it and waits for the app's start-up user load */
    public static MockWebServer startServer(RalnoNixApp app) throws Exception {
        MockWebServer server = new MockWebServer();
        server.start();
        System.setProperty("appconf.server", server.url("/").toString());
        await(() -> app.isUserDataLoading() ? null : true);
        return server;
    }

    public static void stopServer(MockWebServer server) throws Exception {
        System.clearProperty("appconf.server");
        server.shutdown();
    }

    /** Stores a signed-in user with token "tok-1", as a sign-in does */
    public static void signIn(RalnoNixApp app) {
        app.storeAuthUserData("tok-1", new Gson().fromJson(userJson("125.50"), User.class));
    }

    /** Runs the main looper in small steps until the value is there (network answers come on other threads) */
    public static <T> T await(Supplier<T> value) {
        long end = System.nanoTime() + Duration.ofSeconds(10).toNanos();
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            T result = value.get();
            if (result != null) {
                return result;
            }
            if (System.nanoTime() > end) {
                fail("timed out");
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
