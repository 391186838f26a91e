/*
 * Builds and draws a shaded 3D surface from two matching polylines: a boundary curve and a set of
 * triple lines. Strip facets join the two polylines and fan facets surround two ring centres, with
 * a level curve drawn across the strips and a horizontal drag line. generate_retract fills the
 * shared point arrays through generate_points and builds facets that hold references to those
 * points. generate_curve and generate_dragline then attach segments, and prepare_view projects,
 * depth-sorts and shades everything. Mouse drags edit the view matrix and set view_changed. Each
 * paint reads the applet's slider into retract_stage, which draw_retract and draw_quad use to hide
 * facets stage by stage.
 */
import java.awt.Color;
import java.awt.Event;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Panel;
import java.util.Vector;

/**
   DrawPanel is the drawing area for the Retract applet.
   It is also responsible for calculating all the geometry
   of the manifolds.
*/
class DrawPanel extends Panel 
{
  /**
   * Flag values for the point generators: TRIPLE sends points to TriplePoints, and any other
   * value, BOUNDARY included, sends them to BdryPoints.
   */
  static final int TRIPLE = 1;
  static final int BOUNDARY = 2;
  Retract applet;
	/**
	 * Size of the homogeneous 4×4 matrices; the spin drag builds a matrix of this size.
	 */
	static final int HOMDIM = 4; 
  /**
   * Multipliers from a translate drag's pixel delta to the view's translation column; at 1.0 a
   * 10-pixel drag shifts the translation by 10.
   */
  double xscale = 1.0, yscale = 1.0;
  public static final int MM_SPIN = 1;
  public static final int MM_ROTATE = 2;
  public static final int MM_SCALE = 3;
  public static final int MM_TRANSLATE = 4;
  /**
   * Interpretation of drag events; setMouseMode accepts only the four MM_ values, and rotation is
   * the default.
   */
  int mouse_mode = MM_ROTATE;
  Vector lines = new Vector();
  Vector colors = new Vector();
  int x1, y1, x2, y2, xl, yl;
  // Centers of the two side rings.
  Point3 leftcenter = new Point3(), rightcenter = new Point3();
  // Radius of the major (thick) and minor (thin) torus axes
  public static final double majorR = 1.0, minorR = 0.3;
  // Height and radius of the side rings.
  double RingHeight = 0.2, RingRadius = 1;
  // RingTripleRadius < R
  double RingTripleRadius = .8 * RingRadius;
  /**
   * Angle on the minor circle where the surface meets a ring. With the defaults, 1 +
   * minorR·cos(π/3) = 1.15, so TorusStart = asin(0.2/1.15) ≈ 0.175 and RingStart = asin(0.3·0.866)
   * ≈ 0.263. That gives RingOffset ≈ 0.966 + 1.15·0.985 ≈ 2.098.
   */
  double TorusPhi = Math.PI/3;
  // Point where torus meets ring
  double RingStart = Math.asin(.3*Math.sin(TorusPhi)/RingRadius);
  /**
   * The ring arc runs from RingStart to its mirror angle, leaving an opening of 2·RingStart ≈ 0.53
   * rad where the torus joins.
   */
  double RingStop = 2*Math.PI - RingStart;
  // angular height of start of torus, as seen by the Ring
  double TorusStart = Math.asin(RingHeight/(1+minorR*Math.cos(TorusPhi)));
  // RingOffset = y-coordinate of the ring center
  double RingOffset = RingRadius*Math.cos(RingStart) + 
	  (1+minorR*Math.cos(TorusPhi))*Math.cos(TorusStart);
  /**
   * Midpoint between y = 1 and the ring's nearest point y = RingOffset − RingRadius ≈ 1.098, so ≈
   * 1.049; the triple lines meet at apexes this far along the y axis.
   */
  double TetraOffset = (1+RingOffset-RingRadius)/2;
  /**
   * Angle at which a line from the apex touches the triple circle, since its cosine is radius over
   * distance: 0.8/(2.098 − 1.049) ≈ 0.763, so ≈ 0.704 rad. acos needs a ratio of at most 1, so the
   * apex must stay at least RingTripleRadius from the ring centre.
   */
  double RingTripleStart = Math.acos(RingTripleRadius/(RingOffset-TetraOffset));
  /**
   * Same tangent construction for the unit circle round the origin: acos(1/1.049) ≈ 0.308 rad,
   * which needs TetraOffset ≥ 1. generate_retract does not recompute this field or the two above,
   * so they keep the values from the initial ring settings.
   */
  double TorusTripleStart = Math.acos(1/TetraOffset);
  // curveParam tells where the curve is, as a fraction of the
  // total boundary length (0 to 1).
  double curveParam;

  /* View */
  public Transform view = new Transform();
  /**
   * oldx/oldy hold the previous mouse position and newx/newy the current one; each drag applies
   * only the delta between them. basex/basey copy the last drag position on release.
   */
  double oldx, oldy, newx, newy, basex, basey;
  /**
   * gg is the target draw_quad paints on, set by mypaint on every paint; workGraphic and workImage
   * are the offscreen buffer that paint and update copy to the screen.
   */
  Graphics gg, workGraphic;
  Image workImage;
  // The guts of the retract are stored with these lists.
  Point3 BdryPoints[] = new Point3[2000];
  Point3 TriplePoints[] = new Point3[2000];
  Point3 CurvePoints[] = new Point3[2000];  
  /**
   * quads holds, in order, the 100·fineness strip facets, 10·fineness right and 10·fineness left
   * fan facets, then 99 drag-line facets; sortedquads holds the same references in depth order.
   */
  Facet quads[] = new Facet[3000];
  Facet sortedquads[] = new Facet[3000];
  /**
   * quadcount counts every facet in use; stripquadcount counts only the strips at the front of
   * quads.
   */
  int quadcount;
  int stripquadcount;
  int BdryPointCount;
  int TriplePointCount;
  int CurvePointCount;
  public int fineness = 2;
  /**
   * Set by drags so the next draw_retract reprojects and re-sorts; cleared at the end of
   * prepare_view.
   */
  boolean view_changed = true;
  /**
   * Panel size used for the view's centring offsets and for clearing the offscreen image.
   */
  int w=800;
  int h=400;
  /**
   * Current slider stage; draw_quad fills only facets whose stage is at least this. -250 is the
   * value before any retraction and the only one at which the level curve and green highlights are
   * drawn.
   */
  int retract_stage = -250;
  Point3 DragPoints[] = new Point3[100];
  /**
   * The drag line always has 100 points and so 99 segments.
   */
  int DragPointCount = 100;
  /**
   * Fraction of the slider range spent moving the drag line before facets start to vanish.
   */
  final double stage1 = 0.2; 

  /**
   * Boundary indices recorded by generate_points around each ring arc and at the middle. With
   * fineness 2: rustart 20, ruend 40, lustart 60, luend 80, mid 100, llstart 120, llend 140,
   * rlstart 160, rlend 180.
   */
  int rustart, ruend, lustart, luend, mid, rlstart, rlend, llstart, llend;
	  
