package oracle.spatial.geometry;

/**
 * Distance computations between 2D geometries, which may be projected or geodetic.
 * Distances between points, points and lines and lines and lines are generalized
 * to distances between arbitrary geometries (2D only). MBR distances and geodetic
 * distances on the ellipsoid are provided as well.
 */
public class CompJGeom {
	
	static final double DEGTORAD = Math.PI /180;

/**
 * Tests whether the segments (xx1,yy1)-(xx2,yy2) and (xx3,yy3)-(xx4,yy4) cross
 * in their interiors. Nearly parallel segments and segments sharing an end point
 * do not count. If point is not null, the intersection point is stored in it.
 */
	public static final boolean lineLineIntersect(double xx1, double yy1, double xx2, double yy2, 
			double xx3, double yy3, double xx4, double yy4, double[] point) 
	{
	    final double x1 = Math.min(xx1, xx2);
	    final double y1 = Math.min(yy1, yy2);
	    final double x2 = Math.max(xx1, xx2);
	    final double y2 = Math.max(yy1, yy2);
	    final double x3 = Math.min(xx3, xx4);
	    final double y3 = Math.min(yy3, yy4);
	    final double x4 = Math.max(xx3, xx4);
	    final double y4 = Math.max(yy3, yy4);
	    // MBR test
	    if (x1 > x4) return false;
	    if (y1 > y4) return false;
	    if (x2 < x3) return false;
	    if (y2 < y3) return false;
	    if (x3 > x2) return false;
	    if (y3 > y2) return false;
	    if (x4 < x1) return false;
	    if (y4 < y1) return false;

	    final double dx12 = xx2 - xx1;
	    final double dy12 = yy2 - yy1;
	    final double dx34 = xx4 - xx3;
	    final double dy34 = yy4 - yy3;

	  // Get vector cross.  If this cross is small, then vectors
	  // are nearly parallel
	    final double effectiveZero = 1.0e-8;
	    final double cross = dy12*dx34 - dy34*dx12;
	    // The asin of the normalized cross product is the angle between the segments, so anything
	    // under 1e-8 radians counts as parallel. Collinear overlapping segments are rejected here.
	    if (Math.abs(Math.asin(cross/(Math.sqrt((dx12*dx12+dy12*dy12)*(dx34*dx34+dy34*dy34))))) < effectiveZero)
		return false;

	    // if the line segment shares an end point
	    if ((xx1 == xx3 && yy1 == yy3)||
		(xx1 == xx4 && yy1 == yy4)||
		(xx2 == xx3 && yy2 == yy3)||
		(xx2 == xx4 && yy2 == yy4))
		return false;

	  // Compute barycentric coordinates of the intersection point
	    final double r = (xx1*(yy4-yy3) + xx3*(yy1-yy4) + xx4*(yy3-yy1))/cross;
	    final double s = -(xx1*(yy3-yy2) + xx2*(yy1-yy3) + xx3*(yy2-yy1))/cross;
	    if ((r > 0.0) && (r < 1.0) && (s > 0.0) && (s < 1.0)) {
		if (point != null) {
		    point[0] = xx1 + r*(xx2 - xx1);
		    point[1] = yy1 + r*(yy2 - yy1);
		}
		return true;
	    }
	    return false;
	}

	public static final double distToPoint(JPoint2DD p1, JPoint2DD p2, CoordSysInfo coordSysInfo) {
		double x1 = p1.x;
		double y1 = p1.y;
		double x2 = p2.x;
		double y2 = p2.y;

	    double dis;

		// x is longitude and y is latitude in degrees, which are converted to radians for the
		// ellipsoid routine.
		if(coordSysInfo.isGeodetic()){
	        UnitSphere uspt1 = new UnitSphere(p1);
	        UnitSphere uspt2 = new UnitSphere(p2);
	        dis = jMdspheedis(p1.x*DEGTORAD, p1.y*DEGTORAD, 
	   	    		p2.x*DEGTORAD, p2.y*DEGTORAD,
	   	    		coordSysInfo.smax(), coordSysInfo.iflat());
	    }else{
	        dis = distToPoint(x1,y1,x2,y2);
	    }

		return dis;
	}

	public static final double distToLine(JPoint2DD p, JPoint2DD l1, JPoint2DD l2, CoordSysInfo coordSysInfo) {
		double dis;
		if(coordSysInfo.isGeodetic()){
	        UnitSphere uspt = new UnitSphere(p);
	        UnitSphere uspt1 = new UnitSphere(l1);
	        UnitSphere uspt2 = new UnitSphere(l2);
	        // The nearest point is found on the unit sphere, and the ellipsoidal distance is then
	        // measured from p to that point.
	        UnitSphere nearestPt = UnitSphere.nearestPtLine(uspt,uspt1,uspt2);
	        JPoint2DD nearestPtLongLat;
	        nearestPtLongLat = nearestPt.getLongLat();

	        dis = jMdspheedis(p.x*DEGTORAD, p.y*DEGTORAD, 
	   	    		nearestPtLongLat.x*DEGTORAD, nearestPtLongLat.y*DEGTORAD,
	   	    		coordSysInfo.smax(), coordSysInfo.iflat());
		}else{
			return distToLine(p.x, p.y, l1.x, l1.y, l2.x, l2.y);
		}
	  return dis;
	}

