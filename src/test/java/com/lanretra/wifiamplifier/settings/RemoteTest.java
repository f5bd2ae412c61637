/*
 * Exercises remote-button learning through the settings screens. It covers the list of thirteen
 * buttons with their learned state, and clearing a learned button with a double tap that expires.
 * It also covers learning a button from two presses, a learning attempt that times out, and
 * leaving the learning screen early. The amplifier's side is checked through its learnStates array
 * and learning field.
 */
package com.lanretra.wifiamplifier.settings;

import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.lanretra.wifiamplifier.AppTestBase;
import com.lanretra.wifiamplifier.R;

import org.junit.Test;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * A screen 2000 dp tall lets all thirteen rows be laid out, so findViewHolderForAdapterPosition
 * finds a holder for each one.
 */
@Config(qualifiers = "h2000dp")
public class RemoteTest extends AppTestBase {

    private RecyclerView buttons(SettingsActivity settings) throws Exception {
        RecyclerView buttons = show(settings, R.id.action3, RemoteLearningFragment.class).getView().findViewById(R.id.buttons_list);
        settle();
        return buttons;
    }

    /**
     * Taps the row for the given button, checks that the learning screen got that button index,
     * and waits until it shows it is waiting for a press.
     */
    private View learn(SettingsActivity settings, int button) throws Exception {
        buttons(settings).findViewHolderForAdapterPosition(button).itemView.performClick();
        RemoteLearning2Fragment learn = shown(settings, RemoteLearning2Fragment.class);
        assertEquals(button, learn.getArguments().getInt("button_key"));
        waitFor(() -> text(learn.getView(), R.id.learn_status_text).equals("Waiting ..."));
        return learn.getView();
    }

    @Test
    public void listsTheButtonsAndClearsOneOnTheSecondTap() throws Exception {
        // Marks buttons 5 and 12 as learned on the amplifier before the list loads.
        amplifier.learnStates[5] = 1;
        amplifier.learnStates[12] = 1;
        SettingsActivity settings = settings();
        RecyclerView buttons = buttons(settings);
        assertEquals(13, buttons.getAdapter().getItemCount());
        assertEquals("Pause/Play", text(buttons.findViewHolderForAdapterPosition(4).itemView, R.id.list_label));
        assertEquals("Not Learned", text(buttons.findViewHolderForAdapterPosition(4).itemView, R.id.learned_label));
        assertEquals(View.GONE, buttons.findViewHolderForAdapterPosition(4).itemView.findViewById(R.id.clear_btn).getVisibility());
        View bluetooth = buttons.findViewHolderForAdapterPosition(12).itemView;
        assertEquals("Learned", text(bluetooth, R.id.learned_label));

        bluetooth.findViewById(R.id.clear_btn).performClick();
        assertEquals("Tap again to clear button", snackbar(settings));
        // The second tap clears the button on the amplifier, and the list row updates to match.
        bluetooth.findViewById(R.id.clear_btn).performClick();
        assertEquals("Button cleared", snackbar(settings));
        waitFor(() -> amplifier.learnStates[12] == 0
                && text(buttons.findViewHolderForAdapterPosition(12).itemView, R.id.learned_label).equals("Not Learned"));

        // A first tap expires after 3.5 s.
        View previous = buttons.findViewHolderForAdapterPosition(5).itemView;
        previous.findViewById(R.id.clear_btn).performClick();
        // After 3.5 s the next tap counts as a first tap again, so button 5 stays learned.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3500));
        previous.findViewById(R.id.clear_btn).performClick();
        assertEquals("Tap again to clear button", snackbar(settings));
        assertEquals(1, amplifier.learnStates[5]);
    }

    @Test
    public void learnsAButtonPressedTwice() throws Exception {
        SettingsActivity settings = settings();
        RecyclerView.Adapter<?> left = buttons(settings).getAdapter();
        View learn = learn(settings, 11);
        // Counts the change notices that reach the list's adapter while the learning screen is
        // shown.
        AtomicInteger shownToTheLeftList = new AtomicInteger();
        left.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                shownToTheLeftList.incrementAndGet();
            }
        });
        assertEquals("Stream", text(learn, R.id.button_image_text));
        amplifier.pressRemoteButton();
        waitFor(() -> text(learn, R.id.learn_status_text).equals("Success, press the button again"));
        amplifier.pressRemoteButton();
        waitFor(() -> text(learn, R.id.learn_status_text).equals("Finished! Button learned"));
        assertEquals(1, amplifier.learnStates[11]);
        // The list behind was not notified; it shows the new state only after returning to it.
        assertEquals(0, shownToTheLeftList.get());
        learn.findViewById(R.id.back_btn).performClick();
        RecyclerView buttons = buttons(settings);
        assertEquals("Learned", text(buttons.findViewHolderForAdapterPosition(11).itemView, R.id.learned_label));
    }

    @Test
    public void reportsAButtonThatWasNotPressed() throws Exception {
        // With a 1.5 s learn timeout and no press, the screen reports failure.
        amplifier.learnTimeoutMillis = 1500;
        View learn = learn(settings(), 0);
        waitFor(() -> text(learn, R.id.learn_status_text).equals("Unable to learn the button"));
    }

    @Test
    public void leavingEarlyCancelsTheLearning() throws Exception {
        SettingsActivity settings = settings();
        learn(settings, 3).findViewById(R.id.back_btn).performClick();
        shown(settings, RemoteLearningFragment.class);
        // Leaving ends the learning on the amplifier, shown by -1, and button 3 stays not learned.
        waitFor(() -> amplifier.learning == -1);
        assertEquals(0, amplifier.learnStates[3]);
    }
}