  public DrawPanel( ) {
    // Offset the ctm so the center of the image is where you expect.
    view.a[0][1]= 100;
    view.a[1][2]= -100;
    view.a[0][3]= w/2;
    view.a[1][3]= h/2;
    view.a[2][0]= 100;
    view.a[3][3]= 1.0;
    // Offset the ctm when going to and from focus.
    view.to_focus[0][3]= -w/2;
    view.to_focus[1][3]= -h/2;
    view.to_focus[0][0]= 1;
    view.to_focus[1][1]= 1;
    view.to_focus[2][2]= 1;
    view.to_focus[3][3]= 1.0;
    view.from_focus[0][0]= 1;
    view.from_focus[1][1]= 1;
    view.from_focus[2][2]= 1;
    view.from_focus[3][3]= 1.0;
    view.from_focus[0][3]= w/2;
    view.from_focus[1][3]= h/2;
    // The ring centers lie on the y axis.
    leftcenter.x = 0.0;
    // The ring centres use RingOffset from the field initialisers; generate_retract recomputes
    // RingOffset but does not move these points.
    leftcenter.y = -RingOffset;
    leftcenter.z = 0.0;
    rightcenter.x = 0.0;
    rightcenter.y = RingOffset;
    rightcenter.z = 0.0;
    setBackground(Color.white);
    // generate_retract already projects; prepare_view is then called again before the first
    // repaint.
    generate_retract();
    prepare_view();
    repaint();
  }

  public void resize(int width, int height) {
      super.resize(width, height);
  }

  /**
   * Rebuilds every point, facet and curve for the new density and repaints; with 2000-entry point
   * arrays the value must stay at most 19.
   */
  public void setFineness(int fineness) { 
    this.fineness = fineness;
    generate_retract(); 
    repaint(); 
  }

  /**
   * Any value other than the four MM_ constants throws IllegalArgumentException and leaves the
   * mode unchanged.
   */
  public void setMouseMode(int m) { 
    switch(m) {
    case MM_SPIN:
    case MM_ROTATE:
    case MM_SCALE:
    case MM_TRANSLATE:
      mouse_mode = m; 
      break;
    default:
      throw new IllegalArgumentException();
    }
  }

  /**
   * AWT 1.0 event handling: WINDOW_DESTROY ends the JVM and mouse down records the start point.
   * Each drag applies the change since the previous event in the current mode, and other events go
   * to the superclass.
   */
  public boolean handleEvent(Event e) {
    switch (e.id) {
    case Event.WINDOW_DESTROY:
      System.exit(0);
      return true;
    case Event.MOUSE_DOWN:
      oldx = e.x;
      oldy = e.y;
      repaint();
      return true;
    case Event.MOUSE_UP:
      basex=newx;
      basey=newy;
      repaint();
      return true;
    case Event.MOUSE_DRAG:
        int i;
        newx = e.x;
        newy = e.y;
      switch (mouse_mode) {
      case MM_SPIN:
        {
          // Identity matrix with its upper-left 2×2 block replaced by a rotation; 300 pixels of
          // horizontal drag give π radians, so 150 pixels turn by π/2.
          double[][] b = new double[HOMDIM][HOMDIM];
          for (i=0; i<HOMDIM; i++) {
            for (int j=0; j<HOMDIM; j++) { b[i][j] = 0.; }
            b[i][i] = 1.;
          }
          double a = (newx-oldx) / 300.0 * Math.PI;
          b[0][0] = b[1][1] = Math.cos(a);
          b[0][1] = Math.sin(a); b[1][0] = -b[0][1];
          // Wrapped in to_focus and from_focus so the turn uses the centre offset those matrices
          // hold.
          view.mult(view.to_focus);
          view.mult(b);
          view.mult(view.from_focus);
        }
        break;
      case MM_ROTATE:
        view.mult(view.to_focus);
        // AWT y grows downward; the vertical delta goes in negated.
        view.fix_ctm( newx-oldx, -(newy-oldy) );
        view.mult(view.from_focus);
        break;
      case MM_SCALE:
        // Rows 0 to 2, translation column included, are multiplied by 1 + 0.002·dx. A 50-pixel
        // drag right scales by 1.1, and a 500-pixel drag left scales by 0, collapsing the image.
        view.mult(view.to_focus);
        for (i=0; i<3; i++)
          for (int j=0; j<HOMDIM; j++) {
            view.a[i][j] *= 1+0.002*(newx-oldx);
          }
        view.mult(view.from_focus);
        break;
      case MM_TRANSLATE:
        // Moves the translation by the delta and shifts to_focus and from_focus by the same
        // amount, so later spin, rotate and scale use the moved centre.
        view.a[0][3] += (newx-oldx)*xscale;
        view.a[1][3] += (newy-oldy)*yscale;
        view.to_focus[0][3] -= (newx-oldx)*xscale;
        view.to_focus[1][3] -= (newy-oldy)*yscale;
        view.from_focus[0][3] += (newx-oldx)*xscale;
        view.from_focus[1][3] += (newy-oldy)*yscale;
        break;
      }
      // The current position becomes the base for the next drag event, so each event applies only
      // its own increment.
      oldx = newx; oldy = newy;
      view_changed = true;
      repaint();
      return true;
    default:
      return super.handleEvent(e);
    }
  }

	/**
	 * In-place quicksort of b[i..j] inclusive by ascending midz, using the middle element's value
	 * as pivot. k and l both stop on values equal to the pivot and swap, and the bounds checks
	 * keep them within i..j. A range with j ≤ i is left as is. Facets with the largest midz end
	 * last and are painted on top.
	 */
	void QuickSort(Facet b[], int i, int j) {
		int k = i, l = j;
		if(j>i) {
			double mid=b[(i+j)/2].midz;
			while(k<=l) {
				while(k<j&&b[k].midz<mid)
					k++;
				while(l>i&&b[l].midz>mid)
					l--;
				if(k<=l) {
					Facet temp=b[k]; b[k] = b[l]; b[l] = temp;
					k++; l--;
				}
			}
			if(i<l)
				QuickSort(b,i,l);
			if(k<j)
				QuickSort(b,k,j);
		}
	}

