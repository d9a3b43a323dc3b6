/*
 * Per-connection data whose connectionID comes from a fixed-seed shared generator, so IDs repeat
 * between runs.
 */
package adam;

import java.util.Random;

public class XprtConTableValue {

    final long connectionID;

    XprtSeqVector sequenceVector = null;

    public static Random rand = new Random(23412375413L);

    public XprtConTableValue() {
        this.connectionID = rand.nextLong();
    }
}
