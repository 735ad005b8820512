/*
 * Reads the shipped assets/gbsettings.json through Settings and pins the section values the
 * notification tests rely on, using the application context Robolectric provides.
 */
package com.obvizo.v2.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest
{
    @Test
    public void sectionsAnswerFromTheShippedSettings()
    {
        assertEquals(SettingsConstants.ModuleType.LIVE, Settings.getGbsettingsSectionsType("radio"));
        // sound has no recognised type and unknown has no section; both read as null.
        assertNull(Settings.getGbsettingsSectionsType("sound"));
        assertNull(Settings.getGbsettingsSectionsType("unknown"));

        assertTrue(Settings.getGbsettingsSectionsDisablenotificationplayer("hidden"));
        assertFalse(Settings.getGbsettingsSectionsDisablenotificationplayer("sound"));
        // An absent section reads false, just like a present section without the flag.
        assertFalse(Settings.getGbsettingsSectionsDisablenotificationplayer("unknown"));

        assertTrue(Settings.getGbsettingsSectionsLivenobufferwhenstopped("radio"));
        // radio_buffered has the section but not the flag.
        assertFalse(Settings.getGbsettingsSectionsLivenobufferwhenstopped("radio_buffered"));
        assertFalse(Settings.getGbsettingsSectionsLivenobufferwhenstopped("unknown"));
    }
}
