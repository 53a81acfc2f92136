package dev.oblelin.core;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Deque;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

/**
 * Turns any graph into one that is safe to walk: it removes as few ordering requirements as
 * possible to break every cycle, remembering which ones it removed.
 *
 * <p>A cycle inside a strongly connected component can only be broken by removing at least one
 * of its edges. For small components the removal is exact (minimum weight feedback arc set via
 * subset dynamic programming), for large ones a greedy break of the cheapest cycle iteratively
 * with redundancy minimisation afterwards. Each component is solved on its own, because every
 * cycle lies within a single component.
 */
public final class CycleResolver {

    /** Maximum node count per component for the exact search. */
    public static final int EXACT_LIMIT = 16;

    /** Penalty added to the weight of edges touching pinned entries, so they are removed only
     * when no cheaper choice breaks the cycle. */
    public static final long PINNED_PENALTY = 1_000_000_000L;

    private CycleResolver() {
    }

    /** Breaks all cycles component by component and returns the conflicts together with an order that ignores the removed edges. */
    public static Resolution resolve(FeatureGraph graph) {
        int n = graph.nodeCount();
        Comparator<Integer> byKey = Comparator.comparing(i -> graph.node(i).key());

        List<List<Integer>> components = stronglyConnectedComponents(graph, byKey);
        Set<Long> removedKeys = new HashSet<>();
        List<Resolution.Conflict> conflicts = new ArrayList<>();
        List<Resolution.RemovedEdge> allRemoved = new ArrayList<>();

        for (List<Integer> component : components) {
            boolean selfLoop = component.size() == 1
                    && graph.edge(component.get(0), component.get(0)) != null;
            if (component.size() < 2 && !selfLoop) {
                continue; // no cycle within this component
            }
            List<FeatureGraph.Edge> inner = innerEdges(graph, component, byKey);
            List<FeatureGraph.Edge> removed;
            boolean exact;
            if (component.size() <= EXACT_LIMIT) {
                removed = exactFeedbackArcSet(graph, component, inner);
                exact = true;
            } else {
                removed = greedyFeedbackArcSet(graph, component, inner, byKey);
                exact = false;
            }
            removed.sort(edgeOrder(graph));
            List<Resolution.RemovedEdge> removedViews = new ArrayList<>();
            for (FeatureGraph.Edge e : removed) {
                removedKeys.add(FeatureGraph.edgeKey(e.from(), e.to()));
                removedViews.add(new Resolution.RemovedEdge(e, graph.weight(e), graph.touchesPinned(e)));
            }
            TreeSet<String> sources = new TreeSet<>();
            inner.forEach(e -> sources.addAll(e.sources()));
            conflicts.add(new Resolution.Conflict(List.copyOf(component), List.copyOf(inner),
                    sources, List.copyOf(removedViews), exact));
            allRemoved.addAll(removedViews);
        }
        allRemoved.sort(Comparator.<Resolution.RemovedEdge, String>comparing(r -> graph.node(r.edge().from()).key())
                .thenComparing(r -> graph.node(r.edge().to()).key()));

        int[] order = vanillaOrder(graph, removedKeys);
        if (order.length != n) {
            throw new IllegalStateException("Internal error: order lost nodes");
        }
        return new Resolution(List.copyOf(conflicts), List.copyOf(allRemoved), order);
    }

    // --- strongly connected components (iterative Tarjan) ---

    /** Returns all strongly connected components in deterministic DFS order.
     *
     * <p>The traversal is iterative.
     *
     * @param graph graph to decompose
     * @param byKey deterministic node ordering used for roots and neighbours
     * @return strongly connected components, including acyclic singletons
     */
    static List<List<Integer>> stronglyConnectedComponents(FeatureGraph graph,
            Comparator<Integer> byKey) {
        int n = graph.nodeCount();
        int[][] adjacency = sortedAdjacency(graph, byKey, Set.of());
        Integer[] roots = new Integer[n];
        for (int i = 0; i < n; i++) roots[i] = i;
        java.util.Arrays.sort(roots, byKey);

        int[] index = new int[n], low = new int[n];
        boolean[] onStack = new boolean[n];
        java.util.Arrays.fill(index, -1);
        Deque<Integer> stack = new ArrayDeque<>();
        int[] cursor = new int[n];
        int time = 0;
        List<List<Integer>> result = new ArrayList<>();

        for (int root : roots) {
            if (index[root] != -1) continue;
            Deque<Integer> call = new ArrayDeque<>();
            call.push(root);
            low[root] = index[root] = time++;
            stack.push(root);
            onStack[root] = true;
            while (!call.isEmpty()) {
                int v = call.peek();
                if (cursor[v] < adjacency[v].length) {
                    int w = adjacency[v][cursor[v]++];
                    if (index[w] == -1) {
                        low[w] = index[w] = time++;
                        stack.push(w);
                        onStack[w] = true;
                        call.push(w);
                    } else if (onStack[w]) {
                        low[v] = Math.min(low[v], index[w]);
                    }
                } else {
                    call.pop();
                    if (!call.isEmpty()) {
                        int parent = call.peek();
                        low[parent] = Math.min(low[parent], low[v]);
                    }
                    if (low[v] == index[v]) {
                        List<Integer> component = new ArrayList<>();
                        int w;
                        do {
                            w = stack.pop();
                            onStack[w] = false;
                            component.add(w);
                        } while (w != v);
                        component.sort(byKey);
                        result.add(component);
                    }
                }
            }
        }
        result.sort(Comparator.comparing(c -> graph.node(c.get(0)).key()));
        return result;
    }

