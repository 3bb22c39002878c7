/*
 * Criteria stay null until constructor or setter gives them.
 */
package com.alicloud.openservices.tablestore.model;

/** Stand-in for the table store SDK's GetRowRequest. */
public class GetRowRequest {

    private SingleRowQueryCriteria rowQueryCriteria;

    public GetRowRequest() {}

    public GetRowRequest(SingleRowQueryCriteria rowQueryCriteria) {
        this.rowQueryCriteria = rowQueryCriteria;
    }

    public void setRowQueryCriteria(SingleRowQueryCriteria rowQueryCriteria) {
        this.rowQueryCriteria = rowQueryCriteria;
    }

    public SingleRowQueryCriteria getRowQueryCriteria() {
        return rowQueryCriteria;
    }
}
