/**
 * Holds sparse factors L and U, with pinv and B, read through getters.
 */
public class CNumeric {
	SparseMatrix L, U;
	int[] pinv;
	double[] B;
	
	public SparseMatrix getL() {
		return L;
	}
	public SparseMatrix getU() {
		return U;
	}
	public int[] getPinv() {
		return pinv;
	}
	public double[] getB() {
		return B;
	}
	
}