	public static final double distLineToLine(JPoint2DD p1, JPoint2DD p2, JPoint2DD q1, JPoint2DD q2, CoordSysInfo coordSysInfo) {
		double distance;
	    boolean isIntersect;
	    if(coordSysInfo.isGeodetic()){
	        UnitSphere usptL1P1 = new UnitSphere(p1);
	        UnitSphere usptL1P2 = new UnitSphere(p2);
	        UnitSphere usptL2P1 = new UnitSphere(q1);
	        UnitSphere usptL2P2 = new UnitSphere(q2);
	        UnitSphere usInter = UnitSphere.intersect(usptL1P1, usptL1P2, usptL2P1, usptL2P2);
	        isIntersect = (usInter!=null);
	    }else{
	        isIntersect = lineLineIntersect(p1.x,p1.y,p2.x,p2.y,q1.x,q1.y,q2.x,q2.y,null);
	    }
	    // Parallel segments, touching segments and T-junctions are not reported as crossing here.
	    // In each of those cases an end point lies on the other segment, so the end-point checks
	    // below still return 0.
	    if(isIntersect){
	        return 0;
	    }

	    // Segments that do not cross are closest at one of the four end points, so the minimum of
	    // the four end-point-to-segment distances is exact.
	    distance = distToLine(p1,q1,q2,coordSysInfo);
	    double dist = distToLine(p2,q1,q2,coordSysInfo);
	    distance = (dist < distance) ? dist : distance;
	    if(distance == 0) {
		return distance;
	    }
	        dist = distToLine(q1,p1,p2,coordSysInfo);
	    distance = (dist < distance) ? dist : distance;
	    if(distance == 0) {
		return distance;
	    }
	        dist = distToLine(q2,p1,p2,coordSysInfo);
	    distance = (dist < distance) ? dist : distance;

	    return distance;
	}

	public static final double distToPoint(double px, double py, double x1, double y1) {
	  return Math.sqrt((x1 - px)*(x1 - px) + (y1 - py)*(y1 - py));
	}

	public static final double distToLine(double px, double py, double x1, double y1, double x2, double y2) {
	  /*
	  check the dot product of first point of the line segment to the given point;
	  if less or equal than 0, the first point is the nearest one
		 */
	  if (((px - x1)*(x2 - x1) + (py - y1)*(y2 - y1)) <= 0)
	    return Math.sqrt((px - x1)*(px - x1) + (py - y1)*(py - y1));
	  // same check for the second point of the segment
	  if (((px - x2)*(x1 - x2) + (py - y2)*(y1 - y2)) <= 0)
	    return Math.sqrt((px - x2)*(px - x2) + (py - y2)*(py - y2));
	  double d = Math.sqrt((x2 - x1)*(x2 - x1) + (y2 - y1)*(y2 - y1));
	  if (d == 0.0)
	    return Math.sqrt((px - x1)*(px - x1) + (py - y1)*(py - y1));
	  // This is the perpendicular distance as |cross| / length. For example, p = (1,1) against
	  // (0,0)-(2,0) gives |0 - 2| / 2 = 1.
	  return Math.abs((px - x1)*(y2 - y1) - (py - y1)*(x2 - x1))/d;
	}

/**
 * jMdspheedis
 * Geodetic distance between two points given in radians on the ellipsoid
 * with semi-major axis smajo and inverse flattening flat.
 */
	protected static double jMdspheedis (double glon1, double glat1, 
	                               double glon2, double glat2, 
	                               double smajo, double flat)
	{
	  double eccen;             // ratio of the semi-minor to the semi-major axis
	  double latRed1, latRed2;  // reduced latitude of the two points
	  double meanLat;           // mean of the two reduced latitudes
	  double dlat;              // 1/2 difference of the two reduced latitudes
	  double dlon;              // difference of the longitudes (within the range of [0,PI])
	  double halfDlon;          // 1/2 difference of the longitudes
	  double epsilon = 0.00000005;

	  // This is the axis ratio b/a = 1 - f with f = 1/flat, since (2 - f) * f = 2f - f². For
	  // example, flat = 300 gives eccen = 299/300 ≈ 0.996667.
	  eccen   = Math.sqrt(1.0 - (2.0 - 1.0 / flat) * 1.0 / flat);

	  // Compute reduced latitudes; points at a pole keep their latitude
	  if( (Math.PI/2) - Math.abs(glat1) < (1.0e-10) )
	      latRed1 = glat1;
	  else
	      latRed1 = Math.atan(eccen * Math.tan(glat1));
	  if( (Math.PI/2)-Math.abs(glat2) < (1.0e-10) )
	      latRed2 = glat2;
	  else
	      latRed2 = Math.atan(eccen * Math.tan(glat2));
	  // Compute mean and 1/2 difference of reduced latitudes
	  meanLat = (latRed1 + latRed2) / 2.0;
	  dlat    = (latRed1 - latRed2) / 2.0;

	  // Handle two points straddling the antimeridian
	  dlon = Math.abs(glon1 - glon2);
	  if ( dlon > Math.PI ) // Test if the difference is over 180 degrees
	      dlon = 2*Math.PI- dlon;
	  halfDlon = dlon / 2.0;

	  // Near-coincident points must leave before the series, because y divides by xsq and t =
	  // sig/sinsig, and both become 0/0 as the points merge. The result is smajo times the
	  // straight-line distance between the two returned coordinate triples.
	  if( (halfDlon < epsilon) && (Math.abs(dlat) < epsilon) )
	  {
	      // Both of the points are at the nearly identical position.
	      // Use ECEF coordinate
	      final double [] coord1 = JGeometry.jMdcgsphgcu(new double[] {glon1,glat1});
	      final double [] coord2 = JGeometry.jMdcgsphgcu(new double[] {glon2,glat2}); 
	      return smajo*Math.sqrt((coord2[0]-coord1[0])*(coord2[0]-coord1[0])+
	                             (coord2[1]-coord1[1])*(coord2[1]-coord1[1])+
	                             (coord2[2]-coord1[2])*(coord2[2]-coord1[2]));
	  }

	  // Check validity of indeterminates for Rapp formula
	  if( ((Math.PI/2) - halfDlon < epsilon) && (Math.abs(meanLat) < epsilon) ||
	       ((Math.PI/2) - Math.abs(dlat) < epsilon)  )
	  {
	      // Nearly antipodal points: use half the circumference of the ellipse
	      double u = Math.cos(glat1);
	      // This blends the equatorial and meridian half circumferences by cos(glat1). For
	      // example, glat1 = 0 gives u = 1 and PI * smajo; a pole gives u = 0 and PI * smajo * (1
	      // - 1/flat).
	      return Math.PI * (u*smajo + (1-u)*(smajo - smajo/flat));
	  }

	  /* compute ellipsoidal distance
	   * based on the series expansion of the Rapp equations
	   */
	  double sinu    = Math.sin(meanLat);
	  double cosu    = Math.cos(meanLat);
	  double sinv    = Math.sin(dlat);
	  double cosv    = Math.cos(dlat);
	  double sindlon = Math.sin(halfDlon);

	  // xsq is sin² of half the angular distance, so acos(1 - 2*xsq) recovers sig using cos(sig) =
	  // 1 - 2 sin²(sig/2).
	  double xsq = (sinv * sinv) + (sindlon * sindlon*(cosv * cosv - sinu * sinu));
	  double sig = Math.acos(1-2*xsq); /* Angular distance in radians [0,PI] */
	  double sinsig = Math.sin(sig);

	  double e = 2.0 * (1.0 - 2.0 * xsq);
	  double x = 2.0 * sinu * sinu * cosv * cosv / (1.0 - xsq);
	  double y = 2.0 * sinv * sinv * cosu * cosu / xsq;
	  double a = x + y;
	  double b = x - y;
	  double t = sig / sinsig;
	  double d = 4.0 * t * t;
	  double c = d * e;

	  // The series takes f = 1/flat; for example flat = 300 gives f ≈ 0.003333. Terms up to f
	  // squared correct the spherical arc sig, measured in smajo units, for the ellipsoid.
	  return smajo * sinsig * (t - 1.0 / flat * (t * a - b) / 4.0 + 1.0 / (flat * flat)
	         * (a * (c + (t - (c - e) / 2.0) * a) - b * (2.0 * d + e * b) + d * a * b)
	         / 64.0);
	}


