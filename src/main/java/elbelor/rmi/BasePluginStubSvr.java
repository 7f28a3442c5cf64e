package elbelor.rmi;

import java.net.MalformedURLException;
import java.rmi.Naming;
import java.rmi.NoSuchObjectException;
import java.rmi.NotBoundException;
import java.rmi.Remote;
import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.UnicastRemoteObject;

import elbelor.net.PortOccupancy;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <pre>
 * RMI 스텁 서버 베이스 클래스
 * RMI 스텁 생성/바인딩/릴리스 로직을 통합한 범용 클래스
 * </pre>
 */
public abstract class BasePluginStubSvr<T extends Remote> {
	protected final Logger log = LoggerFactory.getLogger(this.getClass());

	private T stub = null;
	private Registry registry = null;
	private String stubName;
	private int rmiPort;

	/**
	 * 생성자
	 * 
	 * @param defaultStubName 기본 스텁 이름
	 * @param defaultRmiPort 기본 RMI 포트
	 */
	protected BasePluginStubSvr(String defaultStubName, int defaultRmiPort) {
		this.stubName = defaultStubName;
		this.rmiPort = defaultRmiPort;
	}

	/**
	 * 플러그인별 스텁 생성 메서드
	 * 하위 클래스에서 구현하여 제각각의 stub 구현체를 반환
	 * 
	 * @return Remote 스텁
	 * @throws RemoteException RMI 예외
	 */
	protected abstract T createStub() throws RemoteException;

	/**
	 * 플러그인 식별자 반환 (로그 메시지용)
	 * 
	 * @return 플러그인 이름
	 */
	protected abstract String getPluginIdentifier();

	/**
	 * 스텁 이름 반환
	 * 
	 * @return 바인딩된 스텁 이름
	 */
	public String getStubName() {
		return stubName;
	}

	/**
	 * RMI 포트 반환
	 * 
	 * @return RMI 포트 번호
	 */
	public int getRmiPort() {
		return rmiPort;
	}

	/**
	 * RMI 바인딩 수행
	 * 지정된 포트가 이미 사용 중이면 중복 실행을 차단하고 false 반환
	 * 
	 * @param stubName 스텁 이름
	 * @param rmiPort RMI 포트
	 * @return 바인딩 성공 여부
	 */
	public boolean bind(String stubName, int rmiPort) {
		// Name and port are stored before the port check, so the getters report them even when bind
		// returns false.
		this.stubName = stubName;
		this.rmiPort = rmiPort;

		// A port already in use returns false before any stub or registry is created.
		try {
			// 포트 점유 여부 확인
			if (PortOccupancy.isPortOpen(rmiPort)) {
				log.warn("{}: Port {} is already in use", getPluginIdentifier(), rmiPort);
				return false;
			}

			// 제각각의 stub 생성 (하위 클래스에서 구현)
			this.stub = createStub();

			// The registry is created even when createStub returns null, and bind then still
			// reports success without binding a name.
			this.registry = LocateRegistry.createRegistry(rmiPort);

			if (this.stub != null) {
				String bindStr = "rmi://localhost:" + rmiPort + "/" + stubName;
				log.trace("{}: Binding to {}", getPluginIdentifier(), bindStr);
				// rebind replaces any object already bound under the same name instead of failing.
				Naming.rebind(bindStr, this.stub);
			}

			log.info("{}: RMI stub server bound successfully on port {}", getPluginIdentifier(), rmiPort);
			return true;
		} catch (RemoteException | MalformedURLException e) {
			log.error("{}: Failed to bind RMI stub", getPluginIdentifier(), e);
			return false;
		}
	}

	/**
	 * RMI 리소스 정리
	 * 스텁 언바인드, 객체 unexport, 레지스트리 종료 수행
	 */
	public void release() {
		// release() sets the port to -1 at the end, so a repeated call returns here.
		if (rmiPort <= 0) {
			return;
		}

		log.trace("{}: PluginStubSvr.release()...[{}]{} start", getPluginIdentifier(), rmiPort, stubName);

		// Order matters: unbinding looks up the registry by port, so it runs before the registry
		// is unexported, and the stub is unexported before the registry goes away.
		unbindFromRegistry();
		unexportStub();
		unexportRegistry();

		this.rmiPort = -1;

		// This logs -1 as the port, since it was reset just above.
		log.trace("{}: PluginStubSvr.release()...[{}]{} end", getPluginIdentifier(), rmiPort, stubName);
	}

	/**
	 * RMI 레지스트리에서 스텁 언바인드
	 */
	protected void unbindFromRegistry() {
		if (registry == null || stubName == null || stubName.isEmpty()) {
			return;
		}

		try {
			// getRegistry only builds a reference; connection errors, and NotBoundException when
			// nothing was bound, surface from unbind and are ignored below.
			Registry reg = LocateRegistry.getRegistry(rmiPort);
			if (reg != null) {
				reg.unbind(stubName);
				log.debug("{}: RMI stub unbound: {}", getPluginIdentifier(), stubName);
			}
		} catch (RemoteException | NotBoundException e) {
			log.trace("{}: RMI unbind failed (ignored): {}", getPluginIdentifier(), e.getMessage());
		}
	}

	/**
	 * 스텁 객체 unexport
	 */
	protected void unexportStub() {
		if (stub != null) {
			try {
				UnicastRemoteObject.unexportObject(stub, true);
				log.debug("{}: RMI stub unexported", getPluginIdentifier());
				// The field is cleared only after a successful unexport; true forces it even with
				// calls in progress.
				this.stub = null;
			} catch (NoSuchObjectException e) {
				log.trace("{}: RMI unexportObject failed (ignored): {}", getPluginIdentifier(), e.getMessage());
			}
		}
	}

	/**
	 * 레지스트리 종료
	 */
	protected void unexportRegistry() {
		if (registry != null) {
			try {
				log.debug("{}: RMI Registry 종료 시작 (port: {})", getPluginIdentifier(), rmiPort);

				// RMI Registry의 수신 스레드 종료 (true = 강제 종료)
				boolean unexported = UnicastRemoteObject.unexportObject(registry, true);
				log.debug("{}: RMI Registry unexport 결과: {}", getPluginIdentifier(), unexported);

				// Cleared before the sleep, so an interrupt during the wait still leaves no
				// registry reference.
				this.registry = null;

				// RMI Registry 스레드가 종료될 때까지 잠시 대기
				Thread.sleep(100);

				log.debug("{}: RMI Registry 종료 완료", getPluginIdentifier());
			} catch (NoSuchObjectException e) {
				log.warn("{}: RMI Registry 종료 실패 (NoSuchObjectException): {}", getPluginIdentifier(), e.getMessage());
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				log.warn("{}: RMI Registry 종료 중 인터럽트: {}", getPluginIdentifier(), e.getMessage());
			} catch (Exception e) {
				log.warn("{}: RMI Registry 종료 중 예외: {}", getPluginIdentifier(), e.getMessage(), e);
			}
		}
	}

	/**
	 * 스텁 객체 getter (필요 시 하위 클래스에서 사용)
	 * 
	 * @return 현재 생성된 스텁 객체
	 */
	protected T getStub() {
		return stub;
	}

	/**
	 * 스텁 객체 setter (필요 시 하위 클래스에서 사용)
	 * 
	 * @param stub 설정할 스텁 객체
	 */
	protected void setStub(T stub) {
		this.stub = stub;
	}

	/**
	 * 레지스트리 객체 getter (필요 시 하위 클래스에서 사용)
	 * 
	 * @return 현재 생성된 Registry 객체
	 */
	protected Registry getRegistry() {
		return registry;
	}
}
