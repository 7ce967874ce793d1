/**
 * Holds the index arrays pinv, q, parent, cp and leftmost plus the values m2, lnz and unz, exposed
 * through getters; schol creates an instance.
 */
public class CSymbolic {
	int[] pinv, q, parent, cp, leftmost; 
	int m2; 
	double  lnz, unz; 

	public static CSymbolic schol(int order, SparseMatrix matrix) {
		CSymbolic s = new CSymbolic(); 
		int n = matrix.n; 
		return s;
	}

	public int[] getPinv() {
		return pinv;
	}
	public int[] getQ() {
		return q;
	}
	public int[] getParent() {
		return parent;
	}
	public int[] getCp() {
		return cp;
	}
	public int[] getLeftmost() {
		return leftmost;
	}
	public int getM2() {
		return m2;
	}
	public double getLnz() {
		return lnz;
	}
	public double getUnz() {
		return unz;
	}
	
	
}
