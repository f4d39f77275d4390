/*
 * The action and extras are the protocol with the caller. The action picks folder mode, one extra
 * gives the start folder, and the result goes back under a file key or a folder key. show rebuilds
 * the shown names and the entries field together, so a row's position picks the same File in both.
 */
package tmn.videotomp3;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A plain folder list. It starts in the folder given by the caller, or at the storage root when
 * that folder doesn't exist. A tap on a folder goes into it and the up button goes to the parent.
 * In file mode a tap on a file returns its path; in folder mode the select button returns the
 * folder shown. The back key cancels.
 */
public class FileBrowserActivity extends Activity implements OnClickListener, OnItemClickListener {

    private boolean select_dir;
    private File current;
    /**
     * Files behind the rows, in row order; refilled by each show.
     */
    private final List<File> entries = new ArrayList<File>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.file_browser);

        Intent intent = getIntent();
        // Any action other than SELECT_DIRECTORY, or none, means file mode.
        select_dir = "ua.com.vassiliev.androidfilebrowser.SELECT_DIRECTORY_ACTION".equals(intent.getAction());
        String start = intent.getStringExtra("ua.com.vassiliev.androidfilebrowser.directoryPath");
        File dir = (start == null) ? null : new File(start);
        // A missing extra, a missing folder or a plain file all start at the storage root.
        if (dir == null || !dir.isDirectory()) {
            dir = Environment.getExternalStorageDirectory();
        }

        findViewById(R.id.upbtn).setOnClickListener(this);
        findViewById(R.id.selectdirbtn).setOnClickListener(this);
        findViewById(R.id.selectdirbtn).setVisibility(select_dir ? View.VISIBLE : View.GONE);
        ((ListView) findViewById(R.id.list)).setOnItemClickListener(this);
        show(dir);
    }

    private void show(File dir) {
        current = dir;
        ((TextView) findViewById(R.id.path)).setText(dir.getPath());
        entries.clear();
        List<String> names = new ArrayList<String>();
        // listFiles gives null for a folder that can't be read, and then the list stays empty.
        File[] files = dir.listFiles();
        if (files != null) {
            // Files sort by their path names, and the comparison is case-sensitive on Unix-like
            // systems.
            Arrays.sort(files);
            for (File f : files) {
                // Folder mode leaves files out; folders get a trailing slash, so the two kinds
                // look different in the list.
                if (f.isDirectory() || !select_dir) {
                    entries.add(f);
                    names.add(f.isDirectory() ? f.getName() + "/" : f.getName());
                }
            }
        }
        ((ListView) findViewById(R.id.list)).setAdapter(
                new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, names));
    }

    private void finishWith(String extra, File file) {
        setResult(RESULT_OK, new Intent().putExtra(extra, file.getPath()));
        finish();
    }

    public void onClick(View v) {
        if (v.getId() == R.id.selectdirbtn) {
            finishWith("ua.com.vassiliev.androidfilebrowser.directoryPathRet", current);
        } else if (current.getParentFile() != null) {
            show(current.getParentFile());
        }
    }

    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        File f = entries.get(position);
        if (f.isDirectory()) {
            show(f);
        } else {
            finishWith("ua.com.vassiliev.androidfilebrowser.filePathRet", f);
        }
    }
}
