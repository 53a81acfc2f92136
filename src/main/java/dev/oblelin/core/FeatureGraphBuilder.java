package dev.oblelin.core;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Predicate;

/**
 * Builds the feature ordering graph from source lists, merging entries with the same
 * feature identity and step into one node. Also remembers a representative instance per node
 * so the result steps can be rebuilt from the final order.
 *
 * @param <H> Registry-specific holder type
 */
public final class FeatureGraphBuilder<H> {

    private final Function<H, Object> identity;
    private final Function<H, String> idOrNull;
    private final Predicate<H> pinned;
    private final FeatureGraph graph = new FeatureGraph();
    private final Map<Object, Integer> featureIndex = new HashMap<>();
    private final Map<Long, Integer> nodeByFeatureAndStep = new HashMap<>();
    private final List<H> representative = new ArrayList<>();
    private final List<String> sourceIds = new ArrayList<>();
    private int stepCount;

    /**
     * Creates a builder for one registry kind.
     *
     * @param identity extracts the identity that groups entries into one feature
     * @param idOrNull returns a stable feature identifier when the registry has one
     * @param pinned reports whether a holder is pinned
     */
    public FeatureGraphBuilder(Function<H, Object> identity,
            Function<H, String> idOrNull,
            Predicate<H> pinned) {
        this.identity = identity;
        this.idOrNull = idOrNull;
        this.pinned = pinned;
    }

    /** Adds one source's ordered step list. */
    public void addSource(String sourceId, List<? extends List<H>> steps) {
        sourceIds.add(sourceId);
        stepCount = Math.max(stepCount, steps.size());
        List<Integer> flat = new ArrayList<>();
        for (int step = 0; step < steps.size(); step++) {
            for (H entry : steps.get(step)) {
                Object feature = identity.apply(entry);
                int index = featureIndex.computeIfAbsent(feature, f -> featureIndex.size());
                long key = ((long) index << 32) | step;
                final int stepFinal = step;
                int node = nodeByFeatureAndStep.computeIfAbsent(key, k -> {
                    String id = idOrNull.apply(entry);
                    representative.add(entry);
                    return graph.addNode(id != null ? id : "inline#" + index, stepFinal, index,
                            pinned.test(entry));
                });
                flat.add(node);
            }
        }
        for (int i = 0; i + 1 < flat.size(); i++) {
            graph.addEdge(flat.get(i), flat.get(i + 1), sourceId);
        }
    }

    /**
     * Returns the graph assembled so far.
     *
     * @return mutable feature graph owned by this builder
     */
    public FeatureGraph graph() {
        return graph;
    }

    /**
     * Returns source identifiers in the order they were added.
     *
     * @return immutable source identifier list
     */
    public List<String> sourceIds() {
        return List.copyOf(sourceIds);
    }

    /**
     * Returns the maximum number of steps seen across all sources.
     *
     * @return step count used for result reconstruction
     */
    public int stepCount() {
        return stepCount;
    }

    /** Rebuilds result steps from the final node order, using the representative entry of each node. */
    public List<List<H>> rebuild(int[] order) {
        List<List<H>> steps = new ArrayList<>();
        for (int i = 0; i < stepCount; i++) {
            steps.add(new ArrayList<>());
        }
        for (int node : order) {
            steps.get(graph.node(node).step()).add(representative.get(node));
        }
        return steps;
    }
}
