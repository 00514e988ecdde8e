/*
 * Exercises the TextToSpeechManager singleton under Robolectric's text-to-speech shadow: each
 * speak call makes an engine, the test completes that engine's start-up by calling its init
 * listener, then checks the text spoken, the language set and the callbacks recorded in heard. A
 * successful start speaks the message, a failed one reports it as an error, and a newer request
 * replaces an engine that has not yet started.
 */
package com.renvolia.framework.androidauto.tts;

import static com.renvolia.framework.Wait.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.speech.tts.TextToSpeech;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

/** Speaking a message through the shared text-to-speech engine. */
@RunWith(RobolectricTestRunner.class)
public class TextToSpeechManagerTest {

    /**
     * Records callbacks in arrival order; assertions compare it with exact sequences such as start
     * then done.
     */
    private final List<String> heard = new CopyOnWriteArrayList<>();

    private final TextToSpeechManager.TextToSpeechManagerProgressListener listener =
            new TextToSpeechManager.TextToSpeechManagerProgressListener() {
                public void onError(String message) { heard.add("error " + message); }
                public void onStart(String message) { heard.add("start"); }
                public void onDone(String message) { heard.add("done"); }
            };

    @Test
    public void speaksTheMessageInTheCountryVoiceAndReportsStartAndEnd() {
        // Only registered locales are reported available; Locale.JAPAN is never registered, so the
        // second test finds no language set.
        ShadowTextToSpeech.addLanguageAvailability(Locale.UK);
        TextToSpeechManager.getInstance().speak("The keynote starts in five minutes", listener, Locale.UK);
        // speak returns before the engine has started; engineReady then finishes its start-up,
        // after which text and callbacks are checked.
        TextToSpeech engine = engineReady(TextToSpeech.SUCCESS);
        assertEquals("The keynote starts in five minutes", shadowOf(engine).getLastSpokenText());
        assertEquals(Locale.UK, shadowOf(engine).getCurrentLanguage());
        assertEquals(Arrays.asList("start", "done"), heard);
    }

    @Test
    public void unsupportedLocaleKeepsTheEngineVoiceAndAFailedEngineIsAnError() {
        TextToSpeechManager.getInstance().speak("Bienvenue", listener, Locale.JAPAN);
        TextToSpeech engine = engineReady(TextToSpeech.SUCCESS);
        assertEquals("Bienvenue", shadowOf(engine).getLastSpokenText());
        assertNull(shadowOf(engine).getCurrentLanguage());

        heard.clear();
        // The overload without a locale; after an ERROR start-up nothing is spoken and onError
        // receives the message text.
        TextToSpeechManager.getInstance().speak("Lunch is served", listener);
        engine = engineReady(TextToSpeech.ERROR);
        assertNull(shadowOf(engine).getLastSpokenText());
        assertEquals(Arrays.asList("error Lunch is served"), heard);
    }

    @Test
    public void messagesInQuickSuccessionAreSpokenOnceByTheNewestEngine() {
        TextToSpeechManager.getInstance().speak("Doors open", listener);
        // Running the looper between calls lets each request create its engine, so first and
        // second are two instances.
        idle(0);
        TextToSpeech first = ShadowTextToSpeech.getLastTextToSpeechInstance();
        TextToSpeechManager.getInstance().speak("The keynote starts", listener);
        idle(0);
        TextToSpeech second = ShadowTextToSpeech.getLastTextToSpeechInstance();
        // Both engines finish starting, the older first; only the newest speaks and the older is
        // shut down.
        shadowOf(first).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        shadowOf(second).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        idle(0);
        assertEquals(Arrays.asList("The keynote starts"), shadowOf(second).getSpokenTextList());
        assertTrue(shadowOf(first).isShutdown());
    }

    /** The engine the manager created finishes its start-up with the given status. */
    private static TextToSpeech engineReady(int status) {
        // Runs posted work first so the manager's engine exists before the last created instance
        // is read.
        idle(0);
        TextToSpeech engine = ShadowTextToSpeech.getLastTextToSpeechInstance();
        // The start-up status is delivered by calling the registered init listener directly; the
        // idle after it runs whatever that posts.
        shadowOf(engine).getOnInitListener().onInit(status);
        idle(0);
        return engine;
    }
}
