package elbelor.dcm;

/**
 * C-FIND 응답 스트림의 종료 상태를 분류하는 순수 함수 유틸. 중간에 끊겨도
 * 이미 받은 결과를 버리지 않도록, 종료 경로마다 다른 상태 조합을 단일 분류로 매핑한다.
 *
 * <p>분기 순서가 핵심이다: 사용자 취소와 정상 완료를 먼저 가르고, 그 다음 "일부 수신"을
 * 판정한다. 최종 응답 없이 끝났어도 결과가 1건 이상 쌓였다면 FAILED 가 아니라 PARTIAL 이다.
 */
public final class FindOutcome {

    /** DIMSE 상태 코드 — 대기중(성공 부분집합). */
    private static final int STATUS_PENDING = 0xFF00;

    /** DIMSE 상태 코드 — 대기중(경고 성공 부분집합). */
    private static final int STATUS_PENDING_WARNING = 0xFF01;

    /** DIMSE 상태 코드 — 완료(성공). */
    private static final int STATUS_SUCCESS = 0x0000;

    /** C-FIND 종료 분류. */
    public enum Kind {
        /** 최종 응답이 성공으로 끝남. */
        COMPLETE,
        /** 일부 결과를 받았으나 성공으로 끝나지 않음. */
        PARTIAL,
        /** 결과를 하나도 받지 못하고 실패. */
        FAILED,
        /** 사용자가 취소(C-CANCEL)해 종료. */
        CANCELLED_BY_USER
    }

    private FindOutcome() {
    }

    /** {@code status} 가 대기중(성공/경고 성공 부분집합) 상태면 true. */
    public static boolean isPending(int status) {
        // Pending with warning still counts as pending, so it never ends the stream.
        return status == STATUS_PENDING || status == STATUS_PENDING_WARNING;
    }

    /**
     * C-FIND 응답 스트림의 종료 상태를 분류한다.
     *
     * @param finalResponse 최종(비대기) 응답을 받았는지
     * @param finalStatus 최종 응답의 status(받지 못했으면 마지막으로 본 status)
     * @param datasetCount 누적 수신한 결과 수
     * @param exceptionThrown 송수신 중 예외가 발생했는지
     * @param cancelled 사용자가 C-CANCEL 했는지
     */
    public static Kind classify(boolean finalResponse, int finalStatus, int datasetCount,
        boolean exceptionThrown, boolean cancelled) {
        // Cancellation is checked first, so a cancelled query that already has results reports
        // CANCELLED_BY_USER, not PARTIAL.
        if (cancelled) {
            return Kind.CANCELLED_BY_USER;
        }
        // Only a final 0x0000 is COMPLETE. A failure or warning final status, or no final
        // response, falls through to the dataset count.
        if (finalResponse && finalStatus == STATUS_SUCCESS) {
            return Kind.COMPLETE;
        }
        // 최종 응답을 못 받았거나 실패로 끝났어도, 쌓인 결과가 있으면 그 결과를 보여준다
        return datasetCount > 0 ? Kind.PARTIAL : Kind.FAILED;
    }
}
