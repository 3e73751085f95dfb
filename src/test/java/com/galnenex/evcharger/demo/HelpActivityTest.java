/*
 * Starts HelpActivity alone and checks that its title names page 1 of 2.
 */
package com.galnenex.evcharger.demo;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HelpActivityTest {
    @Test
    public void titleNamesTheFirstPageOfAll() {
        HelpActivity help = Robolectric.setupActivity(HelpActivity.class);
        assertEquals("Help 1 / 2", help.getTitle().toString());
    }
}
