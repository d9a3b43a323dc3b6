package adam.Instruction;

/*
 * This class actually contains the instantiated 
 * methods of the OPCODE that define 
 * that OPCODE
 */

public class zFsgt extends AdamOp
{
	public long intOp(long op1, long op2) {
	    return 0;  // this is an illegal integer operation
	}
	public double fpOp(double op1, double op2) {
	    // Returns 0.0 whenever either operand is NaN.
	    if (op1 > op2) {
		return 1.0;
	    }
	    else {
		return 0.0;
	    }
	}
}
