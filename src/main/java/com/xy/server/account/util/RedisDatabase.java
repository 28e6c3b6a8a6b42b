package com.xy.server.account.util;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisPool;
import redis.clients.jedis.JedisPoolConfig;

/**
 * redis内存数据库。
 */
public class RedisDatabase implements MemDatabase {
	private static Logger log = Logger.getLogger(RedisDatabase.class);

	protected String ip;
	protected int port;
	protected String password;
	protected int db;

	protected JedisPool pool;

	/**
	 * 构造器。
	 * @param ip 数据库ip
	 * @param port 数据库端口
	 * @param password 数据库密码
	 * @param db 数据库id
	 */
	public RedisDatabase(String ip, int port, String password, int db) {
		this.ip = ip;
		this.port = port;
		this.password = password;
		this.db = db;

		// The pool allows at most 10 connections and waits up to 3000 ms to borrow one.
		// testOnBorrow checks each connection before it is handed out.
		JedisPoolConfig config = new JedisPoolConfig();
		config.setMaxActive(10);
		config.setMaxIdle(1);
		config.setMaxWait(3000);
		config.setTestOnBorrow(true);
		// Here 3000 is the socket timeout in ms, and db selects the Redis database index.
		this.pool = new JedisPool(config, this.ip, this.port, 3000, this.password, db);
	}

	/**
	 * 根据指定条件查询key列表。
	 * @param keyPrefix key查询前缀
	 */
	public Set<String> keys(String keyPrefix) {
		Jedis jedis = null;
		try {
			// Every method follows the same pattern: borrow a connection, return it on success,
			// and return it as broken on any exception. Errors are logged and a default value is
			// returned instead of being thrown.
			jedis = pool.getResource();
			// The prefix becomes a KEYS glob pattern, so '*', '?' or '[' inside it act as
			// wildcards. KEYS scans the whole keyspace.
			Set<String> ret = jedis.keys(keyPrefix + "*");
			pool.returnResource(jedis);
			return ret;
		} catch (Exception e) {
			log.error(e, e);
			pool.returnBrokenResource(jedis);
			return new HashSet<String>();
		}
	}

	/**
	 * 写入字符串KEY值。
	 * @param key 键值
	 * @param value 字符串类型值
	 */
	public void set(String key, String value) {
		Jedis jedis = null;
		try {
			jedis = pool.getResource();
			jedis.set(key, value);
			pool.returnResource(jedis);
		} catch (Exception e) {
			log.error(e, e);
			pool.returnBrokenResource(jedis);
		}
	}

	/**
	 * 读取字符串KEY值。
	 * @param key 键值
	 * @return 字符串类型值
	 */
	public String get(String key) {
		Jedis jedis = null;
		try {
			jedis = pool.getResource();
			String ret = jedis.get(key);
			pool.returnResource(jedis);
			return ret;
		} catch (Exception e) {
			log.error(e, e);
			pool.returnBrokenResource(jedis);
			return null;
		}
	}

	/**
	 * 将多个字段写入键为 hkey:key 的Map。
	 * @param hkey 键值
	 * @param key map类型键值
	 * @param keyValuePairs map类型值
	 */
	public void hset(String hkey, String key, Map<String, String> keyValuePairs) {
		Jedis jedis = null;
		try {
			jedis = pool.getResource();
			// The fields go to a separate hash named "hkey:key", not into the hash "hkey" that
			// hset(hkey, key, value) writes to.
			jedis.hmset(hkey + ":" + key, keyValuePairs);
			pool.returnResource(jedis);
		} catch (Exception e) {
			log.error(e, e);
			pool.returnBrokenResource(jedis);
		}
	}

	/**
	 * 写入Map KEY值。
	 * @param hkey 键值
	 * @param key map类型键值
	 * @param value 字符串类型值
	 */
	public void hset(String hkey, String key, String value) {
		Jedis jedis = null;
		try {
			jedis = pool.getResource();
			jedis.hset(hkey, key, value);
			pool.returnResource(jedis);
		} catch (Exception e) {
			log.error(e, e);
			pool.returnBrokenResource(jedis);
		}
	}

