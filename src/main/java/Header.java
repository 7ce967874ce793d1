/*
 * Reads and writes a fixed 348-byte image header stored as base + ".hdr", or as base + ".hdr.gz"
 * when the plain file is missing. The file constructor keeps the raw bytes and detects byte order
 * from the leading size field. It then decodes dimensions, bits per voxel, voxel sizes and
 * glmax/glmin from fixed offsets, storing them as absolute values. saveHeader copies the raw bytes
 * back for a header read from disk and otherwise composes a big-endian header from the fields;
 * matches compares geometry only.
 */
import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.util.zip.GZIPInputStream;

public class Header implements Serializable {


    /**
     * A header built from values has no raw bytes, so saveHeader composes one, writing t as 1 and
     * glmax from bits.
     */
    Header(short bits, short in_x_dim, short in_y_dim, short in_z_dim,
                  float in_x_size, float in_y_size, float in_z_size)
    {
        this.bits = bits;
        x_dim = in_x_dim;
        y_dim = in_y_dim;
        z_dim = in_z_dim;
        x_size = in_x_size;
        y_size = in_y_size;
        z_size = in_z_size;
    }

    // Read in an existing .hdr file
    Header(String filename) throws IOException {
        BufferedInputStream in;

        // The gzip name is tried only when the plain name throws FileNotFoundException; if both
        // are missing, the exception from the second open leaves the constructor.
        try {
            in = new BufferedInputStream(new FileInputStream(filename + ".hdr"));
        }
        catch (FileNotFoundException e) {
            in = new BufferedInputStream(new GZIPInputStream(new
                    FileInputStream(filename + ".hdr.gz")));
        }
        {
            // The raw bytes are kept so saveHeader can write them back byte for byte, in their
            // original byte order. A file shorter than a header is an error.
            try {
                new DataInputStream(in).readFully(fullheader);
            } finally {
                in.close();
            }
            fullheaderIsValid = true;

            DataInputStream dataIn =
                    new DataInputStream(new ByteArrayInputStream(fullheader));
            // The first field is the header size, 348. Read big-endian from a little-endian file,
            // the bytes 5C 01 00 00 give 0x5C010000, so the stream is reopened at byte 0 and read
            // again low byte first. If neither order gives 348, isBigEndian stays true and the
            // rest is read big-endian.
            if (dataIn.readInt() != 348) {
                dataIn = new DataInputStream(new ByteArrayInputStream(fullheader));
                if (readLEInt(dataIn) == 348) {
                    isBigEndian = false;
                }
            }
            if (isBigEndian) {
                // Four bytes have been consumed by now in either case, so skipping 38 lands on
                // offset 42, where the x, y, z and t dimensions follow as shorts through offset
                // 49.
                dataIn.skipBytes(38);
                x_dim = dataIn.readShort();
                if (x_dim < 0)
                    x_dim *= -1;
                y_dim = dataIn.readShort();
                if (y_dim < 0)
                    y_dim *= -1;
                z_dim = dataIn.readShort();
                if (z_dim < 0)
                    z_dim *= -1;
                t_dim = dataIn.readShort();
                if (t_dim < 0)
                    t_dim *= -1;

                // From offset 50, skipping 22 bytes reaches bits at offset 72.
                dataIn.skipBytes(22); /* skip over misc stuff not needed */
                bits = dataIn.readShort();
                if (bits < 0)
                    bits *= -1;
                // Six bytes on from 74 reach the three voxel-size floats at offsets 80 to 91.
                dataIn.skipBytes(6); /* again, skipping data not needed here */
                x_size = dataIn.readFloat();
                if (x_size < 0)
                    x_size *= -1.0f;
                y_size = dataIn.readFloat();
                if (y_size < 0)
                    y_size *= -1.0f;
                z_size = dataIn.readFloat();
                if (z_size < 0)
                    z_size *= -1.0f;
                // Skipping 48 bytes from 92 reaches glmax at 140 and glmin at 144.
                dataIn.skipBytes(48);
                glmax = dataIn.readInt();
                glmin = dataIn.readInt();
            }
            else {
                dataIn.skipBytes(38);
                x_dim = readLEShort(dataIn);
                if (x_dim < 0)
                    x_dim *= -1;
                y_dim = readLEShort(dataIn);
                if (y_dim < 0)
                    y_dim *= -1;
                z_dim = readLEShort(dataIn);
                if (z_dim < 0)
                    z_dim *= -1;
                t_dim = readLEShort(dataIn);
                if (t_dim < 0)
                    t_dim *= -1;

                dataIn.skipBytes(22); /* skip over misc stuff not needed */
                bits = readLEShort(dataIn);
                if (bits < 0)
                    bits *= -1;
                dataIn.skipBytes(6); /* again, skipping data not needed here */
                x_size = readLEFloat(dataIn);
                if (x_size < 0)
                    x_size *= -1.0f;
                y_size = readLEFloat(dataIn);
                if (y_size < 0)
                    y_size *= -1.0f;
                z_size = readLEFloat(dataIn);
                if (z_size < 0)
                    z_size *= -1.0f;
                dataIn.skipBytes(48);
                glmax = readLEInt(dataIn);
                glmin = readLEInt(dataIn);
            }
            dataIn.close();
        }
    }