  // This fn DOES assume the points have been transformed.
  void draw_quad(Facet q) {
    // A facet is filled only while its stage is at least retract_stage: with retract_stage 11,
    // strips of stage 0 to 10 are skipped. Drag lines are never filled.
    if ( (q.retract_stage < retract_stage) ||
         (q.type == Facet.DRAGLINE) ) {
      // Ah, we aren't there yet.
      // Or, it's a retraction curve.  Call a different fn.
    } else {    
      // Once the slider has moved, every filled facet uses the shade computed in prepare_view.
      if ( retract_stage > -250 ) {
          gg.setColor(q.c);
      } else {
          // before the retraction starts, colour the end areas
          // that hold the curve green
          if ( (curveParam == 0 || curveParam == 1)
               && q.type == Facet.LCENTRAL ) {
              gg.setColor(Color.green);
          } else
              if ( curveParam == 0.5 && q.type == Facet.RCENTRAL ) {
                  gg.setColor(Color.green);
              } else {    
                  gg.setColor(q.c);
              }
      }
      // Screen coordinates cached by prepare_view.
      gg.fillPolygon(q.x, q.y, 4);
    }
    if ( q.type == Facet.STRIP ) {
        gg.setColor(Color.black);
        // Vertices 0 and 3 of a strip are consecutive boundary points, so this black edge traces
        // the boundary curve; it is drawn even for strips whose fill is skipped.
        gg.drawLine(q.x[0],q.y[0],q.x[3],q.y[3]);
        // Level-curve segments show only at the initial stage; either slot may be null where the
        // curve misses the strip.
        if ( retract_stage == -250 ) {
            gg.setColor(Color.green);
            if ( q.curve_tail[0] != null && q.curve_head[0] != null )
                gg.drawLine( q.curve_tail[0].ix, q.curve_tail[0].iy, 
                             q.curve_head[0].ix, q.curve_head[0].iy);
            if ( q.curve_tail[1] != null && q.curve_head[1] != null )
                gg.drawLine( q.curve_tail[1].ix, q.curve_tail[1].iy, 
                             q.curve_head[1].ix, q.curve_head[1].iy);
        }
    }
    if ( q.type == Facet.DRAGLINE ) {
        // The drag line shows only when curveParam is 0 and the slider has moved;
        // generate_dragline fills both endpoints of each segment.
        if ( curveParam == 0 && retract_stage > -250 ) {
            gg.setColor(Color.black);
            gg.drawLine( q.curve_tail[0].ix, q.curve_tail[0].iy, 
                         q.curve_head[0].ix, q.curve_head[0].iy);
        }
    }
  }

  /**
   * Writes pts*fineness points from a toward b, excluding a and including b. A flag of TRIPLE
   * selects TriplePoints; any other value selects BdryPoints. Existing Point3 objects are
   * overwritten.
   */
  void seg_points(Point3 a, Point3 b, int pts, int isTriplePoint) {
    Point3 c;
    int count = pts * fineness;

    for (int i=1; i<=count; ++i) {
        if (isTriplePoint == TRIPLE) {
            if (TriplePoints[TriplePointCount] == null) {
                c = new Point3();
                TriplePoints[TriplePointCount++] = c;
            } else {
                c = TriplePoints[TriplePointCount++];
            }
        } else {
            if (BdryPoints[BdryPointCount] == null) {
                c = new Point3();
                BdryPoints[BdryPointCount++] = c;
            } else {
                c = BdryPoints[BdryPointCount++];
            }
        }
        // Linear interpolation with i/count as the weight of b. For example, pts 1 and fineness 2
        // give count 2, writing the midpoint and then b itself. The counters are shared fields, so
        // successive calls append in order.
        c.x  = ((count-i)*a.x + i*b.x)/count;
        c.y  = ((count-i)*a.y + i*b.y)/count;
        c.z  = ((count-i)*a.z + i*b.z)/count;
    }

  }


  /**
   * Writes segs·fineness points on the torus x = r·sin v, y = (1 + r·cos v)·cos u, z = (1 + r·cos
   * v)·sin u, with r = xR. The minor angle v (yStart to yStop) and the major angle u (xStart to
   * xStop) step together, start excluded and stop included. Stops below starts give negative
   * steps. With xR = 0 the points lie on the unit circle in the y-z plane, as the triple lines
   * use.
   */
  void torus_arc_points(double xR, double yStart, double yStop,
                        double xStart, double xStop, int segs, int isTriplePoint) {
    double xphi,yphi;
    Point3 c;
    int count = segs * fineness;

    // For example, segs 10 and fineness 2 give 20 steps; going from π to π/3, the minor step is
    // −(2π/3)/20 ≈ −0.105.
    xphi = (xStop-xStart)/count;
    yphi = (yStop-yStart)/count;
    xStart += xphi; // Shift everything by one step,
    yStart += yphi; // so the first point lies just past (xStart,yStart).
    for(int i=0;i<count;i++) {
        if (isTriplePoint == TRIPLE) {
            if (TriplePoints[TriplePointCount] == null) {
                c = new Point3();
                TriplePoints[TriplePointCount++] = c;
            } else {
                c = TriplePoints[TriplePointCount++];
            }
        } else {
            if (BdryPoints[BdryPointCount] == null) {
                c = new Point3();
                BdryPoints[BdryPointCount++] = c;
            } else {
                c = BdryPoints[BdryPointCount++];
            }
        }
	c.x = xR*Math.sin(yStart);
	c.y = (1+xR*Math.cos(yStart)) * Math.cos(xStart);
	c.z = (1+xR*Math.cos(yStart)) * Math.sin(xStart);
	xStart += xphi;
	yStart += yphi;
    }
  }


  /**
   * Writes segs·fineness points on the circle x = R·sin t, y = yD − R·cos t at height zH, with t
   * running from just past yStart to yStop. A negative R mirrors the circle through its centre:
   * with yD = −2.098 and R = −1, t = 0 gives y = −1.098, the side facing the origin.
   */
  void side_ring_points(double zH, double yD, double R, double yStart, double yStop,
                        int segs, int isTriplePoint) {
    double yphi;
    Point3 c;
    // Shift everything by one step, so the first point
    // lies just past yStart.
    int count = segs * fineness;

	yphi = (yStop-yStart)/count;
	double cur_y = yStart + yphi;
	for(int i=0;i<count;i++) {
        if (isTriplePoint == TRIPLE) {
            if (TriplePoints[TriplePointCount] == null) {
                c = new Point3();
                TriplePoints[TriplePointCount++] = c;
            } else {
                c = TriplePoints[TriplePointCount++];
            }
        } else {
            if (BdryPoints[BdryPointCount] == null) {
                c = new Point3();
                BdryPoints[BdryPointCount++] = c;
            } else {
                c = BdryPoints[BdryPointCount++];
            }
        }
	  c.x = R*Math.sin(cur_y);
	  c.y = yD-R*Math.cos(cur_y);
	  c.z = zH;
	  cur_y += yphi;
	}
  }

