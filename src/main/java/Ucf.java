/*
 * Parses a line-oriented UCF contour file into a singly linked list of UCFlevel objects, checks
 * and sorts that list, and derives geometric measures from it. A constructor passes its reader to
 * parse. Parse reads declaration lines that begin with '<' and hands each to a helper that reads
 * the line after it. A level-number declaration creates a new level, and later point and contour
 * declarations fill it through the shared currentLevel field. Only the end declaration marks the
 * object valid, after which validate checks each level and sortLevels reorders the list. Area,
 * lengths and bend are cached in nullable fields on first request, while each volume method first
 * runs prepareForVolumeMeasures to check planarity and recompute level numbers along one common
 * direction.
 */
import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.util.Arrays;

/*----------------------------------------------------------------------------+
 | Class "Ucf"                                                                 |
 |   Represents a Neuroscience UCF object                                      |
 +----------------------------------------------------------------------------+
 | [Base Class]                                                                |
 |   none                                                                      |
 | [Implements]                                                                |
 |   none                                                                      |
 | [Constructors]                                                              |
 |   public Ucf(File file)                                                     |
 |       - accepts a UCF file                                                  |
 |   public Ucf(Reader reader)                                                 |
 |       - accepts a parameter of type Reader                                  |
 |   :: Hint, wrap the accepted reader in a BufferedReader for performance     |
 +----------------------------------------------------------------------------+
*/
public class Ucf {
    // FIELDS
    int numberOfLevels;
    /**
     * Head of the level list, chained through getNext; numberOfLevels counts its nodes, and the
     * index-based loops assume the two agree. Levels are pushed at the head while reading, so the
     * list is in reverse reading order until sortLevels runs.
     */
    UCFlevel levels;
    /**
     * Width and height come from parsing the line after their declaration as a float and
     * truncating toward zero, so 12.9 is stored as 12.
     */
    int width;
    int height;
    /**
     * Each range holds the two numbers from one line, the first at index 0 and the second at index
     * 1; both stay 0 if the declaration never appears.
     */
    float[] xrange;
    float[] yrange;
    float[] zrange;
    /**
     * Set only when parse reaches the end declaration, and cleared again by validate if any level
     * reports itself invalid.
     */
    private boolean valid;
    /**
     * Cached measures: null means not yet computed, and each getter computes and stores its value
     * on first call and returns the stored value afterwards.
     */
    private Double area;
    private Double bend;
    private Double openLength;
    private Double closedLength;

    /**
     * Tolerances for the planarity checks; the values are assigned in the static block at the end
     * of the class.
     */
    static double ZEROBEND;
    static double ZEROANGLE;
    static float COPLANAR_LIMIT;

    // STATE VARIABLES
    //   ::currentLevel -- used when adding
    //                     the next piece of contour
    //                     data to the ucf
    UCFlevel currentLevel;

    // CONSTRUCTORS
    public Ucf(File file) throws FileNotFoundException,
    IOException {
        this.numberOfLevels = 0;
        this.levels = null;
        this.xrange = new float[2];
        this.yrange = new float[2];
        this.zrange = new float[2];

        this.valid = false;
        this.area = null;
        this.bend = null;
        this.openLength = null;
        this.closedLength = null;

        // read levels
        currentLevel = null;
        boolean success;
        // try-with-resources closes the file reader even when parse throws an IOException.
        try(Reader fr = new BufferedReader(new FileReader(file))){
            success = this.parse(fr);
        }
        // On a failed parse the object keeps valid false and an unsorted list, and numberOfLevels
        // reports how many level-number declarations had been read before the failure.
        if(!success){
            System.err.println("Corrupt ucf: a total of "+numberOfLevels+
                               " levels had been successfully read");
            return;
        }
        // validate returns at once unless parse reached the end declaration, and sortLevels
        // returns at once when no level was read.
        this.validate();

        sortLevels();
    }
    /**
     * Closes the caller's reader after parsing, so the caller must not use it again; otherwise
     * follows the same steps as the file constructor.
     */
    public Ucf(Reader reader) throws IOException {
        this.numberOfLevels = 0;
        this.levels = null;
        this.xrange = new float[2];
        this.yrange = new float[2];
        this.zrange = new float[2];

        this.valid = false;
        this.area = null;
        this.bend = null;
        this.openLength = null;
        this.closedLength = null;

        // read levels
        currentLevel = null;
        boolean success = this.parse(reader);
        reader.close();
        if(!success){
            System.err.println("Corrupt ucf");
            return;
        }
        this.validate();

        sortLevels();
    }

