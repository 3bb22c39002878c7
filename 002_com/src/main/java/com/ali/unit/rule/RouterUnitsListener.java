package com.ali.unit.rule;

/** The progress of a change of the units. */
public interface RouterUnitsListener {

    /** Where a change of the units stands. */
    enum STATUS {
        BEGIN,
        END
    }
}