  /**
   * Fills BdryPoints and TriplePoints in lockstep from reset counters: each ends with 100·fineness
   * + 1 points, so index i of one pairs with index i of the other for the strip facets. The
   * boundary starts at a fixed point and alternates torus and ring arcs, recording marker indices
   * along the way. The triple lines run from apexes along tangent segments and arcs. Levels are
   * then assigned for generate_curve.
   */
  void generate_points() {

      Point3 apex = new Point3();
      Point3 p1 = new Point3();
      Point3 final_p = new Point3();
      
      // Resetting the counts reuses existing Point3 objects; entries past the new count from a
      // larger earlier fineness stay allocated but unused.
      BdryPointCount = 0;
      TriplePointCount = 0;

      // This starts at the boundary:
      // The point on the plane.
      if ( BdryPoints[BdryPointCount] == null ) {
          BdryPoints[BdryPointCount] = new Point3();
      }
      // Placed by hand, since every generator excludes its own start point.
      BdryPoints[BdryPointCount].x = 0;
      BdryPoints[BdryPointCount].y = -0.7;
      BdryPoints[BdryPointCount].z = 0;
      ++BdryPointCount;
      torus_arc_points( minorR, Math.PI, Math.PI/3, Math.PI, 
                        TorusStart,
                        10, BOUNDARY);
      // Index of the last point before the right upper ring arc; with fineness 2, 21 points exist
      // here, so rustart is 20.
      rustart = BdryPointCount-1;
      side_ring_points( RingHeight, RingOffset, RingRadius, RingStart, RingStop, 10, BOUNDARY);
      ruend = BdryPointCount-1;
      torus_arc_points( minorR, 
                        5*Math.PI/3, 7*Math.PI/3, 
                        TorusStart, 
                        Math.PI - TorusStart , 
                        10, BOUNDARY);
      lustart = BdryPointCount-1;
      side_ring_points( RingHeight, -RingOffset, -RingRadius, RingStop, RingStart, 10, BOUNDARY);
      luend = BdryPointCount-1;
      torus_arc_points( minorR, 
                        5*Math.PI/3, 
                        Math.PI, 
                        Math.PI-TorusStart, 
                        0, 
                        10, BOUNDARY);
      // The fifth arc ends at index 50·fineness, which equals BdryPointCount/2 because the total
      // is 100·fineness + 1.
      mid = BdryPointCount-1;
      torus_arc_points( minorR, 
                        Math.PI, 
                        5*Math.PI/3,
                        2*Math.PI, 
                        Math.PI + TorusStart, 
                        10, BOUNDARY);
      llstart = BdryPointCount-1;
      side_ring_points( -RingHeight, -RingOffset, -RingRadius, 
                        RingStart, RingStop, 10, BOUNDARY);
      llend = BdryPointCount-1;
      torus_arc_points( minorR, 
                        7*Math.PI/3, 
                        5*Math.PI/3, 
                        Math.PI + TorusStart, 
                        2*Math.PI - TorusStart, 
                        10, BOUNDARY);
      rlstart = BdryPointCount-1;
      side_ring_points( -RingHeight, RingOffset, RingRadius, RingStop, RingStart, 10, BOUNDARY);
      rlend = BdryPointCount-1;
      torus_arc_points( minorR, 
                        Math.PI/3, 
                        Math.PI,
                        2*Math.PI-TorusStart, 
                        Math.PI, 
                        10, BOUNDARY);
      
      // Now the triple lines, running out from the apex
      // and around the torus and ring axes.
      apex.x=0; apex.y=-TetraOffset; apex.z=0;
      // The apex starts on the −y axis; after each arc both apex.y and final_p.y flip sign, so the
      // next segment starts from the end just reached.
      if ( TriplePoints[TriplePointCount] == null ) {
          TriplePoints[TriplePointCount] = new Point3();
      }
      TriplePoints[TriplePointCount].x = 0;
      TriplePoints[TriplePointCount].y = -TetraOffset;
      TriplePoints[TriplePointCount].z = 0;
      ++TriplePointCount;
      // final_p = (0, −cos T, sin T) with T = TorusTripleStart ≈ 0.308, about (0, −0.953, 0.303).
      // It is where a line from the apex touches the unit circle, and the start of the following
      // arc at angle π − T.
      final_p.x = 0;
      final_p.y = -1*Math.cos(TorusTripleStart);
      final_p.z = Math.sin(TorusTripleStart);
      seg_points( apex, final_p, 1, TRIPLE);
      torus_arc_points( 0, 0, 0, 
                        Math.PI-TorusTripleStart, 
                        TorusTripleStart, 
                        8, TRIPLE);
      final_p.y *= -1 ;
      apex.y *= -1;
      seg_points( final_p, apex, 1, TRIPLE);
      // Tangent point on the triple circle around the right ring: with the defaults, x ≈ 0.8·0.647
      // ≈ 0.518 and y ≈ 2.098 − 0.8·0.763 ≈ 1.488.
      p1.x = RingTripleRadius*Math.sin(RingTripleStart);
      p1.y = RingOffset-RingTripleRadius*Math.cos(RingTripleStart);
      p1.z = 0;
      seg_points( apex, p1, 1, TRIPLE);
      side_ring_points( 0, RingOffset, RingTripleRadius, RingTripleStart, 2*Math.PI-RingTripleStart, 8,  TRIPLE);
      // Mirroring x gives the other tangent point, where the ring arc ended, for the segment back
      // to the apex.
      p1.x = -1*p1.x;
      seg_points( p1, apex,  1,  TRIPLE);
      seg_points( apex, final_p, 1,  TRIPLE);
      torus_arc_points( 0, 0, 0, TorusTripleStart, Math.PI-TorusTripleStart,  8,  TRIPLE);
      final_p.y *= -1 ;
      apex.y *= -1;
      seg_points( final_p, apex,  1,  TRIPLE);
      // Negating both coordinates moves p1 to the matching tangent point on the left ring.
      p1.x = -1*p1.x;
      p1.y = -1*p1.y;

      seg_points( apex, p1,  1,  TRIPLE);
      side_ring_points( 0, -RingOffset, -RingTripleRadius, 
                        2*Math.PI-RingTripleStart,
                        RingTripleStart, 
                        8, 
                        TRIPLE);
      p1.x = -1*p1.x;
      seg_points( p1, apex,  1,  TRIPLE);
      seg_points( apex, final_p,  1,  TRIPLE);
      torus_arc_points( 0, 0, 0, 
                        Math.PI-TorusTripleStart,
                        TorusTripleStart, 
                        8, 
                        TRIPLE);
      final_p.y *= -1 ;
      apex.y *= -1;
      seg_points( final_p, apex, 1, TRIPLE);
      // Negating z moves the endpoint below the plane, so the following torus arcs run on the
      // lower half.
      final_p.z = -1*final_p.z;
      seg_points( apex, final_p, 1, TRIPLE);
      torus_arc_points( 0, 0, 0, 
                        2*Math.PI-TorusTripleStart,
                        Math.PI+TorusTripleStart,
                        8,  
                        TRIPLE);
      final_p.y *= -1 ;
      apex.y *= -1;
      seg_points( final_p, apex, 1, TRIPLE);
      seg_points( apex, p1, 1, TRIPLE);
      side_ring_points( 0, -RingOffset, -RingTripleRadius, 
                        RingTripleStart,
                        2*Math.PI - RingTripleStart,
                        8, 
                        TRIPLE);
      p1.x = -1*p1.x;
      seg_points( p1, apex, 1, TRIPLE);
      seg_points( apex, final_p, 1, TRIPLE);
      torus_arc_points( 0, 0, 0, 
                        Math.PI+TorusTripleStart, 
                        2*Math.PI-TorusTripleStart, 
                        8, 
                        TRIPLE);
      final_p.y *= -1 ;
      apex.y *= -1;
      seg_points( final_p, apex, 1, TRIPLE);
      p1.x = -1*p1.x;
      p1.y = -1*p1.y;
      seg_points( apex, p1, 1, TRIPLE);
      side_ring_points( 0, RingOffset, RingTripleRadius, 
                        2*Math.PI-RingTripleStart, RingTripleStart, 8,  TRIPLE);
      p1.x = -1*p1.x;
      seg_points( p1, apex, 1, TRIPLE);
      seg_points( apex, final_p, 1, TRIPLE);
      torus_arc_points( 0, 0, 0, 
                        2*Math.PI-TorusTripleStart, 
                        Math.PI+TorusTripleStart, 
                        8, 
                        TRIPLE);
      final_p.y *= -1 ;
      apex.y *= -1;
      seg_points( final_p, apex, 1, TRIPLE);

      // Set each boundary point's level to its arc length along the boundary.
      double level = 0.0;
      // Each boundary point's level is the cumulative polyline length from BdryPoints[0], so
      // levels never decrease along the boundary.
      for ( int i = 0; i < BdryPointCount - 1; ++i ) {
          Point3 p0 = BdryPoints[i];
          Point3 pn = BdryPoints[i+1];
          p0.level = level;
          level += Math.sqrt( (pn.x - p0.x) * (pn.x - p0.x) +
                              (pn.y - p0.y) * (pn.y - p0.y) + 
                              (pn.z - p0.z) * (pn.z - p0.z) );
      }
      BdryPoints[BdryPointCount-1].level = level;
      
      // Set the TriplePoint levels explicitly, section by section,
      // from the levels of the boundary's ends and middle.
      int i=0;
      // With n = fineness, the triple levels by index are: 0..30n-1 middle, 30n..40n start (0),
      // 40n+1..60n-1 middle, 60n..70n full length, then middle up to 100n. The two outer bands
      // match the upper-left and lower-left ring ranges.
      for (; i < 30*fineness; ++i ) {
          // BdryPointCount/2 is mid, so this band gets the level of the boundary's midpoint, about
          // half the total length.
          TriplePoints[i].level = BdryPoints[BdryPointCount/2].level;
      }
      for (; i <= 40*fineness; ++i ) {
          TriplePoints[i].level = BdryPoints[0].level;
      }
      for (; i < 60*fineness; ++i ) {
          TriplePoints[i].level = BdryPoints[BdryPointCount/2].level;
      }
      for (; i <= 70*fineness; ++i ) {
          TriplePoints[i].level = BdryPoints[BdryPointCount-1].level;
      }
      for (; i <= 100*fineness; ++i ) {
          TriplePoints[i].level = BdryPoints[BdryPointCount/2].level;
      }

  }

