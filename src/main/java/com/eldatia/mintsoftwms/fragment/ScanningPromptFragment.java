package com.eldatia.mintsoftwms.fragment;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.SharedPreferences;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.eldatia.mintsoftwms.R;
import com.eldatia.mintsoftwms.voice.VoiceManager;

/**
 * Scanning input fragment.
 *
 * Key events are passed to the fragment and it will either extract a barcode from multiple key events, or pass the event
 * if it is not part of a barcode scan.
 *
 * The user also has the option to manually input a barcode by entering the barcode in a dialog.
 */
public class ScanningPromptFragment extends Fragment {

    private static final String TAG = "ScanningPromptFragment";

    /**
     * Virtual-keyboard map, loaded once, used to turn scanner key codes into the characters they
     * print.
     */
    private final KeyCharacterMap characterMap;
    /**
     * Characters collected since the last Enter; cleared each time Enter completes a scan.
     */
    private String barCodeInput;
    /**
     * Key code of the previous key-down, used only to spot left shift followed by minus. It starts
     * at 0, so the first key is never treated as shifted.
     */
    private int lastKeyCode;

    private OnFragmentInteractionListener mListener;

    private TextView scanningText;
    private RelativeLayout scanningBackground;
    private ImageView manualInputButton;
    private int baseColour;
    private int receivedColour;
    private int baseTextColour;
    private int errorColour;
    private int successColour;
    /**
     * One listener is shared by every scan. It reads the barcode from its own field at animation
     * start and end, so a scan still pending is handed over before a newer one is stored.
     */
    private ScanAnimationListener animationListener;
    private Ringtone correctNotification;
    private Ringtone incorrectNotification;
    private ValueAnimator onReceiveAnimation;
    private ValueAnimator resetAnimation;
    private ValueAnimator errorAnimation;
    private ValueAnimator successAnimation;
    private SharedPreferences prefs;

    public ScanningPromptFragment() {
        characterMap = KeyCharacterMap.load(KeyCharacterMap.VIRTUAL_KEYBOARD);
        barCodeInput = "";
        lastKeyCode = 0;
        animationListener = new ScanAnimationListener();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Read by displayError and displaySuccess to decide whether a tone plays.
        prefs = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_scanning_prompt, container, false);

        scanningText = view.findViewById(R.id.scanning_textview);
        scanningBackground = view.findViewById(R.id.scanning_prompt_background);
        manualInputButton = view.findViewById(R.id.manual_input);

        // These must run after the views are found: setupManualInput needs the button, and the
        // animations target scanningBackground.
        setupManualInput();
        setUpAnimations();
        setUpNotifications();

        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity must implement the listener. Attaching fails here rather than later,
        // when a barcode is handed over.
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    /**
     * Reset the fragment ready for the next scan command
     */
    public void resetDisplay() {

        // getResources() throws when the fragment is not attached, so nothing is touched unless it
        // is added.
        if(isAdded()) {
            resetAnimation.start();
            scanningText.setTextColor(baseTextColour);
            scanningText.setText(getResources().getString(R.string.scanning_fragment_awaiting_scan));
        }
    }


    /**
     * Reset the fragment with a predefined message ready for the next scan command
     */

    public void resetDisplay(String predefinedMessage){

        if(isAdded()) {
            resetAnimation.start();
            scanningText.setTextColor(baseTextColour);
            scanningText.setText(predefinedMessage);
        }

    }

    /**
     * Reset the fragment with a predefined message ready for the next scan command. The predefined message
     * will also be spoken aloud depending on the isSpeaking parameter.
     */
    public void resetDisplay(String predefinedMessage , boolean isSpeaking){
        // Only the display update is guarded by isAdded. Speech still runs when the fragment is
        // not attached.
        resetDisplay(predefinedMessage);

        if(isSpeaking){
            VoiceManager voiceManager = VoiceManager.getInstance();
            voiceManager.speak(predefinedMessage);
        }
    }



    /**
     * Display an error animation and play an error notification tone
     */
    public void displayError(){

        errorAnimation.start();

        // A missing preference counts as true, so the tone plays unless the user has turned it
        // off.
        if(prefs.getBoolean(getString(R.string.notifications_on_scan_fail), true)) {
            incorrectNotification.play();
        }
    }

