// Stand-in for Stripe Android's CardInputWidget: three fields, number, MM/YY and CVC.
package com.stripe.android.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.stripe.android.model.Card;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CardInputWidget extends LinearLayout {
    private final EditText number, expiry, cvc;

    public CardInputWidget(Context context, AttributeSet attrs) {
        super(context, attrs);
        number = field("number", "1234 1234 1234 1234", 3);
        expiry = field("expiry", "MM/YY", 1.5f);
        cvc = field("cvc", "CVC", 1);
    }

    private EditText field(String tag, String hint, float weight) {
        EditText field = new EditText(getContext());
        field.setTag(tag);
        field.setHint(hint);
        addView(field, new LayoutParams(0, LayoutParams.WRAP_CONTENT, weight));
        return field;
    }

    public Card getCard() {
        String n = number.getText().toString().trim(), c = cvc.getText().toString().trim();
        Matcher m = Pattern.compile("(\\d{1,2})/(\\d{2}|\\d{4})").matcher(expiry.getText().toString().trim());
        // Only checks presence and MM/YY shape; Stripe's widget returns null for any invalid
        // field.
        if (n.isEmpty() || c.isEmpty() || !m.matches()) {
            return null;
        }
        int year = Integer.parseInt(m.group(2));
        return new Card(n, Integer.valueOf(m.group(1)), year < 100 ? 2000 + year : year, c);
    }
}
