/*
 * Two empty methods that, with setUp from ZBaseTest, form the expected method listing.
 */
package sample;

public class FooTest extends ZBaseTest {
    public void testAdd() {
    }

    public void testRemove() {
    }
}