    // READ
    private boolean parse(Reader fr) throws IOException {
        // Loops over declaration lines and sends each recognised spelling to its helper; a helper
        // returning false ends the loop. Unrecognised declarations are skipped, and running out of
        // input before the end declaration returns false with valid still false.
        boolean success;
        StringBuffer buffer = new StringBuffer();

        do {
            success = readNextDecl(fr, buffer);
            if((!success)) { break; }

            String decl = buffer.toString();
            // Matching is exact after readNextDecl has cut the line after '>', so text following
            // the '>' is ignored but the spacing inside must be one of the two spellings listed.
            if(decl.compareTo("<source_uvl>") == 0){
                // The source_uvl, levels and end-of-level helpers read nothing, so the lines after
                // those declarations are skipped by readNextDecl because they do not start with
                // '<'. The level count written under levels is therefore never used;
                // numberOfLevels counts level-number declarations instead.
                success = this.readSourceUVL(fr);
            }
            else if((decl.compareTo("<width=>") == 0)
                    ||(decl.compareTo("< width = >") == 0)){
                success = this.readWidth(fr);
            }
            else if((decl.compareTo("<height=>") == 0)
                    ||(decl.compareTo("< height = >") == 0)){
                success = this.readHeight(fr);
            }
            else if((decl.compareTo("<xrange=>") == 0)
                    ||(decl.compareTo("< Xrange >") == 0)){
                success = this.readRange(fr, xrange);
                if(!success){ System.err.println("xrange");}
            }
            else if((decl.compareTo("<yrange=>") == 0)
                    ||(decl.compareTo("< Yrange >") == 0)){
                success = this.readRange(fr, yrange);
                if(!success){ System.err.println("yrange");}
            }
            else if((decl.compareTo("<zrange=>") == 0)
                    ||(decl.compareTo("< Zrange >") == 0)){
                success = this.readRange(fr, zrange);
                if(!success){ System.err.println("zrange");}
            }
            else if(decl.compareTo("<levels>") == 0){
                success = this.readNumberOfLevels(fr);
            }
            else if((decl.compareTo("<level number=>") == 0)
                    ||(decl.compareTo("< level number >") == 0)){
                // A level-number declaration must come before its point-number and contour-data
                // declarations, because those go to currentLevel and fail while it is null.
                success = this.readLevelNumber(fr);
            }
            else if((decl.compareTo("<point_num=>") == 0)
                    ||(decl.compareTo("< point number = >") == 0)){
                success = this.readPointNumber(fr);
            }
            else if((decl.compareTo("<contour_data=>") == 0)
                    ||(decl.compareTo("< contour_data >") == 0)){
                success = this.readContourData(fr);
            }
            else if((decl.compareTo("<end of level>") == 0)
                    ||(decl.compareTo("< end of level >") == 0)){
                success = this.readEndOfLevel(fr);
            }
            else if((decl.compareTo("<end>") == 0)
                    ||(decl.compareTo("< end >") == 0)){
                // The end declaration is the only place valid becomes true, and input after it is
                // never read.
                valid = true;
                return success;
            }
        } while(success);

        return success;
    }

    // VALIDATE
    private void validate(){
        if(!valid) {
            return;
        }

        // Checking continues after the first invalid level, so each invalid level prints its own
        // message; i counts the levels visited before the current one.
        int i = 0;
        UCFlevel ptr = levels;
        while(ptr != null) {
            if(!ptr.isValid()) {
                System.err.println("Corrupt ucf: after "+i+
                                   " valid levels,"+
                                   " an invalid level was found");
                valid = false;
            }

            ptr = ptr.getNext();
            i++;
        }
    }

    public boolean hasPlanarContours() throws UnnormalizableVectorException,
      UndefinedVectorException {

        // Computes and caches the largest bend over all levels, and reports planar when it does
        // not exceed ZEROBEND.
        if (this.getMaxBend() > ZEROBEND)  return false;
        else  return true;
    }

    boolean isLevelCoplanar() throws UnnormalizableVectorException {
        // CHECK LEVELS
        //   All contours at equal levels
        //   are required to be coplanar.
        //     The ucf specification only
        //   permits a single level number
        //   to be specified. This level number
        //   is assumed to be a placeholder for the z position.
        //   This implies that measures on single levels
        //   are valid.

        int i = 0;
        UCFlevel ptr = levels;
        while(ptr != null){
            // Stops at the first level whose gap between contours exceeds COPLANAR_LIMIT; an empty
            // list passes.
            float contourGaps = ptr.levelContourGaps();
            if(contourGaps > this.COPLANAR_LIMIT){
                System.err.println("Afer "+i+
                                   " levels that contained coplanar contours,"+
                                   " a level with non-coplanar contours was encountered");
                return false;
            }

            ptr = ptr.getNext();
            i++;
        }
        return true;
    }

