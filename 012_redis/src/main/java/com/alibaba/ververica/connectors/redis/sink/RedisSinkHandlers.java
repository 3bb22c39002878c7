/*
 * Turns one changelog row into one Redis command, with the command family picked by a mode name.
 * The create method builds a handler per mode, and every handler reads the outBps meter and the
 * ignoreDelete flag from the RedisSinkHandlers instance that made it. Each handler first adds a
 * byte estimate to the meter and then branches on the row kind. INSERT and UPDATE_AFTER write,
 * while DELETE and UPDATE_BEFORE remove unless ignoreDelete is set, in which case the row is only
 * logged.
 */
package com.alibaba.ververica.connectors.redis.sink;

import com.alibaba.ververica.connector.redis.shaded.redis.clients.jedis.JedisCommands;

import org.apache.flink.metrics.Meter;
import org.apache.flink.table.data.RowData;
import org.apache.flink.types.RowKind;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The handlers that write one changelog row to Redis with the command of a mode, shared by
 * {@link RedisUpsertSinkFunction} and {@link RedisSinkWriter}.
 */
class RedisSinkHandlers {

	private static final Logger LOG = LoggerFactory.getLogger(RedisSinkHandlers.class);

	/**
	 * Marked once per handled row, before the branch on row kind, so rows that are ignored are
	 * counted too.
	 */
	private final Meter outBps;
	/**
	 * When true, DELETE and UPDATE_BEFORE rows reach the log branch instead of removing anything.
	 */
	private final boolean ignoreDelete;

	RedisSinkHandlers(Meter outBps, boolean ignoreDelete) {
		this.outBps = outBps;
		this.ignoreDelete = ignoreDelete;
	}

	RedisDataSinkHandler create(String mode) {
		// The mode is upper-cased before the lookup, so "sortedSet" selects SORTEDSET; a name with
		// no matching constant makes valueOf throw before the switch, and a null mode fails in
		// toUpperCase.
		RedisDataType redisDataType = RedisDataType.valueOf(mode.toUpperCase());
		switch (redisDataType) {
			case STRING: {
				return new RedisStringSinkHandler();
			}
			case LIST: {
				return new RedisListSinkHandler();
			}
			case SET: {
				return new RedisSetSinkHandler();
			}
			case SORTEDSET: {
				return new RedisSortedSetSinkHandler();
			}
			case HASHMAP: {
				return new RedisHashMapSinkHandler();
			}
			default: throw new RuntimeException("Not a supported RedisDataType: " + mode);
		}
	}

	/**
	 * Inner handlers are non-static because they read the enclosing outBps and ignoreDelete.
	 */
	interface RedisDataSinkHandler {
		void handle(RowData value, JedisCommands jedis);
	}

	class RedisStringSinkHandler implements RedisDataSinkHandler {
		@Override
		public void handle(RowData value, JedisCommands jedis) {
			RowKind rowKind = value.getRowKind();
			// Only the key's bytes are counted here, not the value's; a key "ab" adds 2.
			outBps.markEvent(value.getString(0).toString().getBytes().length);
			// An update arrives as UPDATE_BEFORE then UPDATE_AFTER, so del then set leaves the new
			// value under the key.
			if (rowKind.equals(RowKind.INSERT) || rowKind.equals(RowKind.UPDATE_AFTER)) {
				jedis.set(value.getString(0).toString(), value.getString(1).toString());
			} else if ((rowKind.equals(RowKind.DELETE) || rowKind.equals(RowKind.UPDATE_BEFORE)) && !ignoreDelete) {
				jedis.del(value.getString(0).toString());
			} else {
				// With the four row kinds, this branch is reached only for removals when
				// ignoreDelete is set.
				LOG.info("Ignore rowdata {}.", value);
			}
		}
	}

