/*
 * Runs as a plain Java program. main stores the screenshot path in a system property, has JUnit
 * run openLauncher under Robolectric, prints any failure traces and exits with 0 or 1.
 * openLauncher builds MainActivity through setup, idles the main looper, walks the decor view for
 * visible text, lists the toolbar menu titles and draws the whole window into a PNG file.
 */
package com.garvavan.dev.dangdut.koplo.karaoke;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start command (README), not a test: opens the launcher under Robolectric, the host, as a user
 * would, prints the text on the screen and its menu, and saves a screenshot to the path given.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start
{
    public static void main(String[] args)
    {
        // JUnit creates the test instance itself, so the path reaches openLauncher only through
        // this property; with no argument it is launcher.png in the working directory.
        System.setProperty("screenshot", args.length > 0 ? args[0] : "launcher.png");
        final Result result = JUnitCore.runClasses(Start.class);
        result.getFailures().forEach(failure -> System.err.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void openLauncher() throws Exception
    {
        final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Runs tasks posted during setup, so text set after them shows in the printout and the
        // screenshot.
        shadowOf(Looper.getMainLooper()).idle();
        final View root = activity.getWindow().getDecorView();
        printText(root);
        final Menu menu = activity.toolbar.getMenu();
        for (int i = 0; i < menu.size(); i++)
        {
            System.out.println("Menu: " + menu.getItem(i).getTitle());
        }
        // The decor view already has its laid-out size; a zero width or height would make
        // createBitmap throw.
        final Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        final String screenshot = System.getProperty("screenshot");
        try (FileOutputStream out = new FileOutputStream(screenshot))
        {
            // PNG is lossless, so the quality argument of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + screenshot);
    }

    private static void printText(View view)
    {
        // A view that is not visible skips its whole subtree, children included.
        if (view.getVisibility() != View.VISIBLE)
        {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
        {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup)
        {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
            {
                printText(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
