/*
 * Holds one level of a contour file as a singly linked list of Contour objects headed by cons,
 * with numberOfContours counting the contours whose data was fully read. Parsing works in pairs:
 * readPointNumber creates a contour and pushes it onto the head, and readContourData then fills it
 * and raises the count, or unlinks it on failure. Because of this, the list runs in reverse
 * reading order. Area, bend and open and closed lengths are summed over the list on first request
 * and cached in Double fields that stay null until then. The direction helpers pick a dominant
 * contour direction, orient contours to it and measure how far contour levels spread along it.
 */
import java.io.IOException;
import java.io.Reader;

public class UCFlevel implements Comparable {
  float levelNumber ;
  /**
   * Between readPointNumber and readContourData the list holds one more contour than this count,
   * so index-based methods and list-walking methods can see different sets.
   */
  int numberOfContours = 0;

    Contour cons  = null;
    UCFlevel next  = null;

    // This points to the current contour being read...
    //  It is often null and tested as such...
    private Contour currentContour = null ;

    // Only compute these when asked:
    private Double area = null;
    private Double bend = null;  // may be null...not yet computed...
    private Double openLength = null;
    private Double closedLength = null;

    UCFlevel ( float a ) {
	this.levelNumber = a;
    }

    void setNext ( UCFlevel a ){
	this.next = a;
    }
    UCFlevel getNext () {
	return this.next;
    }


  void setCon ( Contour a){
    this.cons = a;
  }

    /**
     * Orders ascending by levelNumber; a NaN level compares equal to any level because both tests
     * fail.
     */
    public int compareTo(Object o){
	
	if (this.levelNumber > ((UCFlevel)o).levelNumber)
	    return 1;
	if (this.levelNumber < ((UCFlevel)o).levelNumber)
	    return -1;
	return 0;
    }
    
    /**
     * Deleting shifts the next contour into index i, so i advances only when nothing was removed;
     * point counts [3,0,0,5] become [3,5] with i settling at 1 and then 2.
     */
    public void cleanup () {
	int i=0;

	while ( i<numberOfContours) {
	if (this.indexedContour(i).numberOfPoints <= 0 )
	    this.deleteIndexedContour(i);
	else
	    i++;
	}
	
    }

    /**
     * Walks i links from the head, so lookup cost grows with i; returns null for an out-of-range
     * index, and also, after logging, when the list ends before reaching i.
     */
    Contour indexedContour (int i) {
	Contour tempContour;
	int c;

	if ( (i<0) || (i>=numberOfContours) ) {
	    return null;
	} else {
	    tempContour = this.cons;
	    c=0;
	    while ( (c<i) && (tempContour != null) ) {
		tempContour = tempContour.getNext();
		c++;
	    }
	    if (tempContour == null) { 
		System.err.println("corrupt ucf --could not find expected contour");
	    } 
	    return tempContour;
	}
    }
    
    /**
     * A middle contour is unlinked by pointing its predecessor, found through indexedContour(i-1),
     * past it; index 0 instead moves cons to the second contour.
     */
    boolean deleteIndexedContour (int i) {
	Contour tempContour2;

	if ((i<0) || (i>=numberOfContours)) {
	    return false;
	} else {
	    // Cleared so the next getArea recomputes without the removed contour.
	    this.area = null;
	    if (i==0) {
		tempContour2 = this.cons;
		this.cons = this.cons.getNext();
	    } else {
		tempContour2 = indexedContour(i-1);
		tempContour2.setNext( tempContour2.getNext().getNext() );
	    }
	    numberOfContours--;
	    return true;
	}
    }


  /**
   * Prints contours head-first, and only as many as numberOfContours counts.
   */
  void printUCFformat () {

    Contour c;
    int i;

    System.out.println("<level number=>");
    System.out.println ( levelNumber );
    c = this.cons;
    for (i=0 ; i<numberOfContours; i++) {
      c.printUCFformat();
      c = c.getNext();
    }
      
    // What about the 'next' level?
    System.out.println ( "<end of level>" );
  }
  
    /**
     * Sums contour directions oriented toward the largest-area contour's direction, normalizes the
     * sum, and returns the span between the highest and lowest computed level of contours that
     * have points; returns 0 for fewer than two contours, a zero estimate or no non-empty contour.
     */
    float levelContourGaps () throws    UnnormalizableVectorException{
	NormalizedVector3D n;
	Vector3D tempvect;
	Vector3D dir;
	Contour temp;
	float maxL, minL;
	float temp_level;

	if ( this.numberOfContours > 1 ) {

	    dir = this.getMaxDirection();
	    if ( dir.magnitude() == 0.0f ) {
		return 0.0f;
	    }
	    tempvect = this.getBestDirection(dir);
	    if (dir.dot(dir) < 0 )
		tempvect = tempvect.scale(-1.0);
		
	    temp = this.cons;
	    while ( (temp != null) && (temp.numberOfPoints <= 0) )
		temp = temp.getNext();
	    if ( temp == null ) {
		return 0.0f;
	    }
		
	    n = new NormalizedVector3D ( tempvect );
	    
	    
	    maxL = temp.getComputedLevelnum(n);
	    minL = maxL;

	    temp = temp.getNext();
	    while (temp != null) {
		if (temp.numberOfPoints > 0){
		    temp_level = temp.getComputedLevelnum(n);
		    // The else is harmless because min and max both start from the first non-empty
		    // contour's level.
		    if ( temp_level > maxL ) {
			maxL = temp_level;
		    } else if ( temp_level < minL)
			minL = temp_level;
		}
		temp = temp.getNext();
	    }
	    
	    return maxL-minL ;
	}
	return 0.0f;
    }

