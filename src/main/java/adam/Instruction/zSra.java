package adam.Instruction;

/*
 * This class actually contains the instantiated 
 * methods of the OPCODE that define 
 * that OPCODE
 */

public class zSra extends AdamOp
{
	/**
	 * Arithmetic shift copies the sign bit, e.g. -8 with count 1 gives -4. The count is taken mod
	 * 64.
	 */
	public long intOp(long op1, long op2) {
	    return op1>>(int)(op2 & 63);
	}
	public double fpOp(double op1, double op2) {
	    return 0.0; // this is an illegal floating-point operation
	}
}
