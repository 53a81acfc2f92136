/*
 * Tests FeatureGraphBuilder on string entries of the form "feature#copy". The two mapping
 * functions cut at '#', so copies of one feature share a node, and the third reports nothing
 * pinned. One test checks the nodes, keyed feature@step in first-seen order, and the sources
 * behind each edge; the other checks rebuild.
 */
package dev.oblelin.core;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

class FeatureGraphBuilderTest {

    /** Entries "feature#copy": the same feature, whichever copy. */
    private static FeatureGraphBuilder<String> builder() {
        return new FeatureGraphBuilder<>(entry -> entry.split("#")[0], entry -> entry.split("#")[0], entry -> false);
    }

    @Test
    void entriesAreMergedByFeatureAndStep() {
        FeatureGraphBuilder<String> builder = builder();
        // Source x has a then b in step 0, and a again in step 1; source y has b then a in step 0.
        builder.addSource("x", List.of(List.of("a#1", "b#1"), List.of("a#2")));
        builder.addSource("y", List.of(List.of("b#2", "a#3")));
        FeatureGraph graph = builder.graph();

        // Edge 1→2 is b@0→a@1, an edge from x that crosses steps.
        assertEquals(List.of("a@0", "b@0", "a@1"), graph.nodes().stream().map(FeatureGraph.Node::key).toList());
        assertEquals(Set.of("x"), graph.edge(0, 1).sources());
        assertEquals(Set.of("y"), graph.edge(1, 0).sources());
        assertEquals(Set.of("x"), graph.edge(1, 2).sources());
    }

    @Test
    void rebuildPutsTheFirstEntryOfEachNodeInItsStep() {
        FeatureGraphBuilder<String> builder = builder();
        builder.addSource("x", List.of(List.of("a#1", "b#1"), List.of("a#2")));
        builder.addSource("y", List.of(List.of("b#2", "a#3")));

        // Order b@0, a@0, a@1 gives step 0 as [b#1, a#1], the first copies seen, and step 1 as
        // [a#2].
        assertEquals(List.of(List.of("b#1", "a#1"), List.of("a#2")), builder.rebuild(new int[] {1, 0, 2}));
    }
}
