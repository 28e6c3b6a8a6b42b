package com.xy.server.account.util;

import java.util.Set;

/**
 * 内存数据库接口，可以是基于redis的数据库，也可以是基于本地内存的内存数据库。
 */
public interface MemDatabase {
	/**
	 * 根据指定条件查询key列表。
	 * 慎用，大内存环境下需要遍历内存，性能较低。
	 * @param keyPrefix key查询前缀
	 */
	@Deprecated
	public Set<String> keys(String keyPrefix);

	/**
	 * 写入字符串KEY值。
	 * @param key 键值
	 * @param value 字符串类型值
	 */
	public void set(String key, String value);

	/**
	 * 读取字符串KEY值。
	 * @param key 键值
	 * @return 字符串类型值
	 */
	public String get(String key);

	/**
	 * 写入Map KEY值。
	 * @param hkey 键值
	 * @param key map类型键值
	 * @param value 字符串类型值
	 */
	public void hset(String hkey, String key, String value);

	/**
	 * 读取Map KEY值。
	 * @param hkey 键值
	 * @param key map类型键值
	 * @return map类型键值
	 */
	public String hget(String hkey, String key);

	/**
	 * 读取指定Map KEY的键值。
	 * @param hkey 键值
	 * @return map的键值
	 */
	public Set<String> hkeys(String hkey);

	/**
	 * 删除Map中指定key的键值对。
	 * @param hkey 键值
	 * @param key map类型键值
	 */
	public void hdel(String hkey, String key);

	/**
	 * 对key值进行自增操作。
	 * @param key 键值
	 * @param value 增加值
	 * @return 自增后的值
	 */
	public Long incrBy(String key, long value);

	/**
	 * 定义key的过期时间。
	 * @param key 键值
	 * @param seconds 过期时间，以秒为单位
	 */
	public void expire(String key, int seconds);

	/**
	 * 立即删除一个键值。
	 * @param key 键值
	 */
	public void delete(String key);

	/**
	 * 停止数据库。
	 */
	public void shutdown();
}