	/*.....................................................................
	* JMdDistance
	* base routine to compute distance between two geometries including relevant combinations.
	*/
	public static double jmdDistance(JGeometry gemo1, JGeometry gemo2, 
	                           CoordSysInfo coordInfo)
	{
	  // Based on the given types 
	  int type1 = gemo1.gtype;
	  int type2 = gemo2.gtype;
	  /*If multi-geoms are involved, then need to break them up into N * M Geoms 
	   * type is non-simple geometries 
	   */
	    switch (type1) 
	      {
	      // gtype codes are 1 point, 2 curve, 3 polygon, 4 collection, 5 multipoint, 6 multicurve
	      // and 7 multipolygon. Operands are swapped so that the curve or polygon always comes
	      // first, as jmdDcurv and jmdDpg expect.
	      case 1: /* point */
	      case 5: /* multi point */
		{
		  if(type2==1 || type2==5) 
		  {
		    /* get the distance for each combination and find out the smallest one */
		    return jmdDpnt(gemo1, gemo2, coordInfo);
		  }
		  else if(type2==2||type2==6) 
		  {  
		    /* compute distance from point to curve */
		    return jmdDcurv(gemo2, gemo1, coordInfo);
		  }
		  else if(type2==3 || type2==7) /* compute distance from
		                                      point to polygon  */
		  {
		    return jmdDpg(gemo2, gemo1, coordInfo);
		  }
		  // A point paired with a collection breaks out here and is handled by the type2 == 4 test
		  // below.
		  break;
		}
	      case 2:/* curve or line */
	      case 6:/* multi curve*/
	      {
		  if(type2==1 || type2==2 || type2==5 || type2==6) 
		   {
		    return jmdDcurv(gemo1, gemo2, coordInfo);
		  }
		  else if(type2==3 || type2==7) 
		  {
		    return jmdDpg(gemo2, gemo1, coordInfo);
		  }

	      break;
	      }
	      case 3: /* polygon */

	      case 7: /* multi polygon */
	      {  if(type2 == 4)  /* collection */
		  return jmdDcl(gemo2, gemo1, coordInfo); 
		else
                  return  jmdDpg(gemo1,gemo2, coordInfo);
	     }
              default: 
		break;
	      }
	    if(type1==4 && type2==4)
		{

		return jmdDclcl(gemo1,gemo2,coordInfo);
		}
	    if(type1==4)
		{

		return jmdDcl(gemo1,gemo2, coordInfo);
		}
	    if(type2==4)
		{

		return jmdDcl(gemo2,gemo1, coordInfo);
		}

	    // -9999 marks a type pair that is not handled, such as a gtype outside 1..7. It is not a
	    // distance, so callers comparing minima would take it as the smallest value.
	    return -9999;
	}


