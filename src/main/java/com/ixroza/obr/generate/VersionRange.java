package com.ixroza.obr.generate;

import org.osgi.framework.Version;

/**
 * A version or a version range of a manifest header, such as
 * <code>1.0</code>, <code>[1.0,2.0)</code> or <code>(1.0,2.0]</code>.
 * A single version means that version or any higher one.
 */
public class VersionRange {

    private org.osgi.framework.VersionRange range;

    public VersionRange(String value) {
        this.range = new org.osgi.framework.VersionRange(value.trim());
    }

    /**
     * A range from low to high, both inclusive; equal versions give low or any higher one.
     */
    public VersionRange(Version low, Version high) {
        this.range = new org.osgi.framework.VersionRange(org.osgi.framework.VersionRange.LEFT_CLOSED, low,
                low.equals(high) ? null : high, org.osgi.framework.VersionRange.RIGHT_CLOSED);
    }

    public boolean isRange() {
        return range.getRight() != null;
    }

    public Version getLow() {
        return range.getLeft();
    }

    public Version getHigh() {
        return range.getRight();
    }

    public boolean isLowInclusive() {
        return range.getLeftType() == org.osgi.framework.VersionRange.LEFT_CLOSED;
    }

    public boolean isHighInclusive() {
        return range.getRightType() == org.osgi.framework.VersionRange.RIGHT_CLOSED;
    }

    public Version getVersion() {
        return range.getLeft();
    }

    @Override
    public String toString() {
        return range.toString();
    }
}
