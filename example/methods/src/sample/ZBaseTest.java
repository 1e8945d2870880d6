/*
 * Superclass whose protected setUp returns zero and is listed as a ZBaseTest method.
 */
package sample;

public class ZBaseTest {
    protected int setUp() {
        return 0;
    }
}
