/*
 * An interface with no members, implemented by Graph and named in its mapping comment.
 */
package graph;

public interface Weighted {
}