	class RedisListSinkHandler implements RedisDataSinkHandler {
		@Override
		public void handle(RowData value, JedisCommands jedis) {
			RowKind rowKind = value.getRowKind();
			outBps.markEvent(value.getString(0).toString().getBytes().length + value.getString(1).toString().getBytes().length);
			if (rowKind.equals(RowKind.INSERT) || rowKind.equals(RowKind.UPDATE_AFTER)) {
				// lpush adds to the head without checking for duplicates, so inserting the same
				// element twice stores it twice.
				jedis.lpush(value.getString(0).toString(), value.getString(1).toString());
			} else if ((rowKind.equals(RowKind.DELETE) || rowKind.equals(RowKind.UPDATE_BEFORE)) && !ignoreDelete) {
				// The number of element to be removed, consistent with redis command
				jedis.lrem(value.getString(0).toString(), 1, value.getString(1).toString());
			} else {
				LOG.info("Ignore rowdata {}.", value);
			}
		}
	}

	class RedisSetSinkHandler implements RedisDataSinkHandler {
		@Override
		public void handle(RowData value, JedisCommands jedis) {
			RowKind rowKind = value.getRowKind();
			outBps.markEvent(value.getString(0).toString().getBytes().length + value.getString(1).toString().getBytes().length);
			if (rowKind.equals(RowKind.INSERT) || rowKind.equals(RowKind.UPDATE_AFTER)) {
				// sadd keeps one copy of a member, so a repeated insert leaves the set unchanged.
				jedis.sadd(value.getString(0).toString(), value.getString(1).toString());
			} else if ((rowKind.equals(RowKind.DELETE) || rowKind.equals(RowKind.UPDATE_BEFORE)) && !ignoreDelete) {
				jedis.srem(value.getString(0).toString(), value.getString(1).toString());
			} else {
				LOG.info("Ignore rowdata {}.", value);
			}
		}
	}

	class RedisSortedSetSinkHandler implements RedisDataSinkHandler {
		@Override
		public void handle(RowData value, JedisCommands jedis) {
			RowKind rowKind = value.getRowKind();
			// The score is counted as Double.SIZE / 8 = 8 bytes, so key "k" with member "m" adds 1
			// + 8 + 1 = 10.
			outBps.markEvent(value.getString(0).toString().getBytes().length
					+ Double.SIZE / 8
					+ value.getString(2).toString().getBytes().length);
			if (rowKind.equals(RowKind.INSERT) || rowKind.equals(RowKind.UPDATE_AFTER)) {
				// Field 1 is the score and field 2 the member; the zrem below matches by member
				// only and ignores the score.
				jedis.zadd(value.getString(0).toString(), value.getDouble(1), value.getString(2).toString());
			} else if ((rowKind.equals(RowKind.DELETE) || rowKind.equals(RowKind.UPDATE_BEFORE)) && !ignoreDelete) {
				jedis.zrem(value.getString(0).toString(), value.getString(2).toString());
			} else {
				LOG.info("Ignore rowdata {}.", value);
			}
		}
	}

	class RedisHashMapSinkHandler implements RedisDataSinkHandler {
		@Override
		public void handle(RowData value, JedisCommands jedis) {
			RowKind rowKind = value.getRowKind();
			outBps.markEvent(value.getString(0).toString().getBytes().length
					+ value.getString(1).toString().getBytes().length
					+ value.getString(2).toString().getBytes().length);
			if (rowKind.equals(RowKind.INSERT) || rowKind.equals(RowKind.UPDATE_AFTER)) {
				jedis.hset(value.getString(0).toString(), value.getString(1).toString(), value.getString(2).toString());
			} else if ((rowKind.equals(RowKind.DELETE) || rowKind.equals(RowKind.UPDATE_BEFORE)) && !ignoreDelete) {
				// Removal is by hash field only; the value in field 2 is not compared.
				jedis.hdel(value.getString(0).toString(), value.getString(1).toString());
			} else {
				LOG.info("Ignore rowdata {}.", value);
			}
		}
	}
}
