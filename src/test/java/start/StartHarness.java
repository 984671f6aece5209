package start;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.melrador.downloader.activity.MainActivity;
import org.melrador.downloader.activity.yowin.bean.YWDataMng;
import org.melrador.yowin.R;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import stubserver.StubServer;
import testsupport.Host;

/**
 * The start command (see README), not part of the test run: starts the stub server and runs the
 * app under Robolectric as its host, with the host's Play Store package and advertising-id
 * service. It saves the screen at the splash and at the ready Earn page under target/screens/
 * and prints the events that the log receiver got.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartHarness {

    @Test
    public void start() throws Exception {
        StubServer server = StubServer.start();
        MainActivity activity = Host.launch("gaid-" + System.currentTimeMillis()).get();
        save(activity, "splash");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(800));
        Host.await("the newcomer popup shows", () -> activity.getSupportFragmentManager().findFragmentByTag("NewerFrag") != null);
        for (View view : activity.getSupportFragmentManager().findFragmentByTag("NewerFrag").getView().getTouchables()) {
            view.performClick();
        }
        Host.await("the Earn page is ready", () -> activity.findViewById(R.id.load_container).getVisibility() == View.GONE
                && YWDataMng.INSTANCE().balanceInfo != null);
        save(activity, "earn");
        for (StubServer.Record record : server.records) {
            System.out.println("log receiver: " + record.event + " " + record.body.get("data"));
        }
    }

    private static void save(MainActivity activity, String name) throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        View root = activity.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
        Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File dir = new File("target/screens");
        dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(dir, name + ".png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("saved target/screens/" + name + ".png");
    }
}
