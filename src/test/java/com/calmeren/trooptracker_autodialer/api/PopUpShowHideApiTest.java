/*
 * Checks that PopUpShowHideApi.popUpShow posts a crm_popups record for a dialed number, and that
 * the Volley request queue it creates stops its threads once done.
 */
package com.calmeren.trooptracker_autodialer.api;

import static com.calmeren.trooptracker_autodialer.TestSupport.await;
import static com.calmeren.trooptracker_autodialer.TestSupport.dashboard;
import static com.calmeren.trooptracker_autodialer.TestSupport.volleyThreads;
import static org.junit.Assert.assertEquals;


import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Map;
import java.util.Set;

import stub.Backend;

@RunWith(RobolectricTestRunner.class)
public class PopUpShowHideApiTest {

    @Before
    public void setUp() {
        Backend.start();
        Backend.reset();
    }

    @Test
    public void popUpShowPostsTheNumberToCrmPopupShowAndStopsItsQueue() {
        dashboard("agent@example.com", "agent123");
        // The snapshot is taken just before the call, so its holds only the threads the new
        // request queue starts.
        Set<Thread> before = volleyThreads();
        new PopUpShowHideApi(RuntimeEnvironment.getApplication()).popUpShow("9810000011");
        Set<Thread> its = volleyThreads();
        its.removeAll(before);

        await("the popup record", () -> Backend.table("crm_popups").size() == 1);
        Map<String, Object> record = Backend.table("crm_popups").get(0);
        assertEquals("9810000011", record.get("customer_number"));
        assertEquals("1", record.get("lead_id"));
        assertEquals("1", record.get("user_id"));
        assertEquals("2", record.get("agent_id"));
        // Requiring its to be non-empty keeps the check from passing when no new thread was found.
        await("its queue's threads to end", () -> !its.isEmpty() && its.stream().noneMatch(Thread::isAlive));
    }
}
