package adam;

/* MemDataMigrationRec
	A migration of a memory segment from this memory node to node destID,
	and the state of MemNode.updateMigration() moving it.
*/

public class MemDataMigrationRec {
    public AdamData sourceCap, destCap;

    public int destID;

    public int state = 0;
}
