/*
 * Maps a Kafka cluster onto Flink's catalog API as a single database whose table names are the
 * cluster's topic names, fetched through an admin client. open builds that client from a copy of
 * the catalog properties with the bootstrap servers added. listTables, tableExists and
 * getTopicPartitions each block on that client for at most ADMIN_CLIENT_TIMEOUT, so open has to
 * run before them. Subclasses turn a topic into a table by pairing a schema from fromRowDataType
 * and appendKafkaMetadataAndPK with the connector options from createTableProperties. In this base
 * every change to databases, tables, partitions, functions or statistics throws
 * UnsupportedOperationException. Reads of partitions, functions and statistics report none or
 * unknown.
 */
package com.alibaba.ververica.connectors.kafka.catalog;

import com.alibaba.ververica.connectors.kafka.utils.KafkaSchemaUtils;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.apache.flink.kafka.shaded.org.apache.kafka.clients.admin.AdminClient;
import org.apache.flink.kafka.shaded.org.apache.kafka.clients.admin.AdminClientConfig;
import org.apache.flink.kafka.shaded.org.apache.kafka.clients.admin.TopicDescription;
import org.apache.flink.kafka.shaded.org.apache.kafka.common.TopicPartition;
import org.apache.flink.streaming.connectors.kafka.table.KafkaConnectorForkOptions;
import org.apache.flink.streaming.connectors.kafka.table.KafkaConnectorOptions;
import org.apache.flink.table.api.Schema;
import org.apache.flink.table.catalog.AbstractCatalog;
import org.apache.flink.table.catalog.CatalogBaseTable;
import org.apache.flink.table.catalog.CatalogDatabase;
import org.apache.flink.table.catalog.CatalogDatabaseImpl;
import org.apache.flink.table.catalog.CatalogFunction;
import org.apache.flink.table.catalog.CatalogPartition;
import org.apache.flink.table.catalog.CatalogPartitionSpec;
import org.apache.flink.table.catalog.ObjectPath;
import org.apache.flink.table.catalog.exceptions.CatalogException;
import org.apache.flink.table.catalog.exceptions.DatabaseAlreadyExistException;
import org.apache.flink.table.catalog.exceptions.DatabaseNotExistException;
import org.apache.flink.table.catalog.exceptions.FunctionNotExistException;
import org.apache.flink.table.catalog.exceptions.PartitionNotExistException;
import org.apache.flink.table.catalog.exceptions.TableAlreadyExistException;
import org.apache.flink.table.catalog.stats.CatalogColumnStatistics;
import org.apache.flink.table.catalog.stats.CatalogTableStatistics;
import org.apache.flink.table.expressions.Expression;
import org.apache.flink.table.factories.FactoryUtil;
import org.apache.flink.table.types.DataType;
import org.apache.flink.util.StringUtils;

/**
 * Base of the Kafka catalogs: one database, the default one, whose tables are the topics of the
 * cluster, reached through an admin client. Subclasses give the schema of a topic's table; the
 * base gives the options that read and write it with the 'kafka' or 'upsert-kafka' connector.
 * Databases, functions, partitions and statistics can't be changed.
 */
public abstract class KafkaCatalogBase extends AbstractCatalog {

    /**
     * Upper bound for each blocking admin call here. It is passed to Future.get through
     * getSeconds(), which keeps whole seconds only, so a sub-second part of the duration would be
     * dropped.
     */
    protected static final Duration ADMIN_CLIENT_TIMEOUT = Duration.ofSeconds(30);

    /** The primary key of the tables that are not upsert tables: none, as Kafka rows have no key to be unique on. */
    protected static final String[] PK = new String[0];

    /** The connector that a table is read and written with. */
    protected enum KafkaConnectorType {
        /**
         * Plain 'kafka' connector: createTableProperties names the key columns in its 'key.fields'
         * option.
         */
        KAFKA,
        /**
         * 'upsert-kafka' connector: createTableProperties leaves 'key.fields' out, as this
         * connector takes its key columns from the table's primary key.
         */
        UPSERT_KAFKA
    }

