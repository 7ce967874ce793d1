import java.util.Arrays;

/**
 * A sparse matrix in compressed sparse column form: column c holds the entries p[c]..p[c+1]-1,
 * with row indices i (sorted within each column) and values x.
 */
public class SparseMatrix {
	/**
	 * Only the first count entries are read; each row index must lie in 0..m-1 and each column in
	 * 0..n-1.
	 */
	int m, n;
	int[] p, i;
	double[] x;

	private SparseMatrix(int m, int n, int[] rows, int[] cols, double[] v, int count) {
		this.m = m;
		this.n = n;
		Integer[] order = new Integer[count];
		for(int k = 0; k < count; k++)
			order[k] = k;
		// Sorting by column, then row, keeps each column contiguous with rows ascending, which the
		// repeat test and the prefix sum rely on.
		Arrays.sort(order, (a, b) -> cols[a] != cols[b] ? Integer.compare(cols[a], cols[b]) : Integer.compare(rows[a], rows[b]));
		p = new int[n + 1];
		i = new int[count];
		x = new double[count];
		int nz = 0;
		for(int k = 0; k < count; k++) {
			// p[c + 1] still counts column c alone here, so a nonzero count means the previous
			// entry shares this column, and an equal row makes it a repeat.
			final int e = order[k];
			// duplicate entries are summed
			if(nz > 0 && i[nz - 1] == rows[e] && p[cols[e] + 1] > 0) {
				x[nz - 1] += v[e];
				continue;
			}
			i[nz] = rows[e];
			x[nz++] = v[e];
			p[cols[e] + 1]++;
		}
		// Counts become starts: counts 2, 0, 1 give p = 0, 2, 2, 3.
		for(int c = 0; c < n; c++)
			p[c + 1] += p[c];
		// Summed repeats can leave nz below count.
		i = Arrays.copyOf(i, nz);
		x = Arrays.copyOf(x, nz);
	}

	/** The matrix with entry v[k] at (rows[k], cols[k]), sized by the largest indices. */
	static SparseMatrix sparse(int[] rows, int[] cols, double[] v) {
		int mm = 0, nn = 0;
		for(int k = 0; k < rows.length; k++) {
			mm = Math.max(mm, rows[k] + 1);
			nn = Math.max(nn, cols[k] + 1);
		}
		return new SparseMatrix(mm, nn, rows, cols, v, rows.length);
	}

	/** Turns a weight matrix into its Laplacian: off-diagonals negated, each diagonal the sum of its row. */
	void laplacianize() {
		// Diagonal input entries are dropped, so one slot per stored entry plus one per row is
		// enough.
		final int count = x.length + m;
		int[] rows = new int[count], cols = new int[count];
		double[] v = new double[count];
		double[] rowSum = new double[m];
		int k = 0;
		for(int c = 0; c < n; c++) {
			for(int e = p[c]; e < p[c + 1]; e++) {
				if(i[e] == c)
					continue;
				rows[k] = i[e];
				cols[k] = c;
				v[k++] = -x[e];
				rowSum[i[e]] += x[e];
			}
		}
		// Column r must exist, so this needs m <= n.
		for(int r = 0; r < m; r++) {
			rows[k] = r;
			cols[k] = r;
			v[k++] = rowSum[r];
		}
		SparseMatrix l = new SparseMatrix(m, n, rows, cols, v, k);
		p = l.p;
		i = l.i;
		x = l.x;
	}

	/** The rows and columns named, in the order given; null takes all of them. */
	SparseMatrix subMatrix(int[] rows, int[] cols) {
		final int mm = rows == null ? m : rows.length;
		final int nn = cols == null ? n : cols.length;
		int[] newRow = new int[m];
		Arrays.fill(newRow, -1);
		for(int r = 0; r < mm; r++)
			newRow[rows == null ? r : rows[r]] = r;
		int count = 0;
		for(int c = 0; c < nn; c++) {
			final int oc = cols == null ? c : cols[c];
			// Entries in dropped rows are counted too, so this is only an upper bound; k is the
			// real count.
			count += p[oc + 1] - p[oc];
		}
		int[] ri = new int[count], ci = new int[count];
		double[] v = new double[count];
		int k = 0;
		for(int c = 0; c < nn; c++) {
			final int oc = cols == null ? c : cols[c];
			for(int e = p[oc]; e < p[oc + 1]; e++) {
				if(newRow[i[e]] < 0)
					continue;
				ri[k] = newRow[i[e]];
				ci[k] = c;
				v[k++] = x[e];
			}
		}
		return new SparseMatrix(mm, nn, ri, ci, v, k);
	}

	/** This matrix times b. */
	SparseMatrix multiply(SparseMatrix b) {
		int[] ri = new int[16], ci = new int[16];
		double[] v = new double[16];
		// touched lists the rows hit, so only those are emitted and reset, and a column costs its
		// nonzeros rather than m. b's row indices must be below n.
		double[] column = new double[m];
		boolean[] used = new boolean[m];
		int[] touched = new int[m];
		int k = 0;
		for(int c = 0; c < b.n; c++) {
			int t = 0;
			for(int e = b.p[c]; e < b.p[c + 1]; e++) {
				final int j = b.i[e];
				for(int f = p[j]; f < p[j + 1]; f++) {
					if(!used[i[f]]) {
						used[i[f]] = true;
						touched[t++] = i[f];
					}
					column[i[f]] += x[f] * b.x[e];
				}
			}
			for(int q = 0; q < t; q++) {
				final int r = touched[q];
				if(k == ri.length) {
					ri = Arrays.copyOf(ri, 2 * k);
					ci = Arrays.copyOf(ci, 2 * k);
					v = Arrays.copyOf(v, 2 * k);
				}
				ri[k] = r;
				ci[k] = c;
				v[k++] = column[r];
				// Reset for the next column; sums that cancel to 0 are still stored.
				column[r] = 0;
				used[r] = false;
			}
		}
		return new SparseMatrix(m, b.n, ri, ci, v, k);
	}
}
