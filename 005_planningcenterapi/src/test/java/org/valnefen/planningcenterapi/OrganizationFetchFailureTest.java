package org.valnefen.planningcenterapi;

import javax.swing.JButton;
import javax.swing.JLabel;

import org.junit.Test;

import static org.junit.Assert.*;
import static org.valnefen.planningcenterapi.PlanningCenterStandInTest.components;
import static org.valnefen.planningcenterapi.PlanningCenterStandInTest.waitFor;

/**
 * Logs in to the stand-in through the navigator while the API answers nothing, so the
 * organization fetch fails after a good login. The facade keeps its addresses and connection for
 * the life of the JVM, so each test class runs in a JVM of its own.
 */
public class OrganizationFetchFailureTest {

    @Test
    public void failedFetchLetsTheUserConnectAgain() throws Exception {
        PlanningCenterNavigatorTopComponent navigator = PlanningCenterStandInTest.pressConnect("/missing");
        JButton connect = components(navigator, JButton.class).get(0);
        assertTrue(waitFor(() -> PlanningCenterFacade.getInstance().isConnected() && connect.isEnabled(), 60));
        assertEquals(Bundle.MSG_UnableToConnectToPlanningCenter(), components(navigator, JLabel.class).get(0).getText());
    }
}
