package adam.Instruction;

/*
 * This class actually contains the instantiated 
 * methods of the OPCODE that define 
 * that OPCODE
 */

public class zShr extends AdamOp
{
	/**
	 * Logical shift right by op2 mod 64. One step is done by hand with the sign bit cleared, so
	 * the following arithmetic shift brings in zeros. For example, -8 >> 1 gives
	 * 0x7FFFFFFFFFFFFFFC. A count of 64 leaves op1 unchanged.
	 */
	public long intOp(long op1, long op2) {
	    if ((op2 & 63) > 0) {
		// Force logical shift right
		op1 = op1>>1;
		op1 &= 0x7fffffffffffffffl;
		op2--;
	    }
	    return op1>>(int)op2;
	}
	public double fpOp(double op1, double op2) {
	    return 0.0; // this is an illegal floating-point operation
	}
}