    /**
     * Cluster address, written both into the admin client config and into each table's
     * 'properties.bootstrap.servers' option.
     */
    protected final String bootstrapServers;
    protected final String groupId;
    /**
     * Format of the value, and also of the key unless createTableProperties is told to read the
     * key as raw.
     */
    protected final String format;
    /**
     * Put into 'key.fields-prefix' whenever a table has key columns.
     */
    protected final String keyPrefix;
    /**
     * Written into the table options only when it holds non-whitespace text, so a null or blank
     * prefix leaves that option unset.
     */
    protected final String valuePrefix;
    /** The catalog's 'properties.*' options without their prefix, given to the clients and the tables. */
    protected final Properties catalogProperties;

    /**
     * Set by open and reset to null by close; every topic lookup goes through it.
     */
    protected AdminClient adminClient;

    /**
     * Only stores the settings; no connection is made until open.
     */
    public KafkaCatalogBase(
            String catalogName,
            String defaultDatabase,
            String bootstrapServers,
            String groupId,
            String format,
            String keyPrefix,
            String valuePrefix,
            Properties catalogProperties) {
        super(catalogName, defaultDatabase);
        this.bootstrapServers = bootstrapServers;
        this.groupId = groupId;
        this.format = format;
        this.keyPrefix = keyPrefix;
        this.valuePrefix = valuePrefix;
        this.catalogProperties = catalogProperties;
    }

    @Override
    public void open() throws CatalogException {
        // Copying first means the bootstrap entry added below never lands in the shared
        // catalogProperties, which createTableProperties copies into every table.
        Properties props = new Properties();
        deepCopyProperties(catalogProperties, props);
        // Set after the copy, so the bootstrapServers argument overrides any 'bootstrap.servers'
        // entry among the catalog properties.
        props.setProperty(AdminClientConfig.BOOTSTRAP_SERVERS_CONFIG, bootstrapServers);
        adminClient = AdminClient.create(props);
    }

    @Override
    public void close() throws CatalogException {
        // A second close finds the field null and does nothing.
        if (adminClient != null) {
            // If closing fails, closeResource throws a CatalogException before the next line runs,
            // so the field keeps the failed client.
            closeResource(adminClient);
            adminClient = null;
        }
    }

    // ------ databases ------

    @Override
    public List<String> listDatabases() throws CatalogException {
        // The default database, named in the constructor, is the only one.
        return Collections.singletonList(getDefaultDatabase());
    }

    @Override
    public CatalogDatabase getDatabase(String databaseName) throws DatabaseNotExistException, CatalogException {
        if (!databaseExists(databaseName)) {
            throw new DatabaseNotExistException(getName(), databaseName);
        }
        // An empty property map and a null comment, as the single database carries no metadata.
        return new CatalogDatabaseImpl(Collections.emptyMap(), null);
    }

    @Override
    public boolean databaseExists(String databaseName) throws CatalogException {
        // Exact, case-sensitive match against the default name; a null name gives false.
        return getDefaultDatabase().equals(databaseName);
    }

    @Override
    public void createDatabase(String name, CatalogDatabase database, boolean ignoreIfExists)
            throws DatabaseAlreadyExistException, CatalogException {
        throw new UnsupportedOperationException();
    }

    @Override
    public void dropDatabase(String name, boolean ignoreIfNotExists, boolean cascade) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void alterDatabase(String name, CatalogDatabase newDatabase, boolean ignoreIfNotExists) {
        throw new UnsupportedOperationException();
    }

    // ------ tables ------

