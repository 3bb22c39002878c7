package com.alibaba.ververica.connectors.redis.sink;

/**
 * Supported data types.
 */
public enum RedisDataType {

	/**
	 * There is one constant per Redis value structure the sink can write.
	 */
	STRING,
	LIST,
	SET,
	SORTEDSET,
	HASHMAP

}
