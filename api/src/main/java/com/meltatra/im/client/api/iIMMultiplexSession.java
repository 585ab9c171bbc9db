/*
 * Opens a session as a channel of an existing multiplexed socket connection, then connects that
 * channel and starts the session.
 */
package com.meltatra.im.client.api;

import com.meltatra.im.net.MultiplexConnectionFactory;
import com.meltatra.im.net.MultiplexSocketFactory;
import com.sun.im.service.CollaborationException;
import com.sun.im.service.CollaborationSessionListener;

import java.io.IOException;
import java.net.InetAddress;

public class iIMMultiplexSession extends iIMSession
{
	/**
	 * create a new session over a channel of an existing multiplexed socket connection.
	 */
	public iIMMultiplexSession(iIMSessionFactory fac,
			MultiplexSocketFactory socketFactory,
            InetAddress clientHost,
            int clientPort,
            String serviceUrl, String loginName,
            String password,
            int loginType,
            CollaborationSessionListener listener)
			throws CollaborationException, IOException
{
	// init runs first with the login details; the channel below is then opened using the session's
	// _props.
	init(fac, serviceUrl, loginName, password, loginType, listener);
	iIMSessionFactory.debug("creating channel to "+serviceUrl);
	MultiplexConnectionFactory mcf = socketFactory.createChannel(
        clientHost,clientPort, _props);
	// The channel becomes the session's connectionFactory, so connect, the version query and start
	// all go over it.
	connectionFactory = mcf;
	connectionFactory.connect();
	iIMSessionFactory.debug("Server Version: "+ connectionFactory.getServerVersionDisplayString());
	start();
}
};
