/*
 * Checks Decimal arithmetic and PropertiesLoader parsing directly, without starting the MIDlet.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

/** The rules the jobs rest on. */
public class RulesTest {
    @Test
    public void decimalDividesAndMultipliesFractions() {
        // The second argument is a power of ten, so 1.5 / 0.5 gives "3".
        assertEquals("3", new Decimal(15, -1).divide(new Decimal(5, -1)).toString());
        assertTrue(new Decimal(1).divide(new Decimal(905, -1)).multiply(new Decimal(78, -2)).toString().startsWith("0.0086187845"));
        assertEquals("0", new Decimal(0).divide(new Decimal(905, -1)).multiply(new Decimal(78, -2)).toString());
        // Multiplied unscaled, Long.MAX_VALUE / 3 times 7 would overflow a long, yet the product
        // must start with 2.152, and the operand must be left unchanged.
        Decimal large = new Decimal(Long.MAX_VALUE / 3), sevenTenths = new Decimal(7, -1);
        assertEquals("2.152", large.multiply(sevenTenths).toString().substring(0, 5));
        assertEquals(Long.MAX_VALUE / 3, large.unscaled);
        assertEquals(0, large.scale);
    }

    @Test
    public void propertiesDecodeEscapesKeepHashesAndLoadLargeFiles() throws Exception {
        PropertiesLoader loader = new PropertiesLoader("Test", true);
        // The escape in Test.properties must decode to a u with umlaut, and a "#" inside a value
        // must stay.
        assertEquals("\u00FCber", loader.getProperty("word"));
        assertEquals("#1", loader.getProperty("hash"));
        File big = new File(new File(RulesTest.class.getResource("/Test.properties").toURI()).getParentFile(), "Big.properties");
        big.deleteOnExit();
        StringBuilder lines = new StringBuilder();
        // Writes 1000 lines to a new file next to Test.properties, and its last key must still
        // load.
        for (int i = 0; i < 1000; i++) {
            lines.append("key").append(i).append("=value\n");
        }
        Files.write(big.toPath(), lines.toString().getBytes());
        assertEquals("value", new PropertiesLoader("Big", true).getProperty("key999"));
    }
}