	public static double jmdDpnt(JGeometry gemo1, JGeometry gemo2, CoordSysInfo coordSysinfo)
	{
	    final JGeometry[] subgeom2 ;
	    double distance = Double.POSITIVE_INFINITY ;
	    JGeometry[] subgeom1;
	    // Each element is read as a point, taking the first ordinate pair or, when ordinates is
	    // null, the x and y fields.
	    subgeom1 = gemo1.getElements(-1);

	    subgeom2 = gemo2.getElements(-1);
	    JPoint2DD p1 = new JPoint2DD();
	    JPoint2DD p2 = new JPoint2DD();
	    for(int j1=0; j1 < subgeom1.length; j1++)
	    {

                JGeometry subGeoTmp1 = subgeom1[j1];
	      if(subGeoTmp1.ordinates!=null)
	      {
		p1.setX(subGeoTmp1.ordinates[0]);
		p1.setY(subGeoTmp1.ordinates[1]);
	      }
	      else
	      {
		p1.setX(subGeoTmp1.x);
		p1.setY(subGeoTmp1.y);
	      }
	      for(int j2=0; j2  < subgeom2.length; j2++)
	      {

		JGeometry subGeoTmp2 = subgeom2[j2];
		if(subGeoTmp2.ordinates!=null)
		{
		    p2.setX(subGeoTmp2.ordinates[0]);
		    p2.setY(subGeoTmp2.ordinates[1]) ;
		}
		else
		{
		  p2.setX(subGeoTmp2.x);
		  p2.setY(subGeoTmp2.y);
		}
		
		double tDist =  distToPoint(p1, p2, coordSysinfo);
		if(tDist < distance)
	          {
		      distance = tDist;
		    }
		  // A distance of 0 cannot be improved, so the search stops early.
		  if(distance== 0) return distance;
	      }

	    }

	  return distance;
	}

	public static double jmdDcurv(JGeometry gemo1, JGeometry gemo2, CoordSysInfo coordSysinfo)
	{
	  final JGeometry[] subgeom2;
	  double distance = Double.POSITIVE_INFINITY;
	  JGeometry[] subgeom1;
	  int j1, j2, j3;
	   
	  JPoint2DD p1 = new JPoint2DD();
	  subgeom1 = gemo1.getElements(-1);

	  subgeom2 = gemo2.getElements(-1);

	  JPoint2DD cns[] = new JPoint2DD[2];
	  cns[0] = new JPoint2DD();
	  cns[1] = new JPoint2DD();
	 
	/* Compute the distance for each combination of sub geometries */
	  for(j1=0; j1 < subgeom1.length; j1++)
	  {

            JGeometry subGeoTmp1 = subgeom1[j1];
	    for(j3 = 0; j3 < subgeom2.length; j3++)
	    {
                JGeometry subGeoTmp3 = subgeom2[j3];
		// gemo1 is always the curve side. Point elements of gemo2 are measured against it, and
		// curve elements are measured segment by segment; a curve element with fewer than two
		// vertices contributes nothing.
		if(subGeoTmp3.gtype==1)
		{
		    // Line - point distance !
		    if(subGeoTmp3.ordinates!=null)
		    {
			p1.setX(subGeoTmp3.ordinates[0]);
			p1.setY(subGeoTmp3.ordinates[1]);
		    }else
		    {
			p1.setX(subGeoTmp3.x);
			p1.setY(subGeoTmp3.y );
		    }
		    double tDist = jmdDpntcurve(p1, subGeoTmp1, coordSysinfo);
		    if(tDist < distance) distance = tDist;
		}else
		{
		    // Line - line distance, segment by segment
		    for(j2 = 0; j2 < ((subGeoTmp3.ordinates.length)/2-1); j2++)
		    {
			cns[0].setX(subGeoTmp3.ordinates[2*j2]);
			cns[0].setY(subGeoTmp3.ordinates[2*j2+1]);
			cns[1].setX(subGeoTmp3.ordinates[2*j2+2]);
			cns[1].setY(subGeoTmp3.ordinates[2*j2+3]);
			double tDist=jmdDlinecurve(cns, subGeoTmp1, coordSysinfo);
			if(tDist < distance) distance = tDist;
		    }
		}
	    }
	  }

	return distance;
	}

	public static double jmdDpntcurve(JPoint2DD p1, JGeometry gemo2, CoordSysInfo coordSysinfo)
	{
	  double distance, tDist;
	  distance = Double.POSITIVE_INFINITY;

	  /* Multi-curve case is removed from this function so you must
	   * split multi-curve into multi small curve geometries. 
	   */

	  final int numpnts = gemo2.ordinates.length /2;  //Might be one point with odd number

	  /* Next we will compute the distance from point to each segment of
	  the curve.  */

	    JPoint2DD q1 = new JPoint2DD();
	    JPoint2DD q2 = new JPoint2DD();
	  // A curve with fewer than two vertices has no segment, so the result stays +infinity. An odd
	  // trailing ordinate is ignored.
	  for(int i = 0; i < numpnts-1; i++) 
	  {
	      q1.setX(gemo2.ordinates[2*i]);
	      q1.setY(gemo2.ordinates[2*i+1]);
	      q2.setX(gemo2.ordinates[2*i+2]);
	      q2.setY(gemo2.ordinates[2*i+3]);
	    tDist = distToLine(p1, q1, q2, coordSysinfo);

	    if (tDist < distance)
		{
		    distance = tDist;
		}
	  }
	  return distance;

	}

	public static double jmdDlinecurve(JPoint2DD c2[], JGeometry gemo2, CoordSysInfo coordSysinfo)
	{
	  double distance, tDist;
	  distance = Double.POSITIVE_INFINITY;

	  /* Multi-curve case is removed from this function so you must
	     split multi-curve into multi small curve geometries. 
	   */

	  final int numpnts = gemo2.ordinates.length / 2; //Might be one point with odd number

	  /* Now we use the segment c2 to check the distance between
	     two curves. */
	  JPoint2DD q1 = new JPoint2DD(); 
	  JPoint2DD q2 = new JPoint2DD();
	  for(int i = 0; i < numpnts-1; i++) 
	  {
	    q1.setX(gemo2.ordinates[2*i]);
	    q1.setY(gemo2.ordinates[2*i+1]);
	    q2.setX(gemo2.ordinates[2*i+2]);
	    q2.setY(gemo2.ordinates[2*i+3]);

	    tDist = distLineToLine(c2[0], c2[1], q1, q2, coordSysinfo);

	    if(tDist < distance) distance = tDist;

	    if(distance == 0.00)
	      {
		return distance;
	      }
	  }

	  return distance;

	}


