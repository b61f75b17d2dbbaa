/*
 * Shows a message passed in the starting intent, with one button. When a target activity name is
 * passed, the button starts that activity by class name, with an optional label and a forwarded
 * order type; otherwise it starts MainActivity. Either way the screen finishes itself before
 * starting the next one.
 */
package com.eldatia.mintsoftwms;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.eldatia.mintsoftwms.enums.OrderType;

public class FullScreenMessageActivity extends AppCompatActivity {

    private TextView messageTextView;
    private Button messageButton;
    private String buttonActivityText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_full_screen_message);

        messageTextView = findViewById(R.id.message_activity_textview);
        messageButton = findViewById(R.id.message_activity_button);

        Intent intent = getIntent();
        String message = intent.getStringExtra(getString(R.string.message_text_key));
        messageTextView.setText(message);

        // The button label extra is applied only when a target activity is also given.
        if (intent.hasExtra(getString(R.string.button_activity_key))) {
            if (intent.hasExtra(getString(R.string.button_text_key))) {
                messageButton.setText(intent.getStringExtra(getString(R.string.button_text_key)));
            }
            buttonActivityText = intent.getStringExtra(getString(R.string.button_activity_key));

            messageButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent activityIntent = new Intent();
                    // The order type is copied only when the incoming intent has it. The ORDER
                    // default applies only if getIntExtra cannot read the extra as an int.
                    if (intent.hasExtra(getResources().getString(R.string.order_type_tag))) {
                        activityIntent.putExtra(getResources().getString(R.string.order_type_tag),
                                intent.getIntExtra(getResources().getString(R.string.order_type_tag),
                                        OrderType.ORDER.value));
                    }
                    // The stored name is resolved as a fully qualified class inside this
                    // application's package.
                    activityIntent.setClassName(getApplicationContext(), buttonActivityText);
                    // Finishing first keeps the message screen off the back stack.
                    finish();
                    startActivity(activityIntent);
                }
            });
        } else {
            messageButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent mainActivityIntent = new Intent(getApplicationContext(), MainActivity.class);
                    finish();
                    startActivity(mainActivityIntent);
                }
            });
        }

    }
}
