/**
 * A point or direction in three dimensions, as the UCF contours hold them.
 * add, subtract and cross_product return new vectors; scale scales this vector and returns it.
 */
public class Vector3D {
    float x, y, z;

    public Vector3D(float x, float y, float z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public Vector3D(Vector3D v) {
        this(v.x, v.y, v.z);
    }

    public float getX() { return x; }
    public float getY() { return y; }
    public float getZ() { return z; }

    double magnitude() {
        // Each product is taken in double, so float rounding does not enter the squares.
        return Math.sqrt((double) x * x + (double) y * y + (double) z * z);
    }

    Vector3D add(Vector3D v) {
        return new Vector3D(x + v.x, y + v.y, z + v.z);
    }

    Vector3D subtract(Vector3D v) {
        return new Vector3D(x - v.x, y - v.y, z - v.z);
    }

    double dot(Vector3D v) {
        return (double) x * v.x + (double) y * v.y + (double) z * v.z;
    }

    Vector3D scale(double factor) {
        // Changes this object in place, unlike add and subtract; every holder of it sees the new
        // values.
        x = (float) (x * factor);
        y = (float) (y * factor);
        z = (float) (z * factor);
        return this;
    }

    static Vector3D cross_product(Vector3D a, Vector3D b) {
        // Worked in float, unlike dot.
        return new Vector3D(a.y * b.z - a.z * b.y, a.z * b.x - a.x * b.z, a.x * b.y - a.y * b.x);
    }

    /** Prints one line "x y z", the form Contour.readContourData reads back. */
    void printUCFformat() {
        System.out.println(x + " " + y + " " + z);
    }
}
