/*
 * Exercises BasePluginStubSvr with a one-method remote echo object. The test binds it on a free
 * port, calls it remotely through RmiConnectionManager.lookupStub, has a second bind on the same
 * port refused, and releases both servers. EchoSvr supplies only the stub factory and the plugin
 * identifier; the binding itself is done by the base class.
 */
package elbelor.rmi;

import static org.junit.jupiter.api.Assertions.*;

import java.net.ServerSocket;
import java.rmi.Remote;
import java.rmi.RemoteException;
import java.rmi.server.UnicastRemoteObject;

import org.junit.jupiter.api.Test;

import elbelor.util.ui.RmiConnectionManager;

/** A plugin stub bound on a free port is found through RmiConnectionManager, and released. */
class BasePluginStubSvrTest {
  public interface Echo extends Remote {
    String echo(String s) throws RemoteException;
  }

  /**
   * Exported on an anonymous port because of the 0 passed to UnicastRemoteObject.
   */
  static class EchoImpl extends UnicastRemoteObject implements Echo {
    private static final long serialVersionUID = 1L;
    EchoImpl() throws RemoteException {
      super(0);
    }
    @Override
    public String echo(String s) {
      return "echo:" + s;
    }
  }

  static class EchoSvr extends BasePluginStubSvr<Echo> {
    EchoSvr() {
      super("echo", 0);
    }
    @Override
    protected Echo createStub() throws RemoteException {
      return new EchoImpl();
    }
    @Override
    protected String getPluginIdentifier() {
      return "EchoPlugin";
    }
  }

  @Test
  void bindLookupReleaseAndRefuseABusyPort() throws Exception {
    // Takes a port that is free at probe time, and closes the socket before bind so the server can
    // take the port.
    int port;
    try (ServerSocket s = new ServerSocket(0)) {
      port = s.getLocalPort();
    }
    EchoSvr svr = new EchoSvr();
    assertTrue(svr.bind("EchoStub", port));
    Echo stub = (Echo) RmiConnectionManager.lookupStub(port, "EchoStub");
    assertEquals("echo:x", stub.echo("x"));
    EchoSvr refused = new EchoSvr();
    // Releasing the refused server must leave the first binding in place, as the next call checks.
    assertFalse(refused.bind("EchoStub", port), "a second server on the same port is refused");
    refused.release();
    assertEquals("echo:y", ((Echo) RmiConnectionManager.lookupStub(port, "EchoStub")).echo("y"), "the live server's stub stays bound");
    svr.release();
    // After release, lookupStub returns null instead of throwing.
    assertNull(RmiConnectionManager.lookupStub(port, "EchoStub"));
  }
}
