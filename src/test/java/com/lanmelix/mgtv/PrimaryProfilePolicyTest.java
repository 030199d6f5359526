/*
 * Tests PrimaryProfilePolicy.resolve, which takes two household ids, a remembered owner id, an
 * account name and the viewer list and returns a Decision. The Decision says who owns the TV, what
 * name to suggest and whether the household must be reviewed. The cases cover keeping the owner, a
 * first choice among adult viewers, and the two situations that need review.
 */
package com.lanmelix.mgtv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class PrimaryProfilePolicyTest {
    /**
     * The third Viewer argument marks a child profile; p_kid is the only one, so the other two are
     * the adults the policy may pick.
     */
    private static final List<PrimaryProfilePolicy.Viewer> VIEWERS = Arrays.asList(
            new PrimaryProfilePolicy.Viewer("default", "Default", false),
            new PrimaryProfilePolicy.Viewer("p_sam", "Sam", false),
            new PrimaryProfilePolicy.Viewer("p_kid", "Alex", true));

    @Test public void theOwnerIsKeptOrChosenAmongAdults() {
        // Both household ids agree and the remembered owner is an adult, so the owner is kept and
        // the account name is offered unchanged.
        PrimaryProfilePolicy.Decision kept = PrimaryProfilePolicy.resolve("h1", "h1", "p_sam", "Dana", VIEWERS);
        assertFalse(kept.needsHouseholdReview);
        assertEquals("p_sam", kept.ownerId);
        assertEquals("Dana", kept.suggestedName);

        // A first check picks the adult named like the account, else Default; never a child.
        assertEquals("p_sam", PrimaryProfilePolicy.resolve("h1", "", "", " sam ", VIEWERS).ownerId);
        // A remembered owner that is a child is not kept; the result falls back to "default".
        assertEquals("default", PrimaryProfilePolicy.resolve("h1", "", "p_kid", "Alex", VIEWERS).ownerId);
        assertEquals("", PrimaryProfilePolicy.resolve("h1", "", "", "", VIEWERS).suggestedName);
    }

    @Test public void anotherHouseholdOrNoAdultNeedsReview() {
        // The two household ids differ, and that alone asks for review even though a valid owner
        // is given.
        assertTrue(PrimaryProfilePolicy.resolve("h2", "h1", "p_sam", "Dana", VIEWERS).needsHouseholdReview);
        assertTrue(PrimaryProfilePolicy.resolve("h1", "", "", "Dana",
                Arrays.asList(new PrimaryProfilePolicy.Viewer("p_kid", "Alex", true))).needsHouseholdReview);
    }
}
