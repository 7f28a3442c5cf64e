/*
 * Describes one query/retrieve server by display name, AE title, IP, port and protocol, plus a use
 * flag and a sort order. Two models are equal when name, AE title and IP match ignoring case and
 * the ports are equal. Protocol, use flag and order play no part, and hashCode lowercases the same
 * three strings to agree with equals.
 */
package elbelor.mod;

import elbelor.cmn.Enums;

public class QRServerModel {
	/**
	 * The empty-string defaults let isValid and equals run on a model built with the no-arg
	 * constructor.
	 */
	private String serverName = "";
	private String aeTitle = "";
	private String ip = "";
	private int port = 0;
	private Enums.QRProtocol protocol = Enums.QRProtocol.Move;
	private boolean isUsed;
	/**
	 * -1 is the unordered default, so lists sorted by order put such entries first.
	 */
	private int order = -1;


	public QRServerModel() {
	}

	public QRServerModel(String serverName, String aet, String ip, int port, Enums.QRProtocol prtcl, boolean isUsed, int order) {
		this.serverName = serverName;
		this.aeTitle = aet;
		this.ip = ip;
		this.port = port;
		this.protocol = prtcl;
		this.isUsed = isUsed;
		this.order = order;
	}

	 public String getServerName() { return serverName; }

	public void setServerName(String serverName) { this.serverName = serverName; }

	public String getAeTitle() { return aeTitle; }

	public void setAeTitle(String aeTitle) { this.aeTitle = aeTitle; }

	public String getIp() { return ip; }

	public void setIp(String ip) { this.ip = ip; }

	public int getPort() { return port; }

	public void setPort(int port) { this.port = port; }

	public Enums.QRProtocol getProtocol() { return protocol; }

	public void setProtocol(Enums.QRProtocol protocol) { this.protocol = protocol; }

	public boolean getIsUsed() { return isUsed; }

	public void setIsUsed(boolean isUsed) { this.isUsed = isUsed; }

	public int getOrder() { return order; }

	public void setOrder(int order) { this.order = order; }

	/**
	 * The name is not checked. A blank name with AE title "A", an IP and port 104 is valid, while
	 * any port of 0 is not.
	 */
	public boolean isValid() {
		if(this.aeTitle.isBlank()) return false;
		if(this.ip.isBlank()) return false;
		if(this.port <= 0) return false;

		return true;
	}
	@Override
    public String toString() {
		return String.format("[%s] %s, %s:%d", getServerName(),getAeTitle(),getIp(),getPort());
    }

	@Override
    public int hashCode() {
        // For example "PACS" and "pacs" with the same AE title, IP and port hash alike and compare
        // equal.
        int result = (this.serverName != null? this.serverName.toLowerCase().hashCode() : 0);
        result = 31 * result + (aeTitle != null ? aeTitle.toLowerCase().hashCode() : 0);
        result = 31 * result + (ip != null ? ip.toLowerCase().hashCode() : 0);
        result = 31 * result + port;
        return result;
    }

	@Override public boolean equals(Object o) {
		if (o instanceof QRServerModel) {
			QRServerModel svr =  (QRServerModel)o;
			return  svr.serverName.equalsIgnoreCase(serverName) &&
					svr.ip.equalsIgnoreCase(ip) &&
					svr.port == port && svr.aeTitle.equalsIgnoreCase(aeTitle);
		}
		return false;
	}
}
