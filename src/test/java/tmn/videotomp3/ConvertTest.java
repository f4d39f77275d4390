/*
 * Drives MainActivity from start to end under Robolectric, with real FFmpeg conversions of clips
 * copied from the test resources. Each test saves into a new temporary music folder, set through
 * the savedirectory preference. Conversions run on another thread, so the tests poll: await sleeps
 * and idles the main looper until a condition holds, and awaitDialog reads the result dialog's
 * message. The abort and back-key tests feed the clip through a named pipe that holds back its
 * last bytes, which keeps the conversion waiting in a read until release lets them through.
 */
package tmn.videotomp3;

import static org.bytedeco.ffmpeg.global.avcodec.AV_CODEC_ID_MP3;
import static org.bytedeco.ffmpeg.global.avformat.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.WindowManager;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

import org.bytedeco.ffmpeg.avformat.AVFormatContext;
import org.bytedeco.javacpp.PointerPointer;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Jobs 6 to 10: converting, aborting, the back key, opening with the app, and errors. */
@RunWith(RobolectricTestRunner.class)
public class ConvertTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private File out;

    @Before
    public void setUp() throws Exception {
        out = tmp.newFolder("music");
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .edit().putString("savedirectory", out.getPath()).commit();
    }

    private File resource(String name) throws Exception {
        File f = new File(tmp.getRoot(), name);
        // A missing resource gives a null stream, and Files.copy then throws.
        try (InputStream in = getClass().getResourceAsStream("/" + name)) {
            Files.copy(in, f.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        return f;
    }

    private Activity open(File video) {
        // The type is always video/mp4 whatever the file holds, so the text file below also
        // reaches the converter.
        Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(video), "video/mp4");
        return Robolectric.buildActivity(MainActivity.class, view).setup().get();
    }

    /** Idles the main looper until done holds, for the given seconds at most. */
    static void await(int seconds, BooleanSupplier done) throws InterruptedException {
        // 20 rounds of 50 ms per second. It returns without failing when time runs out, so callers
        // check the result themselves.
        for (int i = 0; i < seconds * 20 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(android.os.Looper.getMainLooper()).idle();
        }
    }

    /** Waits until the result dialog shows, and gives its message. */
    static String awaitDialog(int seconds) throws InterruptedException {
        await(seconds, () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        // If no dialog appeared in time, the latest dialog is still null and this throws.
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    /** Opens the MP3 with FFmpeg: one MP3 stream as long as the clip, at the given bitrate. */
    private static void assertMp3(File mp3, long bitrate) {
        AVFormatContext ic = new AVFormatContext(null);
        assertEquals(0, avformat_open_input(ic, mp3.getPath(), null, null));
        avformat_find_stream_info(ic, (PointerPointer) null);
        assertEquals(AV_CODEC_ID_MP3, ic.streams(0).codecpar().codec_id());
        assertEquals(bitrate, ic.streams(0).codecpar().bit_rate());
        // FFmpeg gives the duration in microseconds; the clip is expected to last 2 seconds, give
        // or take 0.2.
        assertEquals(2.0, ic.duration() / 1e6, 0.2);
        avformat_close_input(ic);
    }

    @Test
    public void convertsPickedVideoToMp3() throws Exception {
        File clip = resource("clip.mp4");
        Activity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        a.findViewById(R.id.convbtn).performClick();
        assertEquals("No file selected", ShadowToast.getTextOfLatestToast());

        a.findViewById(R.id.selectbtn).performClick();
        Intent asked = shadowOf(a).getNextStartedActivityForResult().intent;
        shadowOf(a).receiveResult(asked, Activity.RESULT_OK,
                new Intent().putExtra("ua.com.vassiliev.androidfilebrowser.filePathRet", clip.getPath()));
        // A clip.mp3 already in the folder makes the app name its output clip1.mp3, which is
        // checked below.
        Files.write(new File(out, "clip.mp3").toPath(), new byte[1]);
        a.findViewById(R.id.convbtn).performClick();
        TextView perc = a.findViewById(R.id.percview);

        File mp3 = new File(out, "clip1.mp3");
        assertEquals(a.getString(R.string.convsuccess, mp3.getPath()), awaitDialog(30));
        assertEquals("100%", perc.getText().toString());
        assertMp3(mp3, 32000);
        assertNotNull(a.findViewById(R.id.convbtn));
    }

    @Test
    public void viewIntentConvertsAtOnce() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .edit().putString("kbits", "64").commit();
        Activity a = open(resource("clip.mp4"));
        File mp3 = new File(out, "clip.mp3");
        assertEquals(a.getString(R.string.convsuccess, mp3.getPath()), awaitDialog(30));
        assertMp3(mp3, 64000);
    }

    @Test
    public void inputErrorsEndInTheirMessage() throws Exception {
        File text = new File(tmp.getRoot(), "notes.mp4");
        Files.write(text.toPath(), "not a video at all".getBytes());
        Activity a = open(text);
        assertEquals(a.getString(R.string.cantopenfile, text.getPath()), awaitDialog(30));

        // Without this reset, awaitDialog would return at once with the first dialog.
        ShadowAlertDialog.reset();
        a = open(resource("noaudio.mp4"));
        assertEquals(a.getString(R.string.cantfindaudiostream), awaitDialog(30));
    }

    /**
     * Counted down by release; until then the feeder waits before writing the last 2000 bytes.
     */
    private final CountDownLatch rest = new CountDownLatch(1);
    private Thread feeder;

    /**
     * Starts a conversion of the clip fed through a pipe that holds back its last bytes, so the
     * conversion stays running until release is called.
     */
    private Activity blockedConversion() throws Exception {
        File pipe = new File(tmp.getRoot(), "pipe.mp4");
        // Needs the mkfifo command, so these tests only run on a Unix-like host.
        assertEquals(0, new ProcessBuilder("mkfifo", pipe.getPath()).start().waitFor());
        byte[] clip = Files.readAllBytes(resource("clip.mp4").toPath());
        feeder = new Thread(() -> {
            // Opening a FIFO for writing blocks until a reader opens it, so the feeder waits for
            // the conversion to start.
            try (FileOutputStream os = new FileOutputStream(pipe)) {
                os.write(clip, 0, clip.length - 2000);
                os.flush();
                rest.await();
                os.write(clip, clip.length - 2000, 2000);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        feeder.start();
        Activity a = open(pipe);
        File mp3 = new File(out, "pipe.mp3");
        // The output file appears once the conversion has opened it, which shows the conversion is
        // under way.
        await(30, mp3::exists);
        assertTrue(mp3.exists());
        return a;
    }

    /** Lets the pipe give its last bytes, and waits until the aborted conversion removed its file. */
    private void release() throws InterruptedException {
        // The conversion only checks abort after its blocked read returns, so the bytes must flow
        // before the partial file can go.
        rest.countDown();
        feeder.join();
        File mp3 = new File(out, "pipe.mp3");
        await(30, () -> !mp3.exists());
        assertFalse(mp3.exists());
    }

    @Test
    public void abortRemovesPartialFileWithoutDialogAndLetsScreenDim() throws Exception {
        Activity a = blockedConversion();
        int keepOn = WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
        // The window keeps the screen on while the conversion runs.
        assertEquals(keepOn, a.getWindow().getAttributes().flags & keepOn);
        a.findViewById(R.id.abortbtn).performClick();
        release();
        // Gives the worker time to finish, then runs the work it posted to the main thread.
        Thread.sleep(200);
        shadowOf(a.getMainLooper()).idle();
        // An aborted run shows no result dialog at all.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertNotNull(a.findViewById(R.id.convbtn));
        assertEquals(0, a.getWindow().getAttributes().flags & keepOn);
    }

    @Test
    public void backKeyWhileConvertingAsksThenQuits() throws Exception {
        Activity a = blockedConversion();
        // While converting, back asks first instead of leaving.
        a.onBackPressed();
        AlertDialog ask = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(a.getString(R.string.doyouwantquit), shadowOf(ask).getMessage().toString());
        assertFalse(a.isFinishing());
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(a.getMainLooper()).idle();
        assertTrue(a.isFinishing());
        // Lets the blocked read end, so the feeder thread and the conversion both finish.
        release();
    }
}
