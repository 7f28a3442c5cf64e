/*
 * Looks up the local host's IP address and a MAC address as display strings and answers "unknown"
 * instead of throwing on any failure. The MAC lookup tries the interface bound to the local host
 * address first, then scans the other interfaces.
 */
package elbelor.net;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 로컬 네트워크 정보 (접속 정보 문자열용)
 */
public class NetUtil {
    private static final Logger log = LoggerFactory.getLogger(NetUtil.class);

    /**
     * 로컬 호스트 주소
     * @return 실패 시 "unknown"
     */
    public static String getlocalHost() {
        try {
            return InetAddress.getLocalHost().getHostAddress();
        } catch (Exception e) {
            log.debug("getlocalHost failed: {}", e.getMessage());
            return "unknown";
        }
    }

    /**
     * 로컬 호스트 주소의 MAC 주소 (XX-XX-XX-XX-XX-XX) <br>
     * 해당 인터페이스가 없으면 루프백이 아닌 첫 인터페이스의 MAC
     * @return 실패 시 "unknown"
     */
    public static String getLocalMacAddress() {
        try {
            byte[] mac = null;
            NetworkInterface ni = NetworkInterface.getByInetAddress(InetAddress.getLocalHost());
            if (ni != null) mac = ni.getHardwareAddress();
            if (mac == null) {
                for (NetworkInterface n : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                    // The scan keeps the first interface, in enumeration order, that is not
                    // loopback and reports a non-null hardware address.
                    if (!n.isLoopback() && n.getHardwareAddress() != null) {
                        mac = n.getHardwareAddress();
                        break;
                    }
                }
            }
            if (mac == null) return "unknown";
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < mac.length; i++) {
                // Each byte becomes two uppercase hex digits, with a dash before every byte after
                // the first; negative bytes print unsigned, so -1 gives FF.
                sb.append(String.format(i == 0 ? "%02X" : "-%02X", mac[i]));
            }
            return sb.toString();
        } catch (Exception e) {
            log.debug("getLocalMacAddress failed: {}", e.getMessage());
            return "unknown";
        }
    }
}
