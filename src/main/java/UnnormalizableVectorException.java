/*----------------------------------------------------------------------------+
 | Class "UnnormalizableVectorException"                                       |
 |   Exception associated with the class "Vector3D."                           |
 |   Indicated that attempting to use the current vector causes an undefined   |
 | reference such as a divide by 0.                                            |
 +----------------------------------------------------------------------------+
 | [Base Class]                                                                |
 |   Exception                                                                 |
 | [Implements]                                                                |
 |   nothing                                                                   |
 | [Fields]                                                                    |
 |   none                                                                      |
 | [Methods]                                                                   |
 |   nothing                                                                   |
 +----------------------------------------------------------------------------+
*/
public class UnnormalizableVectorException extends Exception {

    /**
     * Creates new <code>UnnormalizableVectorException</code> without detail message.
     */
    public UnnormalizableVectorException() {
    }
}