  /**
   * Builds the level curve at curveLevel = curveParam · total length. Points go on the segment
   * from BdryPoints[i] to TriplePoints[i], or along the boundary, wherever the linearly
   * interpolated level equals curveLevel. A point at index i ends strip i−1 and starts strip i,
   * using slot 0 or 1. Special cases then patch the curve near the left rings and at 0, 0.5 and
   * near 1.
   */
  void generate_curve() {
      double zlevel = BdryPoints[BdryPointCount-1].level ;
      double curveLevel = curveParam * zlevel;
      // Old curve points are dropped and every curve slot is cleared, so no strip keeps a segment
      // from the previous curveParam.
      for (int i = 0; i < CurvePointCount; ++i ) {
          CurvePoints[i] = null;
      }
      CurvePointCount = 0;

      for (int i = 0; i < quadcount; ++i ) {
          quads[i].curve_head[0] = null;
          quads[i].curve_tail[0] = null;
          quads[i].curve_head[1] = null;
          quads[i].curve_tail[1] = null;
      }

      int curveCounter = 0;

      for (int i = 0; i < BdryPointCount; ++i ) {
          // On the left rings the triple level is 0 (upper) or the total L (lower), and the level
          // passes through L/2 halfway along, so the curve can cross twice. For example, with
          // boundary level 0.35L and curveLevel 0.4L, param2 = 0.05/0.15 gives a point 1/6 of the
          // way in. The second check gives (−0.1L)/(−0.5L) = 0.2, placing a point 0.6 of the way
          // in.
          if ( i >= lustart && i <= luend
               || i >= llstart && i <= llend ) {
              double x, y,z;
              double param, param2;
              param2 = (curveLevel - BdryPoints[i].level);
              param2 /= (zlevel/2 - BdryPoints[i].level);
              if ( param2 < 1 && param2 > 0 ) {
                  param = param2 / 2;
                  x = (1 - param) * BdryPoints[i].x + 
                      param * TriplePoints[i].x ;
                  y = (1 - param) * BdryPoints[i].y + 
                      param * TriplePoints[i].y ;
                  z = (1 - param) * BdryPoints[i].z + 
                      param * TriplePoints[i].z ;
                  if ( curveCounter >= CurvePointCount ) {
                      CurvePoints[curveCounter] = new Point3();
                      ++CurvePointCount;
                  }
                  CurvePoints[curveCounter].x = x;
                  CurvePoints[curveCounter].y = y;
                  CurvePoints[curveCounter].z = z;
                  // The last boundary point has no strip of its own, and index 0 has no previous
                  // strip.
                  if ( i < BdryPointCount - 1 ) {
                      quads[i].curve_tail[0] = CurvePoints[curveCounter];
                  }
                  if ( i > 0 ) {
                    quads[i-1].curve_head[0] = CurvePoints[curveCounter];
                  }
                  ++curveCounter;
              }
              param2 = (curveLevel - zlevel / 2);
              param2 /= (TriplePoints[i].level - zlevel / 2);
              if ( param2 <= 1 && param2 >= 0 ) {
                  param = param2 / 2 + 0.5;
                  x = (1 - param) * BdryPoints[i].x + 
                      param * TriplePoints[i].x ;
                  y = (1 - param) * BdryPoints[i].y + 
                      param * TriplePoints[i].y ;
                  z = (1 - param) * BdryPoints[i].z + 
                      param * TriplePoints[i].z ;
                  if ( curveCounter >= CurvePointCount ) {
                      CurvePoints[curveCounter] = new Point3();
                      ++CurvePointCount;
                  }
                  CurvePoints[curveCounter].x = x;
                  CurvePoints[curveCounter].y = y;
                  CurvePoints[curveCounter].z = z;
                  if ( i < BdryPointCount - 1 ) {
                      quads[i].curve_tail[1] = CurvePoints[curveCounter];
                  }
                  if ( i > 0 ) {
                      quads[i-1].curve_head[1] = CurvePoints[curveCounter];
                  }
                  ++curveCounter;
              }
          } else  {
              double x, y,z;
              double param;
              // The curve crosses the boundary between points i−1 and i; param weights point i−1,
              // so levels 1.0 and 1.2 with curveLevel 1.05 give param 0.75.
              if ( i > 0 && curveLevel >= BdryPoints[i-1].level 
                   && curveLevel < BdryPoints[i].level ) {
                  param = (curveLevel - BdryPoints[i].level);
                  param /= (BdryPoints[i-1].level - BdryPoints[i].level);
                  x = param * BdryPoints[i-1].x + 
                      (1 - param) * BdryPoints[i].x;
                  y = param * BdryPoints[i-1].y + 
                      (1 - param) * BdryPoints[i].y;
                  z = param * BdryPoints[i-1].z + 
                      (1 - param) * BdryPoints[i].z;
              } else {
                  // At 0.5 each point sits on the triple line, and at mid it sits on the boundary.
                  // Elsewhere a point outside the boundary–triple segment is skipped, leaving that
                  // strip's slot null.
                  if ( curveParam == 0.5 ) {
                      // special case, hardcode the output
                      param = 1;
                  } else if( i == mid ) {
                      param = 0;
                  } else {
                      param = (curveLevel - BdryPoints[i].level);
                      param /= (TriplePoints[i].level - BdryPoints[i].level);
                      if ( param > 1 || param < 0 )
                          continue;
                  }
                  x = (1 - param) * BdryPoints[i].x + 
                      param * TriplePoints[i].x;
                  y = (1 - param) * BdryPoints[i].y + 
                      param * TriplePoints[i].y;
                  z = (1 - param) * BdryPoints[i].z + 
                      param * TriplePoints[i].z;
              }
              if ( curveCounter >= CurvePointCount ) {
                  CurvePoints[curveCounter] = new Point3();
                  ++CurvePointCount;
              }
              CurvePoints[curveCounter].x = x;
              CurvePoints[curveCounter].y = y;
              CurvePoints[curveCounter].z = z;
              if ( i < BdryPointCount - 1 ) {
                  quads[i].curve_tail[0] = CurvePoints[curveCounter];
              }
              if ( i > 0 )
                  quads[i-1].curve_head[0] = CurvePoints[curveCounter];
              ++curveCounter;
          }
      }

      // Patch up the curve near the holes: start at the centre of the
      // hole and go out along both sides until an existing bit of
      // line is found.
      if ( curveParam > 0 && curveParam <= 0.5 ) {
          // holeZ is the height of the second crossing at the start of the upper-left ring. The
          // scan walks up to 20 strips from index 0 while their head is no higher than holeZ,
          // stopping at the first that is higher.
          double holeZ = quads[lustart].curve_tail[1].z ;
          int lastCount ;
          for (lastCount = 0 ; lastCount < 20; ++ lastCount ) 
              if ( quads[lastCount].curve_head[0] != null
                   && quads[lastCount].curve_head[0].z <= holeZ )
                  continue;
              else
                  break;
          // Moves the tail of strip lastCount to height holeZ on the line from TriplePoints[0]
          // towards TriplePoints[lastCount+1], using the z ratio. The point object is shared, so
          // every strip referring to it moves too.
          double param = holeZ / TriplePoints[lastCount+1].z;
          // these levels are bdry(0,y,0) to triple point
          double y = (1 - param) * TriplePoints[0].y
              + param * TriplePoints[lastCount+1].y;
          double z = holeZ;
          quads[lastCount].curve_tail[0].y = y;
          quads[lastCount].curve_tail[0].z = z;
          // Joins the moved point to the ring's second crossings with slot-1 segments on strips
          // just before lustart and from luend onward, closing both sides of the ring.
          for ( int i = 0; i <= lastCount; ++i ) {
              quads[lustart-1-i].curve_tail[1] =
                  quads[lastCount].curve_tail[0];
              quads[lustart-1-i].curve_head[1] =
                  quads[lustart].curve_tail[1];
              quads[luend+i].curve_tail[1] =
                  quads[lastCount].curve_tail[0];
              quads[luend+i].curve_head[1] =
                  quads[luend-1].curve_tail[1];
          }
          // Strips before lastCount all repeat one segment from the moved point to the ring's
          // crossing.
          for ( int i = 0; i < lastCount; ++i ) {
              quads[i].curve_tail[0] = quads[lastCount].curve_tail[0];
              quads[i].curve_head[0] = quads[lustart].curve_tail[1];
          }
          // Walks back from lustart while existing segments are no higher than the ring's first
          // crossing, then replaces that run with one straight segment. The next block does the
          // same forward from luend, over at most 20 strips.
          if ( quads[lustart].curve_tail[0] != null ) {
              double testZ = quads[lustart].curve_tail[0].z ;
              for (lastCount = lustart-1 ; lastCount > 0; -- lastCount ) 
                  if ( quads[lastCount].curve_tail[0].z <= testZ )
                      continue;
                  else
                      break;
              for ( int i = lastCount; i < lustart ; ++i ) {
                  quads[i].curve_tail[0] = quads[lastCount].curve_tail[0];
                  quads[i].curve_head[0] = quads[lustart].curve_tail[0];
              }
          }
          if ( quads[luend-1].curve_head[0] != null ) {
              double testZ = quads[luend-1].curve_head[0].z ;
              for (lastCount = luend ; lastCount < luend + 20; ++ lastCount ) 
                  if ( quads[lastCount].curve_head[0].z <= testZ )
                      continue;
                  else
                      break;
              for ( int i = luend; i <= lastCount ; ++i ) {
                  quads[i].curve_head[0] = quads[lastCount].curve_head[0];
                  quads[i].curve_tail[0] = quads[luend-1].curve_head[0];
              }
          }
      }

      // Lower-half counterpart for curveParam in [0.5, 1): it scans back from the last strip,
      // compares with ≥ instead of ≤, and swaps head and tail roles around llstart and llend.
      if ( curveParam >= 0.5 && curveParam < 1 ) {
          double holeZ = quads[llstart].curve_tail[1].z ;
          int lastCount ;
           for (lastCount = 0 ; lastCount < 19; ++ lastCount ) { 
              if ( quads[stripquadcount-1 - lastCount].curve_tail[0] != null
                   && 
                   quads[stripquadcount-1 - lastCount].curve_tail[0].z >= holeZ )
                  continue;
              else
                  break;
          }
          double param = holeZ / TriplePoints[stripquadcount-1 - lastCount-1].z;
          double y = (1 - param) * TriplePoints[0].y
              + param * TriplePoints[stripquadcount-1 - lastCount-1].y;
          double z = holeZ;
          quads[stripquadcount-1 - lastCount].curve_head[0].y = y;
          quads[stripquadcount-1 - lastCount].curve_head[0].z = z;
          for ( int i = 0; i <= lastCount; ++i ) {
              quads[llstart-1-i].curve_tail[1] =
                  quads[stripquadcount-1 - lastCount].curve_head[0];
              quads[llstart-1-i].curve_head[1] =
                  quads[llstart].curve_tail[1];
              quads[llend+i].curve_head[1] =
                  quads[stripquadcount-1 - lastCount].curve_head[0];
              quads[llend+i].curve_tail[1] =
                  quads[llend-1].curve_head[1];
          }
          for ( int i = stripquadcount-1; i > stripquadcount-1 - lastCount; --i ) {
              quads[i].curve_tail[0] = 
                  quads[stripquadcount-1 - lastCount].curve_head[0];
              quads[i].curve_head[0] = quads[llstart].curve_tail[1];
          }
          if ( quads[llstart].curve_tail[0] != null ) {
              double testZ = quads[llstart].curve_tail[0].z ;
              for (lastCount = llstart-1 ; lastCount > 0; -- lastCount ) 
                  if ( 
                      quads[lastCount].curve_tail[0] != null &&
                      quads[lastCount].curve_tail[0].z >= testZ )
                      continue;
                  else
                      break;
              for ( int i = lastCount; i < llstart ; ++i ) {
                  quads[i].curve_tail[0] = quads[lastCount].curve_tail[0];
                  quads[i].curve_head[0] = quads[llstart].curve_tail[0];
              }
              testZ = quads[llend-1].curve_head[0].z ;
              for (lastCount = llend ; lastCount < llend + 20; ++ lastCount ) 
                  if ( quads[lastCount].curve_head[0].z >= testZ )
                      continue;
                  else
                      break;
              for ( int i = llend; i <= lastCount ; ++i ) {
                  quads[i].curve_head[0] = quads[lastCount].curve_head[0];
                  quads[i].curve_tail[0] = quads[llend-1].curve_head[0];
              }
          }
          // Near 1, the last strip's segment is removed.
          if ( curveParam > 0.99 ) {
              quads[stripquadcount-1].curve_tail[0] = null;
          }
      }

      // At 0.5 the curve through mid is the boundary–triple segment on both adjacent strips. Curve
      // points on the first and last ten strips are kept at least RingHeight/2 from the plane,
      // above at the start and below at the end. These edits change shared points in place.
      if ( curveParam == 0.5 ) {
          quads[mid-1].curve_tail[0] = TriplePoints[mid];
          quads[mid-1].curve_head[0] = BdryPoints[mid];
          quads[mid ].curve_tail[0] = TriplePoints[mid];
          quads[mid ].curve_head[0] = BdryPoints[mid];
          // hardcode the ends as well
          for ( int i = 0; i < 10; ++i ) {
              if ( quads[i].curve_tail[0].z < RingHeight/2 )
                  quads[i].curve_tail[0].z = RingHeight/2;
              if ( quads[i].curve_head[0].z < RingHeight/2 )
                  quads[i].curve_head[0].z = RingHeight/2;
              if ( quads[stripquadcount-1 - i].curve_tail[0].z > -RingHeight/2 )
                  quads[stripquadcount-1 - i].curve_tail[0].z = -RingHeight/2;
              if ( quads[stripquadcount-1 - i].curve_head[0].z > -RingHeight/2 )
                  quads[stripquadcount-1 - i].curve_head[0].z = -RingHeight/2;
          }
      }

      // At 0 the curve reduces to the segment from TriplePoints[0] to BdryPoints[0], drawn on the
      // first and last strips.
      if ( curveParam == 0 ) {
          quads[  0].curve_head[0] = BdryPoints[0];
          quads[  0].curve_tail[0] = TriplePoints[0];
          quads[stripquadcount-1].curve_head[0] = BdryPoints[0];
          quads[stripquadcount-1].curve_tail[0] = TriplePoints[0];
      }

      // New curve points need projection before draw_quad reads them.
      prepare_view();
  }

