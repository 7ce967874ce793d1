/**
 * Unit-length 3D vector: both constructors divide the components by the magnitude from Vector3D
 * and throw UnnormalizableVectorException for a zero vector, and magnitude() then returns 1.0
 * without recomputing it.
 */
public class NormalizedVector3D
    extends Vector3D{

    public NormalizedVector3D(float x,float y,float z)throws UnnormalizableVectorException{
	super(x,y,z);
	double mag=super.magnitude();
	if(mag==0)throw new UnnormalizableVectorException();
	this.x=(float)(this.x/mag);
	this.y=(float)(this.y/mag);
	this.z=(float)(this.z/mag);
    }
    
    public NormalizedVector3D(Vector3D v)throws UnnormalizableVectorException{
	super(v);
	double mag=super.magnitude();
	if(mag==0)throw new UnnormalizableVectorException();
	this.x=(float)(this.x/mag);
	this.y=(float)(this.y/mag);
	this.z=(float)(this.z/mag);
    }

    double magnitude(){return 1.0;}
    
}