    /**
     * Display a error animation, play an error notification tone and display/speak a predefined error
     * message passed into this method
     */
    public void displayError(String predefinedMessage, boolean isSpeaking){
        displayError(predefinedMessage);

        if(isSpeaking){
            VoiceManager voiceManager = VoiceManager.getInstance();
            voiceManager.speak(predefinedMessage);
        }
    }

    /**
     * Display a error animation, play an error notification tone and display a predefined error
     * message passed into this method
     */
    public void displayError(String predefinedMessage){

        // The text is set before the animation starts so both change together.
        scanningText.setText(predefinedMessage);
        scanningText.setTextColor(baseColour);
        displayError();
    }

    /**
     * Display a success animation and play an success notification tone
     */
    public void displaySuccess(){

        successAnimation.start();

        // As with errors, a missing preference means the success tone plays.
        if(prefs.getBoolean(getString(R.string.notifications_on_scan_success), true)) {
            correctNotification.play();
        }
    }

    /**
     * Display a success animation, play a success notification tone and display a predefined success
     * message passed into this method
     */
    public void displaySuccess(String predefinedMessage){

        scanningText.setText(predefinedMessage);
        scanningText.setTextColor(baseColour);
        displaySuccess();
    }

    /**
     * Display a success animation, play a success notification tone and display/speak a predefined success
     * message passed into this method
     */
    public void displaySuccess(String predefinedMessage , boolean isSpeaking){
        displaySuccess(predefinedMessage);

        if(isSpeaking){
            VoiceManager voiceManager = VoiceManager.getInstance();
            voiceManager.speak(predefinedMessage);
        }
    }

    /**
     * Click listener for the manual input button
     * Creates a new text input dialog, which will make a callback to the main activity when the data
     * is entered onto the dialog box
     */
    private void setupManualInput(){
        // The dialog reports back through the host activity, not this fragment. Manually typed
        // barcodes therefore skip onKeyEvent and the receive animation.
        manualInputButton.setOnClickListener( view ->{
            TextInputDialog manualInputDialog = new TextInputDialog(R.string.barcode_manual_input, R.string.scan);
            manualInputDialog.show(getFragmentManager(),"manual-input-dialog");
        });
    }

    /**
     * Set up the animations for the fragment, with four animations to choose from when required
     *
     * @see #getColours GetColours
     */
    private void setUpAnimations(){

        getColours();

        // All four colour transitions take 300 ms.
        Integer animationTime = 300;

        //transition when receiving a barcode from the scanner
        onReceiveAnimation = ObjectAnimator.ofInt(scanningBackground, "backgroundColor",
                baseColour, receivedColour);
        onReceiveAnimation.setDuration(animationTime);
        // backgroundColor is a packed ARGB int. ArgbEvaluator blends each channel separately,
        // whereas plain int interpolation would pass through unrelated colours.
        onReceiveAnimation.setEvaluator(new ArgbEvaluator());
        // Only this animation has the listener. Its end is what hands the barcode to the activity.
        onReceiveAnimation.addListener(animationListener);

        //reset animation
        resetAnimation = ObjectAnimator.ofInt(scanningBackground, "backgroundColor",
                receivedColour, baseColour);
        resetAnimation.setDuration(animationTime);
        resetAnimation.setEvaluator(new ArgbEvaluator());

        //transition when barcode isn't recognised, or some other error occurs
        errorAnimation = ObjectAnimator.ofInt(scanningBackground, "backgroundColor",
                baseColour, errorColour);
        errorAnimation.setDuration(animationTime);
        errorAnimation.setInterpolator(new DecelerateInterpolator());
        errorAnimation.setEvaluator(new ArgbEvaluator());

        successAnimation = ObjectAnimator.ofInt(scanningBackground, "backgroundColor",
                baseColour, successColour);
        successAnimation.setDuration(animationTime);
        successAnimation.setInterpolator(new DecelerateInterpolator());
        successAnimation.setEvaluator(new ArgbEvaluator());
    }

    /**
     * Retrieve the colours to use in the animations
     */
    private void getColours(){
        // Requires an attached activity; called from onCreateView.
        baseColour = ContextCompat.getColor(getActivity().getApplicationContext(), R.color.blue_grey_100);
        receivedColour = ContextCompat.getColor(getActivity().getApplicationContext(), R.color.colorPrimary);
        baseTextColour = ContextCompat.getColor(getActivity().getApplicationContext(), R.color.grey_800);
        errorColour = ContextCompat.getColor(getActivity().getApplicationContext(), R.color.red_400);
        successColour = ContextCompat.getColor(getActivity().getApplicationContext(), R.color.green_400);
    }

