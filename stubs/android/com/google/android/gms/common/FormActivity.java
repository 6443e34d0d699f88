// Stand-in for the Google sign-in and place-picker screens: one field per requested key, then OK.
package com.google.android.gms.common;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import java.util.ArrayList;

public class FormActivity extends Activity implements View.OnClickListener {
    private final ArrayList<EditText> fields = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout form = new LinearLayout(this);
        form.setOrientation(LinearLayout.VERTICAL);
        for (String key : getIntent().getStringArrayExtra("fields")) {
            EditText field = new EditText(this);
            field.setHint(key);
            field.setTag(key);
            form.addView(field);
            fields.add(field);
        }
        Button ok = new Button(this);
        ok.setText("OK");
        ok.setTag("ok");
        ok.setOnClickListener(this);
        form.addView(ok);
        setContentView(form);
    }

    @Override
    public void onClick(View v) {
        Intent data = new Intent();
        for (EditText field : fields) {
            String value = field.getText().toString().trim();
            if (value.isEmpty()) {
                field.setError("?");
                return;
            }
            data.putExtra((String) field.getTag(), value);
        }
        setResult(RESULT_OK, data);
        finish();
    }
}
