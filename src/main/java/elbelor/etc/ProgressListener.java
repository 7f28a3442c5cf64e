package elbelor.etc;

/**
 * 작업 진행 상태를 알리는 인터페이스입니다.
 * 콜백 메서드를 정의하여 작업 시작, 진행, 성공, 실패, 취소 등의 이벤트를 처리합니다.
 */
public interface ProgressListener {
    /**
     * 작업 시작 시 호출됩니다.
     */
    public void beg();

    /**
     * 작업 진행 중 호출됩니다.
     * @param percent 진행 백분율 (0.0 ~ 1.0)
     * @return 계속 진행할지 여부 (true이면 계속 진행)
     */
    public boolean run(double percent);

    /**
     * 작업 성공 시 호출됩니다.
     * @param param 작업 결과 데이터
     */
    public void succeeded(Object param);

    /**
     * 작업 실패 시 호출됩니다.
     * @param param 실패 메시지
     */
    public void failed(String param);

    /**
     * 작업 취소 시 호출됩니다.
     */
    public void cancelled();

    /**
     * 추가 정보 알림을 위해 호출됩니다.
     * @param param 정보 메시지
     */
    public void information(String param);
}
