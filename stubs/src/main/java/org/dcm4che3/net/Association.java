// Stand-in for dcm4che3 (org.dcm4che3.net.Association): one DICOM association over TCP (PS3.8 upper layer:
// A-ASSOCIATE, P-DATA-TF, A-RELEASE, A-ABORT) carrying DIMSE messages (PS3.7: C-ECHO, C-STORE, C-MOVE,
// C-CANCEL). A reader thread takes every incoming PDU; responses go to the DimseRSPHandler registered
// under the request's Message ID, requests to the device's DimseRQHandler.
package org.dcm4che3.net;

import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.locks.ReentrantLock;

import org.dcm4che3.data.Attributes;
import org.dcm4che3.data.VR;
import org.dcm4che3.io.DicomInputStream;
import org.dcm4che3.io.DicomOutputStream;
import org.dcm4che3.net.pdu.AAssociateAC;
import org.dcm4che3.net.pdu.AAssociateRJ;
import org.dcm4che3.net.pdu.AAssociateRQ;
import org.dcm4che3.net.pdu.PresentationContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runs one DICOM association over a socket. request() or accept() negotiates the association
 * first, and only then may messages be sent. After that, readLoop joins the command PDVs of each
 * message, decodes any data set, and passes it on: responses go to the handler stored under their
 * Message ID, and other requests go to the device's DimseRQHandler. Outgoing messages are written
 * under writeLock, so messages sent from different threads never mix their PDUs. Callers waiting
 * on state or rspHandlers are woken by notifyAll when a final response arrives or the association
 * closes.
 */
public class Association {

  private static final Logger log = LoggerFactory.getLogger(Association.class);
  private static final String VERIFICATION = "1.2.840.10008.1.1";

  private enum State { ESTABLISHING, READY, RELEASING, CLOSED }

  /** One PDV of the P-DATA-TF PDU being read; buf is reused by the next PDU. */
  record PDV(int pcid, boolean command, boolean last, byte[] buf, int off, int len) {
  }

  private final Device device;
  private final Connection conn;
  private final Socket sock;
  private final DataInputStream in;
  private final OutputStream out;
  private final ReentrantLock writeLock = new ReentrantLock();
  private final Map<Integer, DimseRSPHandler> rspHandlers = new LinkedHashMap<>();
  private volatile State state = State.ESTABLISHING;
  private AAssociateRQ rq;
  private AAssociateAC ac;
  private int maxPDVLength = 16378;
  private int lastMsgId;
  private volatile long lastActivity = System.currentTimeMillis();
  private byte[] pdu = new byte[0];
  private int pduPos;
  private int pduEnd;

  Association(Device device, Connection conn, Socket sock) throws IOException {
    this.device = device;
    this.conn = conn;
    this.sock = sock;
    this.in = new DataInputStream(sock.getInputStream());
    this.out = new BufferedOutputStream(sock.getOutputStream(), 65536);
  }

  // ---- establishment -------------------------------------------------------------------------

  /** Requestor side: sends the A-ASSOCIATE-RQ and waits for the AC (or RJ / A-ABORT). */
  void request(AAssociateRQ rq) throws IOException {
    this.rq = rq;
    try {
      writeRaw(rq.toPDU());
      sock.setSoTimeout(conn.getAcceptTimeout());
      int type = readPDU();
      byte[] body = java.util.Arrays.copyOf(pdu, pduEnd);
      pduPos = pduEnd = 0;
      switch (type) {
        case 0x02 -> ac = AAssociateAC.fromPDU(body);
        case 0x03 -> throw new AAssociateRJ(body[1] & 0xFF, body[2] & 0xFF, body[3] & 0xFF);
        case 0x07 -> throw new IOException("A-ABORT received instead of A-ASSOCIATE-AC");
        default -> throw new IOException("Unexpected PDU type " + type + " instead of A-ASSOCIATE-AC");
      }
      sock.setSoTimeout(0);
    } catch (IOException e) {
      closeSocket();
      throw e;
    }
    setMaxPDV(ac.getMaxPDULength());
    state = State.READY;
    device.addAssociation(this);
    device.execute(this::readLoop, "Association-" + rq.getCalledAET());
  }

