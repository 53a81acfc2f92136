/*
 * Unit tests for CycleResolver on hand-built FeatureGraphs. graph() adds nodes f00, f01 and so on,
 * optionally pinning one, and single() asserts exactly one conflict. The tests cover exact against
 * greedy search, that greedy removals are needed and leave an order that keeps every other edge,
 * self-loops, and breaking a pinned edge only when nothing else can be cut.
 */
package dev.oblelin.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

class CycleResolverTest {

    /**
     * A pinned value of -1 pins no node; otherwise only the node with that index is pinned.
     */
    private static FeatureGraph graph(int nodes, int pinned) {
        FeatureGraph graph = new FeatureGraph();
        for (int i = 0; i < nodes; i++) {
            graph.addNode(String.format("f%02d", i), 0, i, i == pinned);
        }
        return graph;
    }

    /**
     * Asserts that the resolution reports exactly one conflict, then returns its removed edges.
     */
    private static List<Resolution.RemovedEdge> single(Resolution resolution) {
        assertEquals(1, resolution.conflicts().size());
        return resolution.removedEdges();
    }

    @Test
    void exactSearchRemovesTheOneEdgeThatBreaksEveryCycle() {
        FeatureGraph graph = graph(3, -1);
        // There are two cycles, 0→1→0 and 0→1→2→0. Edge 0→1 lies on both, so removing it alone
        // breaks every cycle.
        graph.addEdge(0, 1, "a");
        graph.addEdge(1, 0, "b");
        graph.addEdge(1, 2, "c");
        graph.addEdge(2, 0, "c");
        Resolution resolution = CycleResolver.resolve(graph);

        assertTrue(resolution.conflicts().get(0).exact());
        assertEquals(List.of(graph.edge(0, 1)), single(resolution).stream().map(Resolution.RemovedEdge::edge).toList());
    }

    @Test
    void largeComponentGoesGreedyAndLeavesAnAcyclicOrderWithOnlyNeededRemovals() {
        // Ring edges i→i+1 plus chords i→i+7 join all nodes into one cycle-bearing graph with more
        // than EXACT_LIMIT nodes, which forces the greedy path.
        int n = CycleResolver.EXACT_LIMIT + 4;
        FeatureGraph graph = graph(n, -1);
        for (int i = 0; i < n; i++) {
            graph.addEdge(i, (i + 1) % n, "ring");
            graph.addEdge(i, (i + 7) % n, "chord");
        }
        Resolution resolution = CycleResolver.resolve(graph);
        assertFalse(resolution.conflicts().get(0).exact());

        Set<FeatureGraph.Edge> removed = new HashSet<>();
        single(resolution).forEach(r -> removed.add(r.edge()));
        // position inverts order, so position[node] gives that node's place in the result.
        int[] position = new int[n];
        for (int i = 0; i < n; i++) {
            position[resolution.order()[i]] = i;
        }
        // A removed edge is needed only if its head still reaches its tail over kept edges, which
        // means keeping it would close a cycle. Every kept edge must point forward in the order.
        for (FeatureGraph.Edge edge : graph.edges()) {
            if (removed.contains(edge)) {
                assertTrue(reaches(graph, removed, edge.to(), edge.from()), "removal not needed");
            } else {
                assertTrue(position[edge.from()] < position[edge.to()], "order breaks a kept edge");
            }
        }
    }

    /** Whether {@code to} is reachable from {@code from} over the kept edges. */
    private static boolean reaches(FeatureGraph graph, Set<FeatureGraph.Edge> removed, int from, int to) {
        // Breadth-first search that never follows removed edges.
        Set<Integer> seen = new HashSet<>(List.of(from));
        Deque<Integer> queue = new ArrayDeque<>(seen);
        while (!queue.isEmpty()) {
            int v = queue.poll();
            for (FeatureGraph.Edge edge : graph.outgoing(v)) {
                if (!removed.contains(edge) && seen.add(edge.to())) {
                    queue.add(edge.to());
                }
            }
        }
        return seen.contains(to);
    }

    @Test
    void selfLoopIsACycleOfItsOwn() {
        FeatureGraph graph = graph(2, -1);
        // The self-loop 0→0 must be the edge removed, while both nodes still appear in the order.
        graph.addEdge(0, 0, "a");
        graph.addEdge(0, 1, "a");
        Resolution resolution = CycleResolver.resolve(graph);

        assertEquals(graph.edge(0, 0), single(resolution).get(0).edge());
        assertEquals(2, resolution.order().length);
    }

    @Test
    void pinnedEdgeIsBrokenOnlyWhereNoOtherCutExists() {
        // Node 0 is pinned, and both edges of the two-node cycle touch it, so a pinned edge has to
        // be broken.
        FeatureGraph graph = graph(2, 0);
        graph.addEdge(0, 1, "a");
        graph.addEdge(1, 0, "b");

        assertTrue(single(CycleResolver.resolve(graph)).get(0).pinnedBroken());
    }
}