    /** The topics of the cluster, without the internal ones. */
    @Override
    public List<String> listTables(String databaseName) throws DatabaseNotExistException, CatalogException {
        // Checked first so that an unknown database fails with DatabaseNotExistException before
        // any broker call.
        if (!databaseExists(databaseName)) {
            throw new DatabaseNotExistException(getName(), databaseName);
        }
        try {
            // Blocks for up to 30 seconds. The names come back as a set, so they are copied into a
            // list that can be sorted.
            List<String> topics = new ArrayList<>(adminClient.listTopics().names()
                    .get(ADMIN_CLIENT_TIMEOUT.getSeconds(), TimeUnit.SECONDS));
            // Sorting by name gives the same order on every call, whatever order the broker
            // returns.
            Collections.sort(topics);
            return topics;
        } catch (Exception e) {
            // A timeout, an interruption or a broker failure all surface as one CatalogException
            // that keeps the cause.
            throw new CatalogException(String.format("Fail to list the topics of catalog [%s].", getName()), e);
        }
    }

    @Override
    public List<String> listViews(String databaseName) {
        // Topics map to tables only, so there are never views.
        return Collections.emptyList();
    }

    @Override
    public boolean tableExists(ObjectPath tablePath) throws CatalogException {
        try {
            // An unknown database short-circuits to false before any broker call. Otherwise each
            // check lists every topic again, which costs a full listTopics round trip.
            return databaseExists(tablePath.getDatabaseName())
                    && listTables(tablePath.getDatabaseName()).contains(tablePath.getObjectName());
        } catch (DatabaseNotExistException e) {
            // Caught only because listTables declares it; the check above already returns false
            // for unknown database names.
            return false;
        }
    }

    @Override
    public void createTable(ObjectPath tablePath, CatalogBaseTable table, boolean ignoreIfExists)
            throws TableAlreadyExistException, DatabaseNotExistException, CatalogException {
        throw new UnsupportedOperationException();
    }

    @Override
    public void dropTable(ObjectPath tablePath, boolean ignoreIfNotExists) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void renameTable(ObjectPath tablePath, String newTableName, boolean ignoreIfNotExists) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void alterTable(ObjectPath tablePath, CatalogBaseTable newTable, boolean ignoreIfNotExists) {
        throw new UnsupportedOperationException();
    }

    /**
     * Describes the one topic and gives one TopicPartition per partition, in the order of the
     * description. A topic that doesn't exist fails the future, and get throws that failure as an
     * ExecutionException.
     */
    protected List<TopicPartition> getTopicPartitions(String topic) throws Exception {
        TopicDescription description = adminClient.describeTopics(Collections.singleton(topic))
                .allTopicNames().get(ADMIN_CLIENT_TIMEOUT.getSeconds(), TimeUnit.SECONDS).get(topic);
        return description.partitions().stream()
                .map(partition -> new TopicPartition(topic, partition.partition()))
                .collect(Collectors.toList());
    }

    protected Map<String, String> createTableProperties(
            String topic, LinkedHashSet<String> keyFieldNames, KafkaConnectorType connectorType) {
        // Keeps the key in the catalog's format.
        return createTableProperties(topic, keyFieldNames, connectorType, false);
    }

