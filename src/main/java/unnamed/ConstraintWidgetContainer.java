package unnamed;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Lays out its children by building and solving a linear system, repeating the solve until
 * wrap-content, minimum-size and overflow adjustments stop changing the size.
 */
public class ConstraintWidgetContainer extends WidgetContainer {
    private Measurer mMeasurer;
    int paddingLeft;
    int paddingTop;
    int paddingRight;
    int paddingBottom;
    private boolean mVirtualLayout = false;
    protected LinearSystem mSystem = new LinearSystem();
    int mHorizontalRunCount = 0;
    int mVerticalRunCount = 0;
    WidgetRun[] mVerticalRuns = new WidgetRun[4];
    WidgetRun[] mHorizontalRuns = new WidgetRun[4];
    public List<RunGroup> runGroups = new ArrayList();
    public boolean horizontalDirty = false;
    public boolean verticalDirty = false;
    public boolean needsRecalc = false;
    public int offsetX = 0;
    public int offsetY = 0;
    /**
     * Bitmask read through hasOptimization. The starting value 7 sets bits 1, 2 and 4, so features
     * 8 and 32 start off.
     */
    private int optimizationLevel = 7;
    public boolean stopLayout = false;
    private boolean mOverflowWidth = false;
    private boolean mOverflowHeight = false;
    int pendingCount = 0;

    public ConstraintWidgetContainer() {
    }

    public void setOptimizationLevel(int level) {
        this.optimizationLevel = level;
    }

    public int getOptimizationLevel() {
        return this.optimizationLevel;
    }

    /**
     * True only when every bit of feature is set. With level 7, feature 5 gives true and feature 8
     * gives false. Feature 0 is always true.
     */
    public boolean hasOptimization(int feature) {
        return (this.optimizationLevel & feature) == feature;
    }

    @Override
    public void reset() {
        this.mSystem.reset();
        this.paddingLeft = 0;
        this.paddingRight = 0;
        this.paddingTop = 0;
        this.paddingBottom = 0;
        this.runGroups.clear();
        this.stopLayout = false;
        super.reset();
    }

    public boolean isOverflowWidth() {
        return this.mOverflowWidth;
    }

    public boolean isOverflowHeight() {
        return this.mOverflowHeight;
    }

    /**
     * Always returns true. A nested WRAP_CONTENT container is added as FIXED, so its current size
     * is used, and is then switched back so later passes still see wrap content.
     */
    public boolean measure(LinearSystem system) {
        this.addToSolver(system);
        int constraintsChanged = this.children.size();

        int i;
        for(i = 0; i < constraintsChanged; ++i) {
            ConstraintWidget widget = this.children.get(i);
            if (widget instanceof ConstraintWidgetContainer) {
                ConstraintWidget.DimensionBehaviour horizontalBehavior = widget.dimensionBehaviors[0];
                ConstraintWidget.DimensionBehaviour verticalBehavior = widget.dimensionBehaviors[1];
                if (horizontalBehavior == ConstraintWidget.DimensionBehaviour.WRAP_CONTENT) {
                    widget.setHorizontalDimensionBehaviour(ConstraintWidget.DimensionBehaviour.FIXED);
                }

                if (verticalBehavior == ConstraintWidget.DimensionBehaviour.WRAP_CONTENT) {
                    widget.setVerticalDimensionBehaviour(ConstraintWidget.DimensionBehaviour.FIXED);
                }

                widget.addToSolver(system);
                if (horizontalBehavior == ConstraintWidget.DimensionBehaviour.WRAP_CONTENT) {
                    widget.setHorizontalDimensionBehaviour(horizontalBehavior);
                }

                if (verticalBehavior == ConstraintWidget.DimensionBehaviour.WRAP_CONTENT) {
                    widget.setVerticalDimensionBehaviour(verticalBehavior);
                }
            } else {
                // Only non-container children go through the Optimizer before their constraints
                // are added.
                Optimizer.optimize(this, system, widget);
                widget.addToSolver(system);
            }
        }

        // Chains are solved only for orientations that registered runs: 0 is horizontal, 1 is
        // vertical.
        if (this.mHorizontalRunCount > 0) {
            ChainSolver.solveChains(this, system, 0);
        }

        if (this.mVerticalRunCount > 0) {
            ChainSolver.solveChains(this, system, 1);
        }

        return true;
    }

