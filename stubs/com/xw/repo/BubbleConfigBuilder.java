// Stand-in for BubbleSeekBar (com.xw.repo:bubbleseekbar), which no registry here serves: the chainable
// configuration of a BubbleSeekBar, applied by build().
package com.xw.repo;

public class BubbleConfigBuilder {

    float min;
    float max;
    float progress;
    int sectionCount;
    boolean seekBySection;

    private final BubbleSeekBar bubbleSeekBar;

    BubbleConfigBuilder(BubbleSeekBar bubbleSeekBar) {
        this.bubbleSeekBar = bubbleSeekBar;
    }

    public BubbleConfigBuilder min(float min) {
        this.min = min;
        this.progress = min;
        return this;
    }

    public BubbleConfigBuilder max(float max) {
        this.max = max;
        return this;
    }

    public BubbleConfigBuilder progress(float progress) {
        this.progress = progress;
        return this;
    }

    public BubbleConfigBuilder sectionCount(int sectionCount) {
        this.sectionCount = sectionCount;
        return this;
    }

    /** The thumb moves from section mark to section mark. */
    public BubbleConfigBuilder seekBySection() {
        this.seekBySection = true;
        return this;
    }

    public void build() {
        bubbleSeekBar.config(this);
    }
}