    boolean hasParallelPlanes() throws UnnormalizableVectorException {
        // Normalises the longest level direction and fails if any level's largest absolute angle
        // to it exceeds ZEROANGLE.
        if (this.getMaxAbsAngle(new NormalizedVector3D(this.getMaxDirection())) > ZEROANGLE)  return false;
        else  return true;
    }

    public boolean isValid(){
        return this.valid;
    }

    public void cleanup(){
        // Levels are cleaned before the sweep below, which then tests each level's contour count.
        UCFlevel ptr = levels;
        while(ptr != null){
            ptr.cleanup();
            ptr = ptr.getNext();
        }

        int i = 0;
        // i advances only when a level is kept, because deleting index i shifts the next level
        // into position i and incrementing would skip it. Each indexedLevel call walks from the
        // head, so the sweep grows quadratically with the level count.
        while(i < numberOfLevels){
            if(this.indexedLevel(i).numberOfContours <= 0){
                deleteIndexedLevel(i);
            }
            else{ ++i; }
        }

        return;
    }

    /**
     * Walks index steps from the head; an index outside 0 to numberOfLevels-1 returns null, and a
     * list shorter than numberOfLevels prints a warning and also returns null.
     */
    UCFlevel indexedLevel(int index) {
        if((index < 0)||(index >= numberOfLevels)){
            return null;
        }

        UCFlevel ptr = levels;
        int i = 0;
        while(i < index && ptr != null){
            ptr = ptr.getNext();
            i++;
        }

        if(ptr == null){
            System.err.println("corrupt ucf --could not find expected level");
        }

        return ptr;
    }

    boolean deleteIndexedLevel(int index) {

        // Unlinks the node by moving the head or by linking its predecessor past it, then
        // decrements the count.
        if(index < 0 || index >= numberOfLevels)  return false;

        if (index == 0) {
            UCFlevel toppy = this.levels;
            this.levels = this.levels.getNext();
        } else {
            UCFlevel ptr = indexedLevel(index-1);
            ptr.setNext(ptr.getNext().getNext());
        }

        --numberOfLevels;
        return true;
    }

    // PARSE HELPERS
    private boolean readEndOfLevel(Reader fr) { return true;}

    private boolean readSourceUVL(Reader fr) { return true;}

    private boolean readNumberOfLevels(Reader fr) { return true;}

    /**
     * Pushing at the head takes constant time, which is why the levels are in reverse reading
     * order until sortLevels.
     */
    private void insertLevel(UCFlevel newLevel){
        newLevel.setNext(levels);
        levels = newLevel;
        this.numberOfLevels = this.numberOfLevels + 1;

        return;
    }
    private boolean readContourData(Reader fr) throws IOException{
        if(currentLevel == null){
            return false;
        }

        return currentLevel.readContourData(fr);
    }
    private boolean readLevelNumber(Reader fr) throws IOException{
        StringBuffer buffer = new StringBuffer();
        // The level number is the whole next line parsed as a float, so '3' gives 3.0, and a blank
        // line or extra text fails the parse.
        boolean success = Ucf.readNextLine(fr, buffer);
        if(!success){
            return false;
        }

        float num = 0;
        try{
            num = Float.parseFloat(new String(buffer));
        }
        catch(Exception e){
            System.err.println("Corrupt ucf: an invalid level number was encountered");
            return false;
        }

        // The new level becomes both the list head and the target of later point and contour
        // declarations, until the next level number.
        currentLevel = new UCFlevel(num);
        insertLevel(currentLevel);

        return true;
    }

    private boolean readPointNumber(Reader fr) throws IOException{
        if(currentLevel == null){
            return false;
        }

        return currentLevel.readPointNumber(fr);
    }

    private boolean readWidth(Reader fr) throws IOException{
        StringBuffer buffer = new StringBuffer();

        boolean success = Ucf.readNextLine(fr, buffer);
        if(!success){
            return false;
        }

        float value = 0;
        try{
            value = Float.parseFloat(new String(buffer));
        }
        catch(Exception e){
            System.err.println("Corrupt ucf: invalid width element");
            return false;
        }
        width = (int) value;
        return true;
    }

    private boolean readHeight(Reader fr) throws IOException{
        StringBuffer buffer = new StringBuffer();

        boolean success = Ucf.readNextLine(fr, buffer);
        if(!success){
            return false;
        }

        float value = 0;
        try{
            value = Float.parseFloat(new String(buffer));
        }
        catch(Exception e){
            System.err.println("Corrupt ucf: invalid height element");
            return false;
        }
        height = (int) value;
        return true;
    }

