/*
 * Shows one echo value of EchoSettings in a text field, chosen by the integer extra "pp", and
 * writes the edited text back when OK is pressed. currentValue and store use the same switch, so
 * the field starts with the value that a confirmed edit replaces; cancel closes without writing.
 */
package com.oblalix.djnamemixer.acitivity;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.oblalix.djnamemixer.R;

/**
 * Edits one echo value of EchoSettings, named by the "pp" extra: 1 in-gain, 2 out-gain, 3 delay,
 * 4 decay. The screen that opened it shows the new value when it resumes.
 */
public class EchoParamActivity extends AppCompatActivity {
    private static final int[] TITLES = {R.string.ingain, R.string.outgain, R.string.delay, R.string.decay};
    private int param;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.rename_d);
        // Without the extra, param is 1, the in-gain; because TITLES is indexed by param - 1,
        // param has to lie in 1 to 4, e.g. 3 gives R.string.delay.
        param = getIntent().getIntExtra("pp", 1);
        TextView heading = findViewById(R.id.heading);
        final EditText valueText = findViewById(R.id.editText);
        heading.setText(TITLES[param - 1]);
        valueText.setText(currentValue());
        findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        findViewById(R.id.okay).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The text is trimmed before the check, so blank input such as " " counts as empty
                // and keeps the screen open with an error, and a stored value never has
                // surrounding spaces.
                String value = valueText.getText().toString().trim();
                if (value.isEmpty()) {
                    valueText.setError(getString(R.string.error_value));
                    return;
                }
                store(value);
                finish();
            }
        });
    }

    /**
     * Any param other than 2, 3 or 4 falls through to the in-gain, the same as in store below.
     */
    private String currentValue() {
        switch (param) {
            case 2:
                return EchoSettings.outgain;
            case 3:
                return EchoSettings.delay;
            case 4:
                return EchoSettings.decay;
            default:
                return EchoSettings.ingain;
        }
    }

    private void store(String value) {
        switch (param) {
            case 2:
                EchoSettings.outgain = value;
                break;
            case 3:
                EchoSettings.delay = value;
                break;
            case 4:
                EchoSettings.decay = value;
                break;
            default:
                EchoSettings.ingain = value;
        }
    }
}
