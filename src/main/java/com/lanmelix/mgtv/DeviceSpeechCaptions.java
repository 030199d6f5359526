/*
 * Captions playback speech by feeding decoded player audio into an on-device SpeechRecognizer
 * through a pipe, on Android 13 and later. processor() returns a tee that converts 16-bit PCM to
 * mono 16 kHz and offers blocks to a bounded queue. A writer thread drains that queue into the
 * pipe's write end, and the recognizer reads the other end as its audio source. A generation
 * counter, bumped by every start and stop, tags each session so that callbacks and threads from an
 * older session do nothing. Text and status go to the Listener, and a failure latches until
 * clearFailure is called.
 */
package com.lanmelix.mgtv;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.speech.RecognitionListener;
import android.speech.RecognitionSupport;
import android.speech.RecognitionSupportCallback;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;

import androidx.media3.common.C;
import androidx.media3.common.audio.AudioProcessor;
import androidx.media3.exoplayer.audio.TeeAudioProcessor;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Locale;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.TimeUnit;

/** Android 13+ on-device speech captioning from the decoded playback PCM. */
final class DeviceSpeechCaptions {
    interface Listener { void text(String text); void state(String status); }
    private final Context context; private final Listener listener; private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Holds at most 8 blocks; when it is full, handleBuffer's offer fails and the session is
     * failed instead of blocking the playback audio thread.
     */
    private final ArrayBlockingQueue<byte[]> audio = new ArrayBlockingQueue<>(8);
    /**
     * accepting and generation are volatile because the audio thread and the writer thread read
     * them while the main thread changes them.
     */
    private SpeechRecognizer recognizer; private ParcelFileDescriptor readPipe, writePipe; private volatile boolean accepting; private volatile int generation;
    /**
     * Once failed is set, start returns at once until clearFailure resets it, and limitation
     * reports the failure text in place of the availability text.
     */
    private String status = "Off", language = "en"; private boolean failed;
    DeviceSpeechCaptions(Context context, Listener listener) { this.context = context.getApplicationContext(); this.listener = listener; }
    /**
     * Checks run in order (API level, recognizer presence, RECORD_AUDIO permission), and the first
     * one that blocks supplies the message.
     */
    String limitation() {
        if (Build.VERSION.SDK_INT < 33) return "Unavailable: this device cannot supply playback audio to on-device speech recognition (Android 13+ required)";
        if (!SpeechRecognizer.isOnDeviceRecognitionAvailable(context)) return "Unavailable: no on-device speech recognizer installed";
        if (context.checkSelfPermission(android.Manifest.permission.RECORD_AUDIO) != android.content.pm.PackageManager.PERMISSION_GRANTED)
            return "Enable speech captions to grant the platform audio permission; only app playback PCM is supplied";
        return failed ? status : "On-device recognizer available; installed language and playback-audio support must be checked";
    }
    boolean running() { return recognizer != null; } String status() { return status; } void clearFailure() { failed = false; }
    void start(String preferredLanguage) {
        if (running() || failed) return; String blocked = limitation(); if (Build.VERSION.SDK_INT < 33 || !SpeechRecognizer.isOnDeviceRecognitionAvailable(context) || context.checkSelfPermission(android.Manifest.permission.RECORD_AUDIO) != android.content.pm.PackageManager.PERMISSION_GRANTED) { status = blocked; listener.state(status); return; }
        // A null, empty or "mg-"-prefixed preference falls back to the device locale tag; epoch
        // becomes this session's generation.
        language = preferredLanguage==null||preferredLanguage.isEmpty()||preferredLanguage.startsWith("mg-")?Locale.getDefault().toLanguageTag():preferredLanguage; int epoch=++generation;
        try {
            recognizer = SpeechRecognizer.createOnDeviceSpeechRecognizer(context);
            // pipe[0] is the read end handed to the recognizer; pipe[1] is the write end kept for
            // the writer thread.
            ParcelFileDescriptor[] pipe = ParcelFileDescriptor.createPipe(); readPipe=pipe[0]; writePipe=pipe[1];
            // The declared source format (one channel, 16-bit, 16000 Hz) matches exactly what
            // handleBuffer produces.
            Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH).putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM).putExtra(RecognizerIntent.EXTRA_LANGUAGE, language).putExtra(RecognizerIntent.EXTRA_PREFER_OFFLINE, true).putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true).putExtra(RecognizerIntent.EXTRA_AUDIO_SOURCE, readPipe).putExtra(RecognizerIntent.EXTRA_AUDIO_SOURCE_CHANNEL_COUNT,1).putExtra(RecognizerIntent.EXTRA_AUDIO_SOURCE_ENCODING,android.media.AudioFormat.ENCODING_PCM_16BIT).putExtra(RecognizerIntent.EXTRA_AUDIO_SOURCE_SAMPLING_RATE,16000);
            // A final result ends the recognizer session; stop bumps generation to epoch+1, so the
            // delayed restart runs only if no other start or stop happened within the 200 ms.
            recognizer.setRecognitionListener(new RecognitionListener(){ public void onReadyForSpeech(Bundle p){} public void onBeginningOfSpeech(){} public void onRmsChanged(float v){} public void onBufferReceived(byte[] b){} public void onEndOfSpeech(){} public void onEvent(int t, Bundle p){} public void onPartialResults(Bundle results){result(results, epoch);} public void onResults(Bundle results){result(results, epoch); if(epoch==generation){stop(); main.postDelayed(()->{if(epoch+1==generation && !failed) start(language);},200);}}
                // No-match and speech-timeout errors are treated as silence and restart after 1 s;
                // any other code fails the session.
                public void onError(int code){ if(epoch!=generation) return; if(code==SpeechRecognizer.ERROR_NO_MATCH||code==SpeechRecognizer.ERROR_SPEECH_TIMEOUT){ stop(); main.postDelayed(()->{if(epoch+1==generation && !failed) start(language);},1000); } else fail("On-device speech captions unavailable (recognizer error "+code+")"); } });
            status = "Checking installed on-device language"; listener.state(status);
            // Compares only the language subtag, so an installed "en-GB" model satisfies an
            // "en-US" request. Only after a model is found does it set accepting, start the writer
            // and begin listening, all on the main thread.
            recognizer.checkRecognitionSupport(intent, Runnable::run, new RecognitionSupportCallback(){ public void onSupportResult(RecognitionSupport support){ main.post(()->{ if(epoch!=generation) return; boolean installed=false; for(String installed_language:support.getInstalledOnDeviceLanguages()) if(Locale.forLanguageTag(installed_language).getLanguage().equals(Locale.forLanguageTag(language).getLanguage())) installed=true; if(!installed){fail("Unavailable: an on-device model for "+language+" is not installed"); return;} accepting=true; startWriter(epoch); status="Speech captions active · on-device"; listener.state(status); try{recognizer.startListening(intent);}catch(RuntimeException e){fail("Unavailable: the device rejected playback-audio recognition");}});} public void onError(int code){ main.post(()->{ if(epoch==generation) fail("Unavailable: this device cannot validate playback-audio recognition ("+code+")");});} });
        } catch (Exception e) { fail("Unavailable: on-device recognition could not start"); }
    }
    /**
     * Partial and final results both come here, and only the top hypothesis is passed on.
     */
    private void result(Bundle results, int epoch){ if(epoch!=generation || !accepting) return; ArrayList<String> text=results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION); if(text!=null && !text.isEmpty()) listener.text(text.get(0)); }
    private void fail(String reason){ stop(); failed=true; status=reason; listener.state(status); }
    /**
     * Bumping generation makes stale callbacks and the writer loop exit; recognizer is nulled
     * before cancel and destroy so that running() is false even if they throw.
     */
    void stop(){ generation++; accepting=false; audio.clear(); if(recognizer!=null){ SpeechRecognizer old=recognizer; recognizer=null; try{old.cancel();}catch(RuntimeException ignored){} try{old.destroy();}catch(RuntimeException ignored){} }
        try{ if(readPipe!=null) readPipe.close(); }catch(IOException ignored){} try{ if(writePipe!=null) writePipe.close(); }catch(IOException ignored){} readPipe=null; writePipe=null; }
    /**
     * Polling with a 500 ms timeout lets the loop recheck generation and accepting at least that
     * often; a write error fails the session on the main thread, but only if it is still current.
     */
    private void startWriter(int epoch){ ParcelFileDescriptor output=writePipe; new Thread(()->{ try(OutputStream stream=new ParcelFileDescriptor.AutoCloseOutputStream(output)){ while(epoch==generation && accepting){ byte[] block=audio.poll(500, TimeUnit.MILLISECONDS); if(block!=null) stream.write(block); } } catch(Exception e){ main.post(()->{ if(epoch==generation){fail("Speech captions stopped: device audio input failed");}}); } }, "MGTV-speech-audio").start(); }
    AudioProcessor processor(){ return new TeeAudioProcessor(new TeeAudioProcessor.AudioBufferSink(){ private int channels,rate,encoding; private long accumulator;
        // Called on a format change; it records the new format and resets the resampling
        // accumulator.
        public void flush(int sampleRateHz, int channelCount, int sourceEncoding){channels=channelCount; rate=sampleRateHz; encoding=sourceEncoding; accumulator=0;}
        // Reads a duplicate so the passed-through buffer keeps its position. Each frame is
        // averaged across channels, and the accumulator adds 16000 per input frame, emitting one
        // little-endian sample per rate. For example, at 48000 Hz a sample is emitted every 3
        // frames; at 8000 Hz each frame is emitted twice.
        public void handleBuffer(ByteBuffer input){ if(!accepting||encoding!=C.ENCODING_PCM_16BIT||channels<=0||rate<=0) return; ByteBuffer data=input.duplicate().order(ByteOrder.LITTLE_ENDIAN); ByteArrayOutputStream out=new ByteArrayOutputStream(); while(data.remaining()>=channels*2){int sum=0; for(int c=0;c<channels;c++)sum+=data.getShort(); accumulator+=16000L; while(accumulator>=rate){accumulator-=rate; int sample=sum/channels; out.write(sample & 255); out.write((sample>>8) & 255);} }
            // Captures generation here so that a failure posted from the audio thread is ignored
            // if the session has already changed.
            if(out.size()>0 && !audio.offer(out.toByteArray())){ int epoch=generation; main.post(()->{ if(epoch==generation) fail("Speech captions stopped: device cannot keep up with playback audio"); });} } }); }
}
