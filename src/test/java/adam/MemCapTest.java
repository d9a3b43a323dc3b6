/*
 * Checks AdamData capabilities directly. capSetType must change only the type, here 438 with bit
 * 0x100 cleared. addToCap must move the base by an offset or return null once the offset passes
 * this segment: 3 is accepted, while 8 and 0x10000 are refused.
 */
package adam;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

// Capabilities as the memory nodes build and change them (AdamData).
class MemCapTest {

    @Test
    void settingTheTypeKeepsAddressPidAndSquid() {
        AdamData c = new AdamData((short)63,(short)7,(short)2,438,(short)5,9,0x1234L);
        c.capSetType(438 & ~0x100);
        assertEquals(438 & ~0x100, c.capType());
        assertEquals(0x1234L, c.capBase());
        assertEquals(9, c.capPID());
        assertEquals(5, c.capSquid());
    }

    @Test
    void offsetPastASmallSegmentIsRefused() {
        AdamData c = new AdamData((short)63,(short)7,(short)0,438,(short)5,9,0x1000L);
        assertEquals(0x1003L, AdamData.addToCap(c, 3).capBase());
        assertNull(AdamData.addToCap(c, 8));
        assertNull(AdamData.addToCap(c, 0x10000));
    }
}
