package com.xy.server.gate.service.route;

import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.http.FullHttpRequest;
import io.netty.handler.codec.http.FullHttpResponse;

/**
 * Handles one exact request path. The caller writes the returned response and then closes the
 * connection.
 */
public interface Route {
	/**
	 * @param ctx channel context of the request
	 * @param req the aggregated request
	 * @return HttpResponse
	 * @throws Exception 
	 */
	
	FullHttpResponse call(ChannelHandlerContext ctx, FullHttpRequest req) throws Exception;
	
}