    /**
     * Create the tone objects that will be used when a success/fail event occurs
     */
    private void setUpNotifications(){
        try {
            Uri correct = Uri.parse("android.resource://" + getActivity().getApplicationContext().getPackageName() + "/"+ R.raw.correct);
            correctNotification = RingtoneManager.getRingtone(getActivity().getApplicationContext(), correct);

            Uri incorrect = Uri.parse("android.resource://" + getActivity().getApplicationContext().getPackageName() + "/"+ R.raw.incorrect);
            incorrectNotification = RingtoneManager.getRingtone(getActivity().getApplicationContext(), incorrect);

        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Handle a key event, this method is triggered by the calling activity
     */
    public boolean onKeyEvent(KeyEvent event){
        //Scanning input is received as separate key presses. The barCodeInput string variable
        //is used to store these key presses and concatenate them into a value that is then
        //passed to the main activity to handle.
        if (event.getAction() == KeyEvent.ACTION_DOWN) {

            // Enter ends a scan, and only Enter is consumed. If nothing was buffered, an empty
            // string is still delivered. Because this returns early, lastKeyCode keeps the key
            // pressed before Enter.
            if(event.getKeyCode() == KeyEvent.KEYCODE_ENTER){
                String barcode = barCodeInput;
                // The buffer is cleared before dispatch, so keys arriving during the receive
                // animation start a new barcode.
                barCodeInput = "";
                receivedBarCode(barcode);
                return true;
            }
            // Non-printing keys such as shift add nothing here, but they are still recorded in
            // lastKeyCode below.
            if (characterMap.isPrintingKey(event.getKeyCode())) {

                //A minus key pressed straight after left shift is taken as an underscore.
                if(lastKeyCode == KeyEvent.KEYCODE_SHIFT_LEFT){
                    if(event.getKeyCode() != KeyEvent.KEYCODE_MINUS){
                        barCodeInput += characterMap.getDisplayLabel(event.getKeyCode());
                    }else{
                        barCodeInput +="_";
                    }
                }else{
                    barCodeInput += characterMap.getDisplayLabel(event.getKeyCode());
                }
            }

            lastKeyCode = event.getKeyCode();
        }
        // Every other key-down and every key-up returns false, so the activity still handles them.
        return false;
    }

    /**
     * Handle a completed barcode read event.
     * This will start the receive animation, the rest of this method is handled by the animation
     * listener.
     */
    private void receivedBarCode(String input) {

        // A scan still in its receive animation is handed over first, so it is not overwritten.
        if (onReceiveAnimation.isRunning()) {
            onReceiveAnimation.end();
        }
        // The barcode is stored before start() because onAnimationStart shows it straight away.
        animationListener.setBarCode(input);
        onReceiveAnimation.start();
    }

    /**
     * Inner class to handle the animations throughout the fragment, this class is used only from within
     * the parent ScanningPromptFragment
     */
    private class ScanAnimationListener extends AnimatorListenerAdapter {

        private String barCode;

        ScanAnimationListener() {
            barCode = "";
        }

        void setBarCode(String code) {
            barCode = code;
        }

        @Override
        public void onAnimationStart(Animator animator){
            // The received-scan string is a format pattern filled with the barcode.
            scanningText.setText(String.format(getResources().getString(
                    R.string.scanning_fragment_received_scan), barCode));
            scanningText.setTextColor(baseColour);
        }

        @Override
        public void onAnimationEnd(Animator animator){
            // Runs 300 ms after the scan. Android also calls onAnimationEnd after a cancel, so a
            // cancelled animation still delivers the barcode. Scanner input is always reported as
            // scanType 1. Once the fragment is detached there is no activity to take it.
            if (mListener != null) {
                mListener.handleBarcode(barCode, 1);
            }
        }
    }

    /**
     * A listener to allow the parent activity to receive barcode calls when the manual input or the
     * scanner input scans a barcode
     */
    public interface OnFragmentInteractionListener {
        /**
         * scanType: this fragment always passes 1 for scanner input.
         */
        void handleBarcode(String barcode, Integer scanType);
    }
}
