// Stand-in for Brigadier's Suggestions (host, not rebuilt): completion texts for the input from one start offset.
package com.mojang.brigadier.suggestion;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CompletableFuture;

public class Suggestions {
    private static final Suggestions EMPTY = new Suggestions(0, List.of());

    private final int start;
    private final List<String> list;

    public Suggestions(int start, List<String> list) {
        this.start = start;
        this.list = List.copyOf(list);
    }

    /** Where in the input the suggested text would go. */
    public int getStart() {
        return start;
    }

    public List<String> getList() {
        return list;
    }

    public static CompletableFuture<Suggestions> empty() {
        return CompletableFuture.completedFuture(EMPTY);
    }

    /** All texts of several suggestion sets, without duplicates, sorted case-insensitively. */
    public static Suggestions merge(int start, Collection<Suggestions> parts) {
        Set<String> texts = new LinkedHashSet<>();
        for (Suggestions s : parts) texts.addAll(s.list);
        List<String> sorted = new ArrayList<>(texts);
        sorted.sort(String::compareToIgnoreCase);
        return new Suggestions(start, sorted);
    }

    @Override
    public String toString() {
        return "Suggestions" + list;
    }
}