  /** Acceptor side: reads the A-ASSOCIATE-RQ, answers AC or RJ, then serves requests until closed. */
  void accept() {
    try {
      sock.setSoTimeout(conn.getRequestTimeout());
      int type = readPDU();
      if (type != 0x01) throw new IOException("Unexpected PDU type " + type + " instead of A-ASSOCIATE-RQ");
      rq = AAssociateRQ.fromPDU(java.util.Arrays.copyOf(pdu, pduEnd));
      pduPos = pduEnd = 0;
      if (device.getApplicationEntity(rq.getCalledAET()) == null) {
        // rejected-permanent, service-user, called AE title not recognized (PS3.8 9.3.4)
        writeRaw(new byte[] { 0x03, 0, 0, 0, 0, 4, 0, 1, 1, 7 });
        closeSocket();
        return;
      }
      ac = new AAssociateAC();
      ac.setCalledAET(rq.getCalledAET());
      ac.setCallingAET(rq.getCallingAET());
      // In this stub, each proposed context is accepted with the transfer syntax
      // pc.getTransferSyntax() gives whenever the device has a DimseRQHandler, and each one is
      // refused when it has none. dcm4che instead negotiates each context against the transfer
      // capabilities configured for the called AE.
      boolean serving = device.getDimseRQHandler() != null;
      for (PresentationContext pc : rq.getPresentationContexts()) {
        String ts = pc.getTransferSyntax();
        ac.addPresentationContext(serving && ts != null
            ? new PresentationContext(pc.getPCID(), PresentationContext.ACCEPTANCE, pc.getAbstractSyntax(), ts)
            : new PresentationContext(pc.getPCID(), PresentationContext.ABSTRACT_SYNTAX_NOT_SUPPORTED,
                pc.getAbstractSyntax(), ts == null ? "" : ts));
      }
      writeRaw(ac.toPDU());
      sock.setSoTimeout(0);
      setMaxPDV(rq.getMaxPDULength());
      state = State.READY;
      device.addAssociation(this);
    } catch (IOException e) {
      log.debug("Association request not accepted: {}", e.toString());
      closeSocket();
      return;
    }
    readLoop();
  }

  private void setMaxPDV(int maxPDULength) {
    maxPDVLength = (maxPDULength <= 0 ? 16384 : Math.min(maxPDULength, 1 << 20)) - 6;
  }

  // ---- public API ----------------------------------------------------------------------------

  public Socket getSocket() {
    return sock;
  }

  public boolean isReadyForDataTransfer() {
    return state == State.READY;
  }

  public synchronized int nextMessageID() {
    lastMsgId = lastMsgId >= 0xFFFF ? 1 : lastMsgId + 1;
    return lastMsgId;
  }

  /** The transfer syntaxes the peer accepted for an abstract syntax (empty if none). */
  public Set<String> getTransferSyntaxesFor(String cuid) {
    Set<String> tss = new LinkedHashSet<>();
    if (ac == null) return tss;
    for (PresentationContext pc : ac.getPresentationContexts()) {
      PresentationContext prop = rq.getPresentationContext(pc.getPCID());
      if (pc.isAccepted() && prop != null && prop.getAbstractSyntax().equals(cuid)) tss.add(pc.getTransferSyntax());
    }
    return tss;
  }

  public Attributes createFileMetaInformation(String iuid, String cuid, String tsuid) {
    return Attributes.createFileMetaInformation(iuid, cuid, tsuid);
  }

  public DimseRSP cecho() throws IOException, InterruptedException {
    return cecho(VERIFICATION);
  }

  public DimseRSP cecho(String cuid) throws IOException, InterruptedException {
    PresentationContext pc = pcFor(cuid, null);
    FutureDimseRSP rsp = new FutureDimseRSP(this, nextMessageID(), conn.getResponseTimeout());
    invoke(pc, Commands.mkRQ(Commands.C_ECHO_RQ, rsp.getMessageID(), cuid, false), null, rsp);
    return rsp;
  }