    /**
     * flags needs at least 3 slots. flags[2] is cleared first so a true value from an earlier call
     * cannot carry over. It is set when any MATCH_CONSTRAINT child came out smaller than its wrap
     * size.
     */
    public void prepareMeasure(LinearSystem system, boolean[] flags) {
        flags[2] = false;
        this.updateSolver(system);
        int count = this.children.size();

        for(int i = 0; i < count; ++i) {
            ConstraintWidget widget = this.children.get(i);
            widget.updateSolver(system);
            if (widget.dimensionBehaviors[0] == ConstraintWidget.DimensionBehaviour.MATCH_CONSTRAINT && widget.getWidth() < widget.getWrapWidth()) {
                flags[2] = true;
            }

            if (widget.dimensionBehaviors[1] == ConstraintWidget.DimensionBehaviour.MATCH_CONSTRAINT && widget.getHeight() < widget.getWrapHeight()) {
                flags[2] = true;
            }
        }

    }

    public void setVirtualLayout(boolean enabled) {
        this.mVirtualLayout = enabled;
    }

    public boolean isVirtualLayout() {
        return this.mVirtualLayout;
    }

    @Override
    public void applyLevel(int level) {
        super.applyLevel(level);
        int count = this.children.size();

        for(int i = 0; i < count; ++i) {
            ConstraintWidget widget = this.children.get(i);
            widget.applyLevel(level);
        }

    }

