/*
 * Checks a Wire's hit test against its end points and the scale, and that netAssert passes the
 * valid flag of the latest assertData to the wire's destination component.
 */
package adam.AnsibleNet;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Point;
import java.lang.reflect.Proxy;
import java.util.Vector;
import org.junit.jupiter.api.Test;

class WireTest {

    @Test
    void clickSelectsTheWireOnlyBetweenItsEnds() {
        Wire w = new Wire();
        w.setGfxAttributes("w", 100, 100, 200, 100);
        assertTrue(w.checkClicked(1, 1, new Point(150, 101)));
        assertFalse(w.checkClicked(1, 1, new Point(500, 100)));   // on the line, far past its end
        // At scale 0.5 this point must not select the wire either.
        assertFalse(w.checkClicked(0.5, 0.5, new Point(10, 50)));
    }

    @Test
    void netAssertPassesTheWiresValidState() {
        Vector got = new Vector();   // the valid flags the destination receives
        // A dynamic proxy implements the destination: it reports 8 ports, records the first
        // argument of each assertData call (the valid flag), and answers true to every boolean
        // method and null otherwise.
        AnsibleComponent dest = (AnsibleComponent) Proxy.newProxyInstance(getClass().getClassLoader(),
            new Class[] {AnsibleComponent.class}, (p, m, a) -> {
                if (m.getName().equals("maxPorts")) return 8;
                if (m.getName().equals("assertData")) got.add(a[0]);
                return m.getReturnType() == boolean.class ? Boolean.TRUE : null;
            });
        Wire w = new Wire();
        w.assignOutput(dest, 1);
        w.assertData(true, 5, 6, Wire.validMask);
        w.netAssert();
        w.assertData(false, 0, 0, 0);
        w.netAssert();
        assertEquals("[true, false]", got.toString());
    }
}
