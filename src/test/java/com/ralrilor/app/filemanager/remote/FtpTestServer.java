/*
 * Starts an embedded Apache FtpServer on the loopback address, with one user whose home is a given
 * folder, so the app's FTP screens talk to a real server; stop shuts it down.
 */
package com.ralrilor.app.filemanager.remote;

import com.ralrilor.app.filemanager.Steps;

import org.apache.ftpserver.DataConnectionConfigurationFactory;
import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;

import java.io.File;
import java.net.InetAddress;
import java.util.Collections;

/** A real FTP server (Apache FtpServer) on this machine's loopback, one user with a writable home. */
final class FtpTestServer {
    static final String USER = "tester";
    static final String PASSWORD = "secret";
    /**
     * The control listener and the passive data address both use this host, which the tests also
     * store as the server name.
     */
    final String host = InetAddress.getLoopbackAddress().getHostAddress();
    final int port;
    private final FtpServer server;

    FtpTestServer(File home) throws Exception {
        // The port comes from Steps.closedPort, and it is the one clients must dial.
        port = Steps.closedPort();
        FtpServerFactory serverFactory = new FtpServerFactory();
        ListenerFactory listener = new ListenerFactory();
        listener.setServerAddress(host);
        listener.setPort(port);
        DataConnectionConfigurationFactory data = new DataConnectionConfigurationFactory();
        // Passive transfers advertise the loopback address too, so data connections stay on this
        // machine.
        data.setPassiveAddress(host);
        listener.setDataConnectionConfiguration(data.createDataConnectionConfiguration());
        serverFactory.addListener("default", listener.createListener());
        BaseUser user = new BaseUser();
        user.setName(USER);
        user.setPassword(PASSWORD);
        user.setHomeDirectory(home.getAbsolutePath());
        // WritePermission lets the app upload, rename, move and delete inside the home folder.
        user.setAuthorities(Collections.singletonList(new WritePermission()));
        serverFactory.setUserManager(new PropertiesUserManagerFactory().createUserManager());
        serverFactory.getUserManager().save(user);
        server = serverFactory.createServer();
        // The server is listening once start returns.
        server.start();
    }

    void stop() {
        server.stop();
    }
}
