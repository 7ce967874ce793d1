/*
 * Reads and writes the same 348-byte header as Header, from base + ".hdr" or its ".hdr.gz"
 * fallback, decoding the same fields at the same offsets and taking byte order from the leading
 * size field. Unlike Header, the value constructor presets glmax and glmin from the bit depth, and
 * saveHeader writes those fields into a composed header. getHeader converts to a Header that
 * carries only bits, dimensions and voxel sizes, and matches accepts either class. A little-endian
 * int writer joins the static helpers.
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
import java.util.zip.GZIPInputStream;

public class Header2
{


    // Read in an existing .hdr file
    Header2(String filename) throws IOException {
        BufferedInputStream in;

        // The gzip name is opened only after the plain name throws FileNotFoundException; if
        // neither exists, the second exception propagates.
        try {
            in = new BufferedInputStream(new FileInputStream(filename + ".hdr"));
        }
        catch (FileNotFoundException e) {
            in = new BufferedInputStream(new GZIPInputStream(new
                    FileInputStream(filename + ".hdr.gz")));
        }
        {
            // The raw bytes are kept so saveHeader can copy them back unchanged. A file shorter
            // than a header is an error.
            try {
                new DataInputStream(in).readFully(fullheader);
            } finally {
                in.close();
            }
            fullheaderIsValid = true;

            DataInputStream dataIn =
                    new DataInputStream(new ByteArrayInputStream(fullheader));
            // The size field must read 348; a little-endian file yields 0x5C010000 when read
            // big-endian, so the buffer is reread low byte first. If neither order matches,
            // big-endian decoding continues.
            if (dataIn.readInt() != 348) {
                dataIn = new DataInputStream(new ByteArrayInputStream(fullheader));
                if (readLEInt(dataIn) == 348) {
                    isBigEndian = false;
                }
            }
            if (isBigEndian) {
                // Four bytes are already consumed, so skipping 38 reaches offset 42, the first of
                // the four dimension shorts.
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

                dataIn.skipBytes(22); /* skip over misc stuff not needed */
                bits = dataIn.readShort();
                if (bits < 0)
                    bits *= -1;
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
                glmin  = readLEInt(dataIn);
            }
            dataIn.close();
        }
    }



    /**
     * A header built from values has no raw bytes, so saveHeader composes one. glmax is preset to
     * 255 for 8 bits and 65535 for 16; any other bits value leaves glmax at 0, and glmin is 0 in
     * every case.
     */
    Header2(short in_bits, short in_x_dim, short in_y_dim, short in_z_dim,
                  float in_x_size, float in_y_size, float in_z_size)
    {
        bits = in_bits;
        x_dim = in_x_dim;
        y_dim = in_y_dim;
        z_dim = in_z_dim;
        x_size = in_x_size;
        y_size = in_y_size;
        z_size = in_z_size;

        if (in_bits==8) {
            glmax = 255;
            glmin = 0;
        }
        else if (in_bits==16) {
            glmax = 65535;
            glmin = 0;
        }
    }


    /**
     * The returned Header is built from values, not raw bytes, so saving it composes a header
     * whose glmax follows Header's own rule; t_dim, glmax, glmin and any raw bytes read here are
     * not carried over.
     */
    Header getHeader() {
	/* return a regular header */
	return new Header(bits, x_dim, y_dim, z_dim, x_size,
			  y_size, z_size);
    }


    /**
     * Exact equality of dimensions and voxel sizes against a Header; bits, t_dim and glmax/glmin
     * play no part.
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

    boolean matches(Header2 h) {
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
        // Written as file.toString() plus ".hdr", uncompressed even when the source was gzipped.
        FileOutputStream f = new FileOutputStream(file+".hdr");
        // A header read from disk is copied byte for byte, so later changes to the fields are not
        // written and the source byte order is kept.
        if (fullheaderIsValid) {
            f.write(fullheader);
        }
        else {
            DataOutputStream headerOutput = new DataOutputStream(f);

            // DataOutputStream is big-endian, so this path always writes big-endian; the layout
            // matches the reader, with dimensions from offset 42 and bits at 72.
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

            // The datatype code is 2 for 8 bits and 4 for any other value, at offset 70.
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

            // glmax and glmin go out at offsets 140 and 144 straight from the fields, so the
            // constructor presets or values a caller set appear here.
            headerOutput.writeInt(glmax);        // glmax
            headerOutput.writeInt(glmin);         // glmin

            // The 11-byte name plus 69 and 120 zero bytes pad from offset 148 to the fixed 348.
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

    static int readLEInt(DataInputStream headerInput) throws IOException {
        int ret=0;
        for (int i=0; i<32; i+=8)
            ret |= (headerInput.readByte()&0xff)<<i;
        return ret;
    }

    /**
     * Reverses the four bytes, and writeInt then emits them high byte first, which puts the
     * original low byte first: 348 = 0x0000015C becomes 0x5C010000 and is written as 5C 01 00 00.
     * The >>> keeps the top byte's sign bit from spreading.
     */
    static void writeLEInt(int val,DataOutputStream headerOutput) throws IOException {
        headerOutput.writeInt(((val & 0xFF000000) >>> 24)|
                ((val & 0xFF0000) >> 8 )|
                ((val & 0xFF00) << 8)|
                ((val & 0xFF) << 24));
    }


    static short readLEShort(DataInputStream headerInput) throws IOException {
        int a = headerInput.readByte()&0xff;
        int b = headerInput.readByte()<<8;
        return (short)(b|a);
    }

    /**
     * Emits the low byte, then the high byte, so 0x0102 becomes 02 01; the >127 steps only move
     * 128..255 into byte range with identical bits.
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
    /**
     * Only glmin has an initializer; glmax is also 0 until a constructor sets it.
     */
    int glmax, glmin = 0;

    private final byte[] fullheader = new byte[348];
    private boolean fullheaderIsValid = false;
    boolean isBigEndian = true;

}