	/* Distance from a line segment to the rings of a polygon.
	   Interior rings (etype > 2000) are turned into exterior ones
	   so that every ring becomes a separate element. */
	public static double jmdDlinepolygon(JPoint2DD c2[], JGeometry gemo2, CoordSysInfo coordSysinfo)
	{
	  double distance, tDist;
	  distance = Double.POSITIVE_INFINITY;
		// elemInfo holds triplets with the etype in the middle, and an interior etype such as 2003
		// becomes 1003. Writing into a new array leaves gemo2.elemInfo unchanged.
		int[] elem = new int[gemo2.elemInfo.length];
		int i = 0;

	   
		for(i = 0; i < (gemo2.elemInfo.length); i+=3 )
		{

		    elem[i] = gemo2.elemInfo[i];

			if(gemo2.elemInfo[i+1] > 2000)
			{
			    elem[i+1]=gemo2.elemInfo[i+1] -1000;
			}
			else
			{
			    elem[i+1]=gemo2.elemInfo[i+1];
			}
			elem[i+2] =gemo2.elemInfo[i+2];
		}

	  gemo2= new JGeometry(gemo2.gtype, gemo2.srid, elem, gemo2.ordinates);
	  final JGeometry[] subgeom2 = gemo2.getElements(-1);

	   // Only ring boundaries are measured here, so a segment lying wholly inside the polygon does
	   // not give 0; containment is tested by the callers.
	   for(i=0;i<subgeom2.length;i++)
	  {
	      tDist = jmdDlinecurve(c2,  subgeom2[i], coordSysinfo);
	    if(tDist < distance) distance = tDist;
	    if(distance == 0) return distance;
		
	  }

	  return distance;

	}

	public static double jmdDpntpolygon(JPoint2DD q1, JGeometry gemo2, CoordSysInfo coordSysinfo)
	{
	  double distance, tDist;

	    distance = Double.POSITIVE_INFINITY;

          int i;
          int[] elem = new int[gemo2.elemInfo.length];

              for(i=0;  i < (gemo2.elemInfo.length); i+=3 )
              {

                    elem[i] = gemo2.elemInfo[i];
                    if(gemo2.elemInfo[i+1] > 2000)
                    {
                           elem[i+1]=gemo2.elemInfo[i+1] -1000;
                    }
                    else
                    {
                            elem[i+1]=gemo2.elemInfo[i+1];
                    }


                    elem[i+2] =gemo2.elemInfo[i+2];

              }
           
          gemo2= new JGeometry(gemo2.gtype, gemo2.srid, elem, gemo2.ordinates);
          final JGeometry[] subgeom2 = gemo2.getElements(-1);


	  // This returns the distance to the nearest ring boundary, even when q1 lies inside the
	  // polygon; jmdDpg tests containment before calling.
	  for(i=0; i < subgeom2.length; i++)
	  { 
            JGeometry subGeoTmp2 = subgeom2[i];
	    // We handle the rings one by one
	    tDist = jmdDpntcurve(q1, subGeoTmp2, coordSysinfo);
	    if(tDist < distance) distance = tDist;
	    if(distance == 0) return distance;
	  }

	  return distance;
	}

/*DistPoly 
  Distance between a polygon (or multi-polygon) and a point, a line string
  or a polygon geometry.
*/
	public static double jmdDpg(JGeometry gemo1, JGeometry gemo2, CoordSysInfo coordSysinfo)
	{
	  double distance, tDist;
	  int i, j, type;
	  final JGeometry[] subgeom1, subgeom2;
	  distance = Double.POSITIVE_INFINITY;

	  /*   Next step is to decompose the polygon-type geometries into
	simple polygon element! */
	  subgeom1 = gemo1.getElements(-1);
	  subgeom2 = gemo2.getElements(-1);

	  JPoint2DD p1 = new JPoint2DD();
	  JPoint2DD q1 = new JPoint2DD();
	  JPoint2DD q2 = new JPoint2DD(), cns[] = new JPoint2DD[2];
	  cns[0] = new JPoint2DD();
	  cns[1] = new JPoint2DD();

	  type = gemo2.gtype;
	  switch(type)
	  {
	  case 1:
	  case 5:
	  {
	    // Containment is tested only when the MBRs touch, with tolerance 0.05. An exception counts
	    // as no interaction, and the boundary distance is used instead.
	    if(MBRDistance(gemo1.getMBR(),gemo2.getMBR(),coordSysinfo) == 0)
	    {
	        try
		{
		    if(gemo1.anyInteract(gemo2, 0.05, coordSysinfo.isGeodetic())) return(0);
		}
	        catch (Exception e)
		{

		}
	    }

	    for(i=0; i <subgeom2.length; i++)
	    {

                JGeometry subGeoTmp2 = subgeom2[i];
	      if(subGeoTmp2.ordinates!=null)
	      {
		p1.setX(subGeoTmp2.ordinates[0]);
		p1.setY( subGeoTmp2.ordinates[1]);
	      }else
	      {
		p1.setX(subGeoTmp2.x);
		p1.setY(subGeoTmp2.y);
	      }

	    /* Point-polygon case.  */
	      for(j=0; j < subgeom1.length; j++)
	      {
                JGeometry subGeoTmp1 = subgeom1[j];
		tDist=jmdDpntpolygon(p1, subGeoTmp1, coordSysinfo);
		if(tDist < distance)
		{
		    distance = tDist; 
		}
		if(distance == 0) return distance;
	      }

	    } 
	    return distance;
	  }
	  

	    case 2:
	    case 6:
	    {
		/* NOTE:  The MBR filter method is used for improving the performance!  */
		/* Next is to do polygon contain curve geom analysis.  */
	  for(i = 0; i < subgeom1.length; i++)
	  {
            JGeometry subGeoTmp1 = subgeom1[i];
	    for(j=0; j  < subgeom2.length; j++)
	    {
                JGeometry subGeoTmp2 = subgeom2[j];

	      if(MBRDistance(subGeoTmp1.getMBR(), subGeoTmp2.getMBR(), coordSysinfo) == 0)
	      {
	          try
		  {
		      // If the first vertex of the curve element lies inside the polygon, the distance is
		      // 0. Otherwise, a curve that crosses a ring is caught as 0 by the segment checks
		      // below.
		      if((new JGeometry(subGeoTmp2.ordinates[0],subGeoTmp2.ordinates[1], subGeoTmp2.srid)).isInside(subGeoTmp1, 0.05, coordSysinfo.isGeodetic()))
		      {
		          return(0);
		      }
		  }
	      catch (Exception e)
	        {

	        }
       	      }


		/* 1. Line-polygon case*/

	        int jLen = subGeoTmp2.ordinates.length/2 - 1;
	        for(int l = 0; l < jLen; l++)
	         {
		    cns[0].setX(subGeoTmp2.ordinates[2*l]);
		    cns[0].setY(subGeoTmp2.ordinates[2*l+1]);
		    cns[1].setX(subGeoTmp2.ordinates[2*l+2]);
		    cns[1].setY(subGeoTmp2.ordinates[2*l+3]);
		    tDist = jmdDlinepolygon(cns, subGeoTmp1, coordSysinfo);

		    if(tDist < distance) distance = tDist;
		    if(distance == 0) return distance;
		}

	    }
		  
	  }
	  return distance;
	    }
	    /*End case 2/6*/
	  case 3:
	    
	  case 7:
	  {
	      tDist = jmdDpgpg(gemo1, gemo2, coordSysinfo);
	    if(tDist < distance) distance = tDist;
	    if(distance == 0) return(distance);
	    return  distance;	
	  }/* End case 3/7 */
	  default:
	      break;
	  }

	  // Collections never reach here through jmdDistance, which routes gtype 4 to jmdDcl.
	  return -9999;
	}

