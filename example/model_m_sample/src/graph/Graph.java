/*
 * Counts only edges added with a positive weight; zero or negative weights are ignored.
 */
package graph;

public class Graph implements Weighted {
    private int edges;

    //__feature_mapping__ [Weighted] [20:22]
    public void addEdge(int weight) {
        if (weight > 0) {
            edges++;
        }
    }

    public int count() {
        return edges;
    }
}