    // --- internal edges and feedback arc sets ---

    private static List<FeatureGraph.Edge> innerEdges(FeatureGraph graph,
            List<Integer> component, Comparator<Integer> byKey) {
        Set<Integer> members = new HashSet<>(component);
        List<FeatureGraph.Edge> inner = new ArrayList<>();
        for (int v : component) {
            for (FeatureGraph.Edge e : graph.outgoing(v)) {
                if (members.contains(e.to())) {
                    inner.add(e);
                }
            }
        }
        inner.sort(edgeOrder(graph));
        return inner;
    }

    private static Comparator<FeatureGraph.Edge> edgeOrder(FeatureGraph graph) {
        return Comparator.<FeatureGraph.Edge, String>comparing(e -> graph.node(e.from()).key())
                .thenComparing(e -> graph.node(e.to()).key());
    }

    /// Exact minimum weight feedback arc set via dynamic programming over subsets of the component.
    static List<FeatureGraph.Edge> exactFeedbackArcSet(FeatureGraph graph,
            List<Integer> component, List<FeatureGraph.Edge> inner) {
        int k = component.size();
        if (k == 1) {
            return new ArrayList<>(inner); // self loops, no choice
        }
        int[] local = new int[graph.nodeCount()];
        for (int i = 0; i < k; i++) local[component.get(i)] = i;
        long[][] weight = new long[k][k];
        List<FeatureGraph.Edge> selfLoops = new ArrayList<>();
        for (FeatureGraph.Edge e : inner) {
            if (e.from() == e.to()) {
                selfLoops.add(e);
            } else {
                weight[local[e.from()]][local[e.to()]] = graph.weight(e);
            }
        }
        int full = (1 << k) - 1;
        long[] dp = new long[1 << k];
        int[] lastPlaced = new int[1 << k];
        java.util.Arrays.fill(dp, Long.MAX_VALUE);
        dp[0] = 0;
        for (int mask = 0; mask < full; mask++) {
            if (dp[mask] == Long.MAX_VALUE) continue;
            for (int v = 0; v < k; v++) {
                if ((mask & (1 << v)) != 0) continue;
                // v is placed at the end of mask: edges from v to nodes already placed (u in mask)
                // get violated, since v comes later. Edges from mask to v go forward and are free.
                long cost = dp[mask];
                for (int u = 0; u < k; u++) {
                    if ((mask & (1 << u)) != 0) {
                        cost += weight[v][u];
                    }
                }
                int next = mask | (1 << v);
                if (cost < dp[next]) {
                    dp[next] = cost;
                    lastPlaced[next] = v;
                }
            }
        }
        // Reconstruct the best order by walking back through the last placed nodes.
        int[] position = new int[k];
        int mask = full;
        for (int pos = k - 1; pos >= 0; pos--) {
            int v = lastPlaced[mask];
            position[v] = pos;
            mask &= ~(1 << v);
        }
        List<FeatureGraph.Edge> removed = new ArrayList<>(selfLoops);
        for (FeatureGraph.Edge e : inner) {
            if (e.from() == e.to()) continue;
            if (position[local[e.from()]] > position[local[e.to()]]) {
                removed.add(e);
            }
        }
        return removed;
    }

    /**
     * Heuristic for large components: repeatedly removes the cheapest edge of a detected
     * cycle until the component is acyclic, then tries to re-add the removed edges in reverse
     * removal order, keeping only those still needed, so the removal set stays redundancy-minimal.
     */
    static List<FeatureGraph.Edge> greedyFeedbackArcSet(FeatureGraph graph,
            List<Integer> component, List<FeatureGraph.Edge> inner, Comparator<Integer> byKey) {
        Set<Long> removed = new HashSet<>();
        List<FeatureGraph.Edge> removedInOrder = new ArrayList<>();
        Comparator<FeatureGraph.Edge> cheapestFirst =
                Comparator.<FeatureGraph.Edge>comparingLong(graph::weight).thenComparing(edgeOrder(graph));
        for (;;) {
            List<FeatureGraph.Edge> cycle = findCycle(graph, component, removed, byKey);
            if (cycle == null) {
                break;
            }
            FeatureGraph.Edge cheapest = cycle.stream().min(cheapestFirst).orElseThrow();
            removed.add(FeatureGraph.edgeKey(cheapest.from(), cheapest.to()));
            removedInOrder.add(cheapest);
        }
        // Minimization: try re-adding in reverse removal order.
        List<FeatureGraph.Edge> result = new ArrayList<>();
        for (int i = removedInOrder.size() - 1; i >= 0; i--) {
            FeatureGraph.Edge e = removedInOrder.get(i);
            long key = FeatureGraph.edgeKey(e.from(), e.to());
            removed.remove(key);
            if (findCycle(graph, component, removed, byKey) != null) {
                removed.add(key);          // still needed, stays removed
                result.add(e);
            }
        }
        return result;
    }

