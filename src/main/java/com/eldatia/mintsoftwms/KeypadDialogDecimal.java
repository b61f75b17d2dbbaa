/*
 * Shows a numeric keypad in a dialog for entering a decimal quantity. onCreate inflates the layout
 * and wires every key to the one EditText: digits and the point append text, Clear empties it, and
 * Enter parses the text, hands the number to the KeypadDialogListener given at construction and
 * dismisses. The text field is the only state the keys share, and it exists only once onCreate has
 * run, so setSelected has to come after the dialog has been created.
 */
package com.eldatia.mintsoftwms;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

/**
 * Decimal keypad dialog. Digit buttons and a single decimal point append to the text field. Enter
 * reports the parsed value and Clear empties the field.
 */
public class KeypadDialogDecimal extends Dialog {

    /**
     * The text that Enter parses; every key reads it and rewrites it whole.
     */
    private EditText editText;
    private Button one;
    private Button two;
    private Button three;
    private Button four;
    private Button five;
    private Button six;
    private Button seven;
    private Button eight;
    private Button nine;
    private Button zero;
    private Button decimal;
    private Button clear;
    private Button enter;

    /**
     * Receives the value from Enter; set once in the constructor.
     */
    private KeypadDialogListener mListener;

    /**
     * Only valid after onCreate has run, which is when editText is assigned.
     */
    public void setSelected(double Selected) {
        // String.valueOf writes a double with a point, so 3 becomes "3.0"; the point key then adds
        // nothing, and a tapped 5 makes "3.05".
        editText.setText(String.valueOf(Selected));
    }

    public KeypadDialogDecimal(Context context, KeypadDialogListener listener) {
        super(context);
        mListener = listener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.keypad_dialog_decimal);
        editText = (EditText) findViewById(R.id.decimal_keypad_qty_text);

        one = (Button) findViewById(R.id.decimal_keypad_button_one);
        one.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Appends by rebuilding the whole text from its current content plus the digit,
                // the same way for every digit key below. No length or leading-zero limit applies,
                // so "007" stays as typed and parses to 7.0.
                editText.setText(editText.getText() + "1");
            }
        });

        two = (Button) findViewById(R.id.decimal_keypad_button_two);
        two.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                editText.setText(editText.getText() + "2");
            }
        });

        three = (Button) findViewById(R.id.decimal_keypad_button_three);
        three.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                editText.setText(editText.getText() + "3");
            }
        });

        four = (Button) findViewById(R.id.decimal_keypad_button_four);
        four.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                editText.setText(editText.getText() + "4");
            }
        });

        five = (Button) findViewById(R.id.decimal_keypad_button_five);
        five.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                editText.setText(editText.getText() + "5");
            }
        });

        six = (Button) findViewById(R.id.decimal_keypad_button_six);
        six.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                editText.setText(editText.getText() + "6");
            }
        });

        seven = (Button) findViewById(R.id.decimal_keypad_button_seven);
        seven.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                editText.setText(editText.getText() + "7");
            }
        });

        eight = (Button) findViewById(R.id.decimal_keypad_button_eight);
        eight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                editText.setText(editText.getText() + "8");
            }
        });

        nine = (Button) findViewById(R.id.decimal_keypad_button_nine);
        nine.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                editText.setText(editText.getText() + "9");
            }
        });

        zero = (Button) findViewById(R.id.decimal_keypad_button_zero);
        zero.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                editText.setText(editText.getText() + "0");
            }
        });

        decimal = (Button) findViewById(R.id.decimal_keypad_button_decimal);
        decimal.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only one decimal point is allowed.
                if (!editText.getText().toString().contains(".")) {
                    editText.setText(editText.getText() + ".");
                }
            }
        });

        clear = (Button) findViewById(R.id.decimal_keypad_button_clear);
        clear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // An empty field fails to parse, so Enter straight after Clear reports 0.0.
                editText.setText("");
            }
        });

        enter = (Button) findViewById(R.id.decimal_keypad_button_enter);
        enter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Enter always dismisses. Text that fails to parse reports 0.0.
                try {
                    // Parsing accepts a point at either end: "12." gives 12.0 and ".5" gives 0.5,
                    // while a lone "." or an empty field throws and falls to the catch. The double
                    // is boxed to Double for the listener.
                    mListener.selected(Double.parseDouble(editText.getText().toString()));
                    dismiss();
                } catch (Exception e) {
                    mListener.selected(0.0);
                    dismiss();
                }
            }
        });
    }

    /**
     * Enter calls selected exactly once per press, with the parsed value or 0.0.
     */
    public interface KeypadDialogListener {
        public void selected(Double value);
        public void cancelled();
    }
}
