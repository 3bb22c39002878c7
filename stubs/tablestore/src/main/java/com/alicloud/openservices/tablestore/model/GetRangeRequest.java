/*
 * Holds range criteria, set only at construction.
 */
package com.alicloud.openservices.tablestore.model;

/** Stand-in for the table store SDK's GetRangeRequest. */
public class GetRangeRequest {

    private final RangeRowQueryCriteria rangeRowQueryCriteria;

    public GetRangeRequest(RangeRowQueryCriteria rangeRowQueryCriteria) {
        this.rangeRowQueryCriteria = rangeRowQueryCriteria;
    }

    public RangeRowQueryCriteria getRangeRowQueryCriteria() {
        return rangeRowQueryCriteria;
    }
}
