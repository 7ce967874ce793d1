import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * AIR file format for representing 3D affine transformations
 *
 */
public class AirFile {

    String standard_file, reslice_file;
    Header2 standardHeader, resliceHeader;

    /* 4x4 affine transformation matrix */
    double[][] e; // [4][4];

    /**
     *
     */
    public AirFile(final String standard_file, final Header2 standardHeader, final String reslice_file, final Header2 resliceHeader) {
        this.standard_file = standard_file;
        this.reslice_file = reslice_file;
        this.standardHeader = standardHeader;
        this.resliceHeader = resliceHeader;
        e = new double[4][4];
        for (int j = 0; j < 4; j++) {
            for (int i = 0; i < 4; i++) {
                e[j][i] = 0D;
            }
        }
    }

    /**
     * Sets the matrix from the given transformation, rescaled by the reslice voxel sizes
     * and the smallest standard voxel size.
     *
     * @param resliceTransform double[][]
     */
    public void setWorldTransformation(final double[][] resliceTransform) {

        for (int j = 0; j < 4; j++) {
            for (int i = 0; i < 4; i++) {
                e[j][i] = resliceTransform[j][i];
            }
        }

        // The smallest of the standard voxel sizes sets the output scale.
        double resolution = standardHeader.x_size;

        if (standardHeader.y_size < resolution) {
            resolution = standardHeader.y_size;
        }

        if (standardHeader.z_size < resolution) {
            resolution = standardHeader.z_size;
        }

        // Each of columns 0-2 is divided by the matching reslice voxel size in all four rows. For
        // example, with z size 4 and resolution 1, e[0][2] = 8 ends as 2.
        for (int j = 0; j < 4; j++) {
            e[j][0] /= (double) resliceHeader.x_size;
            e[j][1] /= (double) resliceHeader.y_size;
            e[j][2] /= (double) resliceHeader.z_size;
        }

        // Row 3 is left out, so the bottom row is not multiplied by resolution. Translation column
        // 3 is scaled only here.
        for (int j = 0; j < 3; j++) {
            for (int i = 0; i < 4; i++) {
                e[j][i] *= resolution;
            }
        }
    }

    /**
     * @param airfileName String
     *
     * @throws IOException
     */
    void save(final String airfileName) throws IOException {
        int i;

        // Fixed 720-byte layout: 16 big-endian doubles row by row, then two 128-byte name fields
        // each followed by 4 ints and 3 doubles, a 128-byte note, two ints, two shorts and 116
        // zero bytes. Field order and sizes must not change.
        final FileOutputStream fileOutStr = new FileOutputStream(airfileName);
        final DataOutputStream dataOutStr = new DataOutputStream(fileOutStr);

        dataOutStr.writeDouble(e[0][0]);
        dataOutStr.writeDouble(e[0][1]);
        dataOutStr.writeDouble(e[0][2]);
        dataOutStr.writeDouble(e[0][3]);
        dataOutStr.writeDouble(e[1][0]);
        dataOutStr.writeDouble(e[1][1]);
        dataOutStr.writeDouble(e[1][2]);
        dataOutStr.writeDouble(e[1][3]);
        dataOutStr.writeDouble(e[2][0]);
        dataOutStr.writeDouble(e[2][1]);
        dataOutStr.writeDouble(e[2][2]);
        dataOutStr.writeDouble(e[2][3]);
        dataOutStr.writeDouble(e[3][0]);
        dataOutStr.writeDouble(e[3][1]);
        dataOutStr.writeDouble(e[3][2]);
        dataOutStr.writeDouble(e[3][3]);

        String s_file = standard_file;

        // Truncating to 127 characters leaves at least one zero byte in the 128-byte field as a
        // terminator.
        if (s_file.length() > 127) {
            s_file = s_file.substring(0, 127);
        }

        // writeBytes keeps only the low 8 bits of each char, so each character takes exactly one
        // byte and the padding count stays right.
        dataOutStr.writeBytes(s_file);

        for (i = 0; i < (128 - s_file.length()); i++) {
            dataOutStr.writeByte(0);
        }

        dataOutStr.writeInt(standardHeader.bits); // bit
        dataOutStr.writeInt(standardHeader.x_dim); // xdim
        dataOutStr.writeInt(standardHeader.y_dim); // ydim
        dataOutStr.writeInt(standardHeader.z_dim); // zdim
        dataOutStr.writeDouble(standardHeader.x_size); // xsize
        dataOutStr.writeDouble(standardHeader.y_size); // ysize
        dataOutStr.writeDouble(standardHeader.z_size); // zsize

        String r_file = reslice_file;

        if (r_file.length() > 127) {
            r_file = r_file.substring(0, 127);
        }

        dataOutStr.writeBytes(r_file);

        for (i = 0; i < (128 - r_file.length()); i++) {
            dataOutStr.writeByte(0);
        }

        dataOutStr.writeInt(resliceHeader.bits); // bit
        dataOutStr.writeInt(resliceHeader.x_dim); // xdim
        dataOutStr.writeInt(resliceHeader.y_dim); // ydim
        dataOutStr.writeInt(resliceHeader.z_dim); // zdim
        dataOutStr.writeDouble(resliceHeader.x_size); // xsize
        dataOutStr.writeDouble(resliceHeader.y_size); // ysize
        dataOutStr.writeDouble(resliceHeader.z_size); // zsize

        String user_note = "Generated by MultiTracer";

        if (user_note.length() > 127) {
            user_note = user_note.substring(0, 127);
        }

        dataOutStr.writeBytes(user_note);

        for (i = 0; i < (128 - user_note.length()); i++) {
            dataOutStr.writeByte(0);
        }

        int slight_blur = 0;
        dataOutStr.writeInt(slight_blur);

        int turbo = 0;
        dataOutStr.writeInt(turbo);

        short slice_order = 0;
        dataOutStr.writeShort(slice_order);

        short order = 0;
        dataOutStr.writeShort(order);

        for (i = 0; i < 116; i++) {
            dataOutStr.writeByte(0);
        }

        dataOutStr.close();

        fileOutStr.close();

    }