    /**
     * Only geometry counts: dimensions and voxel sizes must be exactly equal, while bits, t_dim
     * and glmax/glmin are ignored; floats are compared with !=, so 1.0f and 1.0000001f differ.
     */
    boolean matches(Header h) {
        // For now just check the size of the x,y,z dims
        if (x_dim != h.x_dim)
            return false;
        if (y_dim != h.y_dim)
            return false;
        if (z_dim != h.z_dim)
            return false;
        if (x_size != h.x_size)
            return false;
        if (y_size != h.y_size)
            return false;
        if (z_size != h.z_size)
            return false;

        return true;
    }

    // Put out the header
    void saveHeader(File file) throws IOException {
        FileOutputStream f = new FileOutputStream(file+".hdr");
        // A header read from disk is copied verbatim, keeping its byte order and every field this
        // class does not decode; values changed in the fields after reading are not written, and a
        // gzip source comes out uncompressed.
        if (fullheaderIsValid) {
            f.write(fullheader);
        }
        else {
            DataOutputStream headerOutput = new DataOutputStream(f);

            // DataOutputStream writes big-endian, so a composed header is always big-endian; 4 +
            // 28 + 4 + 2 + 1 + 1 = 40 bytes come before the dimension count.
            headerOutput.writeInt(348);         // sizeof_hdr
            for (int h=0; h<28; h++)
                headerOutput.writeByte(0);      // data_type & db_name
            headerOutput.writeInt(16384);       // extents
            for (int h=0; h<2; h++)
                headerOutput.writeByte(0);      // session_error
            headerOutput.writeBytes("r");       // regular
            headerOutput.writeByte(0);          // hkey_un0

            headerOutput.writeShort(4);         // ndim
            headerOutput.writeShort(x_dim); // x dimension
            headerOutput.writeShort(y_dim); // y dimension
            headerOutput.writeShort(z_dim); // z dimension
            headerOutput.writeShort(1);          // t dimension

            for (int h=0; h<20; h++)
                headerOutput.writeByte(0);   // fields not needed here

            // Offset 50 plus 20 puts the datatype code at 70, just before bits at 72; the code is
            // 2 for 8 bits and 4 for any other value.
            if (bits==8)
                headerOutput.writeShort(2);           // datatype
            else
                headerOutput.writeShort(4);           // datatype
            headerOutput.writeShort(bits);             // bits
            for (int h=0; h<6; h++)
                headerOutput.writeByte(0);   // misc stuff, skipping data not needed here

            headerOutput.writeFloat(x_size);     // x size
            headerOutput.writeFloat(y_size);     // y size
            headerOutput.writeFloat(z_size);     // z size

            for (int h=0; h<48; h++)
                headerOutput.writeByte(0);   // more skipping data not needed

            // glmax here depends on bits alone, 255 for 8 and 65535 otherwise, and glmin is 0; the
            // glmax and glmin fields are not consulted.
            if (bits==8)
                headerOutput.writeInt(255);        // glmax
            else
                headerOutput.writeInt(65535);        // glmax

            headerOutput.writeInt(0);         // glmin

            // The header is padded to its fixed size: 148 bytes so far, plus 11 for the name and
            // 69 and 120 zero bytes, gives 348.
            headerOutput.writeBytes("MultiTracer");
            for (int h=0; h<69; h++)
                headerOutput.writeByte(0);  // the rest of header

            for (int h=0; h<120; h++)
                headerOutput.writeByte(0);  // more stuff up next, most of it
            // not needed, just skipping

            headerOutput.close();
        }
        f.close();
    }

    /**
     * Assembles four bytes low byte first, masking each to 0..255 before shifting so sign
     * extension cannot set high bits; 5C 01 00 00 gives 0x15C = 348.
     */
    static int readLEInt(DataInputStream headerInput) throws IOException {
        int ret=0;
        for (int i=0; i<32; i+=8)
            ret |= (headerInput.readByte()&0xff)<<i;
        return ret;
    }


    /**
     * The low byte is masked while the high byte keeps its sign, so 00 01 gives 256 and FF FF
     * gives -1.
     */
    static short readLEShort(DataInputStream headerInput) throws IOException {
        int a = headerInput.readByte()&0xff;
        int b = headerInput.readByte()<<8;
        return (short)(b|a);
    }

    /**
     * Writes the low byte, then the high byte, so 0x0102 goes out as 02 01; the >127 steps move
     * 128..255 into byte range with the same bits.
     */
    static void writeLEShort(short val,DataOutputStream headerOutput) throws IOException {
        short a = (short)((val & 0xFF00) >> 8);
        if (a>127) {
            a -=256;
        }
        byte b = (byte)a;
        a = (short)(val & 0xFF);
        if (a>127) {
            a-=256;
        }
        byte c = (byte)(a);
        headerOutput.writeByte(c);
        headerOutput.writeByte(b);
    }


    static float readLEFloat(DataInputStream headerInput) throws IOException {
        return Float.intBitsToFloat(readLEInt(headerInput));
    }



    short bits;
    short x_dim, y_dim, z_dim, t_dim;
    float x_size, y_size, z_size;
    int glmax, glmin;

    private final byte[] fullheader = new byte[348];
    private boolean fullheaderIsValid = false;
    /**
     * True by default and cleared only when the size field reads 348 little-endian; it describes
     * the source file, since composed output is always big-endian.
     */
    boolean isBigEndian = true;

}
