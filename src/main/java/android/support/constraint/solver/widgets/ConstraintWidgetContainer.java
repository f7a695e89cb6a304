/*
 * Lays out a tree of constraint widgets by turning this container and its children into a linear
 * system, solving it, and reading the solved positions and sizes back. layout() is the entry
 * point. A nested container saves its state in a Snapshot, moves to its padding origin, and can
 * run a graph pre-pass first. It then solves each widget group in a loop that repeats while
 * wrap-content growth, minimum sizes or a size cap still change the container. Chain heads
 * gathered through addChain go into the system after every child, and resetChains empties them
 * before each pass.
 */
package android.support.constraint.solver.widgets;

import android.support.constraint.solver.LinearSystem;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ConstraintWidgetContainer extends WidgetContainer {
    /**
     * Created on first use when the container has a parent. updateFrom captures state before the
     * container is moved to its padding origin, and applyTo restores it after solving.
     */
    private Snapshot mSnapshot;
    /**
     * reset sets all four paddings to zero. When nested, layout places the container at
     * (mPaddingLeft, mPaddingTop) and adds the paddings to the final size.
     */
    int mPaddingLeft;
    int mPaddingTop;
    int mPaddingRight;
    int mPaddingBottom;
    private boolean mIsRtl = false;
    /**
     * Reused for every pass: layout resets it at the start of each solve, and the read-back step
     * uses its cache.
     */
    protected LinearSystem mSystem = new LinearSystem();
    /**
     * Number of used slots in each chain array, not the array length. Both are set to zero by
     * resetChains.
     */
    int mHorizontalChainsSize = 0;
    int mVerticalChainsSize = 0;
    /**
     * Both arrays start with 4 slots and double in addHorizontalChain or addVerticalChain when
     * only one free slot is left.
     */
    ChainHead[] mVerticalChainsArray = new ChainHead[4];
    ChainHead[] mHorizontalChainsArray = new ChainHead[4];
    /**
     * When empty at layout time, a single group holding all children is created, and each group is
     * then solved on its own.
     */
    public List<ConstraintWidgetGroup> mWidgetGroups = new ArrayList();
    public boolean mHorizontalWrapOptimized = false;
    public boolean mVerticalWrapOptimized = false;
    public boolean mGroupsWrapOptimized = false;
    public int mWrapFixedWidth = 0;
    public int mWrapFixedHeight = 0;
    /**
     * Bitmask read through optimizeFor. The starting value 7 sets bits 1, 2 and 4, so features
     * 8 and 32 start off.
     */
    private int mOptimizationLevel = 7;
    /**
     * Read at the top of each group iteration in layout: once true, the remaining groups are not
     * solved. reset clears it.
     */
    public boolean mSkipSolver = false;
    /**
     * Set during layout when a wrap-content dimension grew past its size from before the layout
     * and was capped back to it.
     */
    private boolean mWidthMeasuredTooSmall = false;
    private boolean mHeightMeasuredTooSmall = false;
    int mDebugSolverPassCount = 0;

    public ConstraintWidgetContainer() {
    }

    public void setOptimizationLevel(int level) {
        this.mOptimizationLevel = level;
    }

    public int getOptimizationLevel() {
        return this.mOptimizationLevel;
    }

    /**
     * True only when every bit of feature is set. With the default 7, optimizeFor(4) is true,
     * optimizeFor(8) is false and optimizeFor(12) is false.
     */
    public boolean optimizeFor(int feature) {
        return (this.mOptimizationLevel & feature) == feature;
    }

    /**
     * Clears the system, paddings, groups and skip flag before the parent reset. The snapshot, RTL
     * flag and optimization level are kept.
     */
    @Override
    public void reset() {
        this.mSystem.reset();
        this.mPaddingLeft = 0;
        this.mPaddingRight = 0;
        this.mPaddingTop = 0;
        this.mPaddingBottom = 0;
        this.mWidgetGroups.clear();
        this.mSkipSolver = false;
        super.reset();
    }

    public boolean isWidthMeasuredTooSmall() {
        return this.mWidthMeasuredTooSmall;
    }

    public boolean isHeightMeasuredTooSmall() {
        return this.mHeightMeasuredTooSmall;
    }

    /**
     * Adds the container, then each child, then the chains. A nested container in WRAP_CONTENT is
     * switched to FIXED only while it is added, so its current size enters this system as a
     * constant; its own behaviour is then put back for its own layout. Always returns true, so
     * layout always runs minimize after calling it.
     */
    public boolean addChildrenToSolver(LinearSystem system) {
        this.addToSolver(system);
        int constraintsChanged = this.mChildren.size();

        int i;
        for(i = 0; i < constraintsChanged; ++i) {
            ConstraintWidget widget = this.mChildren.get(i);
            if (widget instanceof ConstraintWidgetContainer) {
                ConstraintWidget.DimensionBehaviour horizontalBehavior = widget.mListDimensionBehaviors[0];
                ConstraintWidget.DimensionBehaviour verticalBehavior = widget.mListDimensionBehaviors[1];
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
                Optimizer.checkMatchParent(this, system, widget);
                widget.addToSolver(system);
            }
        }

        // Chains go in after every child, using the heads gathered in the chain arrays.
        // Orientation 0 is horizontal and 1 is vertical, matching addChain.
        if (this.mHorizontalChainsSize > 0) {
            Chain.applyChainConstraints(this, system, 0);
        }

        if (this.mVerticalChainsSize > 0) {
            Chain.applyChainConstraints(this, system, 1);
        }

        return true;
    }

    /**
     * Clears flags[2], then sets it if any MATCH_CONSTRAINT child was solved smaller than its wrap
     * size in either direction. Unlike the check in layout, it reads back every child instead of
     * stopping at the first match. layout uses the flag to decide whether a wrap-content container
     * must grow.
     */
    public void updateChildrenFromSolver(LinearSystem system, boolean[] flags) {
        flags[2] = false;
        this.updateFromSolver(system);
        int count = this.mChildren.size();

        for(int i = 0; i < count; ++i) {
            ConstraintWidget widget = this.mChildren.get(i);
            widget.updateFromSolver(system);
            if (widget.mListDimensionBehaviors[0] == ConstraintWidget.DimensionBehaviour.MATCH_CONSTRAINT && widget.getWidth() < widget.getWrapWidth()) {
                flags[2] = true;
            }

            if (widget.mListDimensionBehaviors[1] == ConstraintWidget.DimensionBehaviour.MATCH_CONSTRAINT && widget.getHeight() < widget.getWrapHeight()) {
                flags[2] = true;
            }
        }

    }

    public void setRtl(boolean enabled) {
        this.mIsRtl = enabled;
    }

    public boolean isRtl() {
        return this.mIsRtl;
    }

    /**
     * Analyzes the container first, then each current child with the same level.
     */
    @Override
    public void analyze(int level) {
        super.analyze(level);
        int count = this.mChildren.size();

        for(int i = 0; i < count; ++i) {
            ConstraintWidget widget = this.mChildren.get(i);
            widget.analyze(level);
        }

    }

    /**
     * Each group goes through passes of build, minimize and read back. After a pass, the container
     * may grow to fit its children, rise to its minimum size, or be capped at its earlier size,
     * and each of these forces another pass. Afterwards the full child list, position, size and
     * padding are restored.
     */
    @Override
    public void layout() {
        // Saved for a root container, which is moved to 0,0 for solving and then put back.
        int curX = this.mX;
        int curY = this.mY;
        // Size before this layout, floored at 0. It caps wrap-content growth later: earlier width
        // 300 and a solved width of 350 give width 300, FIXED, and mWidthMeasuredTooSmall set.
        int maxX = Math.max(0, this.getWidth());
        int maxY = Math.max(0, this.getHeight());
        this.mWidthMeasuredTooSmall = false;
        this.mHeightMeasuredTooSmall = false;
        // A nested container solves in its own coordinates, so its anchors and solver variables
        // are reset after the snapshot is taken.
        if (this.mParent != null) {
            if (this.mSnapshot == null) {
                this.mSnapshot = new Snapshot(this);
            }

            this.mSnapshot.updateFrom(this);
            this.setX(this.mPaddingLeft);
            this.setY(this.mPaddingTop);
            this.resetAnchors();
            this.resetSolverVariables(this.mSystem.getCache());
        } else {
            this.mX = 0;
            this.mY = 0;
        }

        // Level 0 turns the graph optimizer off. Otherwise resolution nodes are reset unless bit 8
        // is set, and optimize runs unless bit 32 is set, so the default 7 does both.
        if (this.mOptimizationLevel != 0) {
            if (!this.optimizeFor(8)) {
                this.optimizeReset();
            }

            if (!this.optimizeFor(32)) {
                this.optimize();
            }

            this.mSystem.graphOptimizer = true;
        } else {
            this.mSystem.graphOptimizer = false;
        }

        // Saved because the passes below rewrite mListDimensionBehaviors. They are restored only when
        // some pass changed them.
        ConstraintWidget.DimensionBehaviour originalVerticalBehavior = this.mListDimensionBehaviors[1];
        ConstraintWidget.DimensionBehaviour originalHorizontalBehavior = this.mListDimensionBehaviors[0];
        this.resetChains();
        // With no groups supplied, all children form one group at index 0.
        if (this.mWidgetGroups.size() == 0) {
            this.mWidgetGroups.clear();
            this.mWidgetGroups.add(0, new ConstraintWidgetGroup(this.mChildren));
        }

        int count = this.mWidgetGroups.size();
        // Keeps the full child list. With bit 32 set, the child list is swapped for each group's list,
        // and it must be restored before the size is applied.
        ArrayList<ConstraintWidget> system = this.mChildren;
        // Only when at least one dimension is WRAP_CONTENT can the growth step below enlarge the
        // container.
        boolean prevViewChanged = this.getHorizontalDimensionBehaviour() == ConstraintWidget.DimensionBehaviour.WRAP_CONTENT || this.getVerticalDimensionBehaviour() == ConstraintWidget.DimensionBehaviour.WRAP_CONTENT;
        boolean allSolved = false;

        // Setting mSkipSolver skips the remaining groups. Groups already done are skipped too.
        for(int c = 0; c < count && !this.mSkipSolver; ++c) {
            ConstraintWidgetGroup group = this.mWidgetGroups.get(c);
            if (!group.mSkipSolver) {
                // With bit 32 set, a container FIXED in both directions solves only the group's
                // getWidgetsToSolve list, and any other container solves the group's
                // mConstrainedGroup.
                if (this.optimizeFor(32)) {
                    if (this.getHorizontalDimensionBehaviour() == ConstraintWidget.DimensionBehaviour.FIXED && this.getVerticalDimensionBehaviour() == ConstraintWidget.DimensionBehaviour.FIXED) {
                        this.mChildren = (ArrayList)this.mWidgetGroups.get(c).getWidgetsToSolve();
                    } else {
                        this.mChildren = (ArrayList)this.mWidgetGroups.get(c).mConstrainedGroup;
                    }
                }

                this.resetChains();
                int j = this.mChildren.size();

                // Nested containers are laid out first, so their sizes are known when they enter
                // this system as fixed.
                for(int i = 0; i < j; ++i) {
                    ConstraintWidget child = this.mChildren.get(i);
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
                        // Every pass rebuilds the system from scratch: reset, empty the chains,
                        // then create variables for the container and for each child in the
                        // current list.
                        this.mSystem.reset();
                        this.resetChains();
                        this.createObjectVariables(this.mSystem);

                        for(int i = 0; i < j; ++i) {
                            ConstraintWidget child = this.mChildren.get(i);
                            child.createObjectVariables(this.mSystem);
                        }

                        needsSolving = this.addChildrenToSolver(this.mSystem);
                        if (needsSolving) {
                            this.mSystem.minimize();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        System.out.println("EXCEPTION : " + e);
                    }

                    if (!needsSolving) {
                        this.updateFromSolver(this.mSystem);

                        for(int i = 0; i < j; ++i) {
                            ConstraintWidget child = this.mChildren.get(i);
                            if (child.mListDimensionBehaviors[0] == ConstraintWidget.DimensionBehaviour.MATCH_CONSTRAINT && child.getWidth() < child.getWrapWidth()) {
                                Optimizer.flags[2] = true;
                                break;
                            }

                            if (child.mListDimensionBehaviors[1] == ConstraintWidget.DimensionBehaviour.MATCH_CONSTRAINT && child.getHeight() < child.getWrapHeight()) {
                                Optimizer.flags[2] = true;
                                break;
                            }
                        }
                    } else {
                        // measure always returns true, so each pass reads results back through
                        // updateChildrenFromSolver. That call sets Optimizer.flags[2].
                        this.updateChildrenFromSolver(this.mSystem, Optimizer.flags);
                    }

                    // Growth is tried only while passes is below 8. Example: a wrap-content width
                    // of 100 with children reaching x 140 and mMinWidth 0 gives wrapWidth 140, so
                    // the width becomes 140 and another pass runs. The vertical check comes after
                    // the horizontal else branch, so it can set needsSolving back to true.
                    if (prevViewChanged && passes < 8 && Optimizer.flags[2]) {
                        int maxRight = 0;
                        int maxBottom = 0;

                        for(int i = 0; i < j; ++i) {
                            ConstraintWidget child = this.mChildren.get(i);
                            maxRight = Math.max(maxRight, child.mX + child.getWidth());
                            maxBottom = Math.max(maxBottom, child.mY + child.getHeight());
                        }

                        int wrapWidth = Math.max(this.mMinWidth, maxRight);
                        int wrapHeight = Math.max(this.mMinHeight, maxBottom);
                        if (originalHorizontalBehavior == ConstraintWidget.DimensionBehaviour.WRAP_CONTENT && this.getWidth() < wrapWidth) {
                            this.setWidth(wrapWidth);
                            this.mListDimensionBehaviors[0] = ConstraintWidget.DimensionBehaviour.WRAP_CONTENT;
                            needsSolving = true;
                            allSolved = true;
                        } else {
                            needsSolving = false;
                        }

                        if (originalVerticalBehavior == ConstraintWidget.DimensionBehaviour.WRAP_CONTENT && this.getHeight() < wrapHeight) {
                            this.setHeight(wrapHeight);
                            this.mListDimensionBehaviors[1] = ConstraintWidget.DimensionBehaviour.WRAP_CONTENT;
                            needsSolving = true;
                            allSolved = true;
                        }
                    } else {
                        needsSolving = false;
                    }

                    // Raising to the minimum size marks the dimension FIXED. Example: mMinWidth 50
                    // and a solved width of 30 give width 50 and one more pass, after which this
                    // check no longer fires.
                    int minimumWidth = Math.max(this.mMinWidth, this.getWidth());
                    if (minimumWidth > this.getWidth()) {
                        this.setWidth(minimumWidth);
                        this.mListDimensionBehaviors[0] = ConstraintWidget.DimensionBehaviour.FIXED;
                        needsSolving = true;
                        allSolved = true;
                    }

                    int minimumHeight = Math.max(this.mMinHeight, this.getHeight());
                    if (minimumHeight > this.getHeight()) {
                        this.setHeight(minimumHeight);
                        this.mListDimensionBehaviors[1] = ConstraintWidget.DimensionBehaviour.FIXED;
                        needsSolving = true;
                        allSolved = true;
                    }

                    // allSolved is never cleared during layout, so once any pass or group has
                    // changed the size, the cap below is skipped.
                    if (!allSolved) {
                        // maxX > 0 means there was an earlier positive width to cap to.
                        if (this.mListDimensionBehaviors[0] == ConstraintWidget.DimensionBehaviour.WRAP_CONTENT && maxX > 0 && this.getWidth() > maxX) {
                            this.mWidthMeasuredTooSmall = true;
                            this.mListDimensionBehaviors[0] = ConstraintWidget.DimensionBehaviour.FIXED;
                            this.setWidth(maxX);
                            needsSolving = true;
                            allSolved = true;
                        }

                        if (this.mListDimensionBehaviors[1] == ConstraintWidget.DimensionBehaviour.WRAP_CONTENT && maxY > 0 && this.getHeight() > maxY) {
                            this.mHeightMeasuredTooSmall = true;
                            this.mListDimensionBehaviors[1] = ConstraintWidget.DimensionBehaviour.FIXED;
                            this.setHeight(maxY);
                            needsSolving = true;
                            allSolved = true;
                        }
                    }
                }

                this.mWidgetGroups.get(c).updateUnresolvedWidgets();
            }
        }

        // Puts the full child list back, whatever list a group swapped in.
        this.mChildren = system;
        if (this.mParent != null) {
            // The size is taken before applyTo, then padding is added. Example: width 200 with
            // padding 8 on each side becomes 216.
            int width = Math.max(this.mMinWidth, this.getWidth());
            int height = Math.max(this.mMinHeight, this.getHeight());
            this.mSnapshot.applyTo(this);
            this.setWidth(width + this.mPaddingLeft + this.mPaddingRight);
            this.setHeight(height + this.mPaddingTop + this.mPaddingBottom);
        } else {
            // A root container returns to the position saved at the start.
            this.mX = curX;
            this.mY = curY;
        }

        if (allSolved) {
            this.mListDimensionBehaviors[0] = originalHorizontalBehavior;
            this.mListDimensionBehaviors[1] = originalVerticalBehavior;
        }

        // Solver variables are reset once results are read. Only the root container updates draw
        // positions, once per layout of the whole tree.
        this.resetSolverVariables(this.mSystem.getCache());
        if (this == this.getRootConstraintContainer()) {
            this.updateDrawPosition();
        }

    }

    /**
     * Resets resolution nodes on the container and its children, then analyzes with the current
     * level.
     */
    public void preOptimize() {
        this.optimizeReset();
        this.analyze(this.mOptimizationLevel);
    }

    /**
     * Resolves the container's left and top resolution nodes with no parent node and offset 0, so
     * resolution starts from the container's origin.
     */
    public void solveGraph() {
        ResolutionAnchor a = this.getAnchor(ConstraintAnchor.Type.LEFT).getResolutionNode();
        ResolutionAnchor b = this.getAnchor(ConstraintAnchor.Type.TOP).getResolutionNode();
        a.resolve(null, 0.0F);
        b.resolve(null, 0.0F);
    }

    /**
     * Resolves width and height only for dimensions that are not WRAP_CONTENT and whose resolution
     * node exists, using the given maximums.
     */
    public void optimizeForDimensions(int maxWidth, int maxHeight) {
        if (this.mListDimensionBehaviors[0] != ConstraintWidget.DimensionBehaviour.WRAP_CONTENT && this.mResolutionWidth != null) {
            this.mResolutionWidth.resolve(maxWidth);
        }

        if (this.mListDimensionBehaviors[1] != ConstraintWidget.DimensionBehaviour.WRAP_CONTENT && this.mResolutionHeight != null) {
            this.mResolutionHeight.resolve(maxHeight);
        }

    }

    public void optimizeReset() {
        int count = this.mChildren.size();
        this.resetResolutionNodes();

        for(int i = 0; i < count; ++i) {
            ConstraintWidget widget = this.mChildren.get(i);
            widget.resetResolutionNodes();
        }

    }

    /**
     * Analysis is skipped when bit 8 is set, but solveGraph always runs. layout calls this only
     * when bit 32 is clear.
     */
    public void optimize() {
        if (!this.optimizeFor(8)) {
            this.analyze(this.mOptimizationLevel);
        }

        this.solveGraph();
    }

    public boolean handlesInternalConstraints() {
        return false;
    }

    private void resetChains() {
        this.mHorizontalChainsSize = 0;
        this.mVerticalChainsSize = 0;
    }

    /**
     * Any orientation other than 0 or 1 is ignored.
     */
    void addChain(ConstraintWidget widget, int orientation) {
        if (orientation == 0) {
            this.addHorizontalChain(widget);
        } else if (orientation == 1) {
            this.addVerticalChain(widget);
        }

    }

    private void addHorizontalChain(ConstraintWidget widget) {
        // Growth happens when one slot remains: with length 4 and size 3, the array becomes 8
        // before index 3 is written. Each ChainHead takes the RTL flag current at the time it is
        // added.
        if (this.mHorizontalChainsSize + 1 >= this.mHorizontalChainsArray.length) {
            this.mHorizontalChainsArray = Arrays.copyOf(this.mHorizontalChainsArray, this.mHorizontalChainsArray.length * 2);
        }

        this.mHorizontalChainsArray[this.mHorizontalChainsSize] = new ChainHead(widget, 0, this.isRtl());
        ++this.mHorizontalChainsSize;
    }

    private void addVerticalChain(ConstraintWidget widget) {
        if (this.mVerticalChainsSize + 1 >= this.mVerticalChainsArray.length) {
            this.mVerticalChainsArray = Arrays.copyOf(this.mVerticalChainsArray, this.mVerticalChainsArray.length * 2);
        }

        this.mVerticalChainsArray[this.mVerticalChainsSize] = new ChainHead(widget, 1, this.isRtl());
        ++this.mVerticalChainsSize;
    }
}
