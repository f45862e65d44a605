package tv.teldelio.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import org.androidannotations.api.BackgroundExecutor;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSystemProperties;

import stubs.SilentService;
import stubs.StubServer;
import tv.teldelio.home.utils.Utils;

/**
 * The home screen as its host starts it: TeldeLioMain_ fetches channel_names.json and the apps
 * files from the stand-in (stubs/data/home) and shows the recently-played row, then one row per
 * channel. Prints each row (README "Start").
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land")
public class HomeScreenTest {
    private final AtomicInteger pending = new AtomicInteger();
    private final ExecutorService pool = Executors.newCachedThreadPool();

    @After
    public void restoreExecutor() {
        BackgroundExecutor.setExecutor(BackgroundExecutor.DEFAULT_EXECUTOR);
        pool.shutdownNow();
    }

    @Test
    public void homeScreenShowsInstalledAndChannelRows() throws Exception {
        StubServer stub = StubServer.start(new File("stubs/data/home"));
        ShadowSystemProperties.override("bst.config.oem", "teldelio");
        Jobs.installApp(RuntimeEnvironment.getApplication(), "org.example.marbles", "Marble Run", 0);
        Jobs.installApp(RuntimeEnvironment.getApplication(), "org.example.notepad", "Note Pad", 0);
        Jobs.installApp(RuntimeEnvironment.getApplication(), "org.example.secret", "Hidden Game", 0);
        SilentService.install(RuntimeEnvironment.getApplication(), "org.example.secret");
        freshStart(pending, pool);

        TeldeLioMain_ main = Robolectric.buildActivity(TeldeLioMain_.class).setup().get();
        long end = System.currentTimeMillis() + 30000;
        do {
            Thread.sleep(20);
        } while (!settled() && System.currentTimeMillis() < end);

        List<String> rows = rows(main);
        System.out.println("Home screen rows:\n  " + String.join("\n  ", rows));

        assertNotNull(stub.waitFor("/api/appsettings/channel_names.json", 0));
        assertEquals(View.GONE, main.rlNoInternetError.getVisibility());
        assertEquals(View.GONE, main.rlChannelRowsLoading.getVisibility());
        assertEquals(Arrays.asList(
                main.getString(R.string.recently_played) + ": Marble Run, Note Pad",
                "Top Picks: Tiny Farm, Sky Hopper, Rocket Cart",
                "Puzzle Corner: Color Maze, Block Stack, Word Garden, Star Quiz",
                "Watch Now: Cooking Show, Nature Clips"), rows);
    }

    /**
     * Empties the app's cache, which lies where the device has it (a copy or .old backup from an
     * earlier run would hide a failed fetch), and counts the background work on pool in pending,
     * so the test knows when the fetches are over.
     */
    static void freshStart(AtomicInteger pending, ExecutorService pool) {
        File[] cached = Utils.getCacheFolder(RuntimeEnvironment.getApplication()).listFiles();
        for (File f : cached == null ? new File[0] : cached) {
            f.delete();
        }
        BackgroundExecutor.setExecutor(r -> {
            pending.incrementAndGet();
            pool.execute(() -> {
                try {
                    r.run();
                } finally {
                    pending.decrementAndGet();
                }
            });
        });
    }

    /** Each row of the home screen as "title: tile labels". */
    static List<String> rows(TeldeLioMain main) {
        List<String> rows = new ArrayList<>();
        ViewGroup container = main.channelsContainer;
        for (int i = 0; i < container.getChildCount(); i++) {
            View row = container.getChildAt(i);
            ViewGroup tiles = row.findViewById(i == 0 ? R.id.installedAppRowLayout : R.id.channelRowLayout);
            List<String> labels = new ArrayList<>();
            for (int t = 0; t < tiles.getChildCount(); t++) {
                labels.add(((TextView) tiles.getChildAt(t).findViewById(R.id.appTitle)).getText().toString());
            }
            rows.add(((TextView) row.findViewById(R.id.channelLabel)).getText() + ": " + String.join(", ", labels));
        }
        return rows;
    }

    /** True once no background task runs and the main looper has nothing left to do. */
    private boolean settled() {
        if (pending.get() != 0) {
            return false;
        }
        shadowOf(Looper.getMainLooper()).idle();
        return pending.get() == 0;
    }
}
