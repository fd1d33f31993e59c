/*
 * Lists the files in the app's "Merged" folder on external storage, newest first, and lets the
 * user play, share, rename or delete each one. loadRingtones fills the static ringtoneNames list
 * with the file names, passed through EchoSettings.stripExtension, and RingtoneAdapter draws its
 * rows straight from that list. Each row action changes the file on disk, then edits the list in
 * place and calls notifyDataSetChanged and updateEmptyView. onCreate and onResume both reload from
 * disk, so files made in MainActivity, which the floating button opens, show up on return. Every
 * action rebuilds a path from the list entry plus ".mp3", so the folder's files are expected to
 * carry that extension.
 */
package com.oblalix.djnamemixer.acitivity;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.oblalix.djnamemixer.R;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Objects;

public class FirstActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Static, so it is shared by every instance of the activity and outlives it; loadRingtones
     * clears it first, and the adapter indexes into it by position, so every edit must be followed
     * by a notify call.
     */
    public static ArrayList<String> ringtoneNames=new ArrayList<>();
    TextView emptyView;
    /**
     * Set only in loadRingtones; the play and share actions read it, so they depend on
     * loadRingtones having run, which onCreate does before any row exists.
     */
    String mergedPath;
    RelativeLayout backLayout;
    FloatingActionButton newFab;
    TextView headingView;
    RecyclerView ringtoneList;
    RingtoneAdapter adapter;
    /**
     * Result of the duplicate-name scan in the rename dialog, rewritten on every pass of that loop
     * before it is read.
     */
    boolean fileExists= false;

    /**
     * Must run after setContentView, because findViewById searches the layout that call inflated.
     */
    private void initViews(){
        backLayout= (RelativeLayout) findViewById(R.id.back);
        newFab= (FloatingActionButton) findViewById(R.id.fabNew);
        headingView= (TextView) findViewById(R.id.headingMain);
        ringtoneList= (RecyclerView) findViewById(R.id.recyleToneList);
        emptyView= (TextView) findViewById(R.id.emptyView);

        backLayout.setOnClickListener(this);
        newFab.setOnClickListener(this);

    }

    /**
     * Clearing first means a failed listing leaves an empty list rather than stale names.
     */
    private void loadRingtones(){
        try {
            ringtoneNames.clear();
            mergedPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + this.getResources().getString(R.string.app_name) + "/Merged";
            File merged = new File(mergedPath);
            // listFiles returns null when the folder is missing or is not a directory; Arrays.sort
            // then throws the NullPointerException caught below.
            final File[] mergedPatharray = merged.listFiles();

            // newest files first
            Arrays.sort(mergedPatharray, new Comparator<File>() {
                // A larger lastModified sorts first: o1 at 2000 and o2 at 1000 gives -1, so o1
                // comes before o2; equal times give 0 and keep their listing order, since the
                // object sort is stable.
                @Override
                public int compare(File o1, File o2) {
                    if (o1.lastModified()>o2.lastModified()){
                        return -1;
                    }else if (o1.lastModified()<o2.lastModified()){
                        return 1;
                    }else {
                        return 0;
                    }

                }
            });
            // Every entry of the folder becomes a row, whatever its type.
            for (File file : mergedPatharray) {
                ringtoneNames.add(EchoSettings.stripExtension(file.getName()));

            }
        }catch (NullPointerException ee){
            // folder missing or unreadable: leave the list empty
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // The heading is reset after super has handled the back press.
        headingView.setText(R.string.app_name);
    }

    @Override
    public void onClick(View v) {
        // The back layout takes the same path as the hardware back key.
        switch (v.getId()){
            case R.id.back:
                onBackPressed();
                break;
            case R.id.fabNew:
                Intent intent= new Intent(getApplicationContext(),MainActivity.class);
                // No result handling is needed for the list, because onResume reloads it when this
                // activity returns to the front.
                startActivityForResult(intent,12);
                break;
        }

    }

    @Override
    public void onCreate( Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.act_first);

        // Runtime permissions exist only from API 23, so the check is skipped on API 22 and below.
        if (Build.VERSION.SDK_INT>Build.VERSION_CODES.LOLLIPOP_MR1){

            RequestPermissionsActivity.startIfMissingPermissions(this);

        }

        initViews();
        // Loaded before the adapter is attached so the first layout already has rows.
        loadRingtones();

        adapter = new RingtoneAdapter();
        ringtoneList.setHasFixedSize(true);
        ringtoneList.setLayoutManager(new LinearLayoutManager(getApplicationContext(),LinearLayoutManager.VERTICAL,false));
        ringtoneList.setAdapter(adapter);

        updateEmptyView();
    }

    /**
     * Runs after onCreate as well, so on first start the folder is read twice; later it picks up
     * files added or changed elsewhere.
     */
    @Override
    public void onResume(){
        super.onResume();
        loadRingtones();
        adapter.notifyDataSetChanged();
        updateEmptyView();
    }

    /**
     * The empty-state text shows only when the list has no entries and is hidden otherwise.
     */
    public void updateEmptyView(){
        int viewNo;
        if (ringtoneNames.size()==0){
            viewNo=View.VISIBLE;
        }else {
            viewNo=View.GONE;
        }
        emptyView.setVisibility(viewNo);
    }

    /**
     * Holds no data of its own; the row count and every name come from ringtoneNames.
     */
    private class RingtoneAdapter extends RecyclerView.Adapter<RingtoneAdapter.RingtoneViewHolder> {


        @Override
        public int getItemCount() {
            return ringtoneNames.size();
        }

        @SuppressLint("WrongConstant")
        @Override
        public void onBindViewHolder(RingtoneViewHolder holder, @SuppressLint("RecyclerView") final int position) {
            // Visibility is set on every bind because holders are recycled and may carry another
            // row's state.
            holder.nameText.setText(ringtoneNames.get(position));
            holder.playPauseLayout.setVisibility(View.VISIBLE);
            holder.tickedIcon.setVisibility(View.GONE);
            holder.moreLayout.setVisibility(View.VISIBLE);

            // Odd positions are tinted: the second row, position 1, gets the translucent green,
            // the first and third stay white.
            if (position%2==1){
                holder.rootLayout.setBackgroundColor(getResources().getColor(R.color.AquaGreenTrans));
            }else {
                holder.rootLayout.setBackgroundColor(getResources().getColor(R.color.white));
            }
            // The listeners capture the position bound here; since every list change calls
            // notifyDataSetChanged, rows are rebound and take fresh positions.
            holder.rootLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.d("iiiiiiiiiiiiiiiiii",""+Uri.parse("file://"+mergedPath+"/"+ringtoneNames.get(position)+".mp3"));

                    // The played file is always the list name plus ".mp3" inside mergedPath.
                    final File myfile= new File(mergedPath+"/"+ringtoneNames.get(position)+".mp3");
                    Intent intent = new Intent();
                    intent.setAction(Intent.ACTION_VIEW);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    // From API 22 up the file goes out as a FileProvider content URI whose
                    // authority is the package name plus ".provider"; older versions pass a plain
                    // file URI.
                    intent.setDataAndType((Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) ? FileProvider.getUriForFile(getApplicationContext(), getPackageName() + ".provider", myfile) : Uri.fromFile(myfile), "audio/mp3");
                    // The read grant lets the receiving player open the content URI.
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    startActivity(intent);
                }
            });
            // Opens a menu dialog with share, delete and rename for this row.
            holder.moreLayout.setOnClickListener(new View.OnClickListener() {
                @SuppressLint("SetTextI18n")
                @Override
                public void onClick(View v) {

                    final Dialog dialog= new Dialog(FirstActivity.this);
                    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    dialog.setContentView(R.layout.custom);
                    TextView ringtoneName= (TextView) dialog.findViewById(R.id.ringtoneName);
                    RelativeLayout shareTone= (RelativeLayout) dialog.findViewById(R.id.shareRingtone);
                    RelativeLayout deleteTone= (RelativeLayout) dialog.findViewById(R.id.deleteRingtone);
                    RelativeLayout renameTone= (RelativeLayout) dialog.findViewById(R.id.renameRingtone);

                    ringtoneName.setText(ringtoneNames.get(position)+".mp3");

                    shareTone.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Uri.parse keeps the plain path string unchanged, so
                            // String.valueOf(share) gives back the same path when the File is
                            // built.
                            Uri share= Uri.parse(mergedPath + "/" + ringtoneNames.get(position) + ".mp3");
                            Intent shareIntent= new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("audio/*");
                            // The same version switch as for playing picks a content URI or a file
                            // URI for the stream.
                            shareIntent.putExtra(Intent.EXTRA_STREAM, (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) ? FileProvider.getUriForFile(getApplicationContext(), getPackageName() + ".provider", new File(String.valueOf(share))) : Uri.fromFile(new File(share.toString())));
                            shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            startActivity(Intent.createChooser(shareIntent, "Share audio File"));
                            dialog.dismiss();
                        }
                    });

                    // Deletion goes through a confirmation alert; the menu dialog is closed as
                    // soon as the alert is shown.
                    deleteTone.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            AlertDialog.Builder alertDialog= new AlertDialog.Builder(FirstActivity.this);
                            alertDialog.setTitle(getResources().getString(R.string.dlg_confm_title));
                            alertDialog.setMessage(getResources().getString(R.string.dlg_delete_msg));
                            alertDialog.setPositiveButton(getResources().getString(R.string.okay), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // The path is rebuilt from external storage and the app name,
                                    // the same way loadRingtones builds mergedPath.
                                    String path=Environment.getExternalStorageDirectory().getAbsolutePath();
                                    String appName=getResources().getString(R.string.app_name);
                                    String ringtonePath=ringtoneNames.get(position);
                                    File file=new File(path+"/"+appName+"/Merged/"+ringtonePath+".mp3");
                                    // A file that could not be removed keeps its row.
                                    if (!file.delete()) return;
                                    EchoSettings.scanFile(FirstActivity.this,file,"audio/*");

                                    // The row is removed only after the file delete succeeded, so
                                    // the list and the folder stay in step.
                                    ringtoneNames.remove(position);
                                    Toast.makeText(FirstActivity.this, getResources().getString(R.string.success_file_delete), Toast.LENGTH_SHORT).show();
                                    adapter.notifyDataSetChanged();
                                    updateEmptyView();
                                }
                            });
                            alertDialog.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                }
                            });
                            alertDialog.show();
                            dialog.dismiss();
                            adapter.notifyDataSetChanged();
                        }
                    });

                    // Renaming opens a second dialog seeded with the current name and closes the
                    // menu dialog.
                    renameTone.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            final Dialog renameDialog= new Dialog(FirstActivity.this);
                            renameDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                            renameDialog.setContentView(R.layout.rename_d);
                            final EditText ringtoneName= (EditText) renameDialog.findViewById(R.id.editText);
                            Button okay= (Button) renameDialog.findViewById(R.id.okay);
                            Button cancel= (Button) renameDialog.findViewById(R.id.cancel);

                            ringtoneName.setText(ringtoneNames.get(position));

                            okay.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    final String filename=ringtoneName.getText().toString();

                                    // Only an empty name or a single space is rejected here; two
                                    // spaces or a name with surrounding blanks pass on to the
                                    // duplicate check.
                                    if (filename.equals("")||filename.equals(" ")){
                                        ringtoneName.setError(getResources().getString(R.string.error_filename));
                                        return;
                                    }

                                    // An exact, case-sensitive match against every listed name;
                                    // the row's own name counts too, so pressing OK on "beat"
                                    // unchanged shows the file-exists error.
                                    for (int i=0;i<=ringtoneNames.size()-1;i++){
                                        if (Objects.equals(filename, ringtoneNames.get(i))){
                                            ringtoneName.setError(getResources().getString(R.string.error_file_exist));
                                            fileExists=true;
                                            break;
                                        }else {
                                            fileExists=false;
                                        }
                                    }
                                    if (!fileExists){

                                        String path=Environment.getExternalStorageDirectory().getAbsolutePath();
                                        String appName=getResources().getString(R.string.app_name);
                                        String ringtonePath=ringtoneNames.get(position);

                                        // The old file path is rebuilt from the name currently at
                                        // this position.
                                        File file=new File(path+"/"+appName+"/Merged/"+ringtonePath+".mp3");

                                        // A name the file can't take (a path separator, say) is refused.
                                        if (!file.renameTo(new File(path+"/"+appName+"/Merged/"+filename+".mp3"))) {
                                            ringtoneName.setError(getResources().getString(R.string.error_filename));
                                            return;
                                        }

                                        // The entry is replaced in place, so the row keeps its
                                        // slot until the next loadRingtones sorts by modification
                                        // time again.
                                        ringtoneNames.set(position,filename);
                                        updateEmptyView();
                                        adapter.notifyDataSetChanged();
                                        // The rename dialog closes only after a successful rename;
                                        // any error leaves it open for another try.
                                        renameDialog.dismiss();
                                    }
                                }
                            });

                            cancel.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    renameDialog.dismiss();
                                }
                            });

                            renameDialog.show();
                            dialog.dismiss();
                        }
                    });

                    dialog.show();
                }
            });
        }

        @Override
        public RingtoneViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Inflating with a null parent means the row root's layout_ attributes are not
            // applied.
            return new RingtoneViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.ring_item, null));
        }

        /**
         * Caches the row's child views so binding does not search the layout each time.
         */
        class RingtoneViewHolder extends RecyclerView.ViewHolder{

            RelativeLayout rootLayout;
            RelativeLayout playPauseLayout;
            TextView nameText;
            ImageView tickedIcon;
            RelativeLayout moreLayout;
            RingtoneViewHolder(View itemView) {
                super(itemView);
                rootLayout= (RelativeLayout) itemView.findViewById(R.id.rel);
                playPauseLayout= (RelativeLayout) itemView.findViewById(R.id.playPause);
                nameText=(TextView)itemView.findViewById(R.id.pretv);
                tickedIcon=(ImageView)itemView.findViewById(R.id.ticked);
                moreLayout=(RelativeLayout)itemView.findViewById(R.id.more);
            }
        }

    }
}
