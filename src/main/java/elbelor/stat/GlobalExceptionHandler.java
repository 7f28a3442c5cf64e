package elbelor.stat;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.Map;

import elbelor.cmn.Global;
import elbelor.cmn.exception.DatabaseException;
import elbelor.cmn.exception.DicomProcessingException;
import elbelor.cmn.exception.MViewException;
import elbelor.cmn.exception.NetworkConnectionException;
import elbelor.cmn.exception.VtkRenderingException;
import elbelor.mod.UserModel;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 전역 예외 처리기
 *
 * <p>애플리케이션 전역에서 발생하는 미처리 예외를 가로채서 로그에 기록합니다.
 * 미처리 예외 발생 시 사용자 식별 컨텍스트를 함께 기록합니다.</p>
 *
 * <h3>기능:</h3>
 * <ul>
 *   <li>미처리 예외 자동 로깅</li>
 *   <li>사용자 식별 컨텍스트 추가 (로그인 사용자, 세션 정보)</li>
 *   <li>예외 타입별 차별화된 로깅</li>
 *   <li>사용자 식별 정보 보호 (정규화된 메시지)</li>
 * </ul>
 *
 * <h3>사용법:</h3>
 * <pre>
 * Thread.setDefaultUncaughtExceptionHandler(new GlobalExceptionHandler());
 * </pre>
 *
 * @see java.lang.Thread.UncaughtExceptionHandler
 */
public class GlobalExceptionHandler implements Thread.UncaughtExceptionHandler {

    private static final Logger log = LoggerFactory.getLogger(GlobalExceptionHandler.class);
    /** Stack trace line limit to balance log detail and storage size */
    private static final int MAX_STACK_TRACE_LINES = 10;

    /**
     * Runs on the thread whose exception went uncaught. The JVM ignores anything this method
     * throws, so the steps are ordered to leave some record even if a later one fails.
     */
    @Override
    public void uncaughtException(Thread thread, Throwable throwable) {
        // 1. Standard output logging
        System.err.println("[FATAL] Uncaught exception in thread '" + thread.getName() + "': " +
                          throwable.getClass().getName() + " - " + throwable.getMessage());
        // The raw trace goes to stderr before any logger call, so it stays visible even if the
        // logging backend or the statistics code fails afterwards.
        throwable.printStackTrace(System.err);
        System.err.flush();

        // 2. 로깅 프레임워크로 로깅
        logExceptionByType(thread, throwable);

        // Only Exception is caught. Statistics failures are logged and swallowed so they never
        // replace the original failure.
        try {
            // 사용자 식별 컨텍스트 포함하여 예외 기록
            UserModel user = Global.getInstance().getLoginUsr();

            // Without a logged-in user there is no session or id to attach, so nothing reaches the
            // statistics collector and only a warning is logged.
            if (user != null) {
                // 사용자 식별 정보 보호: 예외 메시지 및 스택 트레이스 정규화
                String exceptionType = throwable.getClass().getName();
                // The message is masked before it is put into the event. A null message becomes
                // the text "null".
                String message = sanitizeExceptionMessage(throwable.getMessage());
                String stackTrace = getStackTraceAsString(throwable, MAX_STACK_TRACE_LINES); // 처음 10줄만 포함

                // Enhanced context information
                Map<String, Object> metadata = new HashMap<>();
                metadata.put("exception_type", exceptionType);
                metadata.put("message", message);
                metadata.put("stack_trace", stackTrace);
                metadata.put("thread_name", thread.getName());
                metadata.put("thread_id", thread.threadId());

                // 미처리 예외를 EventType.ERROR_EVENT로 기록
                UsageEvent.Builder builder = new UsageEvent.Builder(
                    user.getSessionId(),  // 세션 ID
                    user.getId(),
                    "mview",
                    UsageEvent.EventType.ERROR_EVENT,
                    "uncaught_exception"
                ).addErrorInfo(message, exceptionType);
                metadata.forEach(builder::addMetadata);
                UsageEvent event = builder.build();

                UsageStatisticsCollector.getInstance().recordEvent(event);

                // Ensure immediate flush for critical errors
                UsageStatisticsCollector.getInstance().flush();

                log.info("[Stat] \ubbf8\ucc98\ub9ac \uc608\uc678 \ud1b5\uacc4 \uae30\ub85d \uc644\ub8cc");
            } else {
                log.warn("[Stat] \ubbf8\ucc98\ub9ac \uc608\uc678 \uae30\ub85d \ubd88\uac00: \ub85c\uadf8\uc778 \uc0ac\uc6a9\uc790 \uc5c6\uc74c");
            }

        } catch (Exception e) {
            // 예외 처리기 자체의 예외는 로깅만 수행
            log.error("Failed to record uncaught exception to statistics", e);
        }
    }