  /**
   * Places the 100 drag points on a line parallel to x at z = 0, with x from −1.3·RingRadius to
   * about 1.27·RingRadius, and projects them. For negative stages y moves linearly: −250 gives
   * −0.7 − 2.5 = −3.2, and −100 gives −1.7. From 0 on, y stays at the first boundary point's y.
   */
  void regenerate_dragline() {
      double locY;
      if ( retract_stage < 0 ) {
          locY = BdryPoints[0].y + 2.5 * RingRadius * retract_stage
              / 250 ;
      } else {
          locY = BdryPoints[0].y;
      }
      for ( int i = 0; i < DragPointCount; ++i ) {
          if ( DragPoints[i] == null ) {
              DragPoints[i] = new Point3();
          }
          DragPoints[i].y = locY;
          DragPoints[i].x = 1.3 * (2*i - DragPointCount) 
              * RingRadius / DragPointCount;
          DragPoints[i].z = 0;
          // draw_retract moves the line at each paint, but runs prepare_view only when the view changed.
          DragPoints[i].transform(view);
      }
  }

  /**
   * Appends 99 DRAGLINE facets after the fan facets, each referencing two consecutive DragPoints,
   * so regenerate_dragline moves the line without rebuilding facets.
   */
  void generate_dragline() {
      regenerate_dragline();

      for ( int i = 0; i < DragPointCount - 1; ++i ) {
          if ( quads[quadcount] == null ) {
              quads[quadcount] = new Facet();
          }
          quads[quadcount].type = Facet.DRAGLINE;
          quads[quadcount].retract_stage = 0;
          quads[quadcount].curve_tail[0] = DragPoints[i];
          quads[quadcount].curve_head[0] = DragPoints[i+1];
          ++quadcount;
      }
  }

