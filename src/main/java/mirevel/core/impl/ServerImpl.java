/*
 * Starts the platform from system properties and puts the built objects in a Guice injector held
 * by Context. start keeps its components and runs their public @AfterStart methods. stop runs
 * their @BeforeStop methods in the order the components were added. main adds a shutdown hook and
 * can run one transaction through Etf.
 */
package mirevel.core.impl;

import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.dom4j.DocumentHelper;

import com.google.inject.AbstractModule;
import com.google.inject.Guice;
import com.google.inject.Singleton;

import mirevel.annotations.AfterStart;
import mirevel.annotations.BeforeStop;
import mirevel.app.AppCluster;
import mirevel.app.atc.CallTrans;
import mirevel.context.Context;
import mirevel.engine.AppEngine;
import mirevel.engine.context.Etf;
import mirevel.rpc.Client;
import mirevel.rpc.Server;
import mirevel.rpc.msgpack.MsgPackClient;
import mirevel.rpc.msgpack.MsgPackServer;

public class ServerImpl {
	private String name;
	private List<Object> components = new ArrayList<Object>();

	public ServerImpl(String name) {
		this.name = name;
	}

	public String getName() {
		return this.name;
	}

	public void start(Object... components) throws Exception {
		this.components.addAll(Arrays.asList(components));
		this.invoke(AfterStart.class);
	}

	public void stop() throws Exception {
		this.invoke(BeforeStop.class);
	}

	private void invoke(Class<? extends Annotation> annotation) throws Exception {
		for (Object component : this.components) {
			// getMethods gives public methods, inherited ones included. Hooked methods must take
			// no arguments because invoke passes none, and their exceptions arrive as
			// InvocationTargetException.
			for (Method method : component.getClass().getMethods()) {
				if (method.isAnnotationPresent(annotation)) {
					method.invoke(component);
				}
			}
		}
	}

	// Settings: mirevel.name, mirevel.host, mirevel.port, mirevel.apps, mirevel.cluster.host, mirevel.cluster.port
	public static ServerImpl startFromSettings() throws Exception {
		final ServerImpl server = new ServerImpl(System.getProperty("mirevel.name", "mirevel"));
		// "demo,bank" yields apps demo and bank. Names are not trimmed.
		final AppEngine appEngine = new AppEngine(System.getProperty("mirevel.apps", "demo").split(","));
		// An unset mirevel.host gives null. Integer.getInteger falls back to 8800 if the port is
		// missing or not a number.
		final Server rpcServer = new MsgPackServer(System.getProperty("mirevel.host"), Integer.getInteger("mirevel.port", 8800));
		final Client client = new MsgPackClient(new org.msgpack.rpc.Client(System.getProperty("mirevel.cluster.host",
				"localhost"), Integer.getInteger("mirevel.cluster.port", 9090)));
		Context.setInjector(Guice.createInjector(new AbstractModule() {
			@Override
			protected void configure() {
				bind(ServerImpl.class).toInstance(server);
				bind(AppEngine.class).toInstance(appEngine);
				bind(Server.class).toInstance(rpcServer);
				bind(Client.class).toInstance(client);
				// Guice builds AppCluster itself, and Singleton makes the instance started below
				// the one shared by every injection.
				bind(AppCluster.class).in(Singleton.class);
			}
		}));
		server.start(Context.getInstance(AppCluster.class));
		return server;
	}

	// Arguments APP SERVICE XML: runs calltrans once with the XML's root element.
	public static void main(String[] args) throws Exception {
		final ServerImpl server = startFromSettings();
		Runtime.getRuntime().addShutdownHook(new Thread() {
			@Override
			public void run() {
				try {
					server.stop();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		// With any other argument count main only starts the platform. A return of 0 also prints
		// the reply popped from Etf.
		if (args.length == 3) {
			Etf.push(DocumentHelper.parseText(args[2]).getRootElement());
			int ret = CallTrans.callTrans(args[0], args[1]);
			System.out.println(ret);
			if (ret == 0) {
				System.out.println(Etf.pop().asXML());
			}
		}
	}
}