	/* Polygon-polygon case */
	public static double jmdDpgpg(JGeometry gemo1, JGeometry gemo2, CoordSysInfo coordSysinfo)
	{
	  double distance, tDist;
	  int i, j;
	  final JGeometry[] subgeom1, subgeom2;
	  distance = Double.POSITIVE_INFINITY;
	  int[] elem;

	  JGeometry[] subtem2;
	  
	  /* first/primary step is to decompose the polygon-type geometries into
	simple polygon element! */

	  subgeom1 = gemo1.getElements(-1);
	  subgeom2 = gemo2.getElements(-1);

		final JPoint2DD q1 = new JPoint2DD();
	    final JPoint2DD cns[] = new JPoint2DD[2];
	  cns[0] = new JPoint2DD();
	  cns[1] = new JPoint2DD();

	  for(i = 0; i < subgeom1.length; i++)
	  {

            JGeometry subGeoTmp1 = subgeom1[i];

	        double[] pointArr = subGeoTmp1.getMBR();
	    for(j=0;j<subgeom2.length;j++)
	    {

                JGeometry subGeoTmp2 = subgeom2[j];

	      double mbrDist = MBRDistance(pointArr,subGeoTmp2.getMBR(),coordSysinfo);
	      // This skips a pair whose MBRs are already farther apart than the best distance so far.
	      // The first pair is never skipped, because distance starts at +infinity.
	      if(mbrDist>distance)
	      {
		continue;
	      }

	      try
	      {
		if(mbrDist==0)
	    	{
		  // When the MBRs touch, a ring vertex of either polygon inside the other means overlap
		  // and the result is 0. An exception counts as not inside.
		  tDist = isInsideCheck(subGeoTmp1,subGeoTmp2, coordSysinfo);
		  if(tDist == 0)
		  {
		      return(0);
		  }  
	    	}
	      }
	  catch (Exception e)
	        {

	        }

		// turn interior rings into exterior ones so every ring is a separate element
		elem = new int[subGeoTmp2.elemInfo.length];

		for(int k = 0; k < (subGeoTmp2.elemInfo.length); k+=3 )
		{

		    elem[k] = subGeoTmp2.elemInfo[k];
		    
			if(subGeoTmp2.elemInfo[k+1] > 2000)
		    {
			    elem[k+1] = subGeoTmp2.elemInfo[k+1] -1000;
		    }
		    else
		    {
			elem[k+1] = subGeoTmp2.elemInfo[k+1];
		    }
		    elem[k+2] = subGeoTmp2.elemInfo[k+2];
		}
			 

		subGeoTmp2= new JGeometry(subGeoTmp2.gtype, subGeoTmp2.srid, elem, subGeoTmp2.ordinates);
		subtem2=subGeoTmp2.getElements(-1);

		for(int z=0; z < subtem2.length; z++)
		{
                    JGeometry subGeoTmz2 = subtem2[z];

		  
		
	    	int jLen = subGeoTmz2.ordinates.length/2 - 1;
		    for(int l=0; l < jLen; l++)
		    {

			cns[0].setX(subGeoTmz2.ordinates[2*l]);
			cns[0].setY(subGeoTmz2.ordinates[2*l+1]);
			cns[1].setX(subGeoTmz2.ordinates[2*l+2]);

			cns[1].setY(subGeoTmz2.ordinates[2*l+3]);
			
			// The segment end points serve as box corners. A segment whose box lies farther from
			// the polygon MBR than the best distance so far is skipped.
			double[] mbrtmp=new double[4];;
			mbrtmp[0] = subGeoTmz2.ordinates[2*l];
			mbrtmp[1] = subGeoTmz2.ordinates[2*l+1];
			mbrtmp[2] = subGeoTmz2.ordinates[2*l+2];
			mbrtmp[3] = subGeoTmz2.ordinates[2*l+3];
			
			if(MBRDistance(pointArr,mbrtmp, coordSysinfo)>distance)
			{
			    continue;
			}

				/* 1. Line-polygon case*/
			tDist = jmdDlinepolygon(cns, subGeoTmp1, coordSysinfo);

			if(tDist < distance)
			    {
				distance = tDist;
			    }
			    
		   if(distance == 0) return distance;

		    }
		  
		}/*End of z=...*/

	    }

	  }
	  
	  return distance;
	}/* End of the function - Polygon-polygon case*/


/*DistClt 
  This function analysis the geometry collection geometries!  */
	public static double jmdDcl(JGeometry gemo1, JGeometry gemo2, CoordSysInfo coordSysinfo)
	{
	    double distance = Double.POSITIVE_INFINITY;
	  double  tDist;

	  final JGeometry[] subgeom1 = gemo1.getElements(-1);
	  for(int i = 0; i< subgeom1.length; i++)
	  {
            JGeometry subGeoTmp1 = subgeom1[i];
	    // This recurses per element and keeps the minimum. An empty collection yields +infinity.
	    tDist = jmdDistance(subGeoTmp1, gemo2, coordSysinfo);
	    if(tDist < distance)
	      {

		distance = tDist;
	      }

	  }

	  return distance;
	}