  /**
   * Order matters: points come first, then facets referencing them, then generate_curve.
   * generate_curve clears curve slots on every facet below quadcount, so the drag line is appended
   * afterwards to keep its endpoints.
   */
  void generate_retract() {
    /* Calculate new values for RingStart, RingStop, TorusStart, and RingOffset */
    RingStart = Math.asin(.3*Math.sin(TorusPhi)/RingRadius);
    RingStop = 2*Math.PI - RingStart;

    TorusStart = Math.asin(RingHeight/(1+minorR*Math.cos(TorusPhi)));
    RingOffset = RingRadius*Math.cos(RingStart) + 
      (1+minorR*Math.cos(TorusPhi))*Math.cos(TorusStart);
    generate_points();
    // One strip per consecutive pair of boundary points gives 100·fineness strips.
    stripquadcount = BdryPointCount - 1;
    quadcount = stripquadcount;

    for ( int i = 0; i < stripquadcount; ++i ) {
        if ( quads[i] == null ) {
            quads[i] = new Facet();
        }
        quads[i].type = Facet.STRIP;

        // Vertices run boundary i, triple i, triple i+1, boundary i+1; draw_quad relies on
        // vertices 0 and 3 forming the boundary edge.
        quads[i].vertex[0] = BdryPoints[    i];
        quads[i].vertex[1] = TriplePoints[  i];
        quads[i].vertex[2] = TriplePoints[1+i];
        quads[i].vertex[3] = BdryPoints[  1+i];
        // Stages rise from both ends towards mid. With fineness 2, strip 0 has stage 0, strip 99
        // stage 99, strip 100 stage 201 − 100 − 2 = 99 and strip 199 stage 0. Strips therefore
        // vanish from both ends inward as retract_stage grows.
        quads[i].retract_stage = (i < mid) ? i : BdryPointCount - i -2;
    }
    // Fan facets from a ring centre to consecutive triple points at that ring's boundary indices;
    // the repeated centre makes each one a triangle, and its stage equals its index.
    for ( int i = rustart; i < ruend; ++i ) {
        if ( quads[quadcount] == null ) {
            quads[quadcount] = new Facet();
        }
        quads[quadcount].type           = Facet.RCENTRAL;
        quads[quadcount].vertex[0]      = rightcenter;
        quads[quadcount].vertex[1]      = rightcenter;
        quads[quadcount].vertex[2]      = TriplePoints[  i];
        quads[quadcount].vertex[3]      = TriplePoints[1+i];
        quads[quadcount].retract_stage  = i;
        quadcount++;
    }
    for ( int i = lustart; i < luend; ++i ) {
        if ( quads[quadcount] == null ) {
            quads[quadcount] = new Facet();
        }
        quads[quadcount].type           = Facet.LCENTRAL;
        quads[quadcount].vertex[0]      = leftcenter;
        quads[quadcount].vertex[1]      = leftcenter;
        quads[quadcount].vertex[2]      = TriplePoints[  i];
        quads[quadcount].vertex[3]      = TriplePoints[1+i];
        quads[quadcount].retract_stage  = i;
        quadcount++;
    }
    generate_curve();
    generate_dragline();
    prepare_view();
  }

