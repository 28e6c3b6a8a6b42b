/*
 * Handles each aggregated request on a connection by taking the path before any query string,
 * finding its Route in the shared map and writing back the route's response. An unknown path gets
 * an empty 404. Both replies close the connection once written, and any pipeline error logs and
 * closes it.
 */
package com.xy.server.gate.service;

import com.xy.server.gate.service.route.Route;

import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.handler.codec.http.DefaultFullHttpResponse;
import io.netty.handler.codec.http.FullHttpRequest;
import io.netty.handler.codec.http.FullHttpResponse;
import io.netty.handler.codec.http.HttpHeaders;
import io.netty.handler.codec.http.HttpResponseStatus;
import io.netty.handler.codec.http.HttpVersion;

import java.net.InetSocketAddress;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HttpServerInboundHandler extends SimpleChannelInboundHandler<FullHttpRequest> {
	
	private static final Logger log = LoggerFactory.getLogger(HttpServerInboundHandler.class);
	
	private Map<String, Route> routes ;
	
	public HttpServerInboundHandler(Map<String, Route> routes) {
		this.routes = routes;
	}
	
	@Override
	public void channelRead0(ChannelHandlerContext ctx, FullHttpRequest request) throws Exception {
		
		InetSocketAddress insocket = (InetSocketAddress) ctx.channel().remoteAddress();
		String clientip = insocket.getAddress().getHostAddress();
		int clientport = insocket.getPort();
		String uri = request.getUri();
		String label = "";
		
		System.out.println("clientip="+clientip+":"+clientport+", uri="+uri);
		
		// Only a question mark after position 0 splits off the query: /cqipd/login?service=x gives
		// /cqipd/login, while a URI with no question mark or one starting with it is used whole.
		int index = uri.indexOf("?");
		if(index >0){
			label = uri.substring(0, index);
		}else{
			label = uri;
		}
		
		Route route = routes.get(label);
		if(route != null){
			// An exception from the route reaches exceptionCaught, which closes the channel
			// without sending a response.
			FullHttpResponse response = route.call(ctx, request);
			
			// The keep-alive header only mirrors the request; the CLOSE listener below still ends
			// the connection after the write.
			if (HttpHeaders.isKeepAlive(request)) {
				response.headers().set("CONNECTION", "keep-alive");
			}
			
			// write back
			ctx.writeAndFlush(response).addListener(ChannelFutureListener.CLOSE);
		}else{
			log.info("label="+label+" has not a route");
			// Sends a bodyless 404 and closes the connection.
			ctx.writeAndFlush(new DefaultFullHttpResponse(HttpVersion.HTTP_1_1, HttpResponseStatus.NOT_FOUND))
					.addListener(ChannelFutureListener.CLOSE);
		}
		
	}


	@Override
	public void channelReadComplete(ChannelHandlerContext ctx) throws Exception {
		ctx.flush();
	}

	@Override  
    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {  
        cause.printStackTrace();  
        log.error(cause.toString());
        // Any error closes the connection.
        ctx.close();  
    }  

}
