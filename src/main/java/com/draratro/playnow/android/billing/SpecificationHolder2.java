/*
 * Holds one final Specification reference, fixed when constructed.
 */
package com.draratro.playnow.android.billing;

final class SpecificationHolder2 {
    final Specification specification;
    SpecificationHolder2(Specification specification) {
        this.specification = specification;
    }
}