	public static double jmdDclcl(JGeometry gemo1, JGeometry gemo2, CoordSysInfo coordSysinfo)
	{

	    double distance = Double.POSITIVE_INFINITY;
	  double  tDist;

	  final JGeometry[] subgeom1 = gemo1.getElements(-1);
	  for(int i = 0; i < subgeom1.length; i++)
	  {

           JGeometry subGeoTmp1 = subgeom1[i];
	    // jmdDcl splits gemo2 in turn, so every element pair of the two collections is measured.
	    tDist = jmdDcl(gemo2, subGeoTmp1, coordSysinfo);

	    if(tDist < distance)
	      {

		distance = tDist;
	      }

	  }

	  return distance;
	}


/*MBR -  DistRcts
  Input - 2 MBRs
  return true if a corner of one MBR lies strictly inside the other one
*/

	public static boolean MBRIscts(double[] mbrData, double[] mbrData1, CoordSysInfo coordSysinfo)
	{

	      JPoint2DD[] vtx = new JPoint2DD[5];
	      vtx[0] = new JPoint2DD(mbrData[0], mbrData[1]);
	      vtx[1] = new JPoint2DD(mbrData[2], mbrData[1]);
	      vtx[2] = new JPoint2DD(mbrData[2], mbrData[3]);
	      vtx[3] = new JPoint2DD(mbrData[0], mbrData[3]);
	      vtx[4] = new JPoint2DD(mbrData[0], mbrData[1]);

          // The MBR layout is [minx, miny, maxx, maxy]. Strict comparisons mean that shared edges
          // or corners do not count, and neither does a cross-shaped overlap with no corner
          // inside.
          if(mbrData1[0] < vtx[0].getX()&&
            mbrData1[2]> vtx[0].getX()&&
            mbrData1[1]< vtx[0].getY()&&
            mbrData1[3]> vtx[0].getY()){

            return true;
          }
          else if(mbrData1[0] < vtx[1].getX()&&
            mbrData1[2]> vtx[1].getX()&&
            mbrData1[1]< vtx[1].getY()&&
            mbrData1[3]> vtx[1].getY()){

            return true;
          }

          else if(mbrData1[0] < vtx[2].getX()&&
            mbrData1[2]> vtx[2].getX()&&
            mbrData1[1]< vtx[2].getY()&&
            mbrData1[3]> vtx[2].getY()){

            return true;
          }

          else if(mbrData1[0] < vtx[3].getX()&&
            mbrData1[2]> vtx[3].getX()&&
            mbrData1[1]< vtx[3].getY()&&
            mbrData1[3]> vtx[3].getY()){

            return true;
          }

		  vtx[0] = new JPoint2DD(mbrData1[0], mbrData1[1]);
		  vtx[1] = new JPoint2DD(mbrData1[2], mbrData1[1]);
		  vtx[2] = new JPoint2DD(mbrData1[2], mbrData1[3]);
		  vtx[3] = new JPoint2DD(mbrData1[0], mbrData1[3]);
		  vtx[4] = new JPoint2DD(mbrData1[0], mbrData1[1]);



		  if(mbrData[0] < vtx[0].getX()&&
				  mbrData[2]> vtx[0].getX()&&
				  mbrData[1]< vtx[0].getY()&&
				  mbrData[3]> vtx[0].getY()){

			  return true;
		  }
		  else if(mbrData[0] < vtx[1].getX()&&
				  mbrData[2]> vtx[1].getX()&&
				  mbrData[1]< vtx[1].getY()&&
				  mbrData[3]> vtx[1].getY()){

			  return true;
		  }

		  else if(mbrData[0] < vtx[2].getX()&&
				  mbrData[2]> vtx[2].getX()&&
				  mbrData[1]< vtx[2].getY()&&
				  mbrData[3]> vtx[2].getY()){

			  return true;
		  }

		  else if(mbrData[0] < vtx[3].getX()&&
				  mbrData[2]> vtx[3].getX()&&
				  mbrData[1]< vtx[3].getY()&&
				  mbrData[3]> vtx[3].getY()){

			  return true;
		  }


	  return false;
	}


