package org.apache.flink.table.catalog;

/**
 * Stand-in for CatalogTableProvider, a type that a vendor fork of Apache Flink adds: what a catalog
 * offers to the fork's planner for CREATE TABLE AS and CREATE DATABASE AS, the sink table and its
 * name inferred from the source table. Apache Flink's planner never calls it.
 */
public interface CatalogTableProvider {

    CatalogTable inferTable(ObjectPath objectPath, CatalogDatabase catalogDatabase, CatalogTable baseTable);

    ObjectIdentifier inferTableIdentifier(
            ObjectIdentifier tableIdentifier, CatalogDatabase baseDatabase, CatalogTable baseTable);
}