    /**
     * Walks the whole linked list, not just the counted contours, and reports how many passed
     * before the first failure.
     */
    boolean isValid () {

	Contour tempcon;
	int i;

	tempcon = this.cons;
	i = 0;
	while (tempcon != null ) {
	    if ( !tempcon.isValid() ) {
		System.err.println("Corrupt ucf: after "+i+" valid contours, an invalid contour was found");
		return false;
	    }
	    tempcon = tempcon.getNext();
	    i++;
	}
	return true;
    }

  double getMaxBend() throws UnnormalizableVectorException, UndefinedVectorException {

    if (this.bend == null) this.computeMaxBend ();
    return this.bend.doubleValue();

  }

    /**
     * Taking the absolute value of the dot product before acos keeps each angle in 0 to pi/2; a
     * dot of -1 gives acos(1) = 0, so antiparallel directions count as aligned. An empty list
     * returns 0.
     */
    double getMaxAbsAngle ( NormalizedVector3D n ) throws UnnormalizableVectorException {

	Contour tempcon;
	double angle , maxangle;

	maxangle = 0;
	tempcon = this.cons;
	while (tempcon != null) {
	    angle = n.dot( new NormalizedVector3D ( tempcon.getDirection() ) );
	    angle = StrictMath.acos ( angle >= 0 ? angle : -angle );
	    if ( angle > maxangle )
		maxangle = angle;
	    tempcon = tempcon.getNext();
	}
	return maxangle;
    }
    /**
     * Starting from 0 means the cached bend is never negative, even if every contour reports less.
     */
    void computeMaxBend  () throws UnnormalizableVectorException, UndefinedVectorException{

	Contour c;
	int i;
	double nextbend;

	this.bend = new Double ( 0 );
	c = this.cons;
	i = 0;
	while( c != null )  {
	    nextbend = c.getMaxBend ();
	    if (nextbend > bend.doubleValue()) 
		this.bend = new Double ( nextbend );
	    c = c.getNext();
	    i++;
	}
    }

  /**
   * The first pass finds the index of the largest area, with the first one winning ties because of
   * the strict comparison. The second pass walks to it. If no area exceeds 0, the head contour's
   * direction is returned; the method expects at least one contour.
   */
  Vector3D getMaxDirection () {

    Contour c;
    int i, temp=0;
    double currentarea, maxarea = 0;

    c = this.cons;
    i = 0;
    while (c != null) {
      currentarea = c.getArea();
      if (currentarea > maxarea) {
	maxarea = currentarea;
	temp = i;
      }
      c = c.getNext();
      i++;
    }
    
    c = this.cons;

    for (i=0 ; i<temp ; i++ ) {
	c = c.getNext();
    }
    return c.getDirection();
  }

    /**
     * Reverses each contour whose direction has a negative dot product with v; perpendicular
     * contours are left as they are.
     */
    void forceDirection ( Vector3D v ) {

	Contour c;

	c = this.cons;
	while (c != null) {
	    if ( v.dot ( c.getDirection() ) < 0 )
		c.reverse();
	    c = c.getNext();
	}
    }

    double getArea () {

	// Computed once and then reused; deleteIndexedContour resets it to null.
	if (this.area == null) this.computeArea ();
	return this.area.doubleValue();
    }

  private void computeArea () {
    
    Contour c;
    double temparea = 0;

    c = this.cons;
    while ( c != null ) {
      temparea = temparea + c.getArea();
      c = c.getNext ();
    }
    this.area = new Double( temparea );
  }

  double getOpenLength () {
    
    if (this.openLength == null)  this.computeOpenLength ();
    return this.openLength.doubleValue();
  }

  private void computeOpenLength () {

    Contour c;
    double tempauxlength = 0;

    c = this.cons;
    while  (c != null ) {
      tempauxlength = tempauxlength + c.getOpenLength();
      c = c.getNext();
    }
    this.openLength = new Double ( tempauxlength );
  }

  double getClosedLength () {

    if (this.closedLength == null) this.computeClosedLength ();
    return this.closedLength.doubleValue();
  }
  
  private void computeClosedLength () {

    Contour c;
    double tempauxlength = 0;

    c = this.cons;
    while ( c != null) {
	tempauxlength = tempauxlength + c.getClosedLength();
	c = c.getNext();
    }
    this.closedLength = new Double ( tempauxlength );
  }