    private boolean readRange(Reader fr, float[] arr) throws IOException{
        StringBuffer buffer = new StringBuffer();
        boolean success = Ucf.readNextLine(fr, buffer);
        if(!success){
            return false;
        }

        // find the end of the first value
        int i = 0;
        // The scan skips leading whitespace, walks through the first value and stops at the
        // whitespace after it; the flag becomes true once a non-whitespace character has been
        // seen. For '1.5 2.5', i stops at 3, the first value is '1.5' and the rest is ' 2.5'.
        boolean whitespace = false;
        while(i < buffer.length()){
            if(!whitespace){
                if(!Character.isWhitespace(buffer.charAt(i))){
                    whitespace = true;
                }
                ++i;
                continue;
            }

            if(!Character.isWhitespace(buffer.charAt(i))){
                ++i;
                continue;
            }
            break;
        }
        // Fails when the line holds only one value, that is when the scan reached the end or left
        // at most one character, as with '1.5' or '1.5 '.
        if(i >= buffer.length() - 1){
            return false;
        }

        StringBuffer value = new StringBuffer(buffer.substring(i, buffer.length()));
        buffer.delete(i, buffer.length());

        try{
            // Float.parseFloat ignores the space left before the second value, but a third value
            // on the line makes the second parse fail.
            arr[0] = Float.parseFloat(new String(buffer));
            arr[1] = Float.parseFloat(new String(value));
        }
        catch(Exception e){
            System.err.println("Corrupt ucf: invalid range element");
            return false;
        }

        return true;
    }

    /**
     * Skips lines until one starts with '<', then cuts that line after its first '>', so '<width=>
     * 12' becomes '<width=>'; a line with no '>' is kept whole. Returns false only when input runs
     * out first.
     */
    private boolean readNextDecl(Reader fr, StringBuffer buffer) throws IOException{
        while(true){
            boolean success = Ucf.readNextLine(fr, buffer);
            if(!success){
                return false;
            }
            if(buffer.length() > 0 && buffer.charAt(0) == '<'){
                break;
            }
        }
        int i = 0;
        while(i < buffer.length()){
            char c = buffer.charAt(i);
            if(c == '>'){
                break;
            }
            ++i;
        }

        if(i + 1 <= buffer.length() - 1){
            buffer.delete(i+1,buffer.length());
        }
        return true;
    }

    // UTILITIES
    static boolean readNextLine(Reader fr, StringBuffer buffer) throws IOException{
        // The buffer is cleared first, so callers can reuse one buffer and get only the newest
        // line.
        if(buffer.length() != 0){
            buffer.delete(0, buffer.length());
        }

        int read = 0;
        // isComment stops appending once a '#' is seen; isCommentLine marks a line that starts
        // with '#', which is dropped entirely.
        boolean isComment = false;
        boolean isCommentLine = false;
        while(true){
            read = fr.read();
            char c = (char) read;
            if(read == -1){
                break;
            }
            if(c == '\n' || c == '\r'){
                // A CR LF pair ends one line, where the reader can look one character ahead.
                if(c == '\r' && fr.markSupported()){
                    fr.mark(1);
                    if(fr.read() != '\n'){ fr.reset(); }
                }
                break;
            }
            if(c == '#'){
                // # as the very first character in a line
                // marks the whole line as a comment,
                // elsewhere it ends the line's content
                if(buffer.length() == 0){
                    isCommentLine = true;
                }
                isComment = true;
            }
            if(!isComment){
                buffer.append(c);
            }
        }

        // Only an end of input with nothing read is a failure; a last line without a line break
        // still counts.
        if(read == -1 && buffer.length() == 0){
            return false;
        }
        if(isCommentLine){
            // A comment line is replaced by the next line through recursion, one call per comment
            // line; a comment as the last line of input ends in false because the buffer is empty
            // at end of input.
            return readNextLine(fr, buffer);
        }

        return true;
    }

    // SORT LEVELS
    private boolean sortLevels(){
        if(numberOfLevels <= 0){
            return true;
        }

        // Copies the list into an array, sorts it with the levels' own compareTo through
        // Arrays.sort, which keeps equal levels in their current order, and relinks the nodes in
        // array order.
        UCFlevel[] levelList = new UCFlevel[numberOfLevels];

        // place all the levels in an array
        currentLevel = levels;
        for(int i = 0; i < numberOfLevels; ++i){
            levelList[i] = currentLevel;
            currentLevel = currentLevel.getNext();
        }

        // use java.util.Arrays class to sort!!
        Arrays.sort(levelList);
        int i = 0;
        for(i = 0; i < numberOfLevels-1; ++i){
            levelList[i].setNext(levelList[i+1]);
        }
        // the last step is cludged. The UCFlevel
        // compareto implementation is assumed to
        // be transitive.
        levelList[i].setNext(null);
        levels = levelList[0];

        return true;
    }