    /**
     * The options of a topic's table. Key columns are read with the key format (raw when the keys
     * are not in the catalog's format) and left out of the value.
     */
    protected Map<String, String> createTableProperties(
            String topic,
            LinkedHashSet<String> keyFieldNames,
            KafkaConnectorType connectorType,
            boolean treatKeyAsRaw) {
        // A new map on each call, so callers can add options without touching other tables.
        Map<String, String> options = new HashMap<>();
        options.put(FactoryUtil.CONNECTOR.key(),
                connectorType == KafkaConnectorType.UPSERT_KAFKA ? "upsert-kafka" : "kafka");
        options.put(KafkaConnectorOptions.TOPIC.key(), topic);
        options.put(KafkaConnectorOptions.PROPS_BOOTSTRAP_SERVERS.key(), bootstrapServers);
        // Each catalog property p becomes 'properties.p', so 'group.id' becomes
        // 'properties.group.id'. This runs after the bootstrap option, so a 'bootstrap.servers'
        // catalog property overwrites it.
        catalogProperties.stringPropertyNames()
                .forEach(key -> options.put("properties." + key, catalogProperties.getProperty(key)));
        // The value format is set on every table, with or without key columns.
        options.put(KafkaConnectorOptions.VALUE_FORMAT.key(), format);
        if (!StringUtils.isNullOrWhitespaceOnly(valuePrefix)) {
            options.put(KafkaConnectorForkOptions.VALUE_FIELDS_PREFIX.key(), valuePrefix);
        }
        // With no key columns the table reads values only, so no key format, key prefix or
        // value-fields-include option is set.
        if (!keyFieldNames.isEmpty()) {
            // Example: with format 'json', treatKeyAsRaw false gives key.format 'json', while true
            // gives 'raw'.
            options.put(KafkaConnectorOptions.KEY_FORMAT.key(), treatKeyAsRaw ? "raw" : format);
            options.put(KafkaConnectorOptions.KEY_FIELDS_PREFIX.key(), keyPrefix);
            // EXCEPT_KEY keeps the key columns out of the value format, so a column such as key_id
            // is read from the key bytes only.
            options.put(KafkaConnectorOptions.VALUE_FIELDS_INCLUDE.key(), "EXCEPT_KEY");
            if (connectorType == KafkaConnectorType.KAFKA) {
                // Joined with ';' in set order, so {key_id, key_region} gives 'key_id;key_region';
                // the LinkedHashSet keeps the order the names were added.
                options.put(KafkaConnectorOptions.KEY_FIELDS.key(), String.join(";", keyFieldNames));
            }
        }
        return options;
    }

    /** The schema with the Kafka metadata columns and the primary key, see {@link KafkaSchemaUtils}. */
    protected Schema appendKafkaMetadataAndPK(Schema schema, String[] primaryKeys) {
        // With an empty key set, the result keeps the schema's own columns in their order, appends
        // the metadata columns, and makes the given key columns NOT NULL. An empty primaryKeys
        // array adds no key. The schema must hold physical columns only, as the utility casts each
        // column to one.
        return KafkaSchemaUtils.generateKafkaSchemaForCatalog(schema, new LinkedHashSet<>(), primaryKeys);
    }

    /** A physical column per field of the row type, named with the prefix. */
    protected Schema fromRowDataType(DataType rowType, String prefix) {
        Schema.Builder builder = Schema.newBuilder();
        // Names and types come back in the same field order, so index i pairs them. ROW<id INT,
        // name STRING> with prefix 'value_' gives columns value_id INT and value_name STRING.
        List<String> names = DataType.getFieldNames(rowType);
        List<DataType> types = DataType.getFieldDataTypes(rowType);
        for (int i = 0; i < names.size(); i++) {
            builder.column(prefix + names.get(i), types.get(i));
        }
        return builder.build();
    }

    protected void deepCopyProperties(Properties from, Properties to) {
        // stringPropertyNames lists only String keys with String values, including those from a
        // defaults Properties, so only those are copied.
        from.stringPropertyNames().forEach(key -> to.setProperty(key, from.getProperty(key)));
    }

    protected void closeResource(AutoCloseable resource) {
        // Any failure of close is rethrown as an unchecked CatalogException naming this catalog,
        // so callers need no checked handling.
        try {
            resource.close();
        } catch (Exception e) {
            throw new CatalogException(String.format("Fail to close a resource of catalog [%s].", getName()), e);
        }
    }

    // ------ partitions, functions and statistics: none ------

    @Override
    public List<CatalogPartitionSpec> listPartitions(ObjectPath tablePath) {
        // Topics appear as unpartitioned tables, so every partition query is empty.
        return Collections.emptyList();
    }

    @Override
    public List<CatalogPartitionSpec> listPartitions(ObjectPath tablePath, CatalogPartitionSpec partitionSpec) {
        return Collections.emptyList();
    }

    @Override
    public List<CatalogPartitionSpec> listPartitionsByFilter(ObjectPath tablePath, List<Expression> filters) {
        return Collections.emptyList();
    }

    @Override
    public CatalogPartition getPartition(ObjectPath tablePath, CatalogPartitionSpec partitionSpec)
            throws PartitionNotExistException {
        // No partition spec can match, so this throws rather than returning a partition.
        throw new PartitionNotExistException(getName(), tablePath, partitionSpec);
    }

