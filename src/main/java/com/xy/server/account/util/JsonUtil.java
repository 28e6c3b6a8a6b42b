/*
 * Wraps Gson to convert between JSON and Java objects, writing and reading java.util.Date as epoch
 * milliseconds. Two shared builders, one for reading and one for writing, are set up once in
 * static blocks. Each conversion method creates a fresh Gson from the matching builder. getString
 * reads an optional field with a fallback, and main runs a manual round trip over nested beans.
 */
package com.xy.server.account.util;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializer;
import com.xy.math.Vector3f;

import java.util.Date;

// 说     明：json串与java实体间的相互转化类
public class JsonUtil {
	/**
	 * The reading builder's Date adapter turns a JSON number such as 1504940506711 into new
	 * Date(1504940506711), so dates in incoming JSON are expected as millisecond numbers.
	 */
	protected static GsonBuilder jsonToBeanBuilder = new GsonBuilder();
	static {
		// 添加json字符串转bean时需要的额外处理项
		jsonToBeanBuilder = jsonToBeanBuilder.registerTypeAdapter(Date.class, (JsonDeserializer<Date>) (json, typeOfT,
				context) -> new Date(json.getAsJsonPrimitive().getAsLong()));
	}

	/**
	 * The writing builder stores date.getTime(), matching the reader, so a Date survives a round
	 * trip with its millisecond value intact.
	 */
	protected static GsonBuilder beanToJsonBuilder = new GsonBuilder();
	static {
		// 添加bean转json字符串时需要的额外处理项
		beanToJsonBuilder = beanToJsonBuilder.registerTypeAdapter(Date.class,
				(JsonSerializer<Date>) (date, type, context) -> new JsonPrimitive(date.getTime()));
	}

	// 获取Json中字符串数据，如果为null或无此key时为默认值
	public static String getString(JsonObject jo, String key, String defaultValue) {
		// Returns the default when the key is absent or holds JSON null; other values go through
		// getAsString, so {"n":5} with key n yields "5". jo itself must not be null.
		if (jo.has(key)) {
			JsonElement elem = jo.get(key);
			if (elem == JsonNull.INSTANCE) {// Json中为Null时，则使用默认值
				return defaultValue;
			}
			return elem.getAsString();
		} else {
			return defaultValue;
		}
	}

	// 说     明：将json串转换为对应的java类实例_并进行额外处理
	// jsonString格式：{"samplestr":"这是一个字符串","sampleint":888888,"sampledate":1504940506711}
	public static <T> T jsonToBean(String jsonString, Class<T> beanClass) {
		// Each call builds its Gson from the reading builder so the Date adapter applies; the
		// JsonObject overload below does the same without parsing text.
		Gson gson = jsonToBeanBuilder.create();
		return gson.fromJson(jsonString, beanClass);
	}

	// 说     明：将jsonObject转换为对应的java类实例_并进行额外处理
	// jsonObj格式：{"samplestr":"这是一个字符串","sampleint":888888,"sampledate":1504940506711}
	public static <T> T jsonToBean(JsonObject jsonObj, Class<T> beanClass) {
		Gson gson = jsonToBeanBuilder.create();
		return gson.fromJson(jsonObj, beanClass);
	}

	// 说     明：将java类实例转换为json字符串_并进行额外处理
	// jsonString格式：{"samplestr":"这是一个字符串","sampleint":888888,"sampledate":1504940506711}
	public static String beanToJson(Object bean) {
		// Date fields come out as millisecond numbers because the writing builder is used.
		Gson gson = beanToJsonBuilder.create();
		return gson.toJson(bean);
	}

	// 说     明：将java类实例转换为Json_并进行额外处理
	// jsonObj格式：{"samplestr":"这是一个字符串","sampleint":888888,"sampledate":1504940506711}
	public static JsonObject beanToJsonObject(Object bean) {
		Gson gson = beanToJsonBuilder.create();
		// getAsJsonObject requires the bean to serialize to a JSON object; a null, array, string
		// or number result throws.
		return gson.toJsonTree(bean).getAsJsonObject();
	}

	// 说     明：JsonUtil的测试用例
	public static class TestJsonBean {
		public int id;
		public String name;
		public Vector3f pos;

		/**
		 * The empty constructor gives Gson a plain way to build instances when reading JSON.
		 */
		public TestJsonBean() {

		}

		public TestJsonBean(int id, String name, Vector3f pos) {
			this.id = id;
			this.name = name;
			this.pos = pos;
		}
	}

	public static class TestJsonArrayBean {
		public TestJsonBean[] arr;
	}

	/**
	 * Builds an object holding each primitive kind plus a three-element array, prints it, and
	 * parses it back to read every value. It then round-trips a two-bean array through both the
	 * string and the JsonObject forms, so each printed length should be 2.
	 */
	public static void main(String[] args) {
		// 创建Json测试一下
		JsonObject jso = new JsonObject();
		jso.addProperty("bool_value", true);
		jso.addProperty("int_value", 123);
		jso.addProperty("long_value", System.currentTimeMillis());
		jso.addProperty("float_value", 1.23f);
		jso.addProperty("string_value", "测试字符串");
		JsonArray jsa = new JsonArray();
		for (int i = 0; i < 3; i++) {
			JsonObject elem = new JsonObject();
			elem.addProperty("id", i);
			elem.addProperty("name", "test" + i);
			jsa.add(elem);
		}
		jso.add("array_value", jsa);

		// 测试Json输出
		String jsonStr = jso.toString();
		System.out.println(jsonStr);
		JsonParser parser = new JsonParser();
		JsonObject jso2 = parser.parse(jsonStr).getAsJsonObject();
		System.out.println(jso2.get("bool_value").getAsBoolean());
		System.out.println(jso2.get("int_value").getAsInt());
		System.out.println(jso2.get("long_value").getAsLong());
		System.out.println(jso2.get("float_value").getAsFloat());
		System.out.println(jso2.get("string_value").getAsString());
		JsonArray jsa2 = jso.getAsJsonArray("array_value");
		for (int i = 0; i < jsa2.size(); i++) {
			JsonObject elem = jsa2.get(i).getAsJsonObject();
			System.out.println(elem.get("id").getAsInt());
			System.out.println(elem.get("name").getAsString());
		}

		// 测试bean转json
		TestJsonArrayBean arrBean = new TestJsonArrayBean();
		arrBean.arr = new TestJsonBean[2];
		arrBean.arr[0] = new TestJsonBean(1, "test1", new Vector3f(1.0f, 1.0f, 1.0f));
		arrBean.arr[1] = new TestJsonBean(2, "test2", new Vector3f(2.0f, 2.0f, 2.0f));
		String arrBeanJson = beanToJson(arrBean);
		TestJsonArrayBean arrBeanNew = jsonToBean(arrBeanJson, TestJsonArrayBean.class);
		System.out.println(arrBeanNew.arr.length);
		JsonObject arrBeanJsonObj = beanToJsonObject(arrBean);
		arrBeanNew = jsonToBean(arrBeanJsonObj, TestJsonArrayBean.class);
		System.out.println(arrBeanNew.arr.length);
	}
}
