/**
 * Keeps a 4x4 homogeneous matrix a. apply uses the first two rows of a to map a Point3 to integer
 * screen x and y, truncating through the cast. mult replaces a with b·a, building the product in a
 * temporary matrix so that a is not overwritten partway through. fix_ctm turns a drag (dx,dy) into
 * a rotation: it takes the drag direction angle t and an angle len equal to the drag length
 * divided by 300 radians. For example, a drag of (300,0) gives t=0 and len=1. It turns the x-y
 * plane by t−π/2, rotates the y-z plane by len, then turns the x-y plane back, composing each step
 * onto a. When dx is negative, len is negated because atan only covers −π/2 to π/2. A zero drag
 * returns early and leaves a unchanged.
 */
class Transform {
        /*
         * a is the current homogeneous transformation matrix;
         * its first two rows project a 3D point to screen coordinates.
         */
        public double a[][]=
                new double[HOMDIM][HOMDIM];

        public double to_focus[][]=
                new double[HOMDIM][HOMDIM];
        public double from_focus[][]=
                new double[HOMDIM][HOMDIM];

        static final int HOMDIM=4;

        public Point2 apply(Point3 x) {
                Point2 r=new Point2();
                        r.x=(int) ((a[0][0]*x.x+a[0][1]*x.y+a[0][2]*x.z+a[0][3]));
                        r.y=(int) ((a[1][0]*x.x+a[1][1]*x.y+a[1][2]*x.z+a[1][3]));
                return r;
                }

        void mult(double b[][]) {
                double c[][]=new double[HOMDIM][HOMDIM];
                int i,j,k;

                for (i=0;i<HOMDIM;i++)
                        for (j=0;j<HOMDIM;j++) {
                        double s=0.;

                        for (k=0;k<HOMDIM;k++)
                                s=s+b[i][k]*a[k][j];
			c[i][j]=s;
                }
                for (i=0;i<HOMDIM;i++)
                        for (j=0;j<HOMDIM;j++)
                                a[i][j]=c[i][j];
                }

		 public void fix_ctm(double dx,double dy) {
                double b[][]=new double[HOMDIM][HOMDIM];

		int i,j;

                for (i=0;i<HOMDIM;i++) {
			for (j=0;j<HOMDIM;j++)
				b[i][j]=0.;
			b[i][i]=1.;
		}

		    /*
		     * Compute the length of the vector (dx,dy) and
		     * set len to that length scaled down by a factor of 300
		     */
            double len=Math.sqrt(dx*dx+dy*dy)/300.;
	    double t=0.;
            if (dx==0) {
		if (dy>0) t=Math.PI/2.;
		else if (dy<0) t=-Math.PI/2.;
		else return;
            } else {
		t=Math.atan(dy/dx);
		if (dx<0) len=-len;
	    }

		b[2][2]=1;
		b[0][0]=b[1][1]=Math.sin(t);
		b[0][1]=Math.cos(t);
		b[1][0]=-Math.cos(t);
		mult(b);
		b[1][1]=b[2][2]=Math.cos(len);
		b[1][2]=-Math.sin(len);
		b[2][1]=Math.sin(len);
			b[0][0]=1;b[1][0]=b[0][1]=0;
		mult(b);
		b[2][2]=1;
		b[0][0]=b[1][1]=Math.sin(t);
		b[1][0]=Math.cos(t);
		b[0][1]=-Math.cos(t);
		b[1][2]=b[2][1]=0;
		mult(b);
	}
}
