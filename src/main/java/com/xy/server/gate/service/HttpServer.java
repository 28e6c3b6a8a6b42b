/*
 * Runs a Netty HTTP listener on its own thread and dispatches each request through a route map
 * that callers fill with addRoute. bind starts the thread that builds the pipeline, binds the port
 * and blocks until the server channel closes. Every connection gets a fresh
 * HttpServerInboundHandler holding this same map, so routes added after bind are still seen.
 */
package com.xy.server.gate.service;

import com.xy.server.gate.service.route.Route;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelOption;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioServerSocketChannel;
import io.netty.handler.codec.http.HttpObjectAggregator;
import io.netty.handler.codec.http.HttpRequestDecoder;
import io.netty.handler.codec.http.HttpResponseEncoder;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class HttpServer {
	
	/**
	 * Passed by reference to every connection's handler rather than copied.
	 */
	private Map<String, Route> routes = new HashMap<String, Route>();
	
	public void bind(String ip, int port) throws IOException, InterruptedException {
		
		// Bind errors surface on this thread rather than in the caller of bind.
		new Thread("ClientAccepter") {
			@Override
			public void run() {
				// The boss group accepts connections and the worker group does the per-connection
				// I/O.
				EventLoopGroup bossGroup = new NioEventLoopGroup();
				EventLoopGroup workerGroup = new NioEventLoopGroup();

				try {
					ServerBootstrap sb = new ServerBootstrap();
					sb.group(bossGroup, workerGroup)
							.channel(NioServerSocketChannel.class)
							.childHandler(new ChannelInitializer<SocketChannel>() {
								@Override
								protected void initChannel(SocketChannel ch)
										throws Exception {
									// The encoder handles outbound responses; inbound bytes pass
									// through the decoder and then the aggregator, which joins the
									// parts into one FullHttpRequest of up to 512*1024 = 524288
									// bytes before the handler sees it.
									ch.pipeline().addLast(new HttpResponseEncoder()); //out
									ch.pipeline().addLast(new HttpRequestDecoder());//in
									ch.pipeline().addLast("httpAggregator", new HttpObjectAggregator(512*1024)); // in
									ch.pipeline().addLast(new HttpServerInboundHandler(routes));//in
								}
							})
							.option(ChannelOption.SO_BACKLOG, 128)
							.childOption(ChannelOption.SO_KEEPALIVE, true);
					
					//绑定端口，开始接收进来的连接
					ChannelFuture cf = sb.bind(ip, port).sync();
					System.out.println(" started and listen on " + cf.channel().localAddress());
					Channel channel = cf.channel();
					// Blocks the listener thread until the server channel closes, and only then
					// lets the finally block shut down both groups.
					channel.closeFuture().sync();
				} catch (InterruptedException e) {
					e.printStackTrace();
					// Even on this early return, the finally block still shuts down both event
					// loop groups.
					return;//stop server
				} finally {
					workerGroup.shutdownGracefully();
					bossGroup.shutdownGracefully();
					System.out.println("group.shutdownGracefully()");
				}
			}
		}.start();
		
	}
	
	public void addRoute(String name, Route route) {
		// A second route added under the same path replaces the first.
		routes.put(name, route);
	}
	
}
