/*
 * Wraps one text-to-speech engine behind a lazily created shared instance: init builds the engine,
 * its callback sets UK English on success, and speak voices messages or just logs before init.
 */
package com.eldatia.mintsoftwms.voice;

import android.content.Context;
import android.speech.tts.TextToSpeech;
import android.util.Log;

import java.util.Locale;

public class VoiceManager implements TextToSpeech.OnInitListener {

    private final String TAG = "VoiceManager";

    private static VoiceManager instance = null;

    private TextToSpeech _tts;

    private boolean _enabled;

    protected VoiceManager(){

    }

    public static VoiceManager getInstance() {
        if(instance == null) {
            instance = new VoiceManager();
        }
        return instance;
    }

    public void init(Context context){
        // Repeat calls keep the first engine and ignore the new Context.
        if (_tts == null) {
            _tts = new TextToSpeech(context, this);
        }
    }

    @Override
    public void onInit(int status) {
        if (status == TextToSpeech.SUCCESS) {
            _tts.setLanguage(Locale.UK);
        }
    }

    public void speak(String message){
        if(_tts != null){
            // QUEUE_FLUSH drops any utterance still playing or queued, so the newest message wins.
            _tts.speak(message, TextToSpeech.QUEUE_FLUSH, null, null);
            Log.d(TAG, "Speaking:" + message);
        }else{
            Log.d(TAG, "_tts is null");
        }
    }
}
