package elbelor.util.ui;

/** 스레드 실행 결과의 종료 사유를 나타낸다.
 * <p>
 * 스레드가 정상 완료, 실패, 취소 중 어떤 사유로 종료되었는지 구분한다.
 * <p>
 * 사용 예시:
 * <pre>{@code
 * if (result == ThreadResult.Succeeded) {
 *     // 성공 처리
 * } else if (result == ThreadResult.Cancelled) {
 *     // 취소 처리
 * } else {
 *     // 실패 처리
 * }
 * }</pre>
 */
public enum ThreadResult {
    /** 스레드 실행 실패.
     */
    Failed,
    
    /** 스레드 정상 완료.
     * 지정된 작업이 성공적으로 완료됨.
     */
    Succeeded,
    
    /** 스레드 취소.
     * 작업이 중단됨.
     */
    Cancelled
}
