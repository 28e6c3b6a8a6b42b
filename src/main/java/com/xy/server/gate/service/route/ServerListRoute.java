/*
 * Answers with the JSON object in serverlist.json plus a times field holding the current time in
 * milliseconds. The file is read and parsed on every call, so edits show on the next request. A
 * missing file or a document that is not a JSON object makes call throw.
 */
package com.xy.server.gate.service.route;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.http.DefaultFullHttpResponse;
import io.netty.handler.codec.http.FullHttpRequest;
import io.netty.handler.codec.http.FullHttpResponse;
import io.netty.handler.codec.http.HttpResponseStatus;
import io.netty.handler.codec.http.HttpVersion;

import java.io.File;
import java.nio.file.Files;

/**
 * The server list: serverlist.json from the working directory with "times" (now) added,
 * as the billing CqLoginServlet serves it for service=client.getServerList.
 */
public class ServerListRoute implements Route {

	@Override
	public FullHttpResponse call(ChannelHandlerContext ctx, FullHttpRequest req) throws Exception {
		String content = new String(Files.readAllBytes(new File("serverlist.json").toPath()), "UTF-8");
		JsonObject jsonObj = JsonParser.parseString(content).getAsJsonObject();
		jsonObj.addProperty("times", System.currentTimeMillis());
		byte[] json = jsonObj.toString().getBytes("UTF-8");

		FullHttpResponse resp = new DefaultFullHttpResponse(HttpVersion.HTTP_1_1, HttpResponseStatus.OK,
				Unpooled.wrappedBuffer(json));
		resp.headers().set("Content-Type", "application/json;charset=UTF-8");
		// The length is the UTF-8 byte count, which differs from the string length when the list
		// has non-ASCII text.
		resp.headers().set("Content-Length", json.length);
		return resp;
	}
}
