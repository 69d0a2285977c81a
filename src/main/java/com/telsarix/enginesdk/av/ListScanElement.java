package com.telsarix.enginesdk.av;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * The targets of a list scan: installed package names, or file paths starting with '/'. The
 * context resolves package names and opens the engine's assets.
 */
public class ListScanElement {
    private final Context context;
    private final List<String> targets;

    public ListScanElement(final Context context, final List<String> targets) {
        this.context = context;
        this.targets = new ArrayList<String>(targets);
    }

    Context getContext() {
        return this.context;
    }

    List<String> getTargets() {
        return this.targets;
    }
}