	/*MBR - DistMBR
  input: 2 MBRs
  return: MBR distance
*/
	public static double MBRDistance(double[] mbrData1, double[] mbrData2, CoordSysInfo coordSysinfo)
	{
	  double distance=Double.POSITIVE_INFINITY;
          // Only a corner lying strictly inside the other box shortcuts to 0. For overlaps without
          // an inside corner, the crossing edges below give 0 through distLineToLine.
          if(MBRIscts(mbrData1, mbrData2, coordSysinfo))
          {
                  return 0;
          }

	  JPoint2DD[] p1 = new JPoint2DD[5], p2 = new JPoint2DD[5];
	  int i,j;


	  p1[0] = new JPoint2DD(mbrData1[0], mbrData1[1]);
	  p1[1] = new JPoint2DD(mbrData1[2], mbrData1[1]);
	  p1[2] = new JPoint2DD(mbrData1[2], mbrData1[3]);
	  p1[3] = new JPoint2DD(mbrData1[0], mbrData1[3]);
	  // The first corner is repeated so that edge i runs from p[i] to p[i+1] for i = 0..3.
	  p1[4] = new JPoint2DD(mbrData1[0], mbrData1[1]);

	  p2[0] = new JPoint2DD(mbrData2[0], mbrData2[1]);
	  p2[1] = new JPoint2DD(mbrData2[2], mbrData2[1]);
	  p2[2] = new JPoint2DD(mbrData2[2], mbrData2[3]);
	  p2[3] = new JPoint2DD(mbrData2[0], mbrData2[3]);
	  p2[4] = new JPoint2DD(mbrData2[0], mbrData2[1]);

	  for(i=0; i < 4; i++)
	  {
	    for(j=0; j < 4; j++)
	    {


	      // This takes the minimum over all 16 edge pairs. For example, [0,0,1,1] and [3,0,4,1]
	      // give 2, the gap between x = 1 and x = 3.
	      double tmpDist = CompJGeom.distLineToLine(p1[i],p1[i+1],p2[j], p2[j+1], coordSysinfo);

	      if(tmpDist < distance) distance = tmpDist;


	    }
	  }

	  return distance;
	}


/*
  Checks whether the first point of any ring of one polygon lies inside
  the other polygon; returns 0 if so, 1000 otherwise.
*/
	public static double isInsideCheck(JGeometry gemo1, JGeometry gemo2, CoordSysInfo coordSysinfo)
	{
	  JGeometry[] subgeom2;
	  JGeometry subgeom22;
	  int[] elem;
	  int i;

		    elem = new int[gemo2.elemInfo.length];
		    for(i=0;  i < (gemo2.elemInfo.length); i+=3 )
		    {
			elem[i] = gemo2.elemInfo[i];
		    
			    if(gemo2.elemInfo[i+1] > 2000)
			    {
				elem[i+1]=gemo2.elemInfo[i+1] -1000;
			    }
			    else
			    {
				 elem[i+1]=gemo2.elemInfo[i+1];
			    }


			elem[i+2] =gemo2.elemInfo[i+2];

		    }
	    
	  subgeom22 = new JGeometry(gemo2.gtype, gemo2.srid, elem, gemo2.ordinates);
	    subgeom2 = subgeom22.getElements(-1);

	    for(i = 0; i < subgeom2.length; i++)
	  {

           JGeometry subGeoTmp2 = subgeom2[i];
	    try
	    {
		// The first vertex of each ring of gemo2 is tested inside gemo1, and the check then runs
		// the other way. Holes are relabelled as exterior rings, so their first vertices are
		// tested as well.
		if((new JGeometry(subGeoTmp2.ordinates[0],subGeoTmp2.ordinates[1], subGeoTmp2.srid)).isInside(gemo1, 0.05, coordSysinfo.isGeodetic())) 
		{
		    return(0);
		}
		
	    }
	    catch (Exception e)
	      {

	      }

	  }

	    elem = new int[gemo1.elemInfo.length];
	    for(i=0; i < (gemo1.elemInfo.length); i+=3)
	    {
		 elem[i] = gemo1.elemInfo[i];
		if(gemo1.elemInfo[i+1] > 2000)
		{
                    elem[i+1]=gemo1.elemInfo[i+1] -1000;
		}
		else
		{
                    elem[i+1]=gemo1.elemInfo[i+1];
		}
		 elem[i+2] =gemo1.elemInfo[i+2];
	    }
	 subgeom2 = (new JGeometry(gemo1.gtype, gemo1.srid, elem, gemo1.ordinates)).getElements(-1);

	  for(i=0; i < subgeom2.length; i++)
	  {

           JGeometry subGeoTmp2 = subgeom2[i];
	    try
	    {
		if((new JGeometry(subGeoTmp2.ordinates[0],subGeoTmp2.ordinates[1], subGeoTmp2.srid)).isInside(gemo2, 0.05, coordSysinfo.isGeodetic()))
		{
		    return(0);
		}

	    }
	    catch (Exception e)
	      {

	      }
	  }

	  // 1000 only marks "not inside" and is not a distance; the caller compares the result only
	  // with 0.
	  return (0+1000);// make the > 0 value
	}

}
