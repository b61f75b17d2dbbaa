/*
 * A numeric entry dialog. Digit buttons append to a text field and clear empties it. Enter parses
 * the text and passes the number to the listener, and an optional custom button calls back
 * separately. Every button except clear dismisses the dialog after its callback. The views are
 * bound in onCreate, so setSelected and setCustomButton only work once the dialog has been
 * created.
 */
package com.eldatia.mintsoftwms;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TableRow;

public class KeypadDialog extends Dialog {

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
    private Button clear;
    private Button enter;
    private Button custom;
    private TableRow tableRow;

    private KeypadDialogListener mListener;

    /**
     * Replaces the text, and later digit presses append after it. For example, setSelected(5)
     * followed by pressing 2 gives "52".
     */
    public void setSelected(Integer Selected) {
        editText.setText(Selected.toString());
    }

    public KeypadDialog(Context context, KeypadDialogListener listener) {
        super(context);
        mListener = listener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.keypad_dialog);
        editText = (EditText) findViewById(R.id.keypad_qty_text);

        one = (Button) findViewById(R.id.keypad_button_one);
        one.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // No length limit and leading zeros are allowed. "007" parses to 7 on enter.
                editText.setText(editText.getText() + "1");
            }
        });

        two = (Button) findViewById(R.id.keypad_button_two);
        two.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                editText.setText(editText.getText() + "2");
            }
        });

        three = (Button) findViewById(R.id.keypad_button_three);
        three.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                editText.setText(editText.getText() + "3");
            }
        });

        four = (Button) findViewById(R.id.keypad_button_four);
        four.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                editText.setText(editText.getText() + "4");
            }
        });

        five = (Button) findViewById(R.id.keypad_button_five);
        five.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                editText.setText(editText.getText() + "5");
            }
        });

        six = (Button) findViewById(R.id.keypad_button_six);
        six.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                editText.setText(editText.getText() + "6");
            }
        });

        seven = (Button) findViewById(R.id.keypad_button_seven);
        seven.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                editText.setText(editText.getText() + "7");
            }
        });

        eight = (Button) findViewById(R.id.keypad_button_eight);
        eight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                editText.setText(editText.getText() + "8");
            }
        });

        nine = (Button) findViewById(R.id.keypad_button_nine);
        nine.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                editText.setText(editText.getText() + "9");
            }
        });

        zero = (Button) findViewById(R.id.keypad_button_zero);
        zero.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                editText.setText(editText.getText() + "0");
            }
        });

        clear = (Button) findViewById(R.id.keypad_button_clear);
        clear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                editText.setText("");
            }
        });

        enter = (Button) findViewById(R.id.keypad_button_enter);
        enter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Empty text, or a value beyond int range such as "9999999999", makes parseInt
                // throw. The listener then gets 0 and cannot tell it from an entered 0.
                try {
                    mListener.selected(Integer.parseInt(editText.getText().toString()));
                    dismiss();
                } catch (Exception e) {
                    mListener.selected(0);
                    dismiss();
                }
            }
        });

        custom = (Button) findViewById(R.id.keypad_button_button);

        custom.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The listener is called before the dialog is dismissed.
                mListener.customButton();
                dismiss();
            }
        });

        // Hidden by default; setCustomButton makes it visible.
        tableRow = (TableRow) findViewById(R.id.keypad_custom_row);
    }

    /**
     * Must run after onCreate, because tableRow and custom are only bound there.
     */
    public void setCustomButton(String buttonText) {
        tableRow.setVisibility(View.VISIBLE);
        custom.setText(buttonText);
    }

    /**
     * selected receives the parsed value, or 0 when parsing fails, and customButton fires when the
     * custom button is pressed.
     */
    public interface KeypadDialogListener {
        public void selected(int value);
        public void customButton();
        public void cancelled();
    }
}
