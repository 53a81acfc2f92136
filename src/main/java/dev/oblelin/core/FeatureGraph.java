package dev.oblelin.core;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeSet;

/**
 * An ordering graph over entries. A node is a feature in its step; an edge requires that
 * {@code from} is walked before {@code to}. The graph contains all detected requirements,
 * including contradictions.
 */
public final class FeatureGraph {

    /**
     * A graph node: one feature in one step.
     *
     * @param index graph-local identifier used by adjacency arrays
     * @param featureId feature identifier
     * @param step generation step where the feature appears
     * @param featureIndex number of the feature in order of first appearance
     * @param pinned whether the entry is pinned
     */
    public record Node(int index, String featureId, int step, int featureIndex, boolean pinned) {

        /** Deterministic human-readable key for sorting and diagnostics: "featureId@step". */
        public String key() {
            return featureId + "@" + step;
        }
    }

    /** A directed edge: {@code from} is walked before {@code to}. {@code sources} contains all
     * source identifiers that require this edge (used for weights and diagnostics). */
    public static final class Edge {
        private final int from;
        private final int to;
        private final SortedSet<String> sources = new TreeSet<>();

        Edge(int from, int to) {
            this.from = from;
            this.to = to;
        }

        /**
         * Index of the node walked before the target endpoint.
         *
         * @return source node index within the owning graph
         */
        public int from() {
            return from;
        }

        /**
         * Index of the node walked after the source endpoint.
         *
         * @return target node index within the owning graph
         */
        public int to() {
            return to;
        }

        /**
         * Returns all source identifiers proving this precedence.
         *
         * @return unmodifiable sorted source identifiers
         */
        public SortedSet<String> sources() {
            return Collections.unmodifiableSortedSet(sources);
        }
    }

    /**
     * The vanilla order: step first, then feature index. Used as the tie-break when no edge
     * is decisive.
     */
    public static final Comparator<Node> VANILLA_ORDER =
            Comparator.comparingInt(Node::step).thenComparingInt(Node::featureIndex);

    private final List<Node> nodes = new ArrayList<>();
    private final Map<Long, Edge> edges = new HashMap<>();
    private final List<List<Edge>> outgoing = new ArrayList<>();

    /** Adds a node and returns its index. */
    public int addNode(String featureId, int step, int featureIndex, boolean pinned) {
        int index = nodes.size();
        nodes.add(new Node(index, featureId, step, featureIndex, pinned));
        outgoing.add(new ArrayList<>());
        return index;
    }

    /** Adds (or reinforces) an edge. */
    public void addEdge(int from, int to, String source) {
        checkIndex(from);
        checkIndex(to);
        Edge edge = edges.computeIfAbsent(edgeKey(from, to), k -> {
            Edge created = new Edge(from, to);
            outgoing.get(from).add(created);
            return created;
        });
        edge.sources.add(source);
    }

    /**
     * Returns all graph nodes in stable creation order.
     *
     * @return unmodifiable list of graph nodes
     */
    public List<Node> nodes() {
        return Collections.unmodifiableList(nodes);
    }

    /**
     * Returns one graph node by index.
     *
     * @param index graph-local node index
     * @return node identity and pinned metadata
     */
    public Node node(int index) {
        return nodes.get(index);
    }

    /**
     * Returns the current number of nodes.
     *
     * @return graph size
     */
    public int nodeCount() {
        return nodes.size();
    }

    /**
     * Returns all distinct directed edges.
     *
     * @return unmodifiable edge collection
     */
    public Collection<Edge> edges() {
        return Collections.unmodifiableCollection(edges.values());
    }

    /**
     * Returns the edge between two nodes when it exists.
     *
     * @param from source node index
     * @param to target node index
     * @return edge data, or {@code null} when no such edge exists
     */
    public Edge edge(int from, int to) {
        return edges.get(edgeKey(from, to));
    }

    /**
     * Returns outgoing edges for one node.
     *
     * @param node source node index
     * @return the internal list of outgoing edges
     */
    List<Edge> outgoing(int node) {
        return outgoing.get(node);
    }

    /**
     * Computes an edge's removal weight: the number of sources, plus a large pinned
     * penalty whenever an endpoint is pinned.
     *
     * @param edge edge to weigh
     * @return positive removal weight where larger values are more expensive to remove
     */
    public long weight(Edge edge) {
        long weight = Math.max(1, edge.sources.size());
        if (nodes.get(edge.from).pinned() || nodes.get(edge.to).pinned()) {
            weight += CycleResolver.PINNED_PENALTY;
        }
        return weight;
    }

    /**
     * Reports whether either edge endpoint is pinned.
     *
     * @param edge edge to inspect
     * @return {@code true} when either endpoint is pinned
     */
    public boolean touchesPinned(Edge edge) {
        return nodes.get(edge.from).pinned() || nodes.get(edge.to).pinned();
    }

    /**
     * Packs one directed node-index pair into a stable map key.
     *
     * @param from source node index
     * @param to target node index
     * @return combined high and low 32-bit values
     */
    static long edgeKey(int from, int to) {
        return (((long) from) << 32) | (to & 0xFFFFFFFFL);
    }

    private void checkIndex(int index) {
        if (index < 0 || index >= nodes.size()) {
            throw new IndexOutOfBoundsException("Unknown node " + index);
        }
    }
}