  /** C-STORE-RQ with the Message ID of rspHandler; data writes the data set in tsuid. */
  public void cstore(String cuid, String iuid, int priority, DataWriter data, String tsuid,
      DimseRSPHandler rspHandler) throws IOException, InterruptedException {
    PresentationContext pc = pcFor(cuid, tsuid);
    Attributes cmd = Commands.mkRQ(Commands.C_STORE_RQ, rspHandler.getMessageID(), cuid, true);
    cmd.setInt(Commands.Priority, VR.US, priority);
    cmd.setString(Commands.AffectedSOPInstanceUID, VR.UI, iuid);
    invoke(pc, cmd, data, rspHandler);
  }

  /** C-MOVE-RQ with the identifier keys, to be moved to destination. */
  public void cmove(String cuid, int priority, Attributes keys, String tsuid, String destination,
      DimseRSPHandler rspHandler) throws IOException, InterruptedException {
    PresentationContext pc = pcFor(cuid, tsuid);
    Attributes cmd = Commands.mkRQ(Commands.C_MOVE_RQ, rspHandler.getMessageID(), cuid, true);
    cmd.setInt(Commands.Priority, VR.US, priority);
    cmd.setString(Commands.MoveDestination, VR.AE, destination);
    invoke(pc, cmd, (out, ts) -> {
      DicomOutputStream dos = new DicomOutputStream(out, ts);
      dos.writeDataset(null, keys);
      dos.close();
    }, rspHandler);
  }

  /** Waits until every request has its final response; aborts after the response timeout without any. */
  public synchronized void waitForOutstandingRSP() throws InterruptedException {
    int timeout = conn.getResponseTimeout();
    while (!rspHandlers.isEmpty() && state != State.CLOSED) {
      if (timeout <= 0) {
        wait();
        continue;
      }
      long left = lastActivity + timeout - System.currentTimeMillis();
      if (left <= 0) {
        log.warn("No DIMSE response within {} ms: aborting the association", timeout);
        abort();
        return;
      }
      wait(left);
    }
  }

  /** A-RELEASE: asks the peer to release and waits for its A-RELEASE-RP (or the release timeout). */
  public void release() throws IOException {
    if (state != State.READY) return;
    state = State.RELEASING;
    writeRaw(new byte[] { 0x05, 0, 0, 0, 0, 4, 0, 0, 0, 0 });
    int timeout = conn.getReleaseTimeout();
    long deadline = System.currentTimeMillis() + timeout;
    synchronized (this) {
      try {
        while (state != State.CLOSED) {
          long left = timeout > 0 ? deadline - System.currentTimeMillis() : 0;
          if (timeout > 0 && left <= 0) {
            abort();
            throw new SocketTimeoutException("No A-RELEASE-RP within " + timeout + " ms");
          }
          wait(Math.max(left, 0));
        }
      } catch (InterruptedException e) {
        Thread.currentThread().interrupt();
        abort();
      }
    }
  }

  /** A-ABORT: tells the peer (when the line is free) and closes the socket. */
  public void abort() {
    if (state == State.CLOSED) return;
    if (writeLock.tryLock()) {
      try {
        out.write(new byte[] { 0x07, 0, 0, 0, 0, 4, 0, 0, 0, 0 });
        out.flush();
      } catch (IOException e) {
        log.debug("A-ABORT not sent: {}", e.toString());
      } finally {
        writeLock.unlock();
      }
    }
    closeSocket();
  }

  /** Answers a request received on pc (acceptor side). */
  public void writeDimseRSP(PresentationContext pc, Attributes rsp) throws IOException {
    writeMessage(pc.getPCID(), rsp, null, null);
  }

  @Override
  public String toString() {
    return "Association[" + (rq == null ? "?" : rq.getCallingAET() + "->" + rq.getCalledAET()) + ", " + state + "]";
  }

  // ---- sending -------------------------------------------------------------------------------

  void cancel(int pcid, int msgId) throws IOException {
    Attributes cmd = new Attributes();
    cmd.setInt(Commands.CommandField, VR.US, Commands.C_CANCEL_RQ);
    cmd.setInt(Commands.MessageIDBeingRespondedTo, VR.US, msgId);
    cmd.setInt(Commands.CommandDataSetType, VR.US, Commands.NO_DATASET);
    writeMessage(pcid, cmd, null, null);
  }

