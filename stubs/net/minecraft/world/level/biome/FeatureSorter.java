// Stand-in for Minecraft's net.minecraft.world.level.biome.FeatureSorter: the feature sort that
// FeatureSorterMixin wraps, done for real.
package net.minecraft.world.level.biome;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.function.Function;

import net.minecraft.core.Holder;
import net.minecraft.core.HolderSet;
import net.minecraft.world.level.levelgen.placement.PlacedFeature;

public final class FeatureSorter {

    /** One feature in one step; features are numbered by first appearance. */
    private record FeatureData(int step, int featureIndex, PlacedFeature feature) {
    }

    private static final Comparator<FeatureData> ORDER =
            Comparator.comparingInt(FeatureData::step).thenComparingInt(FeatureData::featureIndex);

    private FeatureSorter() {
    }

    /**
     * Sorts the features of all sources into one order per step that keeps every source's order.
     *
     * @throws IllegalStateException when the sources' orders contradict each other
     */
    public static <T> List<StepFeatureData> buildFeaturesPerStep(List<T> sources,
            Function<T, List<HolderSet<PlacedFeature>>> toFeatures, boolean tryReduce) {
        // tryReduce is ignored, so a cycle is reported at once without naming its features,
        // whereas Minecraft with tryReduce set narrows the sources to a smallest set that still
        // cycles and names it in the error.
        Map<PlacedFeature, Integer> featureIndex = new HashMap<>();
        Map<FeatureData, Set<FeatureData>> edges = new TreeMap<>(ORDER);
        int stepCount = 0;
        for (T source : sources) {
            List<HolderSet<PlacedFeature>> steps = toFeatures.apply(source);
            stepCount = Math.max(stepCount, steps.size());
            FeatureData previous = null;
            for (int step = 0; step < steps.size(); step++) {
                for (Holder<PlacedFeature> holder : steps.get(step)) {
                    PlacedFeature feature = holder.value();
                    FeatureData node = new FeatureData(step,
                            featureIndex.computeIfAbsent(feature, f -> featureIndex.size()), feature);
                    edges.computeIfAbsent(node, n -> new TreeSet<>(ORDER));
                    if (previous != null) {
                        edges.get(previous).add(node);
                    }
                    previous = node;
                }
            }
        }

        List<FeatureData> postOrder = new ArrayList<>();
        Set<FeatureData> done = new HashSet<>();
        for (FeatureData root : edges.keySet()) {
            visit(root, edges, done, new HashSet<>(), postOrder);
        }
        Collections.reverse(postOrder);

        List<StepFeatureData> result = new ArrayList<>();
        for (int step = 0; step < stepCount; step++) {
            List<PlacedFeature> features = new ArrayList<>();
            for (FeatureData node : postOrder) {
                if (node.step() == step) {
                    features.add(node.feature());
                }
            }
            result.add(new StepFeatureData(features));
        }
        return result;
    }

    private static void visit(FeatureData node, Map<FeatureData, Set<FeatureData>> edges,
            Set<FeatureData> done, Set<FeatureData> onPath, List<FeatureData> postOrder) {
        if (done.contains(node)) {
            return;
        }
        if (!onPath.add(node)) {
            throw new IllegalStateException("Feature order cycle found");
        }
        for (FeatureData next : edges.get(node)) {
            visit(next, edges, done, onPath, postOrder);
        }
        onPath.remove(node);
        done.add(node);
        postOrder.add(node);
    }

    /** The features of one step, in the order they are placed. */
    public record StepFeatureData(List<PlacedFeature> features) {
    }
}