  /**
   * Reprojects every point through the current view, then recomputes facet depths, the sorted
   * order, each facet's shade and its cached screen polygon.
   */
  void prepare_view() {
      leftcenter.transform(view);   
      rightcenter.transform(view);  
      for ( int i = 0; i < TriplePointCount; ++i ) {
          TriplePoints[i].transform(view);
      }
      for ( int i = 0; i < BdryPointCount; ++i ) {
          BdryPoints[i].transform(view);
      }
      for ( int i = 0; i < CurvePointCount; ++i ) {
          CurvePoints[i].transform(view);
      }
      for ( int i = 0; i < DragPointCount; ++i ) {
          if ( DragPoints[i] != null ) {
              DragPoints[i].transform(view);
          }
      }

      // Depth of each facet, used for sorting; drag line segments
      // use their curve endpoints instead of vertices.
      for ( int i = 0; i < quadcount; ++i ) {
          if ( quads[i].type == Facet.DRAGLINE ) {
              if ( quads[i].curve_head[0] != null ) {
                  quads[i].midz = view.a[2][0] * (quads[i].curve_head[0].x + 
                                                  quads[i].curve_tail[0].x) +
                      view.a[2][1] * (quads[i].curve_head[0].y + 
                                      quads[i].curve_tail[0].y) +
                      view.a[2][2] * (quads[i].curve_head[0].z +
                                      quads[i].curve_tail[0].z);
              }
          } else {
              // Sums the depth rows of two opposite corners without halving. Only relative order
              // is used, so the factor 2 and the omitted translation term, equal for all facets,
              // leave the sort unchanged.
              quads[i].midz = view.a[2][0] * (quads[i].vertex[0].x + 
                                              quads[i].vertex[2].x) +
                  view.a[2][1] * (quads[i].vertex[0].y + 
                                  quads[i].vertex[2].y) +
                  view.a[2][2] * (quads[i].vertex[0].z +
                                  quads[i].vertex[2].z);
          }
      }

      double temp_x, temp_y, temp_z;
      // The sort works on a copy of the references so quads keeps its build order; with quadcount
      // 0 the range is empty.
      for ( int i = 0; i < quadcount; ++i ) {
          sortedquads[i] = quads[i];
      }

      /* sort by depth */
      QuickSort(sortedquads,0,quadcount-1);

      for ( int i = 0; i < quadcount; ++i ) {
          if ( quads[i].type != Facet.DRAGLINE ) {
              Point3 p3 = quads[i].vertex[0];
              Point3 p2 = quads[i].vertex[1];
              Point3 p1 = quads[i].vertex[2];
              Point3 p0 = quads[i].vertex[3];
              // Normal from the cross product of the diagonals p0−p2 and p3−p1, rotated by the
              // upper 3×3 block of the view; its y is negated when its z is positive.
              temp_x = (p0.y-p2.y)*(p3.z-p1.z) - (p0.z-p2.z)*(p3.y-p1.y);
              temp_y = (p0.z-p2.z)*(p3.x-p1.x) - (p0.x-p2.x)*(p3.z-p1.z);
              temp_z = (p0.x-p2.x)*(p3.y-p1.y) - (p0.y-p2.y)*(p3.x-p1.x);
              double x =  view.a[0][0] * temp_x + view.a[0][1] * temp_y + view.a[0][2] * temp_z;
              double y =  view.a[1][0] * temp_x + view.a[1][1] * temp_y + view.a[1][2] * temp_z;
              double z =  view.a[2][0] * temp_x + view.a[2][1] * temp_y + view.a[2][2] * temp_z;
              if (z>0)
                  y = -y;
              // Grey level is 0.4 + (1 + y/|n|)/4, between 0.4 and 0.9: y/|n| = 1 gives 0.9, 0
              // gives 0.65, and −1 gives 0.4.
              float c = (float) (0.4+(float)(1+y/Math.sqrt(x*x+y*y+z*z))/2/2);
              quads[i].c = new Color(c,c,c);
              // Copies the projected vertex coordinates into the arrays draw_quad hands to
              // fillPolygon.
              quads[i].x[0] = quads[i].vertex[0].ix;
              quads[i].x[1] = quads[i].vertex[1].ix;
              quads[i].x[2] = quads[i].vertex[2].ix;
              quads[i].x[3] = quads[i].vertex[3].ix;
              quads[i].y[0] = quads[i].vertex[0].iy;
              quads[i].y[1] = quads[i].vertex[1].iy;
              quads[i].y[2] = quads[i].vertex[2].iy;
              quads[i].y[3] = quads[i].vertex[3].iy;
          }
      }

      view_changed = false;
  }



  // Draws the retract at the stage given by the slider.
  void draw_retract()
  {
    double curstage;
    // curstage = (value/(max − 1 − min) − stage1)/(1 − stage1). With min 0 and max 101, value 0
    // gives −0.25 and stage −250, and value 20 gives 0. Value 60 gives 0.5, which is half of mid.
    // Negative values scale by 1000 and positive ones by mid.
    curstage = (((double)applet.retractSlider.getValue()) /
	       (applet.retractSlider.getMaximum()-1-applet.retractSlider.getMinimum()) -
	       stage1)/(1-stage1);
    if (curstage > 0) {
      retract_stage = (int)( curstage * mid );
    } else {
      retract_stage = (int)( curstage * 1000 );
    }
    // The drag line depends on the stage, so it is projected on every paint even when the view is
    // unchanged.
    regenerate_dragline();
    if (view_changed) {
        prepare_view();
    }
    // Drawn in depth order, so later facets cover earlier ones.
    for ( int i = 0; i < quadcount; ++i ) {
        draw_quad(sortedquads[i]);
    }

  }

  /**
   * Draws into the offscreen image and copies it to the screen in one call; update does the same
   * instead of AWT's default clear-then-paint.
   */
  public void paint(Graphics g) {
    mypaint(workGraphic);
    g.drawImage(workImage,0,0,this);
  }

  public void update(Graphics g) {
    mypaint(workGraphic);
    g.drawImage(workImage,0,0,this);
  }

  /**
   * Stores the target for draw_quad, clears the w×h area to white, then draws the retract at the
   * slider's stage.
   */
  void mypaint(Graphics g) {
    gg=g;

    gg.setColor(getForeground());
    gg.setPaintMode();
    gg.setColor(Color.white);
    gg.fillRect(0,0,w,h);
    gg.setColor(Color.black);
    draw_retract();
  }
}
