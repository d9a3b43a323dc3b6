package adam.Instruction;

/**
 * Base for every operation. Each subclass computes in intOp or fpOp and may leave a condition code
 * that the caller collects with getCodes.
 */
public abstract class AdamOp {

   public static final int CODE_OVERFLOW=1;
   public static final int CODE_DIV=2;

   private String type;
   protected int conditionCodes;

   public AdamOp(String type_) {
	type=type_;
        conditionCodes=0;
   }

   public AdamOp() {
	// Return an implicit type so that this is distinct from all
        // other operations.
	type="implicit";
        conditionCodes=0;
   }

   // Returns the pending condition codes and clears them.
   public int getCodes() {
	// Read-and-clear: a second call returns 0 until the operation sets a code again.
	int codes=conditionCodes;
	conditionCodes=0;
	return codes;
   }
   // These are the abstract methods of all AdamOps which extend
   // this class.
   public abstract long intOp(long op1, long op2);
   public abstract double fpOp(double op1, double op2);

}