    @Override
    public boolean partitionExists(ObjectPath tablePath, CatalogPartitionSpec partitionSpec) {
        return false;
    }

    @Override
    public void createPartition(ObjectPath tablePath, CatalogPartitionSpec partitionSpec,
            CatalogPartition partition, boolean ignoreIfExists) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void dropPartition(ObjectPath tablePath, CatalogPartitionSpec partitionSpec, boolean ignoreIfNotExists) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void alterPartition(ObjectPath tablePath, CatalogPartitionSpec partitionSpec,
            CatalogPartition newPartition, boolean ignoreIfNotExists) {
        throw new UnsupportedOperationException();
    }

    @Override
    public List<String> listFunctions(String dbName) {
        return Collections.emptyList();
    }

    @Override
    public CatalogFunction getFunction(ObjectPath functionPath) throws FunctionNotExistException {
        throw new FunctionNotExistException(getName(), functionPath);
    }

    @Override
    public boolean functionExists(ObjectPath functionPath) {
        return false;
    }

    @Override
    public void createFunction(ObjectPath functionPath, CatalogFunction function, boolean ignoreIfExists) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void alterFunction(ObjectPath functionPath, CatalogFunction newFunction, boolean ignoreIfNotExists) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void dropFunction(ObjectPath functionPath, boolean ignoreIfNotExists) {
        throw new UnsupportedOperationException();
    }

    @Override
    public CatalogTableStatistics getTableStatistics(ObjectPath tablePath) {
        // UNKNOWN rather than a zero count, as no topic sizes are computed here.
        return CatalogTableStatistics.UNKNOWN;
    }

    @Override
    public CatalogColumnStatistics getTableColumnStatistics(ObjectPath tablePath) {
        return CatalogColumnStatistics.UNKNOWN;
    }

    @Override
    public CatalogTableStatistics getPartitionStatistics(ObjectPath tablePath, CatalogPartitionSpec partitionSpec) {
        return CatalogTableStatistics.UNKNOWN;
    }

    @Override
    public CatalogColumnStatistics getPartitionColumnStatistics(
            ObjectPath tablePath, CatalogPartitionSpec partitionSpec) {
        return CatalogColumnStatistics.UNKNOWN;
    }

    @Override
    public void alterTableStatistics(ObjectPath tablePath, CatalogTableStatistics tableStatistics,
            boolean ignoreIfNotExists) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void alterTableColumnStatistics(ObjectPath tablePath, CatalogColumnStatistics columnStatistics,
            boolean ignoreIfNotExists) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void alterPartitionStatistics(ObjectPath tablePath, CatalogPartitionSpec partitionSpec,
            CatalogTableStatistics partitionStatistics, boolean ignoreIfNotExists) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void alterPartitionColumnStatistics(ObjectPath tablePath, CatalogPartitionSpec partitionSpec,
            CatalogColumnStatistics columnStatistics, boolean ignoreIfNotExists) {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof KafkaCatalogBase)) {
            return false;
        }
        KafkaCatalogBase that = (KafkaCatalogBase) o;
        // Name, default database and every connection setting, including all catalog properties,
        // must match. The admin client is not compared, so an open catalog and a closed one with
        // the same settings are equal.
        return getName().equals(that.getName())
                && getDefaultDatabase().equals(that.getDefaultDatabase())
                && Objects.equals(bootstrapServers, that.bootstrapServers)
                && Objects.equals(groupId, that.groupId)
                && Objects.equals(format, that.format)
                && Objects.equals(keyPrefix, that.keyPrefix)
                && Objects.equals(valuePrefix, that.valuePrefix)
                && Objects.equals(catalogProperties, that.catalogProperties);
    }

    @Override
    public int hashCode() {
        // Hashes the same fields that equals compares, so equal catalogs hash alike.
        return Objects.hash(getName(), getDefaultDatabase(), bootstrapServers, groupId, format, keyPrefix,
                valuePrefix, catalogProperties);
    }
}