  /** The accepted context for cuid (and tsuid, unless null). */
  private PresentationContext pcFor(String cuid, String tsuid) throws NoPresentationContextException {
    boolean sopClassAccepted = false;
    if (ac != null) {
      for (PresentationContext pc : ac.getPresentationContexts()) {
        PresentationContext prop = rq.getPresentationContext(pc.getPCID());
        if (!pc.isAccepted() || prop == null || !prop.getAbstractSyntax().equals(cuid)) continue;
        sopClassAccepted = true;
        if (tsuid == null || tsuid.equals(pc.getTransferSyntax())) return pc;
      }
    }
    throw new NoPresentationContextException(sopClassAccepted
        ? "No Presentation Context for Abstract Syntax " + cuid + " with Transfer Syntax " + tsuid + " accepted"
        : "No Presentation Context for Abstract Syntax " + cuid + " accepted");
  }

  private void invoke(PresentationContext pc, Attributes cmd, DataWriter data, DimseRSPHandler h)
      throws IOException {
    if (state != State.READY) throw new IOException("Association not ready for data transfer: " + this);
    int msgId = h.getMessageID();
    h.setPCID(pc.getPCID());
    synchronized (this) {
      rspHandlers.put(msgId, h);
    }
    try {
      writeMessage(pc.getPCID(), cmd, data, pc.getTransferSyntax());
    } catch (IOException | RuntimeException e) {
      synchronized (this) {
        rspHandlers.remove(msgId);
      }
      // A message cut off half-way leaves the association unusable.
      abort();
      throw e;
    }
  }

  private void writeMessage(int pcid, Attributes cmd, DataWriter data, String tsuid) throws IOException {
    writeLock.lock();
    try {
      PDVOutputStream cout = new PDVOutputStream(this, pcid, true, maxPDVLength);
      cout.write(Commands.encode(cmd));
      cout.close();
      if (data != null) {
        PDVOutputStream dout = new PDVOutputStream(this, pcid, false, maxPDVLength);
        data.writeTo(dout, tsuid);
        dout.close();
      }
      lastActivity = System.currentTimeMillis();
    } finally {
      writeLock.unlock();
    }
  }

  /** One P-DATA-TF PDU holding one PDV (called by PDVOutputStream under the write lock). */
  void writePDV(int pcid, int mch, byte[] b, int len) throws IOException {
    byte[] h = new byte[12];
    putInt(h, 2, 6 + len);
    h[0] = 0x04;
    putInt(h, 6, 2 + len);
    h[10] = (byte) pcid;
    h[11] = (byte) mch;
    out.write(h);
    out.write(b, 0, len);
    out.flush();
  }

  private void writeRaw(byte[] b) throws IOException {
    writeLock.lock();
    try {
      out.write(b);
      out.flush();
    } finally {
      writeLock.unlock();
    }
  }

  private static void putInt(byte[] b, int off, int v) {
    b[off] = (byte) (v >>> 24);
    b[off + 1] = (byte) (v >>> 16);
    b[off + 2] = (byte) (v >>> 8);
    b[off + 3] = (byte) v;
  }

  // ---- receiving -----------------------------------------------------------------------------

  /** Reads one PDU into pdu[0..pduEnd); returns its type. */
  private int readPDU() throws IOException {
    int type = in.read();
    if (type < 0) throw new EOFException("Connection closed by peer");
    in.readByte();
    int len = in.readInt();
    if (len < 0 || len > (64 << 20)) throw new IOException("Bad PDU length " + len);
    if (pdu.length < len) pdu = new byte[len];
    in.readFully(pdu, 0, len);
    pduPos = 0;
    pduEnd = len;
    lastActivity = System.currentTimeMillis();
    return type;
  }

