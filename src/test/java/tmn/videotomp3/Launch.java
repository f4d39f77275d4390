/*
 * Sets the save folder preference when -Dsavedir is given, checks that the video exists, and
 * starts MainActivity with a VIEW intent for it. It then waits up to an hour for the result dialog
 * and prints its message.
 */
package tmn.videotomp3;

import android.content.Intent;
import android.net.Uri;
import android.preference.PreferenceManager;

import java.io.File;

import org.junit.Assert;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app under Robolectric as a VIEW intent on the video -Dvideo would, with the save
 * folder -Dsavedir if given, waits for the conversion and prints the result dialog's message.
 * Not a test: the plain test run leaves it out (see README.md).
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {

    @Test
    public void run() throws Exception {
        String savedir = System.getProperty("savedir");
        if (savedir != null) {
            PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                    .putString("savedirectory", new File(savedir).getAbsolutePath()).commit();
        }
        // Without -Dvideo, getProperty gives null and new File throws NullPointerException.
        File video = new File(System.getProperty("video")).getAbsoluteFile();
        // The app itself ignores a missing file without a word, so the launcher says it.
        Assert.assertTrue("no such video: " + video, video.isFile());
        Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(video), "video/*");
        Robolectric.buildActivity(MainActivity.class, view).setup();
        // Waits up to 3600 seconds.
        System.out.println(ConvertTest.awaitDialog(3600));
    }
}