    /**
     * Inverts the 4x4 matrix in place.
     *
     * @param a double[][]
     */
    public static void gael(final double[][] a) {
        final int[] ipvt = new int[4];

        // dgefa overwrites a with its factors, so on failure the matrix is left altered, not
        // restored.
        final int info = dgefa(a, ipvt);

        if (info != 4) {
            System.out.println("Unable to invert matrix");
        } else {
            dgedi(a, ipvt);
        }
    }

    /**
     * Computes the inverse from the factors computed by dgefa.
     *
     * @param a double[][]
     * @param ipvt int[]
     */
    private static void dgedi(final double[][] a, final int[] ipvt) {
        // First inverts the upper-triangular factor in place. Then it applies the stored
        // multipliers and undoes the pivot swaps from the last step back to the first, the reverse
        // of the order dgefa made them.
        final int n = 4;
        int i, j, k, l, kp1;
        double t;
        final double[] work = new double[4];

        for (k = 0; k < n; k++) {
            a[k][k] = 1D / a[k][k];
            t = -a[k][k];

            for (j = 0; j < k; j++) {
                a[k][j] *= t;
            } // for j = 0 to k-1

            kp1 = k + 1;

            for (j = kp1; j < n; j++) {
                t = a[j][k];
                a[j][k] = 0D;

                for (i = 0; i < (k + 1); i++) {
                    a[j][i] += t * a[k][i];
                }
            } // for j = k+1 to n-1
        } // for (k = 0; k < n; k++)

        for (k = (n - 2); k >= 0; k--) {
            kp1 = k + 1;

            for (j = kp1; j < n; j++) {
                work[j] = a[k][j];
                a[k][j] = 0D;
            } // for j = k+1 to n-1

            for (j = kp1; j < n; j++) {
                for (i = 0; i < n; i++) {
                    a[k][i] += work[j] * a[j][i];
                }
            } // for j = k+1 to n-1

            l = ipvt[k];

            if (l != k) {
                for (i = 0; i < n; i++) {
                    t = a[k][i];
                    a[k][i] = a[l][i];
                    a[l][i] = t;
                } // for (i = 0; i < n; i++)
            } // if (l != k)
        } // for (k = n-2; k >= 0; k--)

    }

    /**
     * Factors the matrix by elimination with partial pivoting.
     *
     * @param a double[][]
     * @param ipvt int[]
     *
     * @return int 4 if the matrix is nonsingular, otherwise the index of a zero pivot
     */
    private static int dgefa(final double[][] a, final int[] ipvt) {

        // The scheme indexes a as a[column][row]. Since the inverse of the transpose is the
        // transpose of the inverse, gael still yields the inverse of a as given.
        int i, j, k, l, nm1;
        double max, val;
        int max_index;
        int info;
        final int n = 4;

        info = n;

        nm1 = n - 1;

        for (k = 0; k < nm1; k++) {
            max_index = 0;
            // Starting below zero makes the first candidate the pivot even when all are zero; the
            // zero test below then flags the step.
            max = -1D;

            for (j = 0; j < (n - k); j++) {
                val = Math.abs(a[k][k + j]);

                if (val > max) {
                    max = val;
                    max_index = j;
                }
            } // for (j = 0; j < n-k; j++)

            l = max_index + k;

            ipvt[k] = l;

            if (a[k][l] != 0D) {
                if (l != k) {
                    val = a[k][l];
                    a[k][l] = a[k][k];
                    a[k][k] = val;
                }

                // Multipliers are stored negated so the elimination below is a plain add.
                val = -1D / a[k][k];

                for (j = 0; j < ((n - k) - 1); j++) {
                    a[k][k + 1 + j] *= val;
                }

                for (i = k + 1; i < n; i++) {
                    val = a[i][l];

                    if (l != k) {
                        a[i][l] = a[i][k];
                        a[i][k] = val;
                    }

                    for (j = 0; j < ((n - k) - 1); j++) {
                        a[i][k + 1 + j] += val * a[k][k + 1 + j];
                    }
                } // for i = k+1 to n-1
            } // if (a[k][l] != 0.0)
            else {
                // Later zero pivots overwrite info, so the last one found is returned.
                info = k;
            }
        } // for (k = 0; k < nm1; k++)

        // The last step has a single candidate, so no swap is recorded.
        ipvt[n - 1] = n - 1;

        if (a[n - 1][n - 1] == 0D) {
            info = n - 1;
        }

        return info;
    }

}