    @Override
    public void layout() {
        int curX = this.x;
        int curY = this.y;
        // Negative sizes clamp to 0. A 0 cap turns off the overflow check below, because that
        // check needs maxX > 0.
        int maxX = Math.max(0, this.getWidth());
        int maxY = Math.max(0, this.getHeight());
        this.mOverflowWidth = false;
        this.mOverflowHeight = false;
        if (this.parent != null) {
            if (this.mMeasurer == null) {
                this.mMeasurer = new Measurer(this);
            }

            this.mMeasurer.setContainer(this);
            this.setPaddingLeft(this.paddingLeft);
            this.setPaddingTop(this.paddingTop);
            this.resolveAnchors();
            this.setMetrics(this.mSystem.getMetrics());
        } else {
            // A root container is solved at the origin, and its position is restored from curX and
            // curY at the end.
            this.x = 0;
            this.y = 0;
        }

        // Level 0 turns graph optimization off. If bit 8 is unset, all widgets are reset. If bit
        // 32 is unset, the level is reapplied.
        if (this.optimizationLevel != 0) {
            if (!this.hasOptimization(8)) {
                this.resetAll();
            }

            if (!this.hasOptimization(32)) {
                this.applyLevelAndReset();
            }

            this.mSystem.graphOptimized = true;
        } else {
            this.mSystem.graphOptimized = false;
        }

        // Saved because the passes below rewrite dimensionBehaviors. They are restored only when
        // some pass changed them.
        ConstraintWidget.DimensionBehaviour originalVerticalBehavior = this.dimensionBehaviors[1];
        ConstraintWidget.DimensionBehaviour originalHorizontalBehavior = this.dimensionBehaviors[0];
        this.resetRunCounts();
        // Ensures there is at least one group, covering all children.
        if (this.runGroups.size() == 0) {
            this.runGroups.clear();
            this.runGroups.add(0, new RunGroup(this.children));
        }

        int count = this.runGroups.size();
        // Keeps the full child list. With bit 32 set, children is swapped for each group's list,
        // and it must be restored before the size is applied.
        ArrayList<ConstraintWidget> system = this.children;
        // Growth to fit the children is tried only if either dimension is WRAP_CONTENT when layout
        // starts.
        boolean prevViewChanged = this.getHorizontalDimensionBehaviour() == ConstraintWidget.DimensionBehaviour.WRAP_CONTENT || this.getVerticalDimensionBehaviour() == ConstraintWidget.DimensionBehaviour.WRAP_CONTENT;
        boolean allSolved = false;

        // Setting stopLayout skips the remaining groups. Groups already done are skipped too.
        for(int c = 0; c < count && !this.stopLayout; ++c) {
            RunGroup group = this.runGroups.get(c);
            if (!group.done) {
                if (this.hasOptimization(32)) {
                    if (this.getHorizontalDimensionBehaviour() == ConstraintWidget.DimensionBehaviour.FIXED && this.getVerticalDimensionBehaviour() == ConstraintWidget.DimensionBehaviour.FIXED) {
                        this.children = (ArrayList)this.runGroups.get(c).getWidgets();
                    } else {
                        this.children = (ArrayList)this.runGroups.get(c).widgets;
                    }
                }

                this.resetRunCounts();
                int j = this.children.size();

                // Nested containers are laid out first so their sizes are known when this solve
                // runs.
                for(int i = 0; i < j; ++i) {
                    ConstraintWidget child = this.children.get(i);
                    if (child instanceof WidgetContainer) {
                        ((WidgetContainer)child).layout();
                    }
                }

                boolean needsSolving = true;
                int passes = 0;

                // Re-solve until no wrap-content or minimum size adjustment is needed any more
                while(needsSolving) {
                    ++passes;

                    try {
                        // The solver and run counts are reset on every pass so constraints and
                        // runs from the last pass don't pile up.
                        this.mSystem.reset();
                        this.resetRunCounts();
                        this.addChildrenToSolver(this.mSystem);

                        for(int i = 0; i < j; ++i) {
                            ConstraintWidget child = this.children.get(i);
                            child.addChildrenToSolver(this.mSystem);
                        }

                        needsSolving = this.measure(this.mSystem);
                        if (needsSolving) {
                            this.mSystem.minimize();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        System.out.println("EXCEPTION : " + e);
                    }

                    if (!needsSolving) {
                        this.updateSolver(this.mSystem);

                        for(int i = 0; i < j; ++i) {
                            ConstraintWidget child = this.children.get(i);
                            if (child.dimensionBehaviors[0] == ConstraintWidget.DimensionBehaviour.MATCH_CONSTRAINT && child.getWidth() < child.getWrapWidth()) {
                                Optimizer.flags[2] = true;
                                break;
                            }

                            if (child.dimensionBehaviors[1] == ConstraintWidget.DimensionBehaviour.MATCH_CONSTRAINT && child.getHeight() < child.getWrapHeight()) {
                                Optimizer.flags[2] = true;
                                break;
                            }
                        }
                    } else {
                        // measure always returns true, so each pass reads results back through
                        // prepareMeasure. That call sets Optimizer.flags[2].
                        this.prepareMeasure(this.mSystem, Optimizer.flags);
                    }

                    // The pass cap of 8 bounds the loop. Example: child right edges 120 and 80
                    // with minWidth 100 give wrapWidth 120. A width of 90 is raised to 120 and the
                    // system is solved again.
                    if (prevViewChanged && passes < 8 && Optimizer.flags[2]) {
                        int maxRight = 0;
                        int maxBottom = 0;

                        for(int i = 0; i < j; ++i) {
                            ConstraintWidget child = this.children.get(i);
                            maxRight = Math.max(maxRight, child.x + child.getWidth());
                            maxBottom = Math.max(maxBottom, child.y + child.getHeight());
                        }

                        int wrapWidth = Math.max(this.minWidth, maxRight);
                        int wrapHeight = Math.max(this.minHeight, maxBottom);
                        if (originalHorizontalBehavior == ConstraintWidget.DimensionBehaviour.WRAP_CONTENT && this.getWidth() < wrapWidth) {
                            this.setWidth(wrapWidth);
                            this.dimensionBehaviors[0] = ConstraintWidget.DimensionBehaviour.WRAP_CONTENT;
                            needsSolving = true;
                            allSolved = true;
                        } else {
                            // Only the width decides this. The height check below can set
                            // needsSolving back to true.
                            needsSolving = false;
                        }

                        if (originalVerticalBehavior == ConstraintWidget.DimensionBehaviour.WRAP_CONTENT && this.getHeight() < wrapHeight) {
                            this.setHeight(wrapHeight);
                            this.dimensionBehaviors[1] = ConstraintWidget.DimensionBehaviour.WRAP_CONTENT;
                            needsSolving = true;
                            allSolved = true;
                        }
                    } else {
                        needsSolving = false;
                    }

                    // A size below the minimum is raised and pinned FIXED, which forces one more
                    // pass. Example: width 50 with minWidth 80 becomes 80.
                    int minimumWidth = Math.max(this.minWidth, this.getWidth());
                    if (minimumWidth > this.getWidth()) {
                        this.setWidth(minimumWidth);
                        this.dimensionBehaviors[0] = ConstraintWidget.DimensionBehaviour.FIXED;
                        needsSolving = true;
                        allSolved = true;
                    }

                    int minimumHeight = Math.max(this.minHeight, this.getHeight());
                    if (minimumHeight > this.getHeight()) {
                        this.setHeight(minimumHeight);
                        this.dimensionBehaviors[1] = ConstraintWidget.DimensionBehaviour.FIXED;
                        needsSolving = true;
                        allSolved = true;
                    }

                    // allSolved is never cleared inside layout(). After the first adjustment, the
                    // overflow cap is skipped for the remaining passes and groups.
                    if (!allSolved) {
                        if (this.dimensionBehaviors[0] == ConstraintWidget.DimensionBehaviour.WRAP_CONTENT && maxX > 0 && this.getWidth() > maxX) {
                            this.mOverflowWidth = true;
                            this.dimensionBehaviors[0] = ConstraintWidget.DimensionBehaviour.FIXED;
                            // Example: maxX 300 with a wrapped width of 350 gives width 300, and
                            // the width is marked as overflowing.
                            this.setWidth(maxX);
                            needsSolving = true;
                            allSolved = true;
                        }

                        if (this.dimensionBehaviors[1] == ConstraintWidget.DimensionBehaviour.WRAP_CONTENT && maxY > 0 && this.getHeight() > maxY) {
                            this.mOverflowHeight = true;
                            this.dimensionBehaviors[1] = ConstraintWidget.DimensionBehaviour.FIXED;
                            this.setHeight(maxY);
                            needsSolving = true;
                            allSolved = true;
                        }
                    }
                }

                this.runGroups.get(c).finish();
            }
        }

        // Restore the full list before the size is applied below.
        this.children = system;
        if (this.parent != null) {
            // The size is taken before applyRoot, then padding is added. Example: width 200 with
            // padding 8 on each side becomes 216.
            int width = Math.max(this.minWidth, this.getWidth());
            int height = Math.max(this.minHeight, this.getHeight());
            this.mMeasurer.applyRoot(this);
            this.setWidth(width + this.paddingLeft + this.paddingRight);
            this.setHeight(height + this.paddingTop + this.paddingBottom);
        } else {
            this.x = curX;
            this.y = curY;
        }

        if (allSolved) {
            this.dimensionBehaviors[0] = originalHorizontalBehavior;
            this.dimensionBehaviors[1] = originalVerticalBehavior;
        }

        this.setMetrics(this.mSystem.getMetrics());
        if (this == this.getRootContainer()) {
            this.applyRoot();
        }

    }

    public void resetAndApplyLevel() {
        this.resetAll();
        this.applyLevel(this.optimizationLevel);
    }

    public void resetAnchors() {
        ResolutionAnchor a = this.getAnchor(ConstraintAnchor.Type.LEFT).getResolutionNode();
        ResolutionAnchor b = this.getAnchor(ConstraintAnchor.Type.TOP).getResolutionNode();
        a.resolve(null, 0.0F);
        b.resolve(null, 0.0F);
    }

    public void updateResolution(int maxWidth, int maxHeight) {
        // Wrap-content dimensions are not resolved to the given maximum. A null resolution is
        // skipped.
        if (this.dimensionBehaviors[0] != ConstraintWidget.DimensionBehaviour.WRAP_CONTENT && this.horizontalResolution != null) {
            this.horizontalResolution.resolve(maxWidth);
        }

        if (this.dimensionBehaviors[1] != ConstraintWidget.DimensionBehaviour.WRAP_CONTENT && this.verticalResolution != null) {
            this.verticalResolution.resolve(maxHeight);
        }

    }

    public void resetAll() {
        int count = this.children.size();
        this.resetWidgets();

        for(int i = 0; i < count; ++i) {
            ConstraintWidget widget = this.children.get(i);
            widget.resetWidgets();
        }

    }

    public void applyLevelAndReset() {
        // Only the level is skipped when bit 8 is set. The anchors are always reset.
        if (!this.hasOptimization(8)) {
            this.applyLevel(this.optimizationLevel);
        }

        this.resetAnchors();
    }

    public boolean isRtl() {
        // Always reports left-to-right.
        return false;
    }

    private void resetRunCounts() {
        this.mHorizontalRunCount = 0;
        this.mVerticalRunCount = 0;
    }

    void addRun(ConstraintWidget widget, int orientation) {
        // Orientation 0 is horizontal and 1 is vertical. Any other value is ignored.
        if (orientation == 0) {
            this.addHorizontalRun(widget);
        } else if (orientation == 1) {
            this.addVerticalRun(widget);
        }

    }

    private void addHorizontalRun(ConstraintWidget widget) {
        // The array doubles when count + 1 reaches its length, so one slot always stays free. With
        // length 4, adding at count 3 grows it to 8 first.
        if (this.mHorizontalRunCount + 1 >= this.mHorizontalRuns.length) {
            this.mHorizontalRuns = Arrays.copyOf(this.mHorizontalRuns, this.mHorizontalRuns.length * 2);
        }

        this.mHorizontalRuns[this.mHorizontalRunCount] = new WidgetRun(widget, 0, this.isVirtualLayout());
        ++this.mHorizontalRunCount;
    }

    private void addVerticalRun(ConstraintWidget widget) {
        if (this.mVerticalRunCount + 1 >= this.mVerticalRuns.length) {
            this.mVerticalRuns = Arrays.copyOf(this.mVerticalRuns, this.mVerticalRuns.length * 2);
        }

        this.mVerticalRuns[this.mVerticalRunCount] = new WidgetRun(widget, 1, this.isVirtualLayout());
        ++this.mVerticalRunCount;
    }
}
