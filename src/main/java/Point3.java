/**
 * Holds a 3D point and its integer screen projection, which transform computes from the matrix's
 * first two rows.
 */
class Point3 {
public double x,y,z;
public int ix,iy;

public double level;

public void transform(Transform trans)
	{
	ix=(int)
		(trans.a[0][0]*x+trans.a[0][1]*y+trans.a[0][2]*z
		+trans.a[0][3]);
	iy=(int)
		(trans.a[1][0]*x+trans.a[1][1]*y+trans.a[1][2]*z
		+trans.a[1][3]);
	}
}
