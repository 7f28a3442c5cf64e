package elbelor.util.ui;

import java.rmi.NotBoundException;
import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** RMI 레지스트리 연결 및 스텁 관리 유틸리티 클래스
 * <p>
 * RMI 레지스트리 획득, 재시도 로직, 스텁 조회/해제 기능을 제공한다.
 * <p>
 * 사용 예시:
 * <pre>{@code
 * // 레지스트리 획득 (재시도 포함)
 * Registry registry = RmiConnectionManager.getRegistryWithRetry(5000);
 * 
 * // 스텁 조회 (재시도 포함)
 * Object stub = RmiConnectionManager.lookupStubWithRetry(
 *     5000, "FrameBroker", 3, 500
 * );
 * 
 * // 스텁 해제
 * RmiConnectionManager.unbindStub(5000, "FrameBroker");
 * }</pre>
 */
public class RmiConnectionManager {
    /** 로그 출력용 로거 */
    private static final Logger log = LoggerFactory.getLogger(RmiConnectionManager.class);
    
    /** 기본 재시도 횟수: 3 */
    private static final int DEFAULT_RETRY_COUNT = 3;
    
    /** 기본 재시도 간격: 500 밀리초 */
    private static final int DEFAULT_RETRY_DELAY_MS = 500;
    
    /** 지정된 포트의 RMI 레지스트리를 반환한다.
     * 
     * @param port RMI 레지스트리 포트 번호 (1-65535)
     * @return RMI 레지스트리, 실패 시 null
     * <p>
     * @see #getRegistryWithRetry(int)
     */
    public static Registry getRegistry(int port) {
        // An out-of-range port is logged and returned as null rather than thrown, so every caller
        // must null-check the result.
        if (port <= 0 || port > 65535) {
            log.error("[Net] 잘못된 RMI 포트 번호: {}", port);
            return null;
        }
        
        try {
            // This only builds a local reference to the registry on this host and does not contact
            // it, so an unreachable registry usually surfaces later at lookup or unbind.
            Registry registry = LocateRegistry.getRegistry(port);
            log.debug("[Net] RMI Registry 획득 성공: port={}", port);
            return registry;
        } catch (RemoteException e) {
            log.error("[Net] RMI Registry 획득 실패: port={} - {}", port, e.getMessage());
            return null;
        }
    }
    
    /** 재시도 로직을 포함하여 지정된 포트의 RMI 레지스트리를 반환한다.
     * <p>
     * 연결할 수 없는 경우 지정된 횟수만큼 재시도한다.
     * 
     * @param port RMI 레지스트리 포트 번호 (1-65535)
     * @param maxRetries 최대 재시도 횟수
     * @param retryDelayMs 재시도 간격 (밀리초)
     * @return RMI 레지스트리, 모든 재시도 실패 시 null
     * <p>
     * @see #getRegistry(int)
     */
    public static Registry getRegistryWithRetry(int port, int maxRetries, int retryDelayMs) {
        if (port <= 0 || port > 65535) {
            log.error("[Net] 잘못된 RMI 포트 번호: {}", port);
            return null;
        }
        
        int attempt = 0;
        // maxRetries is the total number of attempts, not retries after a first try. Zero or less
        // makes no attempt and goes straight to the final failure log.
        while (attempt < maxRetries) {
            try {
                Registry registry = LocateRegistry.getRegistry(port);
                log.debug("[Net] RMI Registry 획득 성공: port={} (시도: {}/{})", 
                         port, attempt + 1, maxRetries);
                return registry;
            } catch (RemoteException e) {
                // The attempt is counted before the delay check, so there is no sleep after the
                // last failure. With 3 attempts and 500 ms that is at most 2 sleeps, or 1000 ms of
                // waiting.
                attempt++;
                log.warn("[Net] RMI Registry 획득 실패 (시도: {}/{}): port={} - {}", 
                        attempt, maxRetries, port, e.getMessage());
                
                if (attempt < maxRetries) {
                    try {
                        Thread.sleep(retryDelayMs);
                    } catch (InterruptedException ie) {
                        // The interrupt flag is restored so the caller can still see it, and the
                        // remaining attempts are abandoned.
                        Thread.currentThread().interrupt();
                        log.error("[Net] 재시도 대기 중 인터럽트 발생", ie);
                        return null;
                    }
                }
            }
        }
        
        log.error("[Net] RMI Registry 획득 최종 실패: port={} ({} 회 시도)", port, maxRetries);
        return null;
    }
    
    /** 재시도 로직을 포함하여 지정된 포트의 RMI 레지스트리를 반환한다. (기본 설정 사용)
     * <p>
     * 기본 재시도 횟수({@value #DEFAULT_RETRY_COUNT})와 재시도 간격({@value #DEFAULT_RETRY_DELAY_MS}ms)을 사용한다.
     * 
     * @param port RMI 레지스트리 포트 번호 (1-65535)
     * @return RMI 레지스트리, 모든 재시도 실패 시 null
     * <p>
     * @see #getRegistryWithRetry(int, int, int)
     */
    public static Registry getRegistryWithRetry(int port) {
        // This uses 3 attempts and 500 ms, so it waits at most 1000 ms in total.
        return getRegistryWithRetry(port, DEFAULT_RETRY_COUNT, DEFAULT_RETRY_DELAY_MS);
    }
    
