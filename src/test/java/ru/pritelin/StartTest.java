package ru.pritelin;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import ru.pritelin.ui.activities.Main;
import unnamed.PinFragment;

/** Main is the launcher and opens the first screen that the stored state selects. */
public class StartTest extends AppTestBase {
    @Test
    public void freshInstallShowsTheFirstRunScreenInsideMain() {
        Main main = launchMain().get();
        // A fresh install has no stored state, so Main itself must host the fragment tagged
        // PinFragment.TAG.
        assertNotNull(main.getSupportFragmentManager().findFragmentByTag(PinFragment.TAG));
        assertTrue(main.findViewById(R.id.auth_pin_ok).isShown());
    }
}
