/*
 * Resolves the screen class, builds and sets up that activity, gives the host time to settle, then
 * reads the decor view twice: once to print its visible texts and once to draw it into an ARGB
 * bitmap. A launcher lookup is made only when no screen property is given.
 */
package com.lorlavio.tflow;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * Starts the app under Robolectric, its host here: the launcher activity from the manifest, or the
 * screen named by -Dscreen=<class>. It prints the texts on the screen and writes it to a PNG
 * (-Dpng=<file>, default target/screen.png). Run: mvn -q test -Dtest=Start [-Dscreen=...]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Start
{
    @Test
    public void start() throws Exception
    {
        AppHost host = new AppHost();

        String screen = System.getProperty("screen", "");
        // Restricting the query to the app's own package keeps other apps' launchers out of the
        // result.
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        if (screen.isEmpty())
        {
            // Takes the first match; get(0) throws if the manifest declares no launcher activity.
            ResolveInfo launcher = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(launch, 0).get(0);
            screen = launcher.activityInfo.name;
        }
        // The property must be a fully qualified class name; asSubclass throws if that class is
        // not an Activity.
        Activity activity = Robolectric.buildActivity(Class.forName(screen).asSubclass(Activity.class),
                new Intent().setClassName(RuntimeEnvironment.getApplication(), screen)).setup().get();
        host.settle(4000);

        View root = activity.getWindow().getDecorView();
        System.out.println("== " + activity.getTitle() + " (" + screen + ")");
        print(root);
        // createBitmap throws for a zero width or height, so the decor view must already be laid
        // out by setup.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        String png = System.getProperty("png", "target/screen.png");
        try (FileOutputStream out = new FileOutputStream(png))
        {
            // PNG is lossless, so the quality argument is ignored.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== screen written to " + png);
    }

    /**
     * Walks depth first in child order, printing non-empty TextView texts (buttons included); an
     * invisible or gone view hides its whole subtree.
     */
    private static void print(View view)
    {
        if (view.getVisibility() != View.VISIBLE)
            return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            System.out.println(((TextView) view).getText());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                print(((ViewGroup) view).getChildAt(i));
    }
}