    /**
     * 예외 타입별 차별화된 로깅
     *
     * @param thread 예외가 발생한 스레드
     * @param throwable 발생한 예외 객체
     */
    private void logExceptionByType(Thread thread, Throwable throwable) {
        String threadInfo = String.format("thread '%s'", thread.getName());

        // The first matching instanceof wins. If any type above extends MViewException, its branch
        // must stay above the MViewException branch or it would be logged with the generic MView
        // text. Network and MView errors log at warn, all others at error. Passing the throwable
        // as the last argument after two placeholders makes SLF4J print its stack trace.
        if (throwable instanceof DicomProcessingException) {
            // DICOM 처리 오류
            log.error("DICOM processing error in {}: {}",
                    threadInfo, throwable.getMessage(), throwable);

        } else if (throwable instanceof NetworkConnectionException) {
            // 네트워크 연결 오류
            log.warn("Network connection error in {}: {}",
                    threadInfo, throwable.getMessage(), throwable);

        } else if (throwable instanceof VtkRenderingException) {
            // VTK 렌더링 오류
            log.error("VTK rendering error in {}: {}",
                    threadInfo, throwable.getMessage(), throwable);

        } else if (throwable instanceof DatabaseException) {
            // 데이터베이스 오류
            log.error("Database error in {}: {}",
                    threadInfo, throwable.getMessage(), throwable);

        } else if (throwable instanceof MViewException) {
            // 기타 MView 관련 예외
            log.warn("MView business logic error in {}: {}",
                    threadInfo, throwable.getMessage(), throwable);

        } else {
            // 일반 예외
            log.error("Uncaught exception in {}: {}",
                    threadInfo, throwable.getMessage(), throwable);
        }
    }

    /**
     * 사용자 식별 정보 보호를 위한 예외 메시지 정규화
     *
     * <p>민감한 정보 패턴을 마스킹 처리합니다.</p>
     *
     * @param message 원본 예외 메시지
     * @return 정규화된 메시지
     */
    private String sanitizeExceptionMessage(String message) {
        // A null message gives the literal text "null" rather than null, so callers can store the
        // result directly.
        if (message == null) {
            return "null";
        }

        String sanitized = message;

        // 파일 경로에서 사용자명 제거
        sanitized = sanitized.replaceAll("C:\\\\Users\\\\[^\\\\]+", "C:\\\\Users\\\\***");
        sanitized = sanitized.replaceAll("C:/Users/[^/]+", "C:/Users/***");
        sanitized = sanitized.replaceAll("/home/[^/]+", "/home/***");
        sanitized = sanitized.replaceAll("/Users/[^/]+", "/Users/***");

        // IP 주소 마스킹
        sanitized = sanitized.replaceAll("\\d+\\.\\d+\\.\\d+\\.\\d+", "***.***.***.***");

        // 8자리 이상 숫자 마스킹
        sanitized = sanitized.replaceAll("\\d{8,}", "********");

        return sanitized;
    }

    /**
     * 스택 트레이스를 문자열로 변환
     *
     * @param throwable 예외 객체
     * @param maxLines 최대 라인 수
     * @return 스택 트레이스 문자열
     */
    private String getStackTraceAsString(Throwable throwable, int maxLines) {
        // Returns at most maxLines lines of the printed trace, each masked like a message.
        // Example: a 25-line trace with maxLines 10 gives 10 lines followed by "... (15 more
        // lines)". No newline follows the last kept line. A null throwable gives "null".
        if (throwable == null) {
            return "null";
        }

        try {
            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw);
            throwable.printStackTrace(pw);
            String fullStackTrace = sw.toString();

            // 첫 N줄만 반환
            String[] lines = fullStackTrace.split("\n");
            StringBuilder sb = new StringBuilder();

            int lineCount = Math.min(lines.length, maxLines);
            for (int i = 0; i < lineCount; i++) {
                sb.append(sanitizeExceptionMessage(lines[i]));
                if (i < lineCount - 1) {
                    sb.append("\n");
                }
            }

            if (lines.length > maxLines) {
                sb.append("\n... (").append(lines.length - maxLines).append(" more lines)");
            }

            return sb.toString();

        } catch (Exception e) {
            // Returns text instead of throwing, so the handler can still record the event.
            log.error("Failed to convert stack trace to string", e);
            return "Failed to get stack trace: " + e.getMessage();
        }
    }
}
