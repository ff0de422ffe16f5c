package com.draratro.playnow.android.billing;

/**
 * Holder object used to simulate call by reference.
 * 
 */
final class SpecificationHolder {

    /**
     * Shared by reference, so code holding this object sees the same Specification.
     */
    final Specification specification;

    SpecificationHolder(final Specification s) {
        this.specification = s;
    }
}
