/*
 * One run that plays a cold start. The splash activity is built, the intent it started is used to
 * build MainMaterialActivity, and settle then waits for the grid to fill and for 2 more seconds.
 * After that it walks the visible views printing their text, and draws the decor view into a
 * bitmap that is saved as a PNG. Native graphics mode and the fixed qualifiers give a real render
 * at 360x640 dp, xhdpi.
 */
package com.drasario;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import com.drasario.server.WapoServer;
import com.drasario.views.MainMaterialActivity;
import com.drasario.views.SplashRealLoadingActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The start: Robolectric plays the phone. It starts the server stand-in, gives the device a location and the
 * seeded account (a phone on which that user is signed in), taps the launcher icon, follows the activity it
 * starts, lets the app settle, prints what the screen shows and writes target/screenshot.png.
 * Not a test: run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {

    @Test
    public void start() throws Exception {
        // This class does not extend AppTestBase, so that class's setup does not run: the server
        // is started here, and the static flags keep the values the JVM loaded them with.
        WapoServer.start();
        AppTestBase.giveLocation(RuntimeEnvironment.getApplication());
        AppTestBase.signIn(RuntimeEnvironment.getApplication());

        AppCompatActivity launcher = Robolectric.buildActivity(SplashRealLoadingActivity.class).setup().get();
        // Whatever intent the splash started is handed on, so its extras reach the main screen.
        Intent next = shadowOf(launcher).getNextStartedActivity();
        MainMaterialActivity main = Robolectric.buildActivity(MainMaterialActivity.class, next).setup().get();
        // Waits until the grid exists and has at least one item, or the 15 second cap passes.
        // There is no assertion, so an empty grid still gets printed and saved.
        AppTestBase.settle(() -> {
            GridView grid = (GridView) main.findViewById(R.id.gridview);
            return grid != null && grid.getCount() > 0;
        });
        // Two more seconds for images and late answers to arrive before the capture.
        AppTestBase.settle(2000);

        View root = main.getWindow().getDecorView();
        System.out.println("Screen: " + main.getClass().getSimpleName() + " - " + main.getSupportActionBar().getTitle());
        print(root);
        // The bitmap has the decor view's size. Writing the file needs the target directory to
        // exist already.
        Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(shot));
        try (FileOutputStream out = new FileOutputStream("target/screenshot.png")) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: target/screenshot.png");
    }

    private static void print(View view) {
        // A view that is not VISIBLE is skipped together with all its children.
        if (view.getVisibility() != View.VISIBLE) return;
        // Views with empty text are left out. The output follows the tree depth-first.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
        }
    }
}