    // PRINTING
    void printUCFformat(){
        // Writes to standard output using the first spelling of each declaration that parse
        // accepts, so the output can be read back; the count printed under <levels> is ignored
        // when reading.
        System.out.println("<width=>");
        System.out.println(this.width);
        System.out.println("<height=>");
        System.out.println(this.height);
        System.out.println("<xrange=>");
        System.out.println(this.xrange[0]+" "+this.xrange[1]);
        System.out.println("<yrange=>");
        System.out.println(this.yrange[0]+" "+this.yrange[1]);
        System.out.println("<zrange=>");
        System.out.println(this.zrange[0]+" "+this.zrange[1]);
        System.out.println("<levels>");
        System.out.println(this.numberOfLevels);

        UCFlevel currentLevel = levels;

        int i = 0;
        while(i < numberOfLevels){
            currentLevel.printUCFformat();
            currentLevel = currentLevel.getNext();
            i++;
        }

        System.out.println("<end>");
        return;
    }

    // SPATIAL ORIENTATION
    boolean forceDirection() {

        Vector3D mdx = this.getMaxDirection();
        // A zero-length longest direction means no level offers a direction to orient by.
        if (mdx.magnitude() == 0.0) {
            System.err.println("WARNING: UCF is not orientable");
            return false;
        }

        Vector3D newmdx = this.getBestDirection(mdx);
        if (mdx.dot(newmdx) < 0.0) {
            // maintain the original level order
            newmdx = newmdx.scale(-1.0);
        }

        // Every level is then oriented along the same vector.
        this.forceDirection(newmdx);

        return true;
    }

    void forceDirection(Vector3D mdx) {

        UCFlevel ptr = levels;

        while (ptr != null) {
            ptr.forceDirection(mdx);
            ptr = ptr.getNext();
        }

        return;
    }

    boolean computeLevelNumbers(NormalizedVector3D mdx) {

        // Both arrays are sized by numberOfLevels and filled by walking the list, so the count and
        // the list length must agree.
        float[] levelNums = new float[numberOfLevels];
        float[] computedNums = new float[numberOfLevels];
        double sumevx = 0.0;
        double sumcomp = 0.0;
        double sumevx2 = 0.0;
        double sumevxXcomp = 0.0;
        int numValid = 0;
        int index=0;

        UCFlevel ptr = levels;

        // generate a line fitted to the given levels and computed levels
        while (ptr != null) {
            levelNums[index] = ptr.getLevelnum();
            computedNums[index] = ptr.getComputedLevelnum(mdx);
            // A level whose computed number is NaN is left out of the sums and filled from the
            // fitted line below.
            if(!Float.isNaN(computedNums[index])){
                sumevx += levelNums[index];
                sumcomp += computedNums[index];
                sumevx2 += levelNums[index]*levelNums[index];
                sumevxXcomp  += levelNums[index]*computedNums[index];
                numValid++;
            }
            ptr = ptr.getNext();
            index++;
        }

        if(numValid < numberOfLevels){ // some levels have no computed level number
            // least squares fit of the computed numbers against the given ones
            double denominator = numValid*sumevx2 - sumevx*sumevx;
            // The denominator is zero when no level is valid or all valid levels share one given
            // number, as with a single valid level, because the line is then undefined.
            if(denominator == 0.0){
                System.err.println("The ucf contains empty levels and there is insufficient basis for computed level numbers");
                return false;
            }
            // Ordinary least squares of computed against given numbers. Example: given 1, 2, 3
            // with computed 10, 20, NaN gives sums 3, 30, 5 and 50 over two valid levels,
            // denominator 2*5-9 = 1, slope (100-90)/1 = 10 and intercept (30-30)/2 = 0, so the
            // third level gets 30.
            double slope = (numValid*sumevxXcomp - sumevx*sumcomp)/denominator;
            double intercept = (sumcomp - slope*sumevx)/numValid;

            index = 0;
            ptr = this.levels;
            while(ptr != null){
                if(Double.isNaN(computedNums[index])){
                    computedNums[index] = (float) (slope*levelNums[index] + intercept);
                }

                ptr = ptr.getNext();
                index++;
            }
        }

        // set the new level
        index = 0;
        ptr = this.levels;
        while(ptr != null){
            // Every level takes its computed number, including levels that had a valid one.
            ptr.setLevelnum(computedNums[index]);

            ptr = ptr.getNext();
            index++;
        }

        // sort the new levels
        sortLevels();

        return true;
    }

    // MEASURES
    double getMaxBend() throws UnnormalizableVectorException,
    UndefinedVectorException {

        if (bend == null) this.computeMaxBend();

        return bend.doubleValue();
    }

