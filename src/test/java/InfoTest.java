/*
 * Checks that Info reads the name entry and renders its entries as one info XML element, with the
 * author inside CDATA.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class InfoTest {

    @Test
    public void readsVersionResource() {
        Info info = new Info();
        assertEquals("ctabedit", info.get("name"));
        String xml = info.toXML();
        assertTrue(xml, xml.startsWith("<info>") && xml.endsWith("</info>"));
        assertTrue(xml, xml.contains("<author><![CDATA[ctabedit]]></author>"));
    }

}
