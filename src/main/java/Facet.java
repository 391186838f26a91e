/*
 * Holds one drawable quadrilateral: four 3D vertices, their screen coordinates, a depth, a colour,
 * a kind code and two-point curve ends.
 */
import java.awt.Color;

class Facet
{
Point3 vertex[];
double midz;

int x[];
int y[];


Color c;

Point3 curve_tail[];
Point3 curve_head[];

int type;
static final int STRIP=1;
static final int LCENTRAL=2;
static final int RCENTRAL=3;
static final int DRAGLINE=4;

int retract_stage;

public Facet()
	{
	vertex=new Point3[4];
	x=new int[4];
	y=new int[4];
	curve_tail=new Point3[2];
	curve_head=new Point3[2];
	}
}
