package adam;

/* MigThreadState
	State of a thread migration handed to AdamExec.spawnRemoteThread.
*/

public class MigThreadState {
    /**
     * The only state kept; like any Java boolean field it starts false.
     */
    public boolean fullyAssembled;
}
