// Stand-in for Stripe Android's client: billing answers unpaid unless test code sets paid.
package com.stripe.android;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.stripe.android.model.Card;
import com.stripe.android.model.Token;

import java.util.UUID;

public class Stripe {
    public static volatile boolean paid;

    public Stripe(Context context, String publishableKey) {
    }

    public void createToken(final Card card, final TokenCallback callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // No network call: declines unless paid is set and the card passes local checks.
                if (paid && card.validateCard()) {
                    callback.onSuccess(new Token("tok_" + UUID.randomUUID()));
                } else {
                    callback.onError(new Exception("The card was declined"));
                }
            }
        });
    }
}