    double getMaxAbsAngle(NormalizedVector3D mdx)
    throws UnnormalizableVectorException {

        // Also starts from 0, so an empty list gives 0.
        double carray = 0.0;
        UCFlevel ptr = levels;
        while (ptr != null) {

            double curVal = ptr.getMaxAbsAngle(mdx);

            if (curVal > carray) carray = curVal;

            ptr = ptr.getNext();
        }

        return carray;
    }

    void computeMaxBend() throws UnnormalizableVectorException,
    UndefinedVectorException {

        // Starting from 0 makes the result the largest non-negative level bend, and 0 for an empty
        // list.
        bend = new Double(0.0);
        double cbend;

        int i = 0;
        UCFlevel ptr = levels;
        while (ptr != null) {

            cbend = ptr.getMaxBend();

            if (cbend > bend.doubleValue()){
                bend = new Double(cbend);
            }

            ptr = ptr.getNext();
        }
    }

    Vector3D getMaxDirection()  {

        // The first level's vector is the result when every level has zero magnitude, so the
        // result is zero-length only then, and ties keep the earlier level; at least one level
        // must exist to read from.
        Vector3D mdx = levels.getMaxDirection();
        double magnitude = 0.0;

        int i = 0;
        UCFlevel ptr = levels;
        while (ptr != null) {

            Vector3D newVector = ptr.getMaxDirection();

            if (newVector.magnitude() > magnitude) {
                magnitude = newVector.magnitude();
                mdx = newVector;
            }

            ptr = ptr.getNext();
        }

        return mdx;
    }

    public double getOpenLength() {

        if (openLength == null) this.computeOpenLength();

        return openLength.doubleValue();
    }
    private void computeOpenLength() {

        // Sums open lengths over all levels; an empty list gives 0.
        double sum = 0.0;

        UCFlevel ptr = levels;

        while (ptr != null) {

            sum +=  ptr.getOpenLength();

            ptr = ptr.getNext();
        }

        openLength = new Double(sum);
    }

    public double getClosedLength() {

        if (closedLength == null) this.computeClosedLength();

        return closedLength.doubleValue();
    }
    private void computeClosedLength() {

        // Sums closed lengths over all levels; an empty list gives 0.
        double sum = 0.0;

        UCFlevel ptr = levels;

        while (ptr != null) {

            sum +=  ptr.getClosedLength();

            ptr = ptr.getNext();
        }

        closedLength = new Double(sum);
    }

    public double getArea() {

        if (area == null) this.computeArea();

        return area.doubleValue();
    }
    private void computeArea() {

        // Sums level areas; an empty list gives 0.
        double sum = 0.0;

        UCFlevel ptr = levels;
        while (ptr != null) {

            sum +=  ptr.getArea();

            ptr = ptr.getNext();

        }

        area = new Double(sum);
    }

    // sums the best directions of all levels, each turned towards mdx
    Vector3D getBestDirection(Vector3D mdx)  {

        Vector3D sumV =  new Vector3D(new Float(0.0).floatValue(), new Float(0.0).floatValue(), new Float(0.0).floatValue());

        UCFlevel ptr = levels;
        while (ptr != null) {
            Vector3D newVector = ptr.getBestDirection(mdx);
            // A level vector at a right angle to mdx or pointing away is subtracted, so each term
            // is flipped into mdx's half-space before being added; an empty list returns the zero
            // start vector.
            if (mdx.dot(newVector) > 0.0) {
                sumV = sumV.add(newVector);
            } else {
                sumV = sumV.subtract(newVector);
            }
            ptr = ptr.getNext();
        }

        return sumV;
    }

    /*
     * Measure Helper
     * Checks the ucf and computes the level numbers
     * used by the volume measures.
     */
    boolean prepareForVolumeMeasures() throws
    UnnormalizableVectorException, UndefinedVectorException {

        // CHECK VALIDITY
        if(!this.isValid()) {
            System.err.println("UCF is not valid");
            return false;
        }


        // CHECK PLANARITY OF CONTOURS
        if (!this.hasPlanarContours()) {
            System.err.println("UCF has contours that are not planar");
            return false;
        }
        if (!this.isLevelCoplanar()) {
            System.err.println("UCF has contours within a level that are not coplanar");
            return false;
        }

        // CHECK PARRALEL INTERSECTIONS
        if (!this.hasParallelPlanes()) {
            System.err.println("UCF has contours that intersect");
            return false;
        }

        // GET AND SET DIRECTION
        Vector3D mdx = this.getMaxDirection();
        if (mdx.magnitude() == 0.0) {
            System.err.println("UCF is not orientable");
            return false;
        }
        Vector3D newmdx = this.getBestDirection(mdx);
        if (mdx.dot(newmdx) < 0.0) {
            // maintain the original sort order
            newmdx = newmdx.scale(-1.0);
        }

        // COMPUTE LEVELNUMBERS
        if(!this.computeLevelNumbers(new NormalizedVector3D(newmdx))){
            System.err.println("Failed to compute level numbers");
            return false;
        }

        return true;
    }