    /**
     * Each direction that does not point along the estimate (a dot product of 0 or less) is
     * subtracted, so opposite-facing contours reinforce the sum. With estimate (0,0,1) and
     * directions (0,0,1) and (0,0,-2), the result is (0,0,3). No contours yields the zero vector.
     */
    Vector3D getBestDirection ( Vector3D estimate) {

	Contour c;
	Vector3D temp;
	Vector3D tempreturn = new Vector3D(0.0f, 0.0f, 0.0f );
    
	c = this.cons;
	while ( c != null) {
	    temp = c.getDirection();
	    if (estimate.dot(temp) > 0 ) {
		tempreturn = tempreturn.add(temp);
	    } else
		tempreturn = tempreturn.subtract(temp);
	    c = c.getNext();
	}
	
	return tempreturn;
    }

    float getLevelnum () {
	return this.levelNumber;
    }
    
    void setLevelnum (float a) {
	this.levelNumber = a;
    }

    /**
     * Uses the first contour that has points, or NaN if there is none.
     */
    float getComputedLevelnum (NormalizedVector3D v) {
	
	Contour currCon;

	currCon = this.cons;
	
	while ( (currCon != null) && (currCon.numberOfPoints <= 0) )
	    currCon = currCon.getNext();
	if ( currCon == null ) {
	    return java.lang.Float.NaN;
	}

	return currCon.getComputedLevelnum(v);
    }

    boolean readPointNumber ( Reader in ) throws IOException {

	boolean result1;
	StringBuffer tempBuffer;
	int i;
	
	tempBuffer = new StringBuffer();
	result1 = Ucf.readNextLine ( in, tempBuffer);
	    
	if ( !result1 ) {
	    System.err.println("Corrupt ucf: <point_num=> label was not followed by a valid point count");
	    System.err.println ( "Corrupt ucf: " + this.numberOfContours + " contours had been read successfully in current level" );
	    return false;
	} else {
	    if (result1 ) {
		try {
		    // Parsed as a float and then truncated, so "12.7" gives 12.
		    i = (int)Float.parseFloat( new String(tempBuffer) );
		} catch (NumberFormatException excep) {
		    System.err.println("Corrupt ucf: <point_num=> label was not followed by a valid point count");
		    return false;
		}
		try {
		    this.currentContour = new Contour( i );
		} catch (Exception excep) {
		    System.err.println ("Corrupt ucf: number of points in contour cannot be "+i) ;
		      System.err.println ( "Corrupt ucf: " + this.numberOfContours + " contours had been read successfully in current level" );
		    return false;
		}
		// Pushed onto the head before its data exists, so readContourData can pop it again if
		// reading fails.
		this.currentContour.setNext ( this.cons );
		this.setCon ( this.currentContour );		      
	    } else 
		return false;
	}
	return true;
    }

    boolean readContourData ( Reader in ) throws IOException {

	if (this.currentContour == null ) {
	    System.err.println ( "Corrupt ucf: contour data was not preceeded by <point_num=> label" );
	System.err.println ( "Corrupt ucf: " + this.numberOfContours + " contours had been read successfully in current level" );

	    return false;
	} else {

	    // The count rises only once the data has been read.
	    if (this.currentContour.readContourData ( in ) ) {
		this.numberOfContours++;
	    } else {
		// Undoes the head push made by readPointNumber, because currentContour is the head at this
		// point.
		this.setCon( this.currentContour.getNext ());
		this.currentContour = null;
		System.err.println ( "Corrupt ucf: " + this.numberOfContours + " contours had been read successfully in current level" );
		return false;
	    }
	}
	return true;
    }
    public Vector3D getMin (){
	Contour c;
	float x,y,z;
	Vector3D min;
	// Starting at positive infinity means a level with no contours returns all-infinite bounds,
	// which any real minimum replaces when the results are combined.
	x=y=z=Float.POSITIVE_INFINITY;
	if (this.numberOfContours >0 ) {
	    c = this.cons;
	    
	    while ( c != null ) {
		min = c.getMin();
		if (min.getX()< x) x = min.getX();
		if (min.getY()< y) y = min.getY();
		if (min.getZ()< z) z = min.getZ();
		c= c.getNext();
	    }
	} 
	return new Vector3D(x,y,z);
    }

    public Vector3D getMax (){
	Contour c;
	float x,y,z;
	Vector3D max;
	// Mirror of getMin: negative infinity starts each component, so any real coordinate replaces
	// it.
	x=y=z=Float.NEGATIVE_INFINITY;
	if (this.numberOfContours >0 ) {
	    c = this.cons;
	    
	    while ( c != null ) {
		max = c.getMax();
		if (max.getX()> x) x = max.getX();
		if (max.getY()> y) y = max.getY();
		if (max.getZ()> z) z = max.getZ();
		c= c.getNext();
	    }
	} 
	return new Vector3D(x,y,z);
    }
}
;
