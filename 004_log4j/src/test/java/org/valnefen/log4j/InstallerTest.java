/*
 * Checks that Installer.restored configures the log4j root logger: level INFO and an appender
 * named console that writes to the console with the expected pattern layout.
 */
package org.valnefen.log4j;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.apache.log4j.Appender;
import org.apache.log4j.ConsoleAppender;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;
import org.junit.Test;

public class InstallerTest {

    @Test
    public void restoredConfiguresLog4jFromTheLayersFile() throws Exception {
        // The configuration root holds the layer that the module's manifest names.
        Logger.getRootLogger().removeAllAppenders();

        // Because the root appenders were cleared just before this call, a console appender found
        // afterwards must have been added by restored.
        new Installer().restored();

        Logger root = Logger.getRootLogger();
        assertEquals(Level.INFO, root.getLevel());
        Appender console = root.getAppender("console");
        assertTrue(console instanceof ConsoleAppender);
        // The cast expects a PatternLayout, so any other layout fails the test with a
        // ClassCastException.
        assertEquals("%d{HH:mm:ss,SSS} %-5p [%c{1}] %m%n", ((PatternLayout) console.getLayout()).getConversionPattern());
    }
}
