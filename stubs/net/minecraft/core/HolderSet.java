// Stand-in for Minecraft's net.minecraft.core.HolderSet: an ordered list of holders.
package net.minecraft.core;

import java.util.Iterator;
import java.util.List;

public final class HolderSet<T> implements Iterable<Holder<T>> {

    private final List<Holder<T>> holders;

    private HolderSet(List<Holder<T>> holders) {
        this.holders = holders;
    }

    public static <T> HolderSet<T> direct(List<? extends Holder<T>> holders) {
        return new HolderSet<>(List.copyOf(holders));
    }

    public int size() {
        return holders.size();
    }

    @Override
    public Iterator<Holder<T>> iterator() {
        return holders.iterator();
    }
}
