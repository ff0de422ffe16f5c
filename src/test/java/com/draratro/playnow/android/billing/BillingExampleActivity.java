/*
 * Shows the payment library's results on one screen built in code: onCreate makes one
 * Specification and a vertical layout of three buttons, each calling query or pay with the
 * activity as listener, then the results text. handleResult turns each result into one line of
 * that text.
 */
package com.draratro.playnow.android.billing;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Example of the payment library: buttons for query, pay and a pay with an item id longer than ten
 * characters; each result the listener gets is added to the text below them.
 */
public class BillingExampleActivity extends Activity implements ResultListener {
    /**
     * Package-private so BillingExample can click the buttons, read the text and poll
     * specification.querying.
     */
    Specification specification;
    LinearLayout layout;
    Button query;
    Button pay;
    Button payInvalidItem;
    TextView results;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        specification = new Specification(this, "example", "songs");
        layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        query = button("Query", v -> specification.query(this));
        pay = button("Pay song1", v -> specification.pay("song1", "Song", "One song", 1.99, null, this));
        // "song-number-2" has 13 characters, so pay answers 400 "Invalid parameter:itemId".
        payInvalidItem = button("Pay song-number-2", v -> specification.pay("song-number-2", "Song", "One song", 1.99, null, this));
        results = new TextView(this);
        // Added last, so the text sits below the buttons that button() already added.
        layout.addView(results);
        setContentView(layout);
    }

    private Button button(String label, View.OnClickListener listener) {
        Button button = new Button(this);
        button.setText(label);
        button.setOnClickListener(listener);
        layout.addView(button);
        return button;
    }

    public void handleResult(int code, String msg, Order[] orders) {
        // A result 200 "Payment failed" with one unpaid order song1 becomes "200 Payment failed |
        // order song1 not paid"; with null orders the line is just code and message.
        StringBuilder line = new StringBuilder(code + " " + msg);
        for (Order order : orders == null ? new Order[0] : orders) {
            line.append(" | order ").append(order.getItemId()).append(order.isPaid() ? " paid" : " not paid");
        }
        // Posted because the TextView may only change on the UI thread, which the listener may not
        // be called on.
        runOnUiThread(() -> results.append(line + "\n"));
    }
}