    /** RMI 스텁을 등록 해제한다.
     * <p>
     * RMI 레지스트리에서 공개객체의 스텁을 등록 해제한다.
     * 
     * @param port RMI 레지스트리 포트 번호 (1-65535)
     * @param stubName 해제할 스텁 이름
     * @return 해제 성공 여부
     * <p>
     * @see #lookupStub(int, String)
     */
    public static boolean unbindStub(int port, String stubName) {
        // The name is checked before the port, and getRegistry checks the port.
        if (stubName == null || stubName.isBlank()) {
            log.error("[Net] Stub 이름이 null이거나 비어있습니다");
            return false;
        }
        
        try {
            Registry registry = getRegistry(port);
            if (registry != null) {
                // The registry accepts unbind only from its own host. A refusal arrives as
                // AccessException, a RemoteException, and yields false.
                registry.unbind(stubName);
                log.info("[Net] RMI stub 해제 성공: port={}, stubName={}", port, stubName);
                return true;
            } else {
                log.error("[Net] Registry를 획득할 수 없어 stub 해제 실패: port={}, stubName={}", port, stubName);
                return false;
            }
        } catch (NotBoundException e) {
            // 이미 바인딩이 해제된 상태
            log.debug("[Net] RMI stub 미바인딩 상태 - 해제 생략(정상): port={}, stubName={}", port, stubName);
            // This makes unbinding idempotent. The caller cannot tell a removed binding from one
            // that never existed.
            return true;
        } catch (RemoteException e) {
            log.error("[Net] RMI stub 해제 실패: port={}, stubName={} - {}", port, stubName, e.getMessage());
            return false;
        }
    }
    
    /** RMI 스텁을 조회한다.
     * <p>
     * RMI 레지스트리에서 공개객체의 스텁을 조회한다.
     * 
     * @param port RMI 레지스트리 포트 번호 (1-65535)
     * @param stubName 조회할 스텁 이름
     * @return 서버의 공개객체, 실패 시 null
     * <p>
     * @see #lookupStubWithRetry(int, String, int, int)
     * @see #unbindStub(int, String)
     */
    public static Object lookupStub(int port, String stubName) {
        if (stubName == null || stubName.isBlank()) {
            log.error("[Net] Stub 이름이 null이거나 비어있습니다");
            return null;
        }
        
        try {
            // This is a single attempt; use lookupStubWithRetry when the server may not have bound
            // the name yet.
            Registry registry = getRegistry(port);
            if (registry != null) {
                Object stub = registry.lookup(stubName);
                log.debug("[Net] RMI stub 조회 성공: port={}, stubName={}", port, stubName);
                return stub;
            } else {
                log.error("[Net] Registry를 획득할 수 없어 stub 조회 실패: port={}, stubName={}", port, stubName);
                return null;
            }
        } catch (RemoteException | NotBoundException e) {
            log.error("[Net] RMI stub 조회 실패: port={}, stubName={} - {}", port, stubName, e.getMessage());
            return null;
        }
    }
    
    /** 재시도 로직을 포함하여 RMI 스텁을 조회한다.
     * <p>
     * 조회할 수 없는 경우 지정된 횟수만큼 재시도한다.
     * 
     * @param port RMI 레지스트리 포트 번호 (1-65535)
     * @param stubName 조회할 스텁 이름
     * @param maxRetries 최대 재시도 횟수
     * @param retryDelayMs 재시도 간격 (밀리초)
     * @return 서버의 공개객체, 모든 재시도 실패 시 null
     * <p>
     * @see #lookupStub(int, String)
     */
    public static Object lookupStubWithRetry(int port, String stubName, 
                                            int maxRetries, int retryDelayMs) {
        if (stubName == null || stubName.isBlank()) {
            log.error("[Net] Stub 이름이 null이거나 비어있습니다");
            return null;
        }
        
        int attempt = 0;
        while (attempt < maxRetries) {
            try {
                Registry registry = getRegistry(port);
                // A null registry counts as an attempt but skips the warning and the delay. With
                // an invalid port the loop therefore ends at once after maxRetries tries.
                if (registry == null) {
                    attempt++;
                    continue;
                }
                
                // NotBoundException is retried too, so a caller can wait for the server to bind
                // the name. The defaults allow about 1 s.
                Object stub = registry.lookup(stubName);
                log.debug("[Net] RMI stub 조회 성공: port={}, stubName={} (시도: {}/{})", 
                         port, stubName, attempt + 1, maxRetries);
                return stub;
            } catch (RemoteException | NotBoundException e) {
                attempt++;
                log.warn("[Net] RMI stub 조회 실패 (시도: {}/{}): port={}, stubName={} - {}", 
                        attempt, maxRetries, port, stubName, e.getMessage());
                
                if (attempt < maxRetries) {
                    try {
                        Thread.sleep(retryDelayMs);
                    } catch (InterruptedException ie) {
                        Thread.currentThread().interrupt();
                        log.error("[Net] 재시도 대기 중 인터럽트 발생", ie);
                        return null;
                    }
                }
            }
        }
        
        log.error("[Net] RMI stub 조회 최종 실패: port={}, stubName={} ({} 회 시도)", 
                 port, stubName, maxRetries);
        return null;
    }
}
