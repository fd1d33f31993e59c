/*
 * Shows four silence lengths and, when one is tapped, makes its bundled clip the gap that the
 * mixer inserts. The adapter reads delayLabels for the rows and EchoSettings.levelIndex for the
 * tick. choose copies the clip out of the raw resources into a hidden .Silence folder under the
 * app's folder on external storage, puts its path and label in MainActivity's static fields,
 * records the index and closes.
 */
package com.oblalix.djnamemixer.acitivity;

import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.oblalix.djnamemixer.R;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;

/**
 * Lists the silence gaps. A tap makes that clip, copied to .Silence once, the mixer's gap and
 * keeps the row ticked in EchoSettings.levelIndex.
 */
public class DelaytimeActivity extends AppCompatActivity {

    // Index 0 is the mixer's default gap.
    public static int[] silenceResIds = {
            R.raw.silence_1s,
            R.raw.silence_2s,
            R.raw.silence_3s,
            R.raw.silence_5s
    };
    /**
     * Parallel to silenceResIds: the same index gives the label shown in the row and stored as
     * MainActivity.delayValue.
     */
    public static String[] delayLabels = {"1 Second", "2 Seconds", "3 Seconds", "5 Seconds"};

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_delaytime);
        findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        RecyclerView list = findViewById(R.id.delayRV);
        list.setLayoutManager(new LinearLayoutManager(this));
        list.setAdapter(new DelayAdapter());
    }

    private void choose(int position) {
        File folder = new File(Environment.getExternalStorageDirectory(), getString(R.string.app_name) + "/.Silence");
        // The clip is named after its resource id, so each length gets its own file and a later
        // tap on the same row reuses the copy instead of writing it again.
        File clip = new File(folder, silenceResIds[position] + ".mp3");
        if (!clip.exists()) {
            folder.mkdirs();
            try (InputStream in = getResources().openRawResource(silenceResIds[position])) {
                // Files.copy without options fails if the target exists, which the exists check
                // above rules out.
                Files.copy(in, clip.toPath());
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        MainActivity.silencePath = clip.getAbsolutePath();
        MainActivity.delayValue = delayLabels[position];
        // onBindViewHolder compares this index to tick a row, so reopening this screen shows the
        // chosen length ticked.
        EchoSettings.levelIndex = position;
        finish();
    }

    private class DelayAdapter extends RecyclerView.Adapter<DelayAdapter.DelayHolder> {

        @Override
        public DelayHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new DelayHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.recycle_items, null));
        }

        @Override
        public void onBindViewHolder(final DelayHolder holder, int position) {
            holder.label.setText(delayLabels[position]);
            holder.tick.setVisibility(EchoSettings.levelIndex == position ? View.VISIBLE : View.GONE);
            // Rows alternate their background: odd positions, e.g. 1 and 3, get AquaGreenTrans and
            // even ones get white.
            holder.row.setBackgroundColor(getResources().getColor(position % 2 == 1 ? R.color.AquaGreenTrans : R.color.white));
            holder.row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The position is read from the holder at tap time, not captured at bind time,
                    // and it picks the same index in both arrays.
                    choose(holder.getAdapterPosition());
                }
            });
        }

        @Override
        public int getItemCount() {
            return delayLabels.length;
        }

        class DelayHolder extends RecyclerView.ViewHolder {
            RelativeLayout row;
            TextView label;
            ImageView tick;

            DelayHolder(View view) {
                super(view);
                row = view.findViewById(R.id.rel);
                label = view.findViewById(R.id.pretv);
                tick = view.findViewById(R.id.ticked);
            }
        }
    }
}
