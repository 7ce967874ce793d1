/*----------------------------------------------------------------------------+
 | Class "UndefinedVectorException"                                            |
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

public class UndefinedVectorException extends Exception {
    /**
     * Creates a new instance of <code>UndefinedVectorException</code> without detail message.
     */
    public UndefinedVectorException() {
    }
}
