package adam;

import java.util.Vector;

/**
 * Title: ADAMsim
 * Description:
 * <p>
 * Used to pass info between network and transport layers.
 * Doesn't physically exist.
 * <p>
 */

public class TransportPacket {
     /**
      * Set from the transport's cycle counter when ACKs and forgets are built.
      */
     long creationTime;
     long payloadTime; // if short data.  the time that the data will arrive
     AdamData sourceAddr; // these addresses are for the 
                          // transport interface to network card interface
     AdamData destAddr;   // interface... 
     short destVQN; // Virtual Queue in the destination (for blocking/unblocking)
     short sourceVQN; // Virtual Queue in the source (for blocking/unblocking)
     Vector payload=new Vector();

     /**
      * Holds one of the *_TYPE constants. The transport handles ACK, FORGET and FORGET_CXN itself
      * and treats any other value as data.
      */
     int type;

    /**
     * Copied into ACK and forget replies so the sender can match them to its connection.
     */
    long connectionID;
    int connectionSequence;
     
    /**
     * Not set or read by the transport interface.
     */
    long sequence; // Packet ID for error checking..

     // constants for types.
     public static final int ACK_TYPE=0;
     public static final int FORGET_TYPE=1;
     public static final int SHORTDATA_TYPE=2;
     public static final int LONGDATA_TYPE=3;
     public static final int ADMIN_TYPE=4;
     /**
      * Sends a whole-connection forget rather than a per-packet one; the receiver then treats the
      * connection's last packet as seen.
      */
     public static final int FORGET_CXN_TYPE=5;

    //MacroLoad-Store OPs
    public static final int MEM_INIT_STORE=0; // get storage block from root.
    public static final int MEM_INIT_LOAD=1;  // Get a ticket to store block.
    public static final int MEM_DESTROY_STORE=2;
    public static final int MEM_DESTROY_LOAD=3;
    public static final int MEM_ALLOCATE=4; // Allocate memory in missRespHold
    /**
     * Same value as MEM_ALLOCATE but a length, not an operation code.
     */
    public static final int MEM_ALLOCATE_LENGTH=4; // Test only
    public static final int MEM_NONLOCAL_LD=5; // Send off to remote node...
    public static final int MEM_NONLOCAL_ST=6; // Send off to remote node...
    public static final int MEM_NONLOCAL_LD_RET=7; // Return data as packet
    public static final int MEM_EXCH_DECL=8; // Exch is special...
    public static final int MEM_NONLOCAL_EXCH=9; // Send xchange remote
    public static final int MEM_NONLOCAL_EXCH_RET=10; // Return exch as pack
    public static final int MEM_NONLOCAL_ALLOCATE=11; // Allocate Nonlocal mem
    public static final int MEM_MIGRATE_IN=12; // input packet from migrating
                                               // thread
    public static final int MEM_MIGRATE_DONE=13; // return packet marking done
    public static final int MEM_NONLOCAL_ALLOCATE_RET=14; // Allocate Nonlocal mem
    public static final int MEM_STORE_ACK=15; // Nonlocal store acknowledgement


    // Length fields.
    public static final int MEM_NONLOCAL_LD_LENGTH=5; // Test only
    public static final int MEM_NONLOCAL_ST_LENGTH=5; // Test only
    public static final int MEM_NONLOCAL_LD_RET_LENGTH=6; // Test only
    public static final int MEM_NONLOCAL_EXCH_LENGTH=6;
    public static final int MEM_NONLOCAL_EXCH_RET_LENGTH=6;
    public static final int MEM_NONLOCAL_ALLOCATE_LENGTH=2;
    public static final int MEM_NONLOCAL_ALLOCATE_RET_LENGTH=2;
    public static final int MEM_MIGRATE_DONE_LENGTH=1;
    public static final int MEM_STORE_ACK_LENGTH=2;

    // Migration constants

    // **********
    // MIGRATION SETUP AND MESSAGE TYPES
    // **********

    public static final int MIG_SPAWN=100;
    public static final int MIG_THREAD_NOW=101;
    public static final int MIG_FORW_UPDATE=102;
    public static final int MIG_THREAD_DATA=103;
    /**
     * 105 is declared before 104, so values are not in declaration order.
     */
    public static final int MIG_THREAD_DATA_DONE=105;
    public static final int MIG_THREAD_SCHEDULE=104;

    public static final int MIG_SPAWN_MIG=106;
    public static final int MIG_SPAWN_MIG_RET=107;
    public static final int MIG_THREAD_FORW_UPDATE=108;

    public static final int MIG_THREAD_FORW_FROZEN=109;
    public static final int MIG_THREAD_FORW_UNFREEZE=110;
    public static final int MIG_FORW_FROZEN=111;
    public static final int MIG_FORW_UNFREEZE=112;

    // **********
    // LOAD BALANCING MESSAGE TYPES
    // **********

    public static final int MIG_LOAD_QUERY=150;  // query the load of a location
    public static final int MIG_LOAD_RESP=151;   // respond about load of a location
    public static final int MIG_STEAL_REQ=152;   // request to migrate a thread to me

    // **********
    // MIGRATION SETUP AND MESSAGE LENGTHS
    // **********

    // Syscall codes for migration.
    public static final int MIG_CODE_SPAWN=1;
    public static final int MIG_CODE_MIG_LATER=2;

    // Packet lengths
    public static final int MIG_SPAWN_LENGTH=6;
    public static final int MIG_SPAWN_LATER_LENGTH=6;
    public static final int MIG_FORW_UPDATE_LENGTH=8;
    public static final int MIG_SPAWN_MIG_LENGTH=3;
    public static final int MIG_SPAWN_MIG_RET_LENGTH=2;

    public static final int MIG_THREAD_DATA_DONE_LENGTH=1;
    public static final int MIG_THREAD_FORW_FROZEN_LENGTH=1;
    public static final int MIG_THREAD_FORW_UNFREEZE_LENGTH=1;
    public static final int MIG_FORW_FROZEN_LENGTH=2;
    public static final int MIG_FORW_UNFREEZE_LENGTH=2;
    public static final int MIG_THREAD_FORW_UPDATE_LENGTH=3;

    // Load balancing packet lengths
    public static final int MIG_LOAD_QUERY_LENGTH=1;
    public static final int MIG_LOAD_RESP_LENGTH=2;
    public static final int MIG_STEAL_REQ_LENGTH=2;
}