    /**
     * for purists, a measure for uvl volume, classic as in Flavr
     *   ::the classic method is not defined for cases
     * when the area between contiguous levels is not even
     */
    double getClassicVolume() throws UnnormalizableVectorException,
    UndefinedVectorException {

        if(!this.prepareForVolumeMeasures()) { return Double.NaN; }
        // Fewer than two levels give zero volume, and the preparation above has already run.
        if(this.numberOfLevels < 2){ return 0.0; }
        double volume = 0;

        // lastLevel is the walking cursor here, while lastLevelnum and levelBeforeThat hold the
        // numbers of the last two distinct groups.
        UCFlevel lastLevel = levels;
        double lastArea = Double.NaN;
        float lastLevelnum = Float.NaN;
        float levelBeforeThat = Float.NaN;
        int numEffLevels = 0;

        int i = 0;
        while(i < this.numberOfLevels){
            double currentArea = lastLevel.getArea();
            float currentLevelnum = lastLevel.getLevelnum();

            // Level numbers within a relative difference of 1e-7 form one group whose areas are
            // summed; i > 0 keeps the first level out of the test, since lastLevelnum is still
            // NaN.
            if((i > 0)
               &&(StrictMath.abs((currentLevelnum - lastLevelnum)/currentLevelnum) <= 1e-7)){
                // the current level is similar to the last
                lastArea += currentArea;
            }
            else{
                // When a new group starts, the previous group's area is added: the first group
                // over the whole gap to the new one, later groups over half the distance between
                // their two neighbours. Example: levels 0, 1, 2 with areas 4, 6, 8 add 4*1 = 4,
                // then 6*0.5*2 = 6, and the final step adds 8*(2-1) = 8, for 18.
                if(numEffLevels != 0){
                    if(numEffLevels == 1){
                        // spread the last area out
                        volume += lastArea*StrictMath.abs(currentLevelnum - lastLevelnum);
                    }
                    else{
                        volume += lastArea*0.5*StrictMath.abs(currentLevelnum - levelBeforeThat);
                    }
                }
                numEffLevels++;
                lastArea = currentArea;
                levelBeforeThat = lastLevelnum;
                lastLevelnum = currentLevelnum;
            }

            ++i;
            lastLevel = lastLevel.getNext();
        }

        // The last group is weighted by its distance to the group before it.
        volume += lastArea*(lastLevelnum - levelBeforeThat);

        return volume;
    }

    /**
     * trap volume
     *
     * for unit length h,
     *   volume(h) = (A(n) + A(n-1))*h/2
     *
     * this is the naive method (not taking holes, etc into account)
     *
     */
    double getTrapVolume() throws UnnormalizableVectorException,
    UndefinedVectorException {

        if(!this.prepareForVolumeMeasures()) { return Double.NaN; }
        if(this.numberOfLevels < 2){ return 0.0; }
        double volume = 0;

        UCFlevel currentLevel = levels;
        double lastArea = 0;
        // Starting currentLevelnum at the first level's number puts the first level into the
        // current group, and the empty last group makes the first pair closed add zero.
        float lastLevel = currentLevel.getLevelnum();
        double currentArea = 0;
        float currentLevelnum = currentLevel.getLevelnum();

        int i = 0;
        while(i < this.numberOfLevels){
            float levelnum = currentLevel.getLevelnum();
            double area = currentLevel.getArea();

            // Levels within relative 1e-7 of the current group's number add to its area; a new
            // number closes a trapezoid between the last and current groups and moves both
            // forward.
            if((StrictMath.abs((levelnum - currentLevelnum)/levelnum) <= 1e-7)){
                // the level is similar to the current one
                currentArea += area;
            }
            else{
                // whatever else, base the calcuations on areas
                volume += (lastArea + currentArea)/2.0 * StrictMath.abs(currentLevelnum - lastLevel);
                lastArea = currentArea;
                currentArea = area;
                lastLevel = currentLevelnum;
                currentLevelnum = levelnum;
            }

            ++i;
            currentLevel = currentLevel.getNext();
        }

        // Adds the trapezoid of the final two groups unless only one group was seen. Example:
        // levels 1, 2, 3 with areas 4, 6, 8 add 0, then (4+6)/2*1 = 5, then here (6+8)/2*1 = 7,
        // for 12.
        if((StrictMath.abs((currentLevelnum - lastLevel)/currentLevelnum) > 1e-7)){
            // add the last pair of levels
            volume += (lastArea + currentArea)/2.0 * StrictMath.abs(currentLevelnum - lastLevel);
        }

        return volume;
    }

