/*
 * Robolectric tests of the settings list. Each test sets fields on the inherited amplifier before
 * opening SettingsActivity, takes the list from SettingsFragment and lets it settle. It then
 * checks the rows against those fields, or drives the rows and waits until the amplifier's fields
 * change. The helpers reach a row by adapter position and act as a user would: type wraps an edit
 * in the field's own focus events, and slide moves one seek bar and blocks until the expected
 * value has arrived. Rows have fixed positions: 0 bass and treble, 1 sub level, 2 balance, 3
 * brightness, 4 Bluetooth, 5 auto EQ, 6 device name, 7 input names.
 */
package com.lanretra.wifiamplifier.settings;

import android.provider.Settings;
import android.support.design.widget.TextInputEditText;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SeekBar;
import android.widget.Switch;

import com.lanretra.wifiamplifier.AppTestBase;
import com.lanretra.wifiamplifier.R;

import org.junit.Test;
import org.robolectric.annotation.Config;

import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

/**
 * The tall screen lets the list lay out all eight rows at once, so every position the tests use
 * has a view holder.
 */
@Config(qualifiers = "h2000dp")
public class SettingsTest extends AppTestBase {

    /**
     * findViewHolderForAdapterPosition gives null for a position that has no laid-out view, so
     * this works only for rows on screen; without the class's tall qualifier the lower rows would
     * throw here.
     */
    private static View row(RecyclerView list, int position) {
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static void type(View row, int id, String text) {
        TextInputEditText edit = row.findViewById(id);
        // The field's focus listener is called directly: a gain before the text and a loss after
        // it. Whatever the fragment does on leaving a field therefore runs, and the tests expect
        // the value to be sent or rejected once type returns.
        edit.getOnFocusChangeListener().onFocusChange(edit, true);
        edit.setText(text);
        edit.getOnFocusChangeListener().onFocusChange(edit, false);
    }

    private void slide(RecyclerView list, int position, int id, int progress, BooleanSupplier sent) throws Exception {
        slide(row(list, position).findViewById(id), progress);
        // Waiting for the amplifier to hold the new value before the next slide makes the sliders
        // move one at a time, so no two changes are in flight together.
        waitFor(sent);
        settle();
    }

    @Test
    public void eachRowShowsTheDevicesValueAndSendsItsChange() throws Exception {
        // Each value differs from the one the same row is later slid or typed to, so every assert
        // below shows a value read from the amplifier, not a default.
        amplifier.bass = -2;
        amplifier.treble = 3;
        amplifier.subLevel = -5;
        amplifier.balance = -60;
        amplifier.brightness = 7;
        amplifier.autoBrightness = true;
        amplifier.autoEq = true;
        amplifier.deviceName = "Den";
        amplifier.inputNames[1] = "Phono";
        SettingsActivity settings = settings();
        RecyclerView list = shown(settings, SettingsFragment.class).getView().findViewById(R.id.settings_list);
        settle();
        // edit_text2 is the second input's field and shows inputNames[1]; edit_text5, typed below,
        // sets inputNames[4].
        assertEquals("Phono", text(row(list, 7), R.id.edit_text2));
        assertEquals("-2dB", text(row(list, 0), R.id.label1));
        assertEquals("3dB", text(row(list, 0), R.id.label2));
        assertEquals("-5", text(row(list, 1), R.id.label1));
        // Balance is shown as progress 100 plus the value: -60 gives 40, and the slide to 130
        // below sends 30.
        assertEquals(40, ((SeekBar) row(list, 2).findViewById(R.id.seeker1)).getProgress());
        assertEquals("7", text(row(list, 3), R.id.label1));
        assertEquals(true, ((Switch) row(list, 3).findViewById(R.id.switch1)).isChecked());
        assertEquals(true, ((Switch) row(list, 4).findViewById(R.id.switch1)).isChecked());
        assertEquals(true, ((Switch) row(list, 5).findViewById(R.id.switch1)).isChecked());
        assertEquals("Den", text(row(list, 6), R.id.edit_text1));

        // One slider at a time, as a hand moves them.
        slide(list, 0, R.id.seeker1, 10, () -> amplifier.bass == 4);
        // The expected values fix each seek bar's offset. Bass progress 10 gives 4 and treble 0
        // gives -6, both progress minus 6. Sub level 15 gives 3, progress minus 12. Brightness 2
        // gives 2, with no offset.
        slide(list, 0, R.id.seeker2, 0, () -> amplifier.treble == -6);
        slide(list, 1, R.id.seeker1, 15, () -> amplifier.subLevel == 3);
        slide(list, 2, R.id.seeker1, 130, () -> amplifier.balance == 30);
        slide(list, 3, R.id.seeker1, 2, () -> amplifier.brightness == 2);
        // All three switches were shown checked above, so one click turns each off; the single
        // wait below checks that all three arrive as false.
        row(list, 3).findViewById(R.id.switch1).performClick();
        row(list, 4).findViewById(R.id.switch1).performClick();
        row(list, 5).findViewById(R.id.switch1).performClick();
        // The two names are typed after the switches and are checked in the same wait as the
        // switches.
        type(row(list, 6), R.id.edit_text1, "Lounge");
        type(row(list, 7), R.id.edit_text5, "Radio");
        waitFor(() -> !amplifier.autoBrightness && !amplifier.bluetooth && !amplifier.autoEq
                && amplifier.deviceName.equals("Lounge") && amplifier.inputNames[4].equals("Radio"));

        // Besides opening the system Bluetooth settings, the pair button turns Bluetooth back on
        // at the amplifier, which the switch click above had turned off.
        row(list, 4).findViewById(R.id.bt_pair_btn).performClick();
        assertEquals(Settings.ACTION_BLUETOOTH_SETTINGS, shadowOf(settings).getNextStartedActivity().getAction());
        waitFor(() -> amplifier.bluetooth);
    }

    @Test
    public void autoEqSwitchIsDimmedWhenUnavailable() throws Exception {
        amplifier.autoEqAvailable = false;
        SettingsActivity settings = settings();
        RecyclerView list = shown(settings, SettingsFragment.class).getView().findViewById(R.id.settings_list);
        settle();
        // With auto EQ unavailable, the switch is drawn at quarter opacity and ignores taps, so no
        // change can be sent.
        assertEquals(.25f, row(list, 5).findViewById(R.id.switch1).getAlpha(), 0);
        assertFalse(row(list, 5).findViewById(R.id.switch1).isClickable());
    }

    @Test
    public void aBadNameShowsWhyAndIsNotSent() throws Exception {
        SettingsActivity settings = settings();
        RecyclerView list = shown(settings, SettingsFragment.class).getView().findViewById(R.id.settings_list);
        settle();
        // Each bad name goes into the first input's field, and each is expected to leave a
        // snackbar giving the reason.
        type(row(list, 7), R.id.edit_text1, "");
        assertEquals("Input name is empty", snackbar(settings));
        // "Seventeen letters" is 17 characters, one past the limit of 16.
        type(row(list, 7), R.id.edit_text1, "Seventeen letters");
        assertEquals("Name is too long, max 16 characters", snackbar(settings));
        type(row(list, 7), R.id.edit_text1, "Tab\tname");
        assertEquals("Invalid character", snackbar(settings));
        // A name that breaks both rules gets both reasons joined by an ampersand, the length
        // reason first.
        type(row(list, 7), R.id.edit_text1, "Tab\tname is far too long");
        assertEquals("Name is too long, max 16 characters & Invalid character", snackbar(settings));
        // After all the rejected edits the field shows the amplifier's name again and the
        // amplifier still holds it, so none of the edits was sent.
        assertEquals("Analog 1", text(row(list, 7), R.id.edit_text1));
        assertEquals("Analog 1", amplifier.inputNames[0]);
    }
}
