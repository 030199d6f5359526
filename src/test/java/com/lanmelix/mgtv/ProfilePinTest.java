/*
 * Tests ProfilePin. validate accepts only 4 to 8 ASCII digits and throws IllegalArgumentException
 * with one fixed message. hash produces a salted string in a "pbkdf2$" format. matches returns
 * true only when the PIN fits a well-formed hash.
 */
package com.lanmelix.mgtv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ProfilePinTest {
    @Test public void onlyFourToEightDigitsAreAccepted() {
        ProfilePin.validate("1234");
        ProfilePin.validate("12345678");
        // Three and nine digits fall outside the range. A letter, a leading space and the empty
        // string are refused too, so the input is not trimmed.
        for (String bad : new String[] {"123", "123456789", "12a4", " 1234", ""}) {
            IllegalArgumentException e = assertThrows(IllegalArgumentException.class, () -> ProfilePin.validate(bad));
            assertEquals("Use 4 to 8 digits.", e.getMessage());
        }
        // Null is refused with the same exception type; its message is not checked here.
        assertThrows(IllegalArgumentException.class, () -> ProfilePin.validate(null));
    }

    @Test public void hashesAreSaltedAndMatchOnlyTheirPin() {
        String first = ProfilePin.hash("2468"), second = ProfilePin.hash("2468");
        // Two hashes of the same PIN differ, which shows a fresh salt is drawn on each call. Both
        // still match the PIN.
        assertNotEquals(first, second);
        assertFalse(first.contains("2468"));
        assertTrue(ProfilePin.matches("2468", first));
        assertTrue(ProfilePin.matches("2468", second));
        assertFalse(ProfilePin.matches("2469", first));
        assertFalse(ProfilePin.matches("24680", first));
        assertFalse(ProfilePin.matches("2468", ""));
        // A stored value that is the bare PIN fails, so plaintext is never taken as a hash.
        // Changing the text after the "pbkdf2$" prefix also fails.
        assertFalse(ProfilePin.matches("2468", "2468"));
        assertFalse(ProfilePin.matches("2468", first.replace("pbkdf2$", "pbkdf2$x")));
    }
}