  /** The next PDV, or null when the association ended (A-RELEASE or A-ABORT). */
  PDV nextPDV() throws IOException {
    while (pduPos >= pduEnd) {
      int type = readPDU();
      switch (type) {
        case 0x04:
          break;
        case 0x05: // A-RELEASE-RQ
          state = State.RELEASING;
          writeRaw(new byte[] { 0x06, 0, 0, 0, 0, 4, 0, 0, 0, 0 });
          return null;
        case 0x06: // A-RELEASE-RP
        case 0x07: // A-ABORT
          return null;
        default:
          throw new IOException("Unexpected PDU type " + type);
      }
    }
    int len = ((pdu[pduPos] & 0xFF) << 24) | ((pdu[pduPos + 1] & 0xFF) << 16) | ((pdu[pduPos + 2] & 0xFF) << 8)
        | (pdu[pduPos + 3] & 0xFF);
    if (len < 2 || pduPos + 4 + len > pduEnd) throw new IOException("Bad PDV length " + len);
    int mch = pdu[pduPos + 5];
    PDV p = new PDV(pdu[pduPos + 4] & 0xFF, (mch & 1) != 0, (mch & 2) != 0, pdu, pduPos + 6, len - 2);
    pduPos += 4 + len;
    return p;
  }

  private void readLoop() {
    try {
      for (PDV p; (p = nextPDV()) != null;) {
        if (!p.command()) throw new IOException("Data PDV where a command was expected");
        int pcid = p.pcid();
        java.io.ByteArrayOutputStream cb = new java.io.ByteArrayOutputStream();
        cb.write(p.buf(), p.off(), p.len());
        while (!p.last()) {
          p = nextPDV();
          if (p == null) return;
          if (!p.command() || p.pcid() != pcid) throw new IOException("Unexpected PDV inside a command");
          cb.write(p.buf(), p.off(), p.len());
        }
        Attributes cmd = Commands.decode(cb.toByteArray());
        PresentationContext pc = ac.getPresentationContext(pcid);
        if (pc == null || !pc.isAccepted()) throw new IOException("Message on unaccepted presentation context " + pcid);
        int cf = cmd.getInt(Commands.CommandField, 0);
        boolean withData = cmd.getInt(Commands.CommandDataSetType, Commands.NO_DATASET) != Commands.NO_DATASET;
        PDVInputStream data = withData ? new PDVInputStream(this, pcid) : null;
        if ((cf & Commands.RSP) != 0) {
          Attributes ds = null;
          if (data != null) {
            ds = new DicomInputStream(data, pc.getTransferSyntax()).readDataset();
          }
          onDimseRSP(cmd, ds);
        } else if (cf != Commands.C_CANCEL_RQ) {
          DimseRQHandler h = device.getDimseRQHandler();
          if (h != null) h.onDimseRQ(this, pc, cmd, data);
          else writeDimseRSP(pc, Commands.mkRSP(cmd, Status.UnrecognizedOperation));
        }
        if (data != null) data.skipAll();
      }
    } catch (IOException | RuntimeException e) {
      if (state == State.READY) log.debug("{} closed: {}", this, e.toString());
    } finally {
      closed();
    }
  }

  private void onDimseRSP(Attributes cmd, Attributes data) {
    int msgId = cmd.getInt(Commands.MessageIDBeingRespondedTo, -1);
    DimseRSPHandler h;
    synchronized (this) {
      h = rspHandlers.get(msgId);
    }
    if (h == null) {
      log.debug("{}: response to unknown message {}", this, msgId);
      return;
    }
    h.onDimseRSP(this, cmd, data);
    if (!Status.isPending(cmd.getInt(Commands.Status, -1))) {
      synchronized (this) {
        rspHandlers.remove(msgId);
        notifyAll();
      }
    }
  }

  private void closeSocket() {
    try {
      sock.close();
    } catch (IOException e) {
      log.debug("socket close: {}", e.toString());
    }
  }

  private void closed() {
    closeSocket();
    List<DimseRSPHandler> pending;
    synchronized (this) {
      state = State.CLOSED;
      pending = new ArrayList<>(rspHandlers.values());
      rspHandlers.clear();
      notifyAll();
    }
    device.removeAssociation(this);
    for (DimseRSPHandler h : pending) h.onClose(this);
  }
}