    /**
     * Searches one cycle inside a component while ignoring already removed edges.
     *
     * @param graph source graph
     * @param component component being reduced
     * @param removed edge keys already selected for removal
     * @param byKey deterministic node ordering for stable cycle choices
     * @return edges of one cycle, or {@code null} when the remaining component is acyclic
     */
    private static List<FeatureGraph.Edge> findCycle(FeatureGraph graph,
            List<Integer> component, Set<Long> removed, Comparator<Integer> byKey) {
        Set<Integer> members = new HashSet<>(component);
        int n = graph.nodeCount();
        int[] state = new int[n]; // 0 fresh, 1 on the path, 2 done
        int[] parent = new int[n];
        int[][] adjacency = sortedAdjacency(graph, byKey, removed);
        int[] cursor = new int[n];
        for (int root : component) {
            if (state[root] != 0) continue;
            Deque<Integer> call = new ArrayDeque<>();
            call.push(root);
            state[root] = 1;
            parent[root] = -1;
            while (!call.isEmpty()) {
                int v = call.peek();
                if (cursor[v] < adjacency[v].length) {
                    int w = adjacency[v][cursor[v]++];
                    if (!members.contains(w)) continue;
                    if (state[w] == 0) {
                        state[w] = 1;
                        parent[w] = v;
                        call.push(w);
                    } else if (state[w] == 1) {
                        List<FeatureGraph.Edge> cycle = new ArrayList<>();
                        cycle.add(graph.edge(v, w));
                        for (int x = v; x != w; x = parent[x]) {
                            cycle.add(graph.edge(parent[x], x));
                        }
                        return cycle;
                    }
                } else {
                    state[v] = 2;
                    call.pop();
                }
            }
        }
        return null;
    }

    // --- vanilla faithful order ---

    /**
     * Computes the vanilla-faithful topological order (DFS postorder, reversed), with
     * {@link FeatureGraph#VANILLA_ORDER} deciding the order of roots and neighbours.
     *
     * @param graph graph to order
     * @param removed edge keys removed to avoid cycles
     * @return deterministic topological order of node indices
     * @throws IllegalStateException when a cycle remains after edge removal
     */
    static int[] vanillaOrder(FeatureGraph graph, Set<Long> removed) {
        int n = graph.nodeCount();
        Comparator<Integer> vanilla = (a, b) -> FeatureGraph.VANILLA_ORDER.compare(
                graph.node(a), graph.node(b));
        int[][] adjacency = sortedAdjacency(graph, vanilla, removed);
        Integer[] roots = new Integer[n];
        for (int i = 0; i < n; i++) roots[i] = i;
        java.util.Arrays.sort(roots, vanilla);

        int[] state = new int[n]; // 0 fresh, 1 on the path, 2 done
        int[] cursor = new int[n];
        int[] postOrder = new int[n];
        int written = 0;
        for (int root : roots) {
            if (state[root] != 0) continue;
            Deque<Integer> call = new ArrayDeque<>();
            call.push(root);
            state[root] = 1;
            while (!call.isEmpty()) {
                int v = call.peek();
                if (cursor[v] < adjacency[v].length) {
                    int w = adjacency[v][cursor[v]++];
                    if (state[w] == 1) {
                        // Should never happen: all cycles are broken by the removals.
                        throw new IllegalStateException("Internal error: a cycle survived the resolution");
                    }
                    if (state[w] == 0) {
                        state[w] = 1;
                        call.push(w);
                    }
                } else {
                    state[v] = 2;
                    call.pop();
                    postOrder[written++] = v;
                }
            }
        }
        int[] order = new int[written];
        for (int i = 0; i < written; i++) {
            order[i] = postOrder[written - 1 - i]; // reversed postorder
        }
        return order;
    }

    /** Builds sorted outgoing adjacency arrays while honoring removed edge keys. */
    private static int[][] sortedAdjacency(FeatureGraph graph, Comparator<Integer> order, Set<Long> removed) {
        int n = graph.nodeCount();
        int[][] adjacency = new int[n][];
        for (int v = 0; v < n; v++) {
            List<Integer> targets = new ArrayList<>();
            for (FeatureGraph.Edge e : graph.outgoing(v)) {
                if (!removed.contains(FeatureGraph.edgeKey(e.from(), e.to()))) {
                    targets.add(e.to());
                }
            }
            targets.sort(order);
            adjacency[v] = targets.stream().mapToInt(Integer::intValue).toArray();
        }
        return adjacency;
    }
}
