// Stand-in for dcm4che3 (org.dcm4che3.net.pdu.PresentationContext): a presentation context item of an
// A-ASSOCIATE-RQ (abstract syntax + proposed transfer syntaxes) or -AC (result + accepted syntax), PS3.8 9.3.
package org.dcm4che3.net.pdu;

public class PresentationContext {

  public static final int ACCEPTANCE = 0;
  public static final int ABSTRACT_SYNTAX_NOT_SUPPORTED = 3;

  private final int pcid;
  private final int result;
  private final String abstractSyntax;
  private final String[] transferSyntaxes;

  public PresentationContext(int pcid, String abstractSyntax, String... transferSyntaxes) {
    this(pcid, ACCEPTANCE, abstractSyntax, transferSyntaxes);
  }

  public PresentationContext(int pcid, int result, String abstractSyntax, String... transferSyntaxes) {
    this.pcid = pcid;
    this.result = result;
    this.abstractSyntax = abstractSyntax;
    this.transferSyntaxes = transferSyntaxes;
  }

  public int getPCID() { return pcid; }
  public int getResult() { return result; }
  public boolean isAccepted() { return result == ACCEPTANCE; }
  public String getAbstractSyntax() { return abstractSyntax; }
  public String[] getTransferSyntaxes() { return transferSyntaxes; }

  /** The first (for an accepted context: the negotiated) transfer syntax. */
  public String getTransferSyntax() {
    return transferSyntaxes.length > 0 ? transferSyntaxes[0] : null;
  }

  @Override
  public String toString() {
    return "PC[" + pcid + ", result=" + result + ", " + abstractSyntax + ", " + String.join("|", transferSyntaxes) + "]";
  }
}
