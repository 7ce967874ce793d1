/**
 * Holds permutation arrays p and q, sized by row and column count, r and s with six spare slots,
 * the five-entry rr and cc, and the count nb.
 */
public class CDmpermResult {
	int[] p, q, r, s, rr, cc;
	int nb; 

	public CDmpermResult(int nrows, int ncols) {
		p = new int[nrows]; r = new int[nrows+6];
		q = new int[ncols]; s = new int[ncols+6];
		rr = new int[5]; cc = new int[5];
	}

	public int[] getP() {
		return p;
	}
	public int[] getQ() {
		return q;
	}
	public int[] getR() {
		return r;
	}
	public int[] getS() {
		return s;
	}
	public int getNb() {
		return nb;
	}
	public int[] getRr() {
		return rr;
	}
	public int[] getCc() {
		return cc;
	}
	
	
}
