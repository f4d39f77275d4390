/*
 * Checks MainActivity's screens under Robolectric: which view fills the frame, the state of the
 * home and settings buttons, the browser round trips and the bitrate spinner's stored choice. To
 * pick files it runs the real FileBrowserActivity with the intent MainActivity asked for. It taps
 * rows by their shown text and passes the result code and intent back, so both ends of the intent
 * protocol are tested together. Preferences last across activities within a test, and the spinner
 * test uses that to show a choice surviving a fresh start.
 */
package tmn.videotomp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

/** Jobs 1 to 5: the home screen, settings, picking a video and a folder, and the bitrate. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private Activity start() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private View shown(Activity a) {
        // The frame holds a single child, the screen now shown.
        return ((FrameLayout) a.findViewById(R.id.frame)).getChildAt(0);
    }

    @Test
    public void startsOnHomeAndSwitchesToSettingsAndBack() {
        Activity a = start();
        assertTrue(shown(a).findViewById(R.id.convbtn) != null);
        assertEquals(View.GONE, a.findViewById(R.id.homebtn).getVisibility());
        assertTrue(a.findViewById(R.id.adView) != null);

        a.findViewById(R.id.settingsbtn).performClick();
        assertTrue(shown(a).findViewById(R.id.spinner1) != null);
        assertEquals(View.VISIBLE, a.findViewById(R.id.homebtn).getVisibility());
        assertFalse(a.findViewById(R.id.settingsbtn).isEnabled());

        a.findViewById(R.id.homebtn).performClick();
        assertTrue(shown(a).findViewById(R.id.convbtn) != null);
        assertEquals(View.GONE, a.findViewById(R.id.homebtn).getVisibility());
        assertTrue(a.findViewById(R.id.settingsbtn).isEnabled());
    }

    /** Runs the browser that the activity asked for, taps the named rows and hands its result back. */
    private void browse(Activity a, String... tap) {
        // Takes the request off the queue, unlike the peek in picksVideoInBrowser.
        IntentForResult asked = shadowOf(a).getNextStartedActivityForResult();
        Activity browser = Robolectric.buildActivity(FileBrowserActivity.class, asked.intent).setup().get();
        ListView list = browser.findViewById(R.id.list);
        for (String name : tap) {
            // This name presses the select button and ends the taps. Other names are matched
            // against row text, where folders carry a trailing slash.
            if (name.equals("use this folder")) {
                browser.findViewById(R.id.selectdirbtn).performClick();
                break;
            }
            for (int i = 0; i < list.getCount(); i++) {
                // A name that matches no row taps nothing.
                if (list.getItemAtPosition(i).equals(name)) {
                    shadowOf(list).performItemClick(i);
                }
            }
        }
        assertTrue(browser.isFinishing());
        // Hands the browser's own result code and intent to the activity, as the platform would.
        shadowOf(a).receiveResult(asked.intent, shadowOf(browser).getResultCode(), shadowOf(browser).getResultIntent());
    }

    @Test
    public void picksVideoInBrowser() throws Exception {
        File dir = tmp.newFolder("videos");
        new File(dir, "sub").mkdir();
        // One byte is enough, since the files are only listed.
        Files.write(new File(dir, "sub/clip.mp4").toPath(), new byte[1]);
        Files.write(new File(dir, "other.mp4").toPath(), new byte[1]);
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("savedirectory", dir.getPath()).commit();
        Activity a = start();

        a.findViewById(R.id.selectbtn).performClick();
        Intent asked = shadowOf(a).peekNextStartedActivityForResult().intent;
        assertEquals("ua.com.vassiliev.androidfilebrowser.SELECT_FILE_ACTION", asked.getAction());
        // The first browse starts in the save folder stored in the preferences.
        assertEquals(dir.getPath(), asked.getStringExtra("ua.com.vassiliev.androidfilebrowser.directoryPath"));
        browse(a, "sub/", "clip.mp4");
        assertEquals("clip.mp4", ((EditText) a.findViewById(R.id.fileconvfield)).getText().toString());

        // The next browse starts in the picked file's folder.
        a.findViewById(R.id.fileconvfield).performClick();
        assertEquals(new File(dir, "sub").getPath(), shadowOf(a).getNextStartedActivityForResult().intent
                .getStringExtra("ua.com.vassiliev.androidfilebrowser.directoryPath"));
    }

    @Test
    public void picksOutputFolderInBrowser() throws Exception {
        File dir = tmp.newFolder("out");
        new File(dir, "music").mkdir();
        Files.write(new File(dir, "file.txt").toPath(), new byte[1]);
        Activity a = start();
        a.findViewById(R.id.settingsbtn).performClick();
        EditText outdir = shown(a).findViewById(R.id.outdir);
        outdir.setText(dir.getPath());

        shown(a).findViewById(R.id.stnselectbtn).performClick();
        // file.txt isn't listed in folder mode, so that tap does nothing, and the browser still
        // returns the music folder.
        browse(a, "file.txt", "music/", "use this folder");
        String picked = new File(dir, "music").getPath();
        assertEquals(picked, outdir.getText().toString());
        // The picked folder is stored as well as shown.
        assertEquals(picked, PreferenceManager.getDefaultSharedPreferences(a).getString("savedirectory", null));
    }

    @Test
    public void bitrateSpinnerStoresChoiceAndShowsItNextStart() {
        Spinner spin = bitrateSpinner();
        // Copy is shown when no kbits value is stored.
        assertEquals("Copy", ((TextView) spin.getSelectedView()).getText().toString());

        spin.setSelection(3);
        // Idling runs the selection listener, which stores the choice.
        shadowOf(spin.getContext().getMainLooper()).idle();
        assertEquals("128 Kbit/s", ((TextView) spin.getSelectedView()).getText().toString());
        assertEquals("128", PreferenceManager.getDefaultSharedPreferences(spin.getContext()).getString("kbits", null));
        // A new activity reads the stored choice back and selects it.
        assertEquals("128 Kbit/s", ((TextView) bitrateSpinner().getSelectedView()).getText().toString());
    }

    private Spinner bitrateSpinner() {
        Activity a = start();
        a.findViewById(R.id.settingsbtn).performClick();
        // Lets the spinner's first selection go through before the test reads it.
        shadowOf(a.getMainLooper()).idle();
        return shown(a).findViewById(R.id.spinner1);
    }
}