	/**
	 * 读取有序集合内指定key的score值。
	 * @param categoryName 有序集合分类key值
	 * @param memberKey 元素key值
	 * @return 键值的score
	 */
	public double zscore(String categoryName, String memberKey) {
		Jedis jedis = null;
		try {
			jedis = pool.getResource();
			Double score = jedis.zscore(categoryName, memberKey);
			pool.returnResource(jedis);
			// -1 is returned both for a missing member and for a failure, so a stored score of -1
			// cannot be told apart from either.
			return score == null ? -1 : score.doubleValue();
		} catch (Exception e) {
			log.error(e, e);
			pool.returnBrokenResource(jedis);
			return -1;
		}
	}

	/**
	 * 读取整个Map。
	 * @param key 键值
	 * @return map类型键值
	 */
	public Map<String, String> hgetall(String key) {
		Jedis jedis = null;
		try {
			jedis = pool.getResource();
			Map<String, String> ret = jedis.hgetAll(key);
			pool.returnResource(jedis);
			return ret;
		} catch (Exception e) {
			log.error(e, e);
			pool.returnBrokenResource(jedis);
			return null;
		}
	}

	/**
	 * 读取Map KEY值。
	 * @param hkey 键值
	 * @param key map类型键值
	 * @return map类型键值
	 */
	public String hget(String hkey, String key) {
		Jedis jedis = null;
		try {
			jedis = pool.getResource();
			String ret = jedis.hget(hkey, key);
			pool.returnResource(jedis);
			return ret;
		} catch (Exception e) {
			log.error(e, e);
			pool.returnBrokenResource(jedis);
			return null;
		}
	}

	/**
	 * 读取指定Map KEY的键值。
	 * @param hkey 键值
	 * @return map的键值
	 */
	public Set<String> hkeys(String hkey) {
		Jedis jedis = null;
		try {
			jedis = pool.getResource();
			Set<String> ret = jedis.hkeys(hkey);
			pool.returnResource(jedis);
			return ret;
		} catch (Exception e) {
			log.error(e, e);
			pool.returnBrokenResource(jedis);
			return new HashSet<String>();
		}
	}

	/**
	 * 删除Map中指定key的键值对。
	 * @param hkey 键值
	 * @param key map类型键值
	 */
	public void hdel(String hkey, String key) {
		Jedis jedis = null;
		try {
			jedis = pool.getResource();
			jedis.hdel(hkey, key);
			pool.returnResource(jedis);
		} catch (Exception e) {
			log.error(e, e);
			pool.returnBrokenResource(jedis);
		}
	}

	/**
	 * 对key值进行自增操作。
	 * @param key 键值
	 * @param value 增加值
	 * @return 自增后的值
	 */
	public Long incrBy(String key, long value) {
		Jedis jedis = null;
		try {
			jedis = pool.getResource();
			Long ret = jedis.incrBy(key, value);
			pool.returnResource(jedis);
			return ret;
		} catch (Exception e) {
			log.error(e, e);
			pool.returnBrokenResource(jedis);
			// null here means the call failed. A successful call always returns the new value.
			return null;
		}
	}

	/**
	 * 定义key的过期时间。
	 * @param key 键值
	 * @param seconds 过期时间，以秒为单位
	 */
	public void expire(String key, int seconds) {
		Jedis jedis = null;
		try {
			jedis = pool.getResource();
			// seconds is relative to now, matching the local implementation.
			jedis.expire(key, seconds);
			pool.returnResource(jedis);
		} catch (Exception e) {
			log.error(e, e);
			pool.returnBrokenResource(jedis);
		}
	}

	/**
	 * 立即删除一个键值。
	 * @param key 键值
	 */
	public void delete(String key) {
		Jedis jedis = null;
		try {
			jedis = pool.getResource();
			jedis.del(key);
			pool.returnResource(jedis);
		} catch (Exception e) {
			log.error(e, e);
			pool.returnBrokenResource(jedis);
		}
	}

	/**
	 * 停止数据库。
	 */
	public void shutdown() {
		// All pooled connections are closed. Later calls fail and fall back to their default
		// return values.
		pool.destroy();
	}
}
