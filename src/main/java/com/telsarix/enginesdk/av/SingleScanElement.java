/*
 * Holds the single path that a one-target scan uses, fixed at construction.
 */
package com.telsarix.enginesdk.av;

public class SingleScanElement {
    private final String targetPath;

    public SingleScanElement(final String targetPath) {
        this.targetPath = targetPath;
    }

    public String getTargetPath() {
        return this.targetPath;
    }
}