    /**
     * frustum volume
     *   for unit length h,
     *     volume(h) = (A(n) + A(n-1) + sqrt(A(n-1)A(n)))*h/3
     *   ::this is the naive method (not taking holes, etc into account)
     */
    double getFrustVolume() throws UnnormalizableVectorException,
    UndefinedVectorException {

        if(!this.prepareForVolumeMeasures()) { return Double.NaN; }
        if(this.numberOfLevels < 2){ return 0.0; }
        double volume = 0;

        UCFlevel currentLevel = levels;
        double lastArea = 0;
        // Walks and groups levels exactly as getTrapVolume does, with the frustum formula in place
        // of the trapezoid.
        float lastLevel = currentLevel.getLevelnum();
        double currentArea = 0;
        float currentLevelnum = currentLevel.getLevelnum();

        int i = 0;
        while(i < this.numberOfLevels){
            float levelnum = currentLevel.getLevelnum();
            double area = currentLevel.getArea();

            if((StrictMath.abs((levelnum - currentLevelnum)/levelnum) <= 1e-7)){
                // the level is similar to the current one
                currentArea += area;
            }
            else{
                // whatever else, base the calcuations on areas
                volume += (lastArea + currentArea
                           +StrictMath.sqrt(lastArea*currentArea))/3.0 * StrictMath.abs(currentLevelnum - lastLevel);
                lastArea = currentArea;
                currentArea = area;
                lastLevel = currentLevelnum;
                currentLevelnum = levelnum;
            }

            ++i;
            currentLevel = currentLevel.getNext();
        }

        // Example: levels 1, 2, 3 with areas 4, 9, 16 add 0, then (4+9+6)/3 = 19/3, then here
        // (9+16+12)/3 = 37/3, about 18.67 in total.
        if((StrictMath.abs((currentLevelnum - lastLevel)/currentLevelnum) > 1e-7)){
            // add the last pair of levels
            volume += (lastArea +currentArea
                       +StrictMath.sqrt(lastArea*currentArea))/3.0*StrictMath.abs(currentLevelnum - lastLevel);
        }

        return volume;
    }

    // MIN MAX
    public Vector3D getMin(){
        // Each axis is minimised on its own, so the result need not lie on any contour; with no
        // levels every component stays positive infinity.
        float data[] = new float[3];
        data[0] = Float.POSITIVE_INFINITY;
        data[1] = Float.POSITIVE_INFINITY;
        data[2] = Float.POSITIVE_INFINITY;
        Vector3D temp = null;

        if(this.numberOfLevels > 0){
            UCFlevel current = levels;
            UCFlevel ptr = levels;

            while(ptr != null){
                temp = ptr.getMin();

                if(temp.getX() < data[0]){
                    data[0] = temp.getX();
                }
                if(temp.getY() < data[1]){
                    data[1] = temp.getY();
                }
                if(temp.getZ() < data[2]){
                    data[2] = temp.getZ();
                }

                ptr = ptr.getNext();
            }
        }

        temp = new Vector3D(data[0], data[1], data[2]);
        return temp;
    }
    public Vector3D getMax(){
        // Each axis is maximised on its own; with no levels every component stays negative
        // infinity.
        float data[] = new float[3];
        data[0] = Float.NEGATIVE_INFINITY;
        data[1] = Float.NEGATIVE_INFINITY;
        data[2] = Float.NEGATIVE_INFINITY;
        Vector3D temp = null;

        if(this.numberOfLevels > 0){
            UCFlevel current = levels;
            UCFlevel ptr = levels;

            while(ptr != null){
                temp = ptr.getMax();

                if(temp.getX() > data[0]){
                    data[0] = temp.getX();
                }
                if(temp.getY() > data[1]){
                    data[1] = temp.getY();
                }
                if(temp.getZ() > data[2]){
                    data[2] = temp.getZ();
                }

                ptr = ptr.getNext();
            }
        }

        temp = new Vector3D(data[0], data[1], data[2]);
        return temp;
    }

    // CONSTANTS
    static
    {
        // ZEROBEND bounds getMaxBend, ZEROANGLE bounds getMaxAbsAngle and COPLANAR_LIMIT bounds
        // each level's contour gap in the planarity checks.
        ZEROBEND = 0.0001;
        ZEROANGLE = 0.0001;
        COPLANAR_LIMIT = 0.0001f;
    }
}
