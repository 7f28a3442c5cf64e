// Stand-in for dcm4che3 (org.dcm4che3.tool.storescu.StoreSCU): sends DICOM files over one association
// with C-STORE; the contexts come from the files added, the responses go to RSPHandlerFactory's handlers.
package org.dcm4che3.tool.storescu;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.util.Set;

import org.dcm4che3.data.Attributes;
import org.dcm4che3.data.Tag;
import org.dcm4che3.data.UID;
import org.dcm4che3.io.DicomInputStream;
import org.dcm4che3.io.DicomOutputStream;
import org.dcm4che3.net.ApplicationEntity;
import org.dcm4che3.net.Association;
import org.dcm4che3.net.Connection;
import org.dcm4che3.net.DimseRSPHandler;
import org.dcm4che3.net.IncompatibleConnectionException;
import org.dcm4che3.net.NoPresentationContextException;
import org.dcm4che3.net.Priority;
import org.dcm4che3.net.pdu.AAssociateRQ;
import org.dcm4che3.net.pdu.PresentationContext;

public class StoreSCU {

  /** Makes the response handler for each file sent. */
  public interface RSPHandlerFactory {
    DimseRSPHandler createDimseRSPHandler(File f);
  }

  private final ApplicationEntity ae;
  private final Connection remote = new Connection();
  private final AAssociateRQ rq = new AAssociateRQ();
  private RSPHandlerFactory rspHandlerFactory;
  private Attributes attrs;
  private Association as;

  public StoreSCU(ApplicationEntity ae) throws IOException {
    this.ae = ae;
    rq.addPresentationContext(new PresentationContext(1, UID.Verification, UID.ImplicitVRLittleEndian));
  }

  public void setRspHandlerFactory(RSPHandlerFactory factory) {
    this.rspHandlerFactory = factory;
  }

  public AAssociateRQ getAAssociateRQ() {
    return rq;
  }

  public Connection getRemoteConnection() {
    return remote;
  }

  /** Attributes to set in every data set sent (the project passes none). */
  public void setAttributes(Attributes attrs) {
    this.attrs = attrs;
  }

  /**
   * Proposes the file's SOP class: for a class not yet proposed Explicit VR LE and Implicit VR LE,
   * and in any case the file's own transfer syntax, each as a context of its own.
   */
  public boolean addFile(BufferedWriter fileInfos, File f, long endFmi, Attributes fmi, Attributes ds)
      throws IOException {
    String cuid = fmi.getString(Tag.MediaStorageSOPClassUID);
    String ts = fmi.getString(Tag.TransferSyntaxUID);
    if (cuid == null || ts == null) return false;
    if (!proposed(cuid, null)) {
      addContext(cuid, UID.ExplicitVRLittleEndian);
      addContext(cuid, UID.ImplicitVRLittleEndian);
    }
    if (!proposed(cuid, ts)) addContext(cuid, ts);
    return true;
  }

  private boolean proposed(String cuid, String ts) {
    for (PresentationContext pc : rq.getPresentationContexts())
      if (pc.getAbstractSyntax().equals(cuid) && (ts == null || ts.equals(pc.getTransferSyntax()))) return true;
    return false;
  }

  private void addContext(String cuid, String ts) throws IOException {
    int n = rq.getPresentationContexts().size();
    if (n >= 128) throw new IOException("More than 128 presentation contexts");
    rq.addPresentationContext(new PresentationContext(2 * n + 1, cuid, ts));
  }

  public void open() throws IOException, InterruptedException, IncompatibleConnectionException,
      GeneralSecurityException {
    as = ae.connect(remote, rq);
  }

  /**
   * Sends one file: in its own transfer syntax if accepted (bytes after the meta information as they are),
   * else re-encoded in Explicit or Implicit VR Little Endian; a compressed file whose syntax was refused
   * is not decompressed here and fails with NoPresentationContextException.
   */
  public void send(File f, long fmiEndPos, String cuid, String iuid, String filets)
      throws IOException, InterruptedException {
    Set<String> tss = as.getTransferSyntaxesFor(cuid);
    if (tss.isEmpty())
      throw new NoPresentationContextException("No Presentation Context for Abstract Syntax " + cuid + " accepted");
    if (tss.contains(filets)) {
      as.cstore(cuid, iuid, Priority.NORMAL, (out, ts) -> {
        try (InputStream in = new FileInputStream(f)) {
          in.skipNBytes(fmiEndPos);
          in.transferTo(out);
        }
      }, filets, rspHandlerFactory.createDimseRSPHandler(f));
      return;
    }
    String ts = tss.contains(UID.ExplicitVRLittleEndian) ? UID.ExplicitVRLittleEndian
        : tss.contains(UID.ImplicitVRLittleEndian) ? UID.ImplicitVRLittleEndian : null;
    if (ts == null || !isUncompressed(filets))
      throw new NoPresentationContextException("No Presentation Context for Abstract Syntax " + cuid
          + " with Transfer Syntax " + filets + " accepted");
    as.cstore(cuid, iuid, Priority.NORMAL, (out, tsuid) -> {
      Attributes ds;
      try (DicomInputStream din = new DicomInputStream(f)) {
        din.readFileMetaInformation();
        ds = din.readDataset();
      }
      DicomOutputStream dos = new DicomOutputStream(out, tsuid);
      dos.writeDataset(null, ds);
      dos.close();
    }, ts, rspHandlerFactory.createDimseRSPHandler(f));
  }

  private static boolean isUncompressed(String ts) {
    return UID.ImplicitVRLittleEndian.equals(ts) || UID.ExplicitVRLittleEndian.equals(ts)
        || UID.ExplicitVRBigEndian.equals(ts);
  }

  /** Waits for the outstanding responses and releases the association. */
  public void close() throws IOException, InterruptedException {
    Association a = as;
    as = null;
    if (a != null && a.isReadyForDataTransfer()) {
      a.waitForOutstandingRSP();
      a.release();
    }
  }
}
