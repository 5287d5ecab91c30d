/*
 * Holds fixed layout options for placing a banner: a parent view id, an index within that parent,
 * top and bottom offsets in pixels, and a list of classes it is limited to. Instances are created
 * only through the nested Builder, whose defaults apply to any option not set before build().
 */
package io.emma.android.model;

import android.support.annotation.IdRes;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("unused")
public class EMMABannerParams {
    @IdRes
    private final int parentViewId;
    private final int indexIntoParent;
    private final int offsetTop;
    private final int offsetBottom;
    /**
     * Stored as the same reference the builder held, so later changes to that list show through
     * getLimitedTo.
     */
    private final List<Class<?>> limitedTo;

    private EMMABannerParams(final Builder builder) {
        parentViewId = builder.parentViewId;
        indexIntoParent = builder.indexIntoParent;
        offsetTop = builder.offsetTop;
        offsetBottom = builder.offsetBottom;
        limitedTo = builder.limitedTo;
    }

    public int getParentViewId() {
        return parentViewId;
    }

    public int getIndexIntoParent() {
        return indexIntoParent;
    }

    public int getOffsetTop() {
        return offsetTop;
    }

    public int getOffsetBottom() {
        return offsetBottom;
    }

    public List<Class<?>> getLimitedTo() {
        return limitedTo;
    }

    public static class Builder {
        @IdRes
        private int parentViewId = -1;
        private int indexIntoParent = 0;
        private int offsetTop = -1;
        private int offsetBottom = -1;
        private List<Class<?>> limitedTo = new ArrayList<>();

        public Builder() {}

        public Builder setParentViewId(final int parentViewId) {
            this.parentViewId = parentViewId;
            return this;
        }

        public Builder setIndexIntoParent(final int indexIntoParent) {
            this.indexIntoParent = indexIntoParent;
            return this;
        }

        public Builder setOffsetTop(final int px) {
            this.offsetTop = px;
            return this;
        }

        public Builder setOffsetBottom(final int px) {
            this.offsetBottom = px;
            return this;
        }

        public Builder setLimitedTo(final List<Class<?>> limitedTo) {
            this.limitedTo = limitedTo;
            return this;
        }

        /**
         * Each call takes a snapshot of the builder's int fields, so reusing the builder after
         * build() leaves earlier instances' ints unchanged; the list is shared.
         */
        public EMMABannerParams build() {
            return new EMMABannerParams(this);
        }
    }
}
