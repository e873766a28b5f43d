import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;

/** The rules the jobs rest on. */
public class RulesTest {
    @Test
    public void decimalDividesAndMultipliesFractions() {
        assertEquals("3", new Decimal(15, -1).divide(new Decimal(5, -1)).toString());
        assertTrue(new Decimal(1).divide(new Decimal(905, -1)).add(new Decimal(78, -2)).toString().startsWith("0.0086187845"));
        assertEquals("0", new Decimal(0).divide(new Decimal(905, -1)).add(new Decimal(78, -2)).toString());
    }

    @Test
    public void propertiesDecodeEscapesAndSkipCommentLines() {
        PropertiesLoader loader = new PropertiesLoader("Test", true);
        assertEquals("\u00FCber", loader.getProperty("word"));
        try {
            loader.getProperty("skipped");
            fail("a line with '#' is skipped, its key unknown");
        } catch (IllegalArgumentException expected) {
        }
    }
}
