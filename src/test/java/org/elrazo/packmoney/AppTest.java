/*
 * Robolectric checks of the main screens. MainActivity must open on HomeFragment, titled step one,
 * with its two spinners filled from the string arrays. SendActivity must refuse an empty receiver
 * name, and its two nav views must start other activities. sentFragment must show in mMainFrame.
 */
package org.elrazo.packmoney;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.EditText;
import android.widget.Spinner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class AppTest extends AppTestBase {

    @Test
    public void opensOnSendMoneyStepOne() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitForScreen(main, R.id.mMainFrame, HomeFragment.class);

        assertEquals("SEND MONEY - STEP 1", main.getTitle().toString());
        Spinner services = shown(main, R.id.mMainFrame).getView().findViewById(R.id.toService);
        Spinner currencies = shown(main, R.id.mMainFrame).getView().findViewById(R.id.frCurrency);
        assertEquals(Arrays.asList(main.getResources().getStringArray(R.array.toService)), items(services));
        assertEquals(Arrays.asList(main.getResources().getStringArray(R.array.frCurrency)), items(currencies));
        assertTrue(items(currencies).contains("AMERICAN DOLLAR"));
    }

    /**
     * Collects the spinner's adapter items in order, so List.equals against Arrays.asList compares
     * them one by one.
     */
    private static List<Object> items(Spinner spinner) {
        List<Object> items = new ArrayList<>();
        for (int i = 0; i < spinner.getCount(); i++) items.add(spinner.getItemAtPosition(i));
        return items;
    }

    @Test
    public void sendActivityChecksTheReceiverAndItsImagesGoOn() {
        SendActivity send = Robolectric.buildActivity(SendActivity.class).setup().get();

        // With no name, the click must toast the required message; once a name is set, it must
        // toast the name.
        send.findViewById(R.id.send2).performClick();
        assertEquals("Receiver's Full name required!", ShadowToast.getTextOfLatestToast());
        ((EditText) send.findViewById(R.id.toName)).setText("Ann Tembo");
        send.findViewById(R.id.send2).performClick();
        assertEquals("Ann Tembo", ShadowToast.getTextOfLatestToast());

        // getNextStartedActivity takes each recorded start off the queue, so the second check sees
        // the second click's intent.
        send.findViewById(R.id.nav_home).performClick();
        assertEquals(MainActivity.class.getName(), shadowOf(send).getNextStartedActivity().getComponent().getClassName());
        send.findViewById(R.id.nav_draft).performClick();
        assertEquals(ProfileActivity.class.getName(), shadowOf(send).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void sentScreenShows() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // commit runs later on the main looper, which waitForScreen keeps running until the
        // fragment has its view.
        main.getSupportFragmentManager().beginTransaction().replace(R.id.mMainFrame, new sentFragment()).commit();
        waitForScreen(main, R.id.mMainFrame, sentFragment.class);
    }
}
